/*
 * Holds a server message and a title, both fixed at construction with no setters.
 */
package sedi.android.otto.Events;

/**
 * Событие: от сервера пришла строка с текстом
 */
public class ServerInformationEvent {
    private String mMessage;
    private String mTitle;

    /**
     * Without a title argument the title becomes an empty string, so getTitle returns null only if
     * the two-argument form was given null.
     */
    public ServerInformationEvent(String Message) {
        this.mMessage = Message;
        this.mTitle = "";
    }

    public ServerInformationEvent(String Message, String Title) {
        this.mMessage = Message;
        this.mTitle = Title;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getTitle() {
        return mTitle;
    }
}
