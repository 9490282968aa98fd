/*
 * Holds one photo-control id, given to the constructor and read back by getPhotocontrolID.
 */
package sedi.android.otto.Events;

public class CancelPhotoControlEvent {

    private int photocontrolID = -1;
    public CancelPhotoControlEvent(int photocontrolID) {
        this.photocontrolID = photocontrolID;
    }

    public int getPhotocontrolID() {
        return photocontrolID;
    }
}
