/*
 * Holds one chat message and converts it between three forms: explicit constructor values, a
 * MobileMessage, and a compact byte record. GetBytes writes the fields in a fixed order (id,
 * status flag, incoming flag, date, text, type code), and the byte[] constructor reads them back
 * in that same order. GetSize predicts the length of that record without building it, and
 * GetStatusOffset gives where the status flag sits in it. The message type is kept as an int code
 * through the two private converters. The parent contact is attached separately and used only for
 * the sender name in toString.
 */
package sedi.android.messaging;

import java.nio.ByteBuffer;
import java.util.Vector;

import org.joda.time.DateTime;

import ru.taxioptimal.driver.R;

import sedi.android.Application;
import sedi.android.consts.DriverMessageType;
import sedi.tinytinarytormatter.BinaryConverter;
import sedi.tinytinarytormatter.ByteBufferWrapper;

public class MessageInfo
{
    /**
     * Local id is not set by any constructor and is not part of the byte record; it keeps its
     * value only through SetMessageLocalId.
     */
    private int m_messageLocalId;
    private MessageStatus m_messageStatus;
    private int m_messageId;
    private String m_messageText;
    private DateTime m_messageDate;
    private boolean m_isIncoming;
    private Contact m_parentContact;
    /**
     * Int code from convertTypeToInt: 1 to 6 for the six mapped types, 0 for any other.
     */
    private int m_messageType;

    public MessageInfo() {}

    public MessageInfo(int messageId, String messageText, DateTime messageDate, boolean isIncoming, MessageStatus messageStatus, DriverMessageType messageType)
    {
        m_messageId = messageId;
        m_messageText = messageText;
        m_messageDate = messageDate;
        m_isIncoming = isIncoming;
        m_messageStatus = messageStatus;
        m_messageType = convertTypeToInt(messageType);
    }

    /**
     * Maps each known type to a fixed code; the codes are written into the byte record, so
     * changing one would misread records already stored.
     */
    private int convertTypeToInt(DriverMessageType messageType)
    {
        switch (messageType)
        {
            case Chat:
                return 1;
            case Announcement:
                return 2;
            case MajorAnnouncement:
                return 3;
            case LinkTopMost:
                return 4;
            case MessageTopMost:
                return 5;
            case AudioChat:
                return 6;
            default:
                return 0;
        }
    }

    /**
     * Reverse of convertTypeToInt, except that 0 or any unknown code reads back as Chat rather
     * than failing.
     */
    private DriverMessageType convertIntToType(int messageType)
    {
        switch (messageType)
        {
            case 1:
                return DriverMessageType.Chat;
            case 2:
                return DriverMessageType.Announcement;
            case 3:
                return DriverMessageType.MajorAnnouncement;
            case 4:
                return DriverMessageType.LinkTopMost;
            case 5:
                return DriverMessageType.MessageTopMost;
            case 6:
                return DriverMessageType.AudioChat;
            default:
                return DriverMessageType.Chat;
        }
    }

    /**
     * The text length is not stored, so it is taken as the record length minus 18 fixed bytes: the
     * 4-byte id, two flag bytes, the 8-byte date and the trailing 4-byte type code. For example, a
     * 30-byte record yields 12 bytes of text.
     */
    public MessageInfo(byte[] info)
    {
        ByteBufferWrapper wrapper = new ByteBufferWrapper(info);
        m_messageId = wrapper.getInt();
        // Only 1 means Read; every other byte, including the 0 written for Unknown, comes back as
        // Received.
        m_messageStatus = wrapper.GetByte() == 1 ? MessageStatus.Read : MessageStatus.Received;
        m_isIncoming = wrapper.GetByte() == 1;
        m_messageDate = new DateTime(BinaryConverter.ToDateTime(wrapper.getBytes(8)));
        m_messageText = BinaryConverter.ToString(wrapper.getBytes(info.length - 18));
        m_messageType = wrapper.getInt();
    }

    public MessageInfo(MobileMessage message)
    {
        m_messageId = message.getMessageId();
        m_messageText = message.getMessage();
        m_messageDate = message.getServerTime();
        m_isIncoming = message.isIncoming();
        m_messageStatus = MessageStatus.Read;
        // A type outside the six mapped constants gives code 0 and throws AssertionError here, so
        // a message of unmapped type is never built.
        if (convertTypeToInt(message.mDriverMessageType) == 0)
            throw new AssertionError();
        m_messageType = convertTypeToInt(message.getDriverMessageType());
    }

    public DriverMessageType getDriverMessageType()
    {
        return convertIntToType(m_messageType);
    }

    public void SetParentContact(Contact parentContact)
    {
        m_parentContact = parentContact;
    }

    public int GetMessageLocalId()
    {
        return m_messageLocalId;
    }

    public void SetMessageLocalId(int value)
    {
        m_messageLocalId = value;
    }

    public String GetMessageText()
    {
        return m_messageText;
    }

    public void SetMessageText(String value)
    {
        m_messageText = value;
    }

    public DateTime GetMessageDate()
    {
        return m_messageDate;
    }

    public boolean IsIncoming()
    {
        return m_isIncoming;
    }

    public MessageStatus GetMessageStatus()
    {
        return m_messageStatus;
    }

    public void SetMessageStatus(MessageStatus value)
    {
        m_messageStatus = value;
    }

    public int GetMessageId()
    {
        return m_messageId;
    }

    @Override
    public String toString()
    {
        // Produces "[HH:mm] name:" then the text on a new line. Outgoing messages use the Iam
        // string resource, and an incoming message with no parent contact gets an empty name.
        return String.format("[%s] %s:\n%s", new Object[]
                {
                        m_messageDate.toString("HH:mm"),
                        m_isIncoming
                                ? (m_parentContact == null
                                    ? ""
                                    : m_parentContact.GetName())
                                : Application.getInstance().getString(R.string.Iam),
                        m_messageText
                });
    }

    /**
     * The status flag comes right after the 4-byte message id, so its offset is 4.
     */
    public int GetStatusOffset()
    {
        return 4;
    }

    /**
     * Each field is encoded into its own array first, so the total length is known before one
     * ByteBuffer is allocated and filled in order.
     */
    public byte[] GetBytes()
    {
        Vector<byte[]> vector = new Vector<>();

        vector.add(BinaryConverter.ToBinary(m_messageId));
        vector.add(new byte[]
                {
                        (byte)(m_messageStatus == MessageStatus.Read ? 1 : 0)
                });
        vector.add(new byte[]{(byte) (m_isIncoming ? 1 : 0)});
        vector.add(BinaryConverter.ToBinary(m_messageDate));
        // Null text writes no bytes, so the reader computes a text length of 0 and returns a
        // message with empty text.
        if (m_messageText != null)
        {
            vector.add(BinaryConverter.ToBinary(m_messageText));
        }

        // The type code goes last because the reader finds it after the text, whose length it
        // derives from the record size.
        vector.add(BinaryConverter.ToBinary(m_messageType));

        vector.trimToSize();
        int size = 0;

        for (int i = 0; i < vector.size(); i++)
        {
            size += ((byte[]) vector.get(i)).length;
        }

        ByteBuffer buffer = ByteBuffer.allocate(size);

        for (byte[] value : vector)
        {
            buffer.put(value);
        }

        return buffer.array();
    }

    /**
     * Must match the length of GetBytes: the encoded text, plus 14 bytes for id, flags and date,
     * plus 4 for the type code.
     */
    public int GetSize()
    {
        int size = 0;
        if (m_messageText != null)
            size += BinaryConverter.ToBinary(m_messageText).length;

        size += 14;

        size += 4;
        return size;
    }

    public Contact getContact()
    {
        return m_parentContact;
    }
}
