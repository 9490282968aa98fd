/*
 * Groups the photos of one photo-control request from the server and keeps its id and request
 * type. The constructor builds one PhotoControlItem per image, each with the driver and the
 * request id. isCompleted and isMandatory let the activity decide whether the screen may close.
 */
package sedi.driverclient.activities.photo_control_activity;

import sedi.android.net.transfer_object.ImageInfo;
import sedi.android.net.transfer_object.PhotoControlInfo;
import sedi.android.utils.linq.QueryList;

public class PhotoControlItemWrapper {
    private int photoCtrlId;
    private String type;
    private QueryList<PhotoControlItem> photoControlItems = new QueryList<>();

    public PhotoControlItemWrapper(int driverId, PhotoControlInfo info) {
        photoCtrlId = info.PhotoControlId;
        type = info.RequestType;
        for (ImageInfo image : info.getImageInfos()) {
            photoControlItems.add(new PhotoControlItem(driverId, System.currentTimeMillis(), image.getImageType(),
                    image.getPhotoDescription(), photoCtrlId));
        }
    }

    public int getPhotoCtrlId() {
        return photoCtrlId;
    }

    public String getType() {
        return type;
    }

    public QueryList<PhotoControlItem> getPhotoControlItems() {
        return photoControlItems;
    }

    public boolean isCompleted() {
        // True when no item is still waiting to be uploaded, so a request with no items counts as
        // completed.
        return getPhotoControlItems().FirstOrDefault(photoControlItem -> !photoControlItem.isUploaded()) == null;
    }

    public boolean isMandatory() {
        return type != null && type.equalsIgnoreCase("Mandatory");
    }
}
