/*
 * Keeps, in one process-wide instance, the photo controls the server has asked each driver for,
 * and links them to the photo files on disk and their Realm records. setNewPhotoControl registers
 * a control once per driver and control id, first clearing earlier files and records for the
 * requested types. getAdapter then builds the list shown to the driver, either from that control
 * or from all stored records. The upload service finds items through getItem, stores rejected
 * uploads through setToDatabase and refreshes the list through notifyAdapter, which reaches only
 * the adapter most recently built by getAdapter. correctExif and rotateImage turn a captured photo
 * upright.
 */
package sedi.driverclient.activities.photo_control_activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.util.Pair;

import androidx.core.content.FileProvider;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import sedi.android.async.AsyncAction;
import sedi.android.consts.ClientStatus;
import sedi.android.net.transfer_object.PhotoControlInfo;
import sedi.android.orders.OrderManager;
import sedi.android.utils.LogUtil;
import sedi.android.utils.linq.QueryList;
import sedi.driverclient.SeDiDriverClient;

/**
 * Handle Photocontrol items
 */

public class PhotoManager {
    /**
     * Created eagerly; the private constructor leaves getInstance as the only way to reach it.
     */
    private static final PhotoManager ourInstance = new PhotoManager();

    /**
     * Held only in memory as (driverId, wrapper) pairs. Entries are added only by
     * setNewPhotoControl and removed only by removePhotocontrol.
     */
    private QueryList<Pair<Integer, PhotoControlItemWrapper>> mPhotoControls = new QueryList<>();

    public static PhotoManager getInstance() {
        return ourInstance;
    }

    private PhotoManager() {
    }

    /**
     * Deletes the files and the database records of the photos requested by a new photo control.
     * [see]: setNewPhotoControl();
     */
    protected void removeRequestedPhotos(Context context, final ArrayList<PhotoControlItem> items) {
        // A null list does nothing. Files are deleted at once on the calling thread, while the
        // record deletion below is queued asynchronously, so records can outlive the return of
        // this method for a moment.
        if (items == null) return;
        for (PhotoControlItem item : items) {
            File file = item.getFile(context);
            // Missing files and zero-length files are skipped.
            if (file.exists() && file.length() > 0) {
                file.delete();
            }
        }

        // Records are matched on driverId and type alone, so every stored photo of that type for
        // that driver is removed, whichever control produced it.
        Realm.getDefaultInstance().executeTransactionAsync(realm -> {
            for (PhotoControlItem item : items) {
                realm.where(PhotoControlItem.class)
                        .equalTo("driverId", item.getDriverId()).and()
                        .equalTo("type", item.getType()).findAll()
                        .deleteAllFromRealm();
            }
        });


        // Logging only; it changes nothing.
        LogUtil.log(LogUtil.INFO, "PhotoManager() -> removeRequestedPhotos");
        Iterator<PhotoControlItem> iterator = items.iterator();
        while (iterator.hasNext()) {
            PhotoControlItem next = iterator.next();
            LogUtil.log(LogUtil.INFO, "\n->" + next.toString());
        }
    }

    public boolean setNewPhotoControl(Context context, int driverId, ClientStatus status,
                                      PhotoControlInfo info) {

        // A control without an image list is neither stored nor counted as new.
        if (info == null || info.getImageInfos() == null) {
            return false;
        }
        //Do not show photocontrol on order.
        int currentOrderId = OrderManager.getInstance().getCurrentOrderId();
        // While the current order id is positive, nothing is stored and false is returned.
        if (currentOrderId > 0) {
            return false;
        }
        // Duplicate check on driver and control id together. Example: control 7 for driver 3
        // arriving twice gives true and is stored the first time, then false with no files removed
        // the second time.
        boolean isNew = mPhotoControls.Where(item -> item.first == driverId && item.second.getPhotoCtrlId() ==
                        info.PhotoControlId).isEmpty();

        if (isNew) {
            PhotoControlItemWrapper wrapper = new PhotoControlItemWrapper(driverId, info);

            // Runs before the pair is added and only on the first arrival, so earlier photos of
            // the requested types are cleared from disk and database exactly once per control.
            removeRequestedPhotos(context, wrapper.getPhotoControlItems());

            final Pair<Integer, PhotoControlItemWrapper> realmPair =
                    new Pair<>(driverId, wrapper);
            mPhotoControls.add(realmPair);
        }
        // True only when the control was stored just now.
        return isNew;
    }

    /**
     * The adapter most recently returned; notifyAdapter refreshes only this one.
     */
    private PhotocontrolAdapter adapter;


    /**
     * An id of -1 selects every stored record of the driver from Realm (detached copies) instead
     * of one control's items. When no pair matches driver and id, null is returned and the field
     * keeps its earlier adapter.
     */
    public PhotocontrolAdapter getAdapter(Integer driverId, Integer integer, IPhotocontrol listener) {
        if (integer == -1) {
            adapter = new PhotocontrolAdapter(listener, getAllItems(driverId));
            return adapter;
        }
        Pair<Integer, PhotoControlItemWrapper> realmFirstOrDefault = mPhotoControls.FirstOrDefault(item ->
                item.first.intValue() == driverId.intValue() && item.second.getPhotoCtrlId() == integer);
        if (realmFirstOrDefault != null) {
            adapter = new PhotocontrolAdapter(listener, realmFirstOrDefault.second.getPhotoControlItems());
            return adapter;
        } else {
            return null;
        }
    }

    public void notifyAdapter() {
        if (adapter != null) {
            // Posted to the main thread because the upload service calls this from its worker
            // thread, and a RecyclerView adapter must be notified on the UI thread.
            AsyncAction.runInMainThread(() -> adapter.notifyDataSetChanged());
        }
    }


    /**
     * Returns detached copies of the driver's records, leaving out those with status "UNKNOWN" and
     * those with an empty typeDesc.
     */
    protected List<PhotoControlItem> getAllItems(Integer driverId) {
        Realm defaultInstance = Realm.getDefaultInstance();
        defaultInstance.beginTransaction();
        RealmResults<PhotoControlItem> types = defaultInstance.where(PhotoControlItem.class)
                .equalTo("driverId", driverId)
                .and()
                .notEqualTo("status", "UNKNOWN")
                .and()
                .isNotEmpty("typeDesc")
                .findAll();

        defaultInstance.commitTransaction();
        // copyFromRealm makes unmanaged objects, so the list stays readable after the instance is
        // closed on the next line.
        List<PhotoControlItem> copyFromRealm = defaultInstance.copyFromRealm(types);
        defaultInstance.close();

        LogUtil.log(LogUtil.INFO, "PhotoManager() -> getAllItems()");
        Iterator<PhotoControlItem> iterator = copyFromRealm.iterator();
        while (iterator.hasNext()) {
            PhotoControlItem next = iterator.next();
            LogUtil.log(LogUtil.INFO, "\n->" + next.toString());
        }
        return copyFromRealm;
    }

    //Save...
    protected void setToDatabase(final PhotoControlItem controlItem) {
        // Delete and insert share one async transaction, keeping at most one record per driver and
        // type. Example: saving type X twice leaves only the second record.
        Realm.getDefaultInstance().executeTransactionAsync(realm -> {

            realm.where(PhotoControlItem.class)
                    .equalTo("driverId", controlItem.getDriverId()).and()
                    .equalTo("type", controlItem.getType()).findAll()
                    .deleteAllFromRealm();

            realm.copyToRealm(controlItem);
        });
    }

    //Remove...
    protected void removeFromDatabase(final PhotoControlItem controlItem) {
        // The record removal is asynchronous, while the file removal after it runs at once on the
        // calling thread.
        Realm.getDefaultInstance().executeTransactionAsync(realmTransaction -> {
                    realmTransaction.where(PhotoControlItem.class)
                            .equalTo("driverId", controlItem.getDriverId()).and()
                            .equalTo("type", controlItem.getType()).findAll()
                            .deleteAllFromRealm();
                }

        );
        deletePhoto(controlItem);
    }

    private void deletePhoto(PhotoControlItem controlItem) {
        // Uses the application context, so callers need not pass a Context.
        File file = controlItem.getFile(SeDiDriverClient.Instance.getApplicationContext());
        if (file.exists() && file.length() > 0) {
            file.delete();
        }
    }

    /**
     * Rewrites the photo file with its pixels turned to match the EXIF orientation. Missing or
     * empty files are left alone, and an IOException is printed and swallowed, so callers learn
     * nothing of a failure.
     */
    public void correctExif(Context context, PhotoControlItem item) {

        try {
            File photoFileDir = item.getFile(context);
            if (!photoFileDir.exists() || !(photoFileDir.length() > 0)) {
                return;
            }

            Uri imageUri;
            // From API 24 a content URI is built through FileProvider with the authority package
            // name plus ".provider"; FileProvider throws if no provider with that authority and
            // path is declared.
            if (Build.VERSION.SDK_INT >= 24) {
                imageUri = FileProvider.getUriForFile(context,
                        context.getPackageName() + ".provider", photoFileDir);
            } else {
                imageUri = Uri.fromFile(photoFileDir);
            }
            InputStream inputStream = context.getContentResolver().openInputStream(imageUri);

            ExifInterface ei;
            try {
                // The stream constructor is used from API 24 up (above 23); older versions read
                // from the URI's path, which for a file URI is the file's absolute path. The
                // stream is closed in both cases.
                if (Build.VERSION.SDK_INT > 23) {
                    ei = new ExifInterface(inputStream);
                } else {
                    ei = new ExifInterface(imageUri.getPath());
                }
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
            // A missing tag yields ORIENTATION_NORMAL, which rotates nothing.
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            Bitmap bitmap = BitmapFactory.decodeFile(photoFileDir.getAbsolutePath());
            // Only the three rotation values turn the image; any other value, mirrored ones
            // included, falls through and the image is re-encoded as it is. Example: ROTATE_90 on
            // a 4000x3000 photo gives 3000x4000.
            switch (orientation) {

                case ExifInterface.ORIENTATION_ROTATE_90:
                    bitmap = rotateImage(bitmap, 90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    bitmap = rotateImage(bitmap, 180);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    bitmap = rotateImage(bitmap, 270);
                    break;
            }

            // Overwrites the original file in place as a JPEG at quality 100.
            final FileOutputStream out = new FileOutputStream(photoFileDir);

            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns a new filtered bitmap and recycles the source, so the caller must use only the
     * returned one.
     */
    private static Bitmap rotateImage(Bitmap source, int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap bmp = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
        source.recycle();
        return bmp;
    }


    /**
     * Matches the control by id only, not by driver, so the first stored pair with that id wins;
     * the type is compared ignoring case. Null when no control or no item matches.
     */
    public PhotoControlItem getItem(int integer, String type) {
        Pair<Integer, PhotoControlItemWrapper> photoControlItemWrapperPair =
                mPhotoControls.FirstOrDefault(realmPair -> realmPair.second.getPhotoCtrlId() == integer);
        if (photoControlItemWrapperPair != null) {
            PhotoControlItem first = photoControlItemWrapperPair.second.getPhotoControlItems()
                    .FirstOrDefault(item -> item.getType().equalsIgnoreCase(type));
            return first;
        } else {
            return null;
        }
    }

    /**
     * Same id-only lookup as getItem; null when nothing matches.
     */
    public PhotoControlItemWrapper getPhotoControl(int integer) {
        Pair<Integer, PhotoControlItemWrapper> realmPair =
                mPhotoControls.FirstOrDefault(integerPhotoControlItemWrapperPair
                        -> integerPhotoControlItemWrapperPair.second.getPhotoCtrlId() == integer);
        return realmPair != null ? realmPair.second : null;
    }

    /**
     * Removes only the first matching pair and skips pairs whose wrapper is null.
     */
    public void removePhotocontrol(int photoCtrId) {
        Pair<Integer, PhotoControlItemWrapper> first =
                mPhotoControls.FirstOrDefault(realm -> realm.second != null && realm.second.getPhotoCtrlId() == photoCtrId);
        if (first != null) {
            mPhotoControls.remove(first);
        }
    }
}
