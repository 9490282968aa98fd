/*
 * Supplies fixed mock data for a photo-control request: a message and five image types, each
 * paired with a description. reRunPhotoCtrl passes this request to ServerService's
 * NeedPhotoControl with a null first argument. The data is static, so every call passes the same
 * objects.
 */
package sedi.driverclient.activities.photo_control_activity;

import sedi.android.net.remote_command.ServerService;
import sedi.android.net.transfer_object.ImageInfo;
import sedi.android.net.transfer_object.PhotoControlInfo;

public class PhotoControlTest {

    public static final String MOCK_MESSAGE = "Is mock message for photocontrol";

    public static final ImageInfo[] MOCK_IAMGES = {
            new ImageInfo("car_front", "Передняя часть авто"),
            new ImageInfo("car_back", "Задняя часть авто"),
            new ImageInfo("car_left", "Левая часть авто"),
            new ImageInfo("car_right", "Правая часть авто"),
            new ImageInfo("any_photo", "Любая другая фотка")};

    public static final PhotoControlInfo MOCK_PHOTO_CTRL_INFO =
            new PhotoControlInfo(MOCK_MESSAGE, MOCK_IAMGES);

    public void reRunPhotoCtrl(){
        ServerService.GetInstance().NeedPhotoControl(null, MOCK_PHOTO_CTRL_INFO);
    }
}
