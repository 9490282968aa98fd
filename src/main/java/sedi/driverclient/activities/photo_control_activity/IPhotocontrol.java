/*
 * Operations the photo-control activity offers its fragments: launching the camera for an item,
 * swapping fragments, registering new-photo listeners and giving a Context.
 */
package sedi.driverclient.activities.photo_control_activity;

import android.content.Context;

import androidx.fragment.app.Fragment;

public interface IPhotocontrol {
    void takePhoto(PhotoControlItem obtainedObject);

    void setFragment(Fragment fragment, boolean addBackStack);

    void setTakePhotoListener(IPhotoCreateListener listener);
    void removeTakePhotoListener(IPhotoCreateListener listener);
    Context getContext();
}
