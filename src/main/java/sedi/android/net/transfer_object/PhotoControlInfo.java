/*
 * Describes a photo control request: a message, the images to supply and a request type read by
 * isMandatory.
 */
package sedi.android.net.transfer_object;

public class PhotoControlInfo {

    public int PhotoControlId;
    public String Message;
    public ImageInfo[] ImageInfos;
    public String RequestType;

    public PhotoControlInfo() {}

    public PhotoControlInfo(String message, ImageInfo[] imageInfos) {
        this.Message = message;
        this.ImageInfos = imageInfos;
    }

    public String getMessage() {
        return Message;
    }

    public ImageInfo[] getImageInfos() {
        return ImageInfos;
    }

    /**
     * Case-insensitive match against "Mandatory". A null RequestType, as both constructors leave
     * it, gives false.
     */
    public boolean isMandatory() {
        return RequestType != null && RequestType.equalsIgnoreCase("Mandatory");
    }

}
