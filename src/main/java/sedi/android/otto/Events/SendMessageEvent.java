/*
 * Wraps one MessageInfo object, stored as given and returned by getMessage.
 */
package sedi.android.otto.Events;

import sedi.android.messaging.MessageInfo;

public class SendMessageEvent {
    private MessageInfo message;
    public SendMessageEvent(MessageInfo Message) {
        this.message = Message;
    }

    public MessageInfo getMessage() {
        return message;
    }
}
