/*
 * Wraps an array of MessageInfo records in one public field.
 */
package sedi.android.messaging;

public class MessagesData
{
    public MessageInfo[] Messages;

    public MessagesData() {}

    public MessagesData(MessageInfo[] info)
    {
        Messages = info;
    }
}
