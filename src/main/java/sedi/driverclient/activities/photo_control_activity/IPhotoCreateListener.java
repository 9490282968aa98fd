/*
 * Callback run after each new photo is accepted for upload.
 */
package sedi.driverclient.activities.photo_control_activity;

public interface IPhotoCreateListener {
    void madeNewPhoto();
}
