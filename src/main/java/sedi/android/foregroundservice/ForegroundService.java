/*
 * Keeps the app in the foreground with one ongoing notification that shows the driver status. Each
 * start command makes sure the low-importance channel exists. The first command that finds
 * location permission promotes the service, using the current status from OrderManager. Later
 * commands only replace the notification text with the STATUS_ID extra. The isStarted flag carries
 * that state between commands, and tapping the notification opens SeDiDriverClient.
 */
package sedi.android.foregroundservice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import ru.taxioptimal.driver.R;

import sedi.android.consts.DriverStatus;
import sedi.android.orders.OrderManager;
import sedi.android.utils.AppPermissionHelper;
import sedi.driverclient.SeDiDriverClient;

public class ForegroundService extends Service {

    /**
     * Shared by startForeground and notify, so an update replaces the same notification instead of
     * posting a second one.
     */
    public static final int NOTIFICATION_ID = 11;
    public static final String CHANNEL_ID = "SDC_MAIN";

    /**
     * Set only after startForeground runs with location permission; while false, each command
     * retries promotion instead of updating.
     */
    private boolean isStarted = false;
    public static final String STATUS_ID = "STATUS_ID";
    private NotificationManager mNotificationManager = null;

    @Override
    public void onCreate() {
        super.onCreate();

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Read on every command but used only once the service is already in the foreground; the
        // first promotion takes its text from OrderManager instead.
        String status = intent.getStringExtra(STATUS_ID);

        // Runs before any notification is built, because from Android O on a notification must
        // name an existing channel; re-creating the same channel ID on later commands is allowed.
        createNotificationChannel();

        if (isStarted) {
            updateNotification(status);
        } else {
            // Without location permission the service is not promoted and isStarted stays false,
            // so the next command tries again.
            if (AppPermissionHelper.locationEnabledPermission(SeDiDriverClient.Instance)) {
                if (android.os.Build.VERSION.SDK_INT > 33) {
                    // 8 = location foreground service type
                    startForeground(NOTIFICATION_ID,
                            getNotification(DriverStatus.toString(OrderManager.getInstance().getCurrentStatus(), false)),8);
                } else {
                    // Up to API 33 the two-argument overload is used, with no service type.
                    startForeground(NOTIFICATION_ID,
                            getNotification(DriverStatus.toString(OrderManager.getInstance().getCurrentStatus(), false)));
                }

                isStarted = true;
            }
        }

        // If the process is killed, the system does not restart the service by itself; a fresh
        // start command is needed.
        return START_NOT_STICKY;
    }

    private void updateNotification(String status) {
        mNotificationManager.notify(NOTIFICATION_ID,
                getNotification(status));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Notification getNotification(String status) {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(org.osmdroid.library.R.string.app_name))
                .setContentText(status)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_icon))
                .setUsesChronometer(false)
                .setContentIntent(getPendingIntent())
                .build();
    }

    private PendingIntent getPendingIntent() {
        // FLAG_IMMUTABLE is added from API 23 on; request code 0 with FLAG_UPDATE_CURRENT makes
        // every notification reuse one PendingIntent.
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ?
                PendingIntent.getActivity(this, 0, new Intent(this,
                        SeDiDriverClient.class), PendingIntent.FLAG_IMMUTABLE |
                        PendingIntent.FLAG_UPDATE_CURRENT) : PendingIntent.getActivity(this, 0, new Intent(this,
                SeDiDriverClient.class), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void createNotificationChannel() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Low importance keeps the ongoing notification silent.
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, getString(R.string.DEFAULT_CHANNEL_NAME), NotificationManager.IMPORTANCE_LOW);

            mNotificationManager.createNotificationChannel(mChannel);
        }
    }
}
