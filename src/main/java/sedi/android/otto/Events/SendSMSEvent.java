/*
 * Bundles one SMS request: a message id, its text, the recipient phone and a type string, all
 * fixed by the constructor.
 */
package sedi.android.otto.Events;

/**
 * Событие
 */
public class SendSMSEvent {
    private int messageID;
    private String messageText;
    private String phoneTo;
    private String messageType;

    public String getMessageType() {
        return messageType;
    }

    /**
     * Arguments are id, text, phone, then type; none is validated, so null strings pass through to
     * the getters.
     */
    public SendSMSEvent(int messageID, String messageText, String phoneTo, String messageType) {
        this.messageID = messageID;
        this.messageText = messageText;
        this.phoneTo = phoneTo;
        this.messageType = messageType;
    }

    public int getMessageID() {
        return messageID;
    }

    public String getMessageText() {
        return messageText;
    }

    public String getPhoneTo() {
        return phoneTo;
    }
}
