/*
 * Result of a photo control request: a success flag and the array of images still needed.
 */
package sedi.android.net.transfer_object;

public class PhotoControlRequestResult {

    public boolean Result;
    public ImageInfo[] NeedPhotos;

    public boolean isResult() {
        return Result;
    }

    public ImageInfo[] getNeedPhotos() {
        return NeedPhotos;
    }

}
