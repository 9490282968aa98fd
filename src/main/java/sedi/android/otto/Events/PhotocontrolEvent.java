/*
 * Pairs a message string with a PhotoControlInfo object. Both are stored as given without null
 * checks and returned by the getters.
 */
package sedi.android.otto.Events;

import sedi.android.net.transfer_object.PhotoControlInfo;

public class PhotocontrolEvent {
    private String message;
    private PhotoControlInfo photoControlInfo;

    public PhotocontrolEvent(String Message, PhotoControlInfo photoControlInfo) {
        this.message = Message;
        this.photoControlInfo = photoControlInfo;
    }

    public String getMessage() {
        return message;
    }

    public PhotoControlInfo getPhotoControlInfo() {
        return photoControlInfo;
    }
}
