/*
 * Keeps one driver's requested photos in Realm and corrects the orientation of photos after they
 * are taken. Given a request, the constructor first deletes the existing image files for each
 * requested type. It then replaces the driver's records of those types with fresh ones and caches
 * them. Without a request, the cache is filled lazily from all of the driver's records that have a
 * description. correctExif rewrites a photo file upright after the camera has saved it.
 */
package sedi.driverclient.activities.photo_control_activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import io.realm.Realm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import sedi.android.net.transfer_object.ImageInfo;
import sedi.android.net.transfer_object.PhotoControlInfo;

public class PhotoControlManager {

    private final int mDriverId;
    private Context mContext;
    /**
     * The default Realm is opened in the constructor and used by every query and write here, so
     * the manager must stay on the thread that created it.
     */
    private Realm mRealm;
    private List<PhotoControlItem> requestedPhotos;

    public PhotoControlManager(Context context, int driverId, PhotoControlInfo photoControlInfo) {
        mContext = context;
        mDriverId = driverId;
        mRealm = Realm.getDefaultInstance();
        if (photoControlInfo != null){
            // Old files are deleted first, while the driver's previous records for these types are
            // still there to find them.
            removeRequestedPhotos(photoControlInfo);
            requestedPhotos = setNeededPhotosInDatabase(photoControlInfo);
        }
    }

    private List<PhotoControlItem> setNeededPhotosInDatabase(PhotoControlInfo photoControlInfo) {
        if (photoControlInfo == null)
            return null;
        List <PhotoControlItem> photoControlItemList = new ArrayList<>();
        // All deletions and inserts happen in one transaction; null image entries are skipped.
        mRealm.beginTransaction();
        for (ImageInfo imageInfo : photoControlInfo.getImageInfos()) {
            if (imageInfo != null) {
                // Removes any earlier records for this driver and type, so after the loop each
                // requested type has exactly one record for the driver.
                mRealm.where(PhotoControlItem.class)
                        .equalTo("type", imageInfo.getImageType())
                        .equalTo("driverId", mDriverId)
                        .findAll().deleteAllFromRealm();
                // The request id is stored as -1 here; the returned list holds the managed copies,
                // not the new objects.
                PhotoControlItem item = mRealm.copyToRealm(new PhotoControlItem(mDriverId,
                                System.currentTimeMillis(), imageInfo.getImageType(),
                                imageInfo.getPhotoDescription(), -1));
                photoControlItemList.add(item);
            }
        }
        mRealm.commitTransaction();
        return photoControlItemList;
    }

    private void removeRequestedPhotos(PhotoControlInfo photoControlInfo){
        if (photoControlInfo == null)
            return;
        for (ImageInfo imageInfo : photoControlInfo.getImageInfos()) {
            PhotoControlItem item = getItem(mDriverId, imageInfo.getImageType());
            if (item != null){
                File f = item.getFile(mContext);
                // Empty files are left in place; only files with content are deleted.
                if (f.exists() && f.length() > 0)
                    f.delete();
            }
        }
    }

    /**
     * Returns the first record matching driver and type, or null; the first parameter is compared
     * with driverId.
     */
    public PhotoControlItem getItem(int carId, String category){
        PhotoControlItem photoControlItem = mRealm.where(PhotoControlItem.class)
                .equalTo("driverId", carId)
                .and()
                .equalTo("type", category)
                .findFirst();
        return photoControlItem;
    }

    /**
     * Only records with a non-empty description are listed.
     */
    public List<PhotoControlItem> getAllItems(){
        List<PhotoControlItem> photoControlItemList = mRealm.where(PhotoControlItem.class)
                .equalTo("driverId", mDriverId)
                .and()
                .isNotEmpty("typeDesc")
                .findAll();
        return photoControlItemList;
    }

    /**
     * When the constructor got no request, falls back to all of the driver's records that have a
     * description; the result is cached.
     */
    public List<PhotoControlItem> getRequestedPhotos(){
        if (requestedPhotos == null)
            requestedPhotos = getAllItems();
        return  requestedPhotos;
    }

    public PhotocontrolAdapter getAdapter(IPhotocontrol photocontrolActivity){
        if (requestedPhotos == null)
            requestedPhotos = getAllItems();
        return new PhotocontrolAdapter(photocontrolActivity, requestedPhotos);
    }

    public void correctExif(Context context, PhotoControlItem photoItem) {
        try {
            File file = photoItem.getFile(context);
            // A missing or empty file is left untouched.
            if (file.exists() && file.length() > 0) {
                Uri uriToFile = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        ? FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file)
                        : Uri.fromFile(file);
                InputStream in = context.getContentResolver().openInputStream(uriToFile);
                // The stream constructor is used above Android M; older versions read EXIF by
                // path, which works because the URI built there is a plain file URI.
                ExifInterface ei = Build.VERSION.SDK_INT > Build.VERSION_CODES.M
                        ? new ExifInterface(in)
                        : new ExifInterface(uriToFile.getPath());
                int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                if (in != null)
                    in.close();
                Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
                // The photo is rewritten in every case, rotated only for these orientations
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        bmp = rotateImage(bmp, 90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        bmp = rotateImage(bmp, 180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        bmp = rotateImage(bmp, 270);
                        break;
                }
                // Bitmap.compress writes no EXIF data, so the rewritten file has no orientation
                // tag and its pixels are already upright.
                FileOutputStream out = new FileOutputStream(file);
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rotates by the given angle in degrees with filtering; the source bitmap is recycled, so
     * callers must use only the returned bitmap.
     */
    private static Bitmap rotateImage(Bitmap source, int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap rotatedBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        source.recycle();
        return rotatedBitmap;
    }
}
