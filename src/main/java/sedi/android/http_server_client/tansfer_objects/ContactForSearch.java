package sedi.android.http_server_client.tansfer_objects;

import sedi.android.messaging.Contact;

/**
 * A user found by name through the web server's SearchUsers.
 */
public class ContactForSearch {
    private int Id;
    private String Name;

    /**
     * A new messaging contact for this user; its messages are loaded separately.
     */
    public Contact getContact() {
        return new Contact(Id, Name);
    }

    /**
     * The list dialog shows each entry through toString, so this is the name.
     */
    @Override
    public String toString() {
        return Name;
    }
}
