/*
 * A WorkManager worker that reports the device's location to the web server while the main driver
 * client is not running or its socket is not connected. The constructor takes the order id, status
 * code and send interval from the input data, stores them in Prefs as one `id|status|interval`
 * string, and reads that string back. `doWork` shows an ongoing notification, builds a server
 * connector from the cached session and API URL, configures LocationService, and starts a static
 * timer. Every 10 seconds that timer records the location in GpsTrackSender and posts it to the
 * server. The timer stops itself once the client instance appears; `onStopped` also cancels it.
 */
package sedi.driverclient.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import ru.taxioptimal.driver.R;

import sedi.android.Application;
import sedi.android.consts.ClientStatus;
import sedi.android.consts.DriverStatus;
import sedi.android.geo_location.LocationService;
import sedi.android.gps.GpsTrackData;
import sedi.android.gps.GpsTrackSender;
import sedi.android.gps.MobileLocation;
import sedi.android.http_server_client.WebServerCommand;
import sedi.android.http_server_client.WebServerConnector;
import sedi.android.http_server_client.new_api_connector.RequestParams;
import sedi.android.net.socket_helper.SocketManager;
import sedi.android.objects.SessionCacheData;
import sedi.android.utils.LogUtil;
import sedi.configuration.Prefs;
import sedi.driverclient.SeDiDriverClient;
import sedi.driverclient.activities.ManagerActivities;

public class BackgroundGPSDriverWorker extends Worker {
    /**
     * Keys of the worker's input Data. The constructor reads them with the defaults -1, 20 and 1.
     */
    public static final String KEY_ORDER_ID = "KEY_ORDER_ID";
    public static final String KEY_CLIENT_STATUS = "KEY_CLIENT_STATUS";
    public static final String KEY_GPS_TIMEOUT = "KEY_GPS_TIMEOUT";

    /**
     * Static, so one timer is shared by every worker instance; a new one is created only while
     * this is null.
     */
    private static Timer mGpsTimer;
    /**
     * -1 stands for no current order.
     */
    private int mLastOrderId = -1;
    /**
     * Given in seconds to `LocationService.setGpsSendingIntervalInSec`.
     */
    private int mGpsSendingIntervalWhenDriverIsFree;
    private ClientStatus mLastStatus = ClientStatus.Free;
    private WebServerConnector mConnector;
    private GpsTrackSender mGpsTrackSender;
    private Context mContext;
    private NotificationManager mNotificationManager;


    public BackgroundGPSDriverWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        mLastOrderId = workerParams.getInputData().getInt(KEY_ORDER_ID, -1);
        // The default code 20 matches no case in `setClientStatus`, so the status falls back to
        // Unknown.
        setClientStatus(workerParams.getInputData().getInt(KEY_CLIENT_STATUS, 20));
        mGpsSendingIntervalWhenDriverIsFree = workerParams.getInputData().getInt(KEY_GPS_TIMEOUT, 1);
        Prefs.init(context);
        // For example, order 42 with status Work and interval 5 is stored as `42|Work|5`.
        Prefs.setValue("SERVICE_ORDER_DATA", mLastOrderId + "|" + mLastStatus.name() + "|" + mGpsSendingIntervalWhenDriverIsFree);
        // Reads back the string just written, so the fields keep the input values unless parsing
        // fails.
        restoreLastData();
        mContext = context;
        mGpsTrackSender = new GpsTrackSender(context);
    }


    /**
     * Maps codes 1 to 18 to ClientStatus values; every other code, including the default 20, gives
     * Unknown.
     */
    private void setClientStatus(int clientStatusCode) {
        switch (clientStatusCode) {
            case 1:
                mLastStatus = ClientStatus.Free;
                break;
            case 2:
                mLastStatus = ClientStatus.InWay;
                break;
            case 3:
                mLastStatus = ClientStatus.NearCustomer;
                break;
            case 4:
                mLastStatus = ClientStatus.DriverWaitCustomer;
                break;
            case 5:
                mLastStatus = ClientStatus.Work;
                break;
            case 6:
                mLastStatus = ClientStatus.WaitNextOrder;
                break;
            case 7:
                mLastStatus = ClientStatus.Alarm;
                break;
            case 8:
                mLastStatus = ClientStatus.CancelAlarm;
                break;
            case 9:
                mLastStatus = ClientStatus.DoneNoClient;
                break;
            case 10:
                mLastStatus = ClientStatus.Break;
                break;
            case 11:
                mLastStatus = ClientStatus.Busy;
                break;
            case 12:
                mLastStatus = ClientStatus.Offline;
                break;
            case 13:
                mLastStatus = ClientStatus.WithNextOrder;
                break;
            case 14:
                mLastStatus = ClientStatus.Forbidden;
                break;
            case 15:
                mLastStatus = ClientStatus.NotWork;
                break;
            case 16:
                mLastStatus = ClientStatus.WorkAllowed;
                break;
            case 17:
                mLastStatus = ClientStatus.RoleNotAllowed;
                break;
            case 18:
                mLastStatus = ClientStatus.CompleteOrder;
                break;

            default:
                mLastStatus = ClientStatus.Unknown;
                break;
        }

    }


    @NonNull
    @Override
    public Result doWork() {
        return startMonitoringState();
    }


    /**
     * Splits on `|`. The third part is optional, and with fewer than three parts the current
     * interval is kept. Any parse error is logged, and fields assigned before the error keep their
     * new values.
     */
    private void restoreLastData() {
        String lastData = Prefs.getString("SERVICE_ORDER_DATA");
        if (!TextUtils.isEmpty(lastData)) {
            try {
                String[] orderDataParts = lastData.split("\\|");
                mLastOrderId = Integer.parseInt(orderDataParts[0]);
                mLastStatus = ClientStatus.valueOf(orderDataParts[1]);
                if (orderDataParts.length >= 3) {
                    mGpsSendingIntervalWhenDriverIsFree = Integer.parseInt(orderDataParts[2]);
                }
            } catch (Exception e) {
                LogUtil.log(e);
            }
        }

    }


    private Result startMonitoringState() {
        // When the client is running and connected, this worker does nothing and asks WorkManager
        // to run it again later.
        if (SeDiDriverClient.Instance != null && SocketManager.GetInstance().IsConnected()) {
            return Result.retry();
        }

        try {
            // A NullPointerException while building the notification is swallowed so that location
            // reporting still starts.
            updateNotification();
        } catch (NullPointerException e) {
        }

        String cacheData = Prefs.getString("SESSION_DATA");
        String apiUrl = Prefs.getString("WEB_SERVER_API_URL");

        // Both the cached session JSON and the API URL are required. Returning failure stops
        // WorkManager from retrying this work.
        if (TextUtils.isEmpty(cacheData) || TextUtils.isEmpty(apiUrl))
            return Result.failure();
        SessionCacheData sessionCacheData = new Gson().fromJson(cacheData, SessionCacheData.class);
        if (sessionCacheData == null) {
            return Result.failure();
        }
        // The connector authenticates with the driver key of the cached account.
        mConnector = new WebServerConnector<>(apiUrl, sessionCacheData.getUserAccount().getDriverKey());

        if (!mConnector.hasUrl()) {
            LogUtil.log(LogUtil.ERROR, mConnector.getFieldState());
            return Result.failure();
        }

        //Init Gps Service and Start it
        LocationService.with(getApplicationContext());

        LocationService.me().setGpsSendingIntervalInSec(mGpsSendingIntervalWhenDriverIsFree);


        startGpsTimerIfNecessary();


        // Returns retry even after the timer has started, so WorkManager runs the work again. The
        // non-null static timer keeps those later runs from starting a second one.
        return Result.retry();
    }

    private void startGpsTimerIfNecessary() {
        if (mGpsTimer == null) {
            mGpsTimer = new Timer();
            // First tick runs at once (delay 0), then every 10,000 ms.
            mGpsTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Once the client instance exists, re-runs the state check, then cancels and
                    // clears the timer so that a later run can create a fresh one.
                    if (SeDiDriverClient.Instance != null) {
                        //мы в работе
                        startMonitoringState();
                        mGpsTimer.cancel();
                        mGpsTimer = null;
                        return;
                    }
                    MobileLocation location = LocationService.me().getLocation();

                    // Skips the tick without sending if the connector lacks a URL or key, or if
                    // the location is not valid.
                    if (!mConnector.hasUrl() || !mConnector.hasKey() || !location.isValidLocation())
                        return;
                    GpsTrackData gpsTrackData = new GpsTrackData(location, mLastStatus, mLastOrderId);
                    // The point is recorded locally before the network send; a failed send is only
                    // logged, and the next tick sends a fresh location.
                    mGpsTrackSender.write(gpsTrackData, false);
                    try {
                        sendGpsData(mConnector, gpsTrackData);
                    } catch (IOException e) {
                        LogUtil.log(e);
                    }
                }
            }, 0, 10000);

        }
    }



    private void updateNotification(){
        // Falls back to the application context when no context was stored.
        Context context=(mContext==null)?Application.getContext().getApplicationContext():mContext;
        PendingIntent contentIntent = null;
        // From Android 6 the intent is marked immutable; Android 12 and later require an explicit
        // mutability flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, ManagerActivities.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        else
            contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, ManagerActivities.class), PendingIntent.FLAG_UPDATE_CURRENT);
        // Posted on channel `default`, with the current status as its text.
        Notification notification = new NotificationCompat.Builder(context, "default")
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(DriverStatus.toString(mLastStatus, false))
                .setSmallIcon(R.drawable.ic_icon)
                .setAutoCancel(false)
                .setUsesChronometer(true)
                .setContentIntent(contentIntent).build();

        mNotificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The ongoing flag keeps the user from swiping the notification away.
        notification.flags|=Notification.FLAG_ONGOING_EVENT;
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        // Reusing id 1 replaces the previous notification rather than adding a new one.
        notificationManagerCompat.notify(1, notification);

    }


    private void sendGpsData(WebServerConnector connector, GpsTrackData data) throws IOException {
        RequestParams params = new RequestParams();
        // Locale.ENGLISH makes the decimal separator a dot. Latitude 55.75 and longitude 37.62
        // become `55.750000_37.620000`.
        params.add("position", String.format(Locale.ENGLISH, "%f_%f", data.getPosition().Latitude, data.getPosition().Longitude));
        params.add("gpsDateMsUrc", String.valueOf(data.getGpsDate()));
        params.add("gpsStatus", data.getGpsStatus().name());
        params.add("activeSatellites", data.getActiveSatellites());
        params.add("accuracy", data.getAccuracy());
        params.add("speed", data.getSpeed());

        // Sent as the UpdateGpsData command; an IOException goes back to the timer task, which
        // logs it.
        String result = (String) connector.request(String.class, WebServerCommand.UpdateGpsData, params);

    }

    @Override
    public void onStopped() {
        super.onStopped();
        // The shared reference is cleared before cancelling, so the next `doWork` creates a new
        // timer rather than keeping the cancelled one.
        Timer timer = mGpsTimer;
        mGpsTimer = null;
        if (timer != null) {
            timer.cancel();
        }
        LogUtil.log(LogUtil.WARNING, "BackgroundGPSDriverWorker was stopped");
    }
}
