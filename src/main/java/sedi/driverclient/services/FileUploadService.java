/*
 * Uploads one file or photo per request to a caller-given URL and reports progress and outcome
 * through a status-bar notification. Callers queue work through the two static start methods, and
 * IntentService runs each intent in turn on its worker thread. A photo is compressed first, then
 * both kinds go through the same POST, whose HTTP code and JSON reply decide the final
 * notification. The field mNotifyId is shared by the start and final notifications of one upload,
 * so the result replaces the in-progress entry.
 */
package sedi.driverclient.services;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Random;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import ru.taxioptimal.driver.R;

import sedi.android.http_server_client.tansfer_objects.ErrorResult;
import sedi.android.utils.Utils;

public class FileUploadService extends IntentService {
    /**
     * Extra keys written by the start methods and read back in onHandleIntent; both sides must use
     * the same keys.
     */
    private static final String USER_KEY = "USER_KEY";
    private static final String URL = "URL";
    private static final String FILE_URI = "FILE_URI";
    private static final String IS_IMAGE = "IS_IMAGE";
    /**
     * Set once per handled intent; safe to keep in a field because IntentService handles intents
     * one at a time.
     */
    private int mNotifyId;

    private enum UploadStatus {
        Start,
        UploadSuccess,
        Error
    }

    /**
     * Only the IS_IMAGE flag differs from startUploadFile, and it routes the request through
     * compression in onHandleIntent.
     */
    public static void startUploadImage(Context context, String key, String url, Uri fileUri) {
        Intent intent = new Intent(context, FileUploadService.class);
        intent.putExtra(USER_KEY, key);
        intent.putExtra(URL, url);
        intent.putExtra(FILE_URI, fileUri);
        intent.putExtra(IS_IMAGE, true);
        context.startService(intent);
    }

    public static void startUploadFile(Context context, String key, String url, Uri fileUri) {
        Intent intent = new Intent(context, FileUploadService.class);
        intent.putExtra(USER_KEY, key);
        intent.putExtra(URL, url);
        intent.putExtra(FILE_URI, fileUri);
        intent.putExtra(IS_IMAGE, false);
        context.startService(intent);
    }

    public FileUploadService() {
        super(FileUploadService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // A new random id per upload keeps notifications of different uploads from overwriting
            // each other, while every status of one upload reuses it.
            mNotifyId = new Random().nextInt(999999);

            String key = intent.getStringExtra(USER_KEY);
            String url = intent.getStringExtra(URL);
            Uri fileUri = intent.getParcelableExtra(FILE_URI);
            boolean isImage = intent.getBooleanExtra(IS_IMAGE, false);
            if (isImage) {
                uploadImageFile(key, url, fileUri);
            } else {
                showUploadNotification(UploadStatus.Start, R.string.upload_file, getString(R.string.upload_file_message));
                // File(URI) accepts only absolute file: URIs, so fileUri must point at a local
                // file path.
                File file = new File(URI.create(fileUri.toString()));
                uploadFile(key, url, file);
            }
        }
    }

    private void uploadImageFile(String key, String url, Uri imageUri) {
        showUploadNotification(UploadStatus.Start, R.string.upload_photo, getString(R.string.msg_UploadingPhoto));
        File file = new File(URI.create(imageUri.toString()));
        try {
            // The same File is uploaded after compression. An IOException here shows an error and
            // skips the upload, since uploadFile catches its own failures.
            Utils.compressImageFile(file, 800, 80);
            uploadFile(key, url, file);
        } catch (IOException e) {
            e.printStackTrace();
            showUploadNotification(UploadStatus.Error, R.string.Error, e.getMessage());
        }
    }

    private void showUploadNotification(@NonNull UploadStatus status, int titleResourceId, String message){
        Notification notification = getNotification(status, getString(titleResourceId), message);
        NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(this);
        mNotificationManager.notify(mNotifyId, notification);
    }

    public Notification getNotification(@NonNull UploadStatus status, String title, String message) {
        return getNotification(status, title, message, 0, 0);
    }

    /**
     * Start gets an ongoing indeterminate bar; UploadSuccess and Error are dismissible on tap.
     * Each status gets its own icon.
     */
    public Notification getNotification(@NonNull UploadStatus status, String title, String message, int mTotal, int mProgress) {

        int icon;
        switch (status) {
            case Start:
            default:
                icon = R.drawable.ic_cloud_upload;
                break;
            case UploadSuccess:
                icon = R.drawable.ic_cloud_check;
                break;
            case Error:
                icon = R.drawable.ic_cloud_outline_off;
                break;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(false)
                .setContentTitle(title)
                .setSmallIcon(icon);

        if (!TextUtils.isEmpty(message)) {
            builder.setContentText(message);
        }

        if (status.equals(UploadStatus.Start)) {
            builder.setProgress(0, 0, true);
            builder.setAutoCancel(false);
        } else {
            builder.setAutoCancel(true);
        }

        // Both values must be positive to get a determinate bar. For example, total 100 and
        // progress 40 show 40%, while the 0, 0 overload keeps the indeterminate or no bar.
        if ((mProgress > 0) && (mTotal > 0)) {
            builder.setProgress(mTotal, mProgress, false);
        }

        return builder.build();
    }

    private void uploadFile(String key, String url, File file) {
        OkHttpClient client = new OkHttpClient();
        // The whole file is sent as the raw request body, labelled with the multipart type.
        RequestBody body = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", "key  " + key)
                .post(body)
                .build();

        try {
            Call call = client.newCall(request);
            // Runs synchronously on the worker thread, with Firebase Performance wrapping the
            // call.
            Response response = FirebasePerfOkHttpClient.execute(call);
            ErrorResult errorResult;
            try {
                errorResult = checkResult(response);
            } catch (IOException e) {
                // Closes the body before rethrowing so the connection is released; the outer catch
                // then shows the message.
                response.body().close();
                throw e;
            }
            if (errorResult != null) {
                showUploadNotification(UploadStatus.Error, R.string.Error, errorResult.getMessage());
            } else {
                Gson gson = new Gson();
                // A 200 reply body is read as a JSON string and mapped to an error code; anything
                // but Ok shows that code's message.
                ErrorResult.ErrorCodes errorCode = ErrorResult.ErrorCodes.tryParseOrDefault(gson.fromJson(response.body().string(), String.class));
                if(!errorCode.equals(ErrorResult.ErrorCodes.Ok)){
                    String errorMessage = ErrorResult.ErrorCodes.getMessage(this, errorCode);
                    showUploadNotification(UploadStatus.Error, R.string.Error, errorMessage);
                }else{
                    showUploadNotification(UploadStatus.UploadSuccess, R.string.success_upload, null);
                }
            }
        } catch (IOException e) {
            showUploadNotification(UploadStatus.Error, R.string.Error, e.getMessage());
        }
    }

    /**
     * Returns null for 200 and throws otherwise. For example, 401 becomes "User auth error", and
     * 404 falls through to "Server connection error".
     */
    private ErrorResult checkResult(Response response) throws IOException {
        ErrorResult errorResult = null;
        int code = response.code();
        if (code != 200) {
            if (code == 400) {
                throw new IOException(response.message());
            }
            if(code ==500) throw new IOException("Server internal error.");
            if(code == 401) throw new IOException("User auth error");
            throw new IOException("Server connection error");
        }
        return errorResult;
    }
}
