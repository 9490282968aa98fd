/*
 * Uploads one photo-control picture per start request on the IntentService worker thread and
 * reports progress through notifications and the item's status. Each intent names a photo type and
 * a control id; onHandleIntent finds the matching item through PhotoManager, shrinks the file on
 * disk and sends it with the driver's car number. The outcome sets the item's uploaded flag and
 * status and refreshes the list through PhotoManager. The start notice is replaced under the same
 * id by a success notice or by a failure notice whose Repeat action starts this service again with
 * that id, so the retry cancels it first.
 */
package sedi.driverclient.activities.photo_control_activity;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import ru.taxioptimal.driver.R;

import sedi.android.http_server_client.HttpServerManager;
import sedi.android.http_server_client.new_api_connector.BaseResponse;
import sedi.android.objects.Driver;
import sedi.android.utils.LogUtil;

public class PhotoUploadService extends IntentService {
    /**
     * Extra keys shared by getIntent and onHandleIntent.
     */
    private static final String TYPE = "TYPE";
    private static String PHOTO_CTRL_ID = "PHOTO_CTRL_ID";
    public static final String NOTIFY_ID = "NOTIFY_ID";

    /**
     * Per-request state set in onHandleIntent and read by the helpers; IntentService handles
     * intents one at a time, so they hold the current request's values.
     */
    private PhotoControlItem mControlItem;
    private String mType;
    private Context mContext;
    private static final String SDC_CHANNEL_PHOTO_CONTROL = "SDC_NOTIFICATION_PHOTO_CONTROL";
    /**
     * Target width in pixels; the height follows the aspect ratio.
     */
    public static final int DST_WIDTH = 800;
    /**
     * JPEG quality (0 to 100) used after scaling.
     */
    public static final int DST_QUALITY = 80;
    /**
     * Random value from 0 to 9999998, drawn once per service instance. Start, success and failure
     * notices all use it, so each one replaces the previous.
     */
    private int notificationId = new Random().nextInt(9999999);
    private int mPhotoCtrlId;


    public PhotoUploadService() {
        super("PhotoUploadService");
    }

    /**
     * A null notificationId leaves the extra out, so onHandleIntent reads -1 and cancels nothing.
     * The adapter passes null; the failure action passes its own id.
     */
    public static Intent getIntent(Context context, String type, int photoCtrlId,
                                              @Nullable Integer notificationId) {
        Intent intent = new Intent(context, PhotoUploadService.class);
        intent.putExtra(TYPE, type);
        intent.putExtra(PHOTO_CTRL_ID, photoCtrlId);
        if (notificationId != null) {
            intent.putExtra(NOTIFY_ID, notificationId.intValue());
        }
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        mContext = this;

        mType = intent.getStringExtra(TYPE);
        // Defaults to -1 when the extra is missing, so getItem finds nothing unless a control has
        // that id.
        mPhotoCtrlId = intent.getIntExtra(PHOTO_CTRL_ID, -1);
        int extra = intent.getIntExtra(NOTIFY_ID, -1);

        // Cancels the failure notice whose Repeat action started this request.
        if (extra > 0) {
            NotificationManagerCompat.from(mContext).cancel(extra);
        }

        // Null when the control is no longer registered or lacks this type; then nothing is sent
        // and no notification is shown.
        PhotoControlItem itemByType = getItemByType();
        mControlItem = itemByType;
        if (mControlItem != null) {
            File photoFile = mControlItem.getFile(mContext);
            if (photoFile != null) {
                // The file is replaced before sending, so a retry compresses the
                // already reduced file again.
                compressImageFile(photoFile);
                sendPhotoOnServer(photoFile);
            }
        }
    }

    /**
     * Any exception from the car lookup or the request lands in the catch block, giving a failure
     * notice and EXCEPTION status. A null message falls back to the generic text.
     */
    private void sendPhotoOnServer(File photoFile) {
        try {
            showStartLoadNotification();
            updateState(PhotoControlItem.PhotocontrolStateStatus.UPLOADING);
            BaseResponse addPhotoOnControlModel = null;
            String carNumber = Driver.me().getCarInfo().realmGet$CarNumber();
            addPhotoOnControlModel = HttpServerManager.GetInstance()
                    .addPhotoOnControl(carNumber, photoFile, mType);
            onServerResponse(addPhotoOnControlModel);
        } catch (Exception e) {
            String message = e.getMessage();
            showFailureUploadNotification(message);
            mControlItem.setUploaded(false);
            updateState(PhotoControlItem.PhotocontrolStateStatus.EXCEPTION);
        }
    }

    /**
     * Changes the status on the in-memory item and asks PhotoManager to post a list refresh to the
     * main thread.
     */
    private void updateState(PhotoControlItem.PhotocontrolStateStatus status) {
        mControlItem.setStatus(status);
        PhotoManager.getInstance().notifyAdapter();
    }

    /**
     * Three outcomes: success gives DONE; a rejected response also saves the item to the database;
     * a null response gives EXCEPTION without saving.
     */
    private void onServerResponse(BaseResponse response) {
        if (response != null) {
            if (response.isSuccess()) {
                showSuccessUploadNotification();
                mControlItem.setUploaded(true);
                updateState(PhotoControlItem.PhotocontrolStateStatus.DONE);
            } else {
                showFailureUploadNotification(response.getMessage());
                mControlItem.setUploaded(false);
                // Only the server-rejected branch stores the item.
                PhotoManager.getInstance().setToDatabase(mControlItem);
                updateState(PhotoControlItem.PhotocontrolStateStatus.EXCEPTION);
            }
        } else {
            showFailureUploadNotification(null);
            mControlItem.setUploaded(false);
            updateState(PhotoControlItem.PhotocontrolStateStatus.EXCEPTION);
        }
    }

    /**
     * Indeterminate progress bar. It is not auto-cancelled, so it stays until the success or
     * failure notice replaces it.
     */
    private void showStartLoadNotification() {
        createNotificationChannelIfNeeded();
        String notifyText = mContext.getString(R.string.upload_photo);
        Notification notification =
                new NotificationCompat.Builder(mContext, SDC_CHANNEL_PHOTO_CONTROL)
                        .setTicker(notifyText)
                        .setProgress(100, 0, true)
                        .setAutoCancel(false)
                        .setContentText(notifyText + ": " + mControlItem.getTypeDesc())
                        .setSmallIcon(R.drawable.ic_cloud_upload)
                        .build();
        NotificationManagerCompat.from(mContext).notify(notificationId, notification);
    }

    private void showSuccessUploadNotification() {
        createNotificationChannelIfNeeded();
        String success = mContext.getString(R.string.success_upload);
        Notification successNotify =
                new NotificationCompat.Builder(mContext, SDC_CHANNEL_PHOTO_CONTROL)
                        .setTicker(success)
                        .setAutoCancel(true)
                        .setContentTitle(mControlItem.getTypeDesc())
                        .setContentText(success)
                        .setSmallIcon(R.drawable.ic_cloud_check)
                        .build();
        updateItemUploadStatus(true);
        NotificationManagerCompat.from(mContext).notify(notificationId, successNotify);
    }

    /**
     * A null or empty error shows the generic try-again text.
     */
    private void showFailureUploadNotification(String error) {
        String errMsg;
        PendingIntent pendingIntent;
        if (TextUtils.isEmpty(error)) {
            errMsg = getString(R.string.try_again_later_message);
        } else {
            errMsg = error;
        }
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE exists from API 23, and newer platforms require a mutability flag.
            // The notification id is the request code, so each failure notification keeps its
            // own PendingIntent with its type and id.
            pendingIntent = PendingIntent.getService(mContext, notificationId,
                    PhotoUploadService.getIntent(mContext, mType, mPhotoCtrlId, notificationId),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            // Below API 23 only FLAG_UPDATE_CURRENT is set, with the same request code and intent.
            pendingIntent = PendingIntent.getService(mContext, notificationId,
                    PhotoUploadService.getIntent(mContext, mType, mPhotoCtrlId, notificationId),
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        createNotificationChannelIfNeeded();

        Notification failureNotify =
                new NotificationCompat.Builder(mContext, SDC_CHANNEL_PHOTO_CONTROL)
                        .setTicker(getString(R.string.Error))
                        .setAutoCancel(true)
                        .setContentTitle(getString(R.string.Error))
                        .setContentText(errMsg)
                        .addAction(R.drawable.ic_autorenew, getString(R.string.Repeat), pendingIntent)
                        .setSmallIcon(R.drawable.ic_cloud_outline_off)
                        .build();

        // The flag is set before the notice is posted.
        updateItemUploadStatus(false);
        NotificationManagerCompat.from(mContext).notify(notificationId, failureNotify);
    }


    /**
     * Scales to DST_WIDTH with the aspect ratio kept. Example: 4000x3000 gives 4000/800 = 5.0, and
     * 3000/5.0 = 600, so 800x600. Smaller photos are scaled up: 400x300 also gives 800x600. An
     * undecodable file is left untouched.
     */
    private void compressImageFile(File f) {
        Bitmap bitmap = BitmapFactory.decodeFile(f.getPath());
        if (bitmap == null)
            return;
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, DST_WIDTH,
                (int) (bitmap.getHeight() / (1.0 * bitmap.getWidth() / DST_WIDTH)), false);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        resizedBitmap.compress(Bitmap.CompressFormat.JPEG, DST_QUALITY, bos);

        // Writes to a sibling .tmp file and renames it over the original, so a failed write leaves
        // the original photo intact.
        File tmp = new File(f.getPath() + ".tmp");
        FileOutputStream fos = null;
        try {
            if (!f.exists()) {
                f.createNewFile();
            }
            fos = new FileOutputStream(tmp);
            fos.write(bos.toByteArray());
            fos.close();
            // Nulling the stream tells the finally block that closing and cleanup already
            // happened.
            fos = null;
            // If the rename fails, the temp file is deleted and the original stays uncompressed;
            // the upload still goes ahead with it.
            if (!tmp.renameTo(f)) {
                tmp.delete();
            }
        } catch (IOException ignored) {
            LogUtil.log(LogUtil.ERROR, ignored.getMessage());
        } finally {
            // Non-null only when the write or close threw; the partial temp file is then removed.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    LogUtil.log(LogUtil.ERROR, e.getMessage());
                }
                tmp.delete();
            }
        }
    }

    private void updateItemUploadStatus(boolean uploaded) {
        mControlItem.setUploaded(uploaded);
    }


    /**
     * Null when PhotoManager has no matching control or type.
     */
    @Nullable
    public PhotoControlItem getItemByType() {
        return PhotoManager.getInstance().getItem(mPhotoCtrlId, mType);
    }


    /**
     * Channels exist only from API 26; the channel is created once and reused after that.
     */
    private void createNotificationChannelIfNeeded() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            NotificationChannel notificationChannel =
                    notificationManager.getNotificationChannel(SDC_CHANNEL_PHOTO_CONTROL);
            if (notificationChannel == null) {
                createNotificationChannel();
            }
        }
    }

    private void createNotificationChannel() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(SDC_CHANNEL_PHOTO_CONTROL,
                    this.getString(R.string.PHOTO_CONTROL_CHANNEL_NAME),
                    NotificationManager.IMPORTANCE_LOW);
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            notificationManager.createNotificationChannel(channel);
        }
    }

}
