/*
 * Describes a photo by a type string and a localization string; getPhotoDescription returns
 * Localization, and the no-argument constructor leaves both fields null.
 */
package sedi.android.net.transfer_object;

public class ImageInfo
{
    public String ImageType; //тип фото, см. ImageType
    public String Localization; //описание фото (на каком языке)

    public ImageInfo(){}

    public ImageInfo(String imageType, String localization)
    {
        ImageType = imageType;
        Localization = localization;
    }

    public String getImageType() {
        return ImageType;
    }

    public String getPhotoDescription() {
        return Localization;
    }
}
