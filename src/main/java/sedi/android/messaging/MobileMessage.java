/*
 * Holds one message as plain public fields, which MessageInfo reads through the getters here. Only
 * the server time needs work: it is stored as text.
 */
package sedi.android.messaging;

import org.joda.time.DateTime;

import sedi.android.consts.DriverMessageType;

public class MobileMessage
{
    public boolean Incoming;
    public String Message;
    public int MessageId;
    public String ServerTime;
    public int SenderId;
    public String SenderName;
    public DriverMessageType mDriverMessageType;

    public MobileMessage() {}

    public DriverMessageType getDriverMessageType()
    {
        return mDriverMessageType;
    }

    /**
     * Parses the text on every call with Joda DateTime.parse, so a null or unparseable value
     * throws here.
     */
    public DateTime getServerTime()
    {
        return DateTime.parse(ServerTime);
    }

    public int getMessageId()
    {
        return MessageId;
    }


    public String getMessage()
    {
        return Message;
    }

    public boolean isIncoming()
    {
        return Incoming;
    }
}
