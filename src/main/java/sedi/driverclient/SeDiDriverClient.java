/*
 * Main screen of the driver app, which ties together the server connection, location tracking,
 * order state and most of the dialogs a driver sees. onCreate starts shared managers, services, a
 * one-second GPS timer task and, when enabled, an automatic connection; initialize later loads the
 * server's authorization data and unlocks the authorized-only paths. Server traffic arrives
 * through onCommandReceived, Otto @Subscribe handlers and ServerProxy callbacks, and each of them
 * funnels order and status changes into SetDriverState and SetOrderStatus, which update
 * OrderManager, the taximeter, ExecutingOrder and the background GPS worker. Much of the state is
 * static (Instance, IsFullAuthorized, the SMS event, deferred-status flags), so other classes read
 * and change it directly. Exit and user change both send an exit command first, then either kill
 * the process or reset the authorization flags and reconnect.
 */
package sedi.driverclient;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.messaging.FirebaseMessaging;
import com.squareup.otto.Subscribe;

import io.realm.Realm;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Seconds;

import ru.taxioptimal.driver.R;

import sedi.android.Application;
import sedi.android.async.AsyncAction;
import sedi.android.async.IFunc;
import sedi.android.async.MyAsyncTask.AsyncJob;
import sedi.android.async.MyAsyncTask.IOnFailureListener;
import sedi.android.async.MyAsyncTask.IOnSuccessListener;
import sedi.android.async.ProgressDialogHelper;
import sedi.android.bourse.BourseOrderInfo;
import sedi.android.bourse.IOrdersWorker;
import sedi.android.bourse.TenderManager;
import sedi.android.consts.Apps;
import sedi.android.consts.ClientStatus;
import sedi.android.consts.DriverMessageType;
import sedi.android.error_journal.ErrorJournal;
import sedi.android.fabrics.BuildTypes;
import sedi.android.fabrics.OrderLayoutContextMenuFabric;
import sedi.android.foregroundservice.ForegroundService;
import sedi.android.geo_location.LocationService;
import sedi.android.gps.GpsTrackData;
import sedi.android.gps.GpsTrackSender;
import sedi.android.gps.MobileLocation;
import sedi.android.http_server_client.HttpServerManager;
import sedi.android.http_server_client.tansfer_objects.NameId;
import sedi.android.media.MediaHelper;
import sedi.android.messaging.Contact;
import sedi.android.messaging.ContactManager;
import sedi.android.messaging.MessageInfo;
import sedi.android.messaging.MessageReceiver;
import sedi.android.messaging.MessageStatus;
import sedi.android.navigation.MapManager;
import sedi.android.net.ServerConnection;
import sedi.android.net.remote_command.DriverClientInitializationData;
import sedi.android.net.remote_command.ErrorMessageHelper;
import sedi.android.net.remote_command.IRemoteCallback;
import sedi.android.net.remote_command.ServerProxy;
import sedi.android.net.socket_helper.SocketManager;
import sedi.android.net.transfer_object.AuctionOfferResult;
import sedi.android.net.transfer_object.AuctionUnit;
import sedi.android.net.transfer_object.ClientStatusResult;
import sedi.android.net.transfer_object.GPSStatus;
import sedi.android.net.transfer_object.LatLong;
import sedi.android.net.transfer_object.MobileOrderInfo;
import sedi.android.net.transfer_object.OfferExternalOrder;
import sedi.android.net.transfer_object.OrderConfirmationResult;
import sedi.android.net.transfer_object.OrderConfirmationResultInfo;
import sedi.android.net.transfer_object.OrderStatus;
import sedi.android.net.transfer_object.PublicOfferShort;
import sedi.android.net.transfer_object.RouteChangeType;
import sedi.android.net.transfer_object.ShortCarInfo;
import sedi.android.net.transfer_object.ShortNameInfo;
import sedi.android.net.transfer_object.TaximeterMode;
import sedi.android.objects.Driver;
import sedi.android.objects.DriverBadge;
import sedi.android.orders.DiferredOrder;
import sedi.android.orders.OrderManager;
import sedi.android.orders.OrdersOfferManager;
import sedi.android.otto.Events.BalanceUpdateEvent;
import sedi.android.otto.Events.CancelPhotoControlEvent;
import sedi.android.otto.Events.MoveInWaiting;
import sedi.android.otto.Events.OsmrUpdateUriEvent;
import sedi.android.otto.Events.PhotocontrolEvent;
import sedi.android.otto.Events.RatingUpdateEvent;
import sedi.android.otto.Events.SendMessageEvent;
import sedi.android.otto.Events.SendOldCommandEvent;
import sedi.android.otto.Events.SendSMSEvent;
import sedi.android.otto.Events.ServerInformationEvent;
import sedi.android.otto.SediBus;
import sedi.android.save_data_helpers.AppDataSaveHelper;
import sedi.android.save_data_helpers.ContactFileManager;
import sedi.android.subscription.SubscriptionManager;
import sedi.android.system_events.SystemEventsConverterKt;
import sedi.android.taximeter.enums.TrackDriverStatus;
import sedi.android.taximeter.v2.TaximeterService2;
import sedi.android.timer_tasks.ExecutingOrder;
import sedi.android.timer_tasks.ITimerTaskAcceptor;
import sedi.android.timer_tasks.NetworkStateObserver;
import sedi.android.timer_tasks.SendGPS;
import sedi.android.ui.AlertMessage;
import sedi.android.ui.ChoiceDialog;
import sedi.android.ui.CommandReceiver;
import sedi.android.ui.MainViewManager;
import sedi.android.ui.MessageBox;
import sedi.android.ui.PageType;
import sedi.android.ui.ToastHelper;
import sedi.android.ui.UserChoiseListener;
import sedi.android.ui.adapters.PartnerProgramHelper;
import sedi.android.utils.AppPermissionHelper;
import sedi.android.utils.AutoLoginInfo;
import sedi.android.utils.BourseManager;
import sedi.android.utils.DialogManager;
import sedi.android.utils.GeoTools;
import sedi.android.utils.IAction;
import sedi.android.utils.InformationLogger;
import sedi.android.utils.LogUtil;
import sedi.android.utils.MyContextWrapper;
import sedi.android.utils.PhoneDialer;
import sedi.android.utils.SmsDialer;
import sedi.android.utils.Units;
import sedi.android.utils.Utils;
import sedi.android.utils.linq.IWhere;
import sedi.android.utils.linq.QueryList;
import sedi.configuration.IncomingBroadcastReceiver;
import sedi.configuration.Prefs;
import sedi.driverclient.activities.NewFunctionSettingActivity;
import sedi.driverclient.activities.base_activity.BaseActivity;
import sedi.driverclient.activities.browser_activity.BrowserActivity;
import sedi.driverclient.activities.charterContractActivity.CharterContractActivity;
import sedi.driverclient.activities.order_payment_activity.OrderCompleteActivity;
import sedi.driverclient.activities.photo_control_activity.PhotoControlActivity;
import sedi.driverclient.activities.photo_control_activity.PhotoManager;
import sedi.driverclient.activities.plate_screen_activity.PlateScreenMainActivity;
import sedi.driverclient.activities.sms_auth_activity.SmsAuthorizationDialog;
import sedi.driverclient.dialogs.LocationInfoDialog;
import sedi.driverclient.dialogs.ShowPhotoPreview;
import sedi.driverclient.realm_db.data.DeviceUserAccount;
import sedi.driverclient.services.BackgroundGPSDriverWorker;
import sedi.driverclient.services.UserAuthManager;

/**
 * Besides the activity role, the class answers three interfaces: sendGPSTimer for
 * ITimerTaskAcceptor (the SendGPS task below is built with this instance), takeBourseOrder,
 * takeGeneralOrder and refuseGeneralOrder for IOrdersWorker, and onCommandReceived and
 * canHandleCommand for CommandReceiver.
 */
public class SeDiDriverClient extends BaseActivity implements ITimerTaskAcceptor, IOrdersWorker, CommandReceiver {


    /**
     * Request code checked in onActivityResult; a picked contact's Intent is handed to
     * PartnerProgramHelper.updateContactData.
     */
    public static final int REQUEST_CODE_CONTACT_PICK = 0;// номер запроса для выбора контакта
    /**
     * Static, so it outlives the activity; onCreate sets it only while it is still zero or
     * negative, keeping the first launch time when the activity is recreated in the same process.
     */
    public static long APP_START_TIME;
    /**
     * Built in onCreate as "a" plus versionName through %S, which upper-cases the name:
     * versionName "2.5.1-beta" gives "a2.5.1-BETA". setApplicationNameOnSplash strips the "a" with
     * substring(1), and doAuthorizationOnServer sends the full value.
     */
    public static String APP_VERSION = "";
    /**
     * EditText waiting for a voice recognition result; onActivityResult with request code 1 writes
     * the first result into it and then sets it back to null, so each request fills one field
     * once.
     */
    public static EditText etTempRecognition;
    /**
     * Set by getPublicOffer to the first returned element; an empty server answer leaves the
     * previous value in place.
     */
    public static PublicOfferShort PublicOffer;
    /**
     * First privacy policy link returned by getPrivacy; it stays null when the request fails or
     * returns an empty array.
     */
    public static String PRIVACY_URL;
    /**
     * Last SMS-or-call request from the bus. The dialog buttons and sendSMSToUser read it, and
     * SendDeliveryReport clears it to null before reporting.
     */
    public static SendSMSEvent sSendSMSEvent;
    /**
     * Set to true by AddToDeferredOrder. While it is true, an InWay status that arrives during a
     * manually started, running taximeter is queued quietly instead of asking the reset question
     * again.
     */
    public static boolean isShowTaximeterResetQuery = false;
    public static boolean IsShowSettingForm = false;
    /**
     * Copied from DriverNeedIndicatesTimeOfFilingCar in initialize.
     */
    public static boolean UseApproximateArrivalTime = false;
    /**
     * Set back to true by changeUser together with the other first-run flags.
     */
    public static boolean IsFirstAuthorization = true;
    /**
     * True only between initialize and changeUser. GPS sending, the settings chain, order refresh
     * in onResume and the GPS-disabled dialog are all skipped while it is false.
     */
    public static boolean IsFullAuthorized = false;
    public static boolean IsShowSelectCarForm = false;
    /**
     * Set in onCreate; other classes and several callbacks here reach the activity through it, for
     * example to post work to the UI thread.
     */
    public static SeDiDriverClient Instance;
    /**
     * Zero means no disconnect is being timed. onServerConnected resets it, and
     * updateGpsConnImages treats a break longer than 20 seconds from this moment as no connection.
     */
    public static long sDisconnectTime;
    /**
     * Runs once on the next onResume and is then cleared, so an action queued while the activity
     * was in the background fires when it returns.
     */
    public static Runnable sLastAction;
    /**
     * Every enqueue of the background GPS worker first cancels all work with this tag, so only the
     * most recent request with its current order id and status stays queued.
     */
    private static final String KEY_TAG_GPS_WORKER = "periodic_background_gps_driver_work";
    /**
     * Static one-shot listener: onCancelPhotocontrolID fires it and then sets it to null.
     */
    private static PhotoControlActivity.IPhotoControlListener mIPhotoControlListener;
    /**
     * Final and created with the activity; onCreate binds it to the message handler through reset
     * before any connection is started.
     */
    public final ServerConnection serverConnection = new ServerConnection();
    /**
     * Latest background GPS request, rebuilt by initialize and by every pass through
     * SetDriverState that reaches the commit step.
     */
    private PeriodicWorkRequest mPeriodicWorkRequest;
    /**
     * Photo control event held for later. needPhotoControl stores it, OrderWasFinished replays it
     * and clears it, and getPhotocontrolInfo reports an error if it is still null when read.
     */
    private PhotocontrolEvent photocontrolInfo;//Сохраняем приходящее событие фотоконтроля
    /**
     * Kept so onDriveInWaitingStatus can skip showing a second dialog while one is already on
     * screen.
     */
    private AlertDialog dialogMoveInWait;//диалог о переходе в ожидание

    /**
     * Last cancel event for a photo control, stored by onCancelPhotocontrolID and read by other
     * classes through the getter.
     */
    private CancelPhotoControlEvent mCancelPhotoControlEvent;
    /**
     * Timer task scheduled in onCreate and cancelled in finish.
     */
    private final SendGPS sendGPS = new SendGPS(this);
    /**
     * Public slot for a choice dialog; nothing in this class reads or writes it.
     */
    public ChoiceDialog currentDialog;
    /**
     * Animation taken from the connection icon's background by startConnectionAnimation; it is
     * stopped on connect, on connection error, and when the icon is redrawn while no attempt is in
     * progress.
     */
    private AnimationDrawable connectionAnimation;
    /**
     * Driver list from the last onDriversReceived; an empty list leads to SMS authorization
     * instead of the driver selection form.
     */
    private Vector<ShortNameInfo> deviceDrivers = null;
    /**
     * Car list saved by onCarsReceived.
     */
    private Vector<ShortCarInfo> driverCars = null;
    /**
     * Created on first need in onDriversReceived and reused afterwards, so its isShowing check can
     * prevent a second form.
     */
    private SelectDriverForm selectDriverForm;
    /**
     * True until the first onServerConnected, which uses it to switch from the splash layout to
     * the main one only once.
     */
    private boolean isFirstConnect = true;
    /**
     * At most one SMS dialog is shown at a time. doAuthorizationOnServer and sendAuthData dismiss
     * it when authorization goes ahead.
     */
    private SmsAuthorizationDialog mSmsAuthorizationDialog;
    /**
     * Kept so checkGpsEnabled does not stack a new GPS dialog over one that is already showing.
     */
    private AlertDialog mGpsFailedDialog;
    /**
     * Point where the current touch began; onTouchEvent sets it on ACTION_DOWN and resets it to
     * (0,0) on ACTION_UP.
     */
    private PointF lastTouchPoint;
    private SeDiMessageHandler messageHandler;
    /**
     * Volatile because initConnection sets it on a background task while updateGpsConnImages reads
     * it from other threads to decide whether to show the connecting animation.
     */
    private volatile boolean m_isConnecting;
    /**
     * Status changes held back while the driver decides about resetting the taximeter;
     * InitDeferredOrder applies them in insertion order and then empties the queue.
     */
    private final QueryList<DiferredOrder> deferredOrders = new QueryList<DiferredOrder>();
    private ImageView connectionImage;
    private ImageView gpsIconView;
    /**
     * Stops the one-second GPS tick from opening the next-order question again while one copy is
     * open; every answer clears it.
     */
    private boolean m_nextOrderDialogShow;
    /**
     * Whether the driver chose the extra reward for an order; it is persisted under
     * "KEY_BONUS_USER_CHOISED" and restored in initialize.
     */
    private boolean BonusToOrder;//Дополнительное вознаграждение в заказе
    /**
     * Cleared on every successful connection and exposed through IsManualDisconnect.
     */
    public boolean manualDisconnect = false;
    /**
     * Makes the one-time loading in initialize (saved data, taximeter, executing order, settings
     * checks) run once per login; changeUser sets it back to true.
     */
    private boolean mIsFirstRun = true;
    /**
     * Plain holder for the driver badge set and read by other classes.
     */
    private DriverBadge mDriverBadge;//бейдж водителя
    /**
     * Read by preCompleteOrder to decide whether the taximeter cost replaces the fixed cost when
     * the mode is AutoTurnOnAndUseWhenRouteChanged.
     */
    private boolean mChangeRouteEvent;// отправлено ли серверу событие - "изменено расстояние от точек маршрута до места обслуживания"
    /**
     * Time of the last GPS upload in milliseconds; zero means nothing has been sent yet, which
     * lets the first upload go through at once.
     */
    private long mLastGpsSendTime;
    /**
     * Receives one GpsTrackData record per GPS tick in sendGPSTimer; it is created in onCreate and
     * can be reached by other classes through getGpsTrackSender.
     */
    private GpsTrackSender mGpsTrackSender;


    /**
     * Returns the field boxed as Boolean, so callers get a value that is never null.
     */
    public Boolean getBonusToOrder() {
        return this.BonusToOrder;
    }

    /**
     * Saves the choice at once with commit(), which writes synchronously. handleOrderResult writes
     * the same key again with apply() after a confirmed order.
     */
    public void setBonusToOrder(boolean bonusToOrder) {
        BonusToOrder = bonusToOrder;
        getSharedPreferences("KEY_BONUS_USER_CHOISED", Context.MODE_PRIVATE).edit().putBoolean("KEY_BONUS_USER_CHOISED", bonusToOrder).commit();
    }

    /**
     * Start-up order matters: Instance, managers and the Otto registration are set up before the
     * layout and the connection, so callbacks fired by the connection find them ready. Any
     * exception stops the remaining steps, is logged and is shown as error 206.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {


        try {

            super.onCreate(savedInstanceState);

            // Assigned before the other start-up calls so anything they start can already reach
            // the activity through the static field.
            Instance = this;
            // Запоминаем время начала приложения
            if (APP_START_TIME <= 0) {
                APP_START_TIME = System.currentTimeMillis();//
            }

            // Only schedules the Play update check; checkForUpdate delays it by 10 seconds on the
            // main thread.
            checkForUpdate();// проверка на обновление приложения в Play Market
            // Включение SoundPool для уведомлений
            SoundManager.Companion.getInstance(this).initSoundPool();
            // Offer manager bound to this activity; onResume calls its Pulse and SetDriverState
            // calls ShowHideOffer after a Free status.
            OrdersOfferManager.create(this);

            // Номер версии (ставится вначале версии "a")
            APP_VERSION = String.format("a%S", getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName);

            AppPermissionHelper.setActivity(this);

            // Shows the pending temporary user's name, if the Application holds one.
            if (Application.mTempUser != null) {
                Toast.makeText(this, "User: " + Application.mTempUser.getDriverFullName(), Toast.LENGTH_SHORT).show();
            }

            // Asks for all permissions at once; the answers come back in
            // onRequestPermissionsResult, where code 0 starts location monitoring.
            AppPermissionHelper.requestAllPermission(this); // запрос всех разрешений

            // Registration is what lets the @Subscribe methods below receive Otto events; tryExit
            // unregisters before leaving.
            SediBus.getInstance().register(this);// Регистрация Otto
            // Singleton-класс для работы с местоположением
            LocationService.with(this);
            // Listener added to the shared LocationService: each fix refreshes the GPS icon, and a
            // disabled provider also brings up the GPS-disabled dialog if the driver is
            // authorized.
            LocationService.me().addListener(new LocationListener() {

                // Текущее местоположение установлено
                @Override
                public void onLocationChanged(Location location) {
                    updateGpsIcon();
                }

                // Если GPS отключен менеджером (provider), то обновляется GPS иконка
                @Override
                public void onProviderDisabled(String provider) {
                    checkGpsEnabled();
                    updateGpsIcon();
                }

                // Если GPS включен менеджером или пользователем
                @Override
                public void onProviderEnabled(String provider) {
                }


                @Override
                public void onStatusChanged(String s, int i, Bundle bundle) {
                }
            });

            // BourseManager
            BourseManager.getInstance().initialize(this);
            // Started here and stopped in tryExit.
            startService(new Intent(this, IncomingBroadcastReceiver.class));
            // Shows the splash layout first; onServerConnected swaps to activity_main on the first
            // connection, so views looked up before that come from the splash layout.
            MainViewManager.GetInstance().Initialize(this, R.layout.activity_splash);
            changeLocale();
            // Created after the layout and before the GPS timer starts, so the first tick already
            // has a track writer.
            mGpsTrackSender = new GpsTrackSender(this);

            // Нажатие на иконку меню
            findViewById(R.id.if_btnMenu).setOnClickListener(v -> showMenu());
            // Reset value between gestures; onTouchEvent measures swipe distance from this point.
            lastTouchPoint = new PointF(0, 0);
            messageHandler = new SeDiMessageHandler();
            // Binds the connection to the message handler's Handler before any connect attempt can
            // use it.
            serverConnection.reset(messageHandler.getHandler());
            // java.util.Timer runs SendGPS on its own thread, first after 5 seconds and then every
            // second; finish cancels the task.
            new Timer().schedule(sendGPS, 5000, 1000);
            NetworkStateObserver.Start();

            // Проверка есть ли интернет
            if (!Application.haveLan(this)) {
                // Only warns; the start-up continues without a network.
                AlertMessage.show(this, R.string.NoInternet);
            }

            // Проверка, автоматическое ли подключение
            if (Prefs.getBool("AUTO_CONNECT")) {
                Thread.sleep(500);// задержка главного окна на пол секунды
                // Auto-connect runs on a background task because initConnection takes a lock and
                // opens the socket; the attempt starts only when the AUTO_CONNECT preference is
                // set.
                AsyncAction.run(() -> {
                    initConnection();// запуск подключения к серверу
                    return null;
                });
            }

            // API 26 and later require startForegroundService for this start, which obliges the
            // service to call startForeground soon after starting; older versions use a plain
            // startService.
            if (Build.VERSION.SDK_INT >= 26) {
                startForegroundService(new Intent(this, ForegroundService.class));
            } else {
                startService(new Intent(this, ForegroundService.class));
            }
            // Starts the privacy policy request in the background; its result only sets
            // PRIVACY_URL.
            getPrivacy();
            setApplicationNameOnSplash();

        } catch (Exception ex) {
            LogUtil.log(ex);
            ToastHelper.showError(206, ex);
        }
    }

    // запрос на политику конфиденциальности
    private void getPrivacy() {

        try {

            // Runs the HTTP call off the main thread; on success only a non-empty array changes
            // PRIVACY_URL, and failures are just logged.
            new AsyncJob.Builder<PublicOfferShort[]>()
                    .doWork(() -> HttpServerManager.GetInstance().getPrivacyPolicy())
                    .onSuccess(privacyPolicy -> {
                        if (privacyPolicy.length > 0) {
                            PRIVACY_URL = privacyPolicy[0].Link;
                        }
                    })
                    .onFailure(LogUtil::log)
                    .buildAndExecute();

        } catch (Exception e) {
            LogUtil.log(e);
        }

    }

    // запрос для получения ссылки на публичную оферту водителя
    public void getPublicOffer(String offerKey, IAction action) {
        // On success the first offer becomes PublicOffer and action runs even when the array is
        // empty; on failure the action does not run and the error is only logged.
        try {
            new AsyncJob.Builder<PublicOfferShort[]>()
                    .doWork(() -> HttpServerManager.GetInstance().getPublicOfferTaxiDrivers(offerKey))
                    .onSuccess(publicOfferShorts -> {
                        if (publicOfferShorts.length > 0) {
                            PublicOffer = publicOfferShorts[0];
                        }
                        action.action();
                    })
                    .onFailure(LogUtil::log)
                    .buildAndExecute();

        } catch (Exception e) {
            LogUtil.log(e);
        }
    }

    // обновление уведомления
    public void updateNotificationStatusInForeground(String desc) {

        // Sends the status text as a STATUS_ID extra to the foreground service through
        // startService; a running service receives it as a new start command instead of being
        // created again.
        Intent intent = new Intent(this, ForegroundService.class);

        intent.putExtra("STATUS_ID", desc);
        startService(intent);
    }

    // установка названия приложения и версии на заставке
    private void setApplicationNameOnSplash() {

        // Result has the form "<app_name> <version>": with APP_VERSION "a2.5" and app_name
        // "Driver" the text becomes "Driver 2.5".
        String appName = "";

        if (!Application.BUILD_TYPE.equals(BuildTypes.SeDi)) {
            String.format("(%s)", Application.BUILD_TYPE.name().toUpperCase());
        }

        appName = String.format("%s %s%s",
                getResources().getString(R.string.app_name),
                APP_VERSION.substring(1),
                "");

        TextView appNameTextView = findViewById(R.id.appNameText);

        // The text view may be missing from the current layout, so the label is set only when it
        // is found.
        if (appNameTextView != null)
            appNameTextView.setText(appName);
    }

    // инициализация данных водителя после авторизации
    public void initialize(DriverClientInitializationData data) {

        // The flag is raised first, so calls further down (checkBatteryOptimize, checkGpsEnabled,
        // SetDriverState) already see an authorized driver.
        IsFullAuthorized = true;
        Driver.me().setInitializationData(data);
        // Stores the driver's first phone as the default phone for wallet payments.
        Prefs.setValue("QIWI_WALLET_PAYMENT_PHONE", Driver.me().getFirstPhone());
        getGeoInformation();
        // The free-driver interval also becomes KEY_GPS_TIMEOUT in the worker input built below.
        LocationService.me().setGpsSendingIntervalInSec(data.GpsSendingIntervalWhenDriverIsFree);
        // Orders are rebuilt from the server data: the list is emptied first and then refilled
        // from DriverOrders. When the server sends no list, notifyAdapter redraws the now empty
        // list.
        OrderManager.getInstance().clearOrders();

        if (data.DriverOrders != null) {
            for (MobileOrderInfo order : data.DriverOrders) {
                OrderManager.getInstance().addOrder(this, order, null, null);
            }
        } else {
            OrderManager.getInstance().notifyAdapter();
        }

        // The server URLs, OSRM address and currency are written only when non-empty, so an empty
        // field keeps the value saved earlier.
        if (!TextUtils.isEmpty(data.SediWebServerApiUrl)) {
            Prefs.setValue("WEB_SERVER_API_URL", data.SediWebServerApiUrl);
        }

        if (!TextUtils.isEmpty(data.SeDiApiUrl)) {
            Prefs.setValue("SEDI_API_URL", data.SeDiApiUrl);
        }

        if (data.Subscriptions != null) {
            SubscriptionManager.GetInstance().GetAllSubscription().clear();
            SubscriptionManager.GetInstance().AddSubscriptions(data.Subscriptions);
        }

        if (data.DriverFilter != null) {
            MainViewManager.GetInstance().setDriverFilter(data.DriverFilter);
        }

        // The GPS filter radius is saved only when positive; zero or a negative value keeps the
        // previous setting.
        if (data.GpsFilterRagius > 0) {
            Prefs.setValue("GPS_FILTER_RADIUS", data.GpsFilterRagius);
        }

        // Saved unconditionally; checkChangeRoute reads it back in kilometres as the allowed
        // deviation from a route point.
        Prefs.setValue("CHANGE_ROUTE_DISTANCE", data.AllowableDistanceForChangeRoute);

        if (!TextUtils.isEmpty(data.OsrmServiceUriForDrivers)) {
            Prefs.setValue("OSRM_URI", data.OsrmServiceUriForDrivers);
        }

        if (!TextUtils.isEmpty(data.Currency)) {
            // на старых версиях Android знак рубля заменяется буквой
            if (Build.VERSION.SDK_INT < 21 && data.Currency.equals("\u20bd")) {
                data.Currency = "\u0420";
            }
            // Saved after the symbol replacement above, so the stored currency is the one that can
            // be displayed.
            Prefs.setValue("CURRENCY", data.Currency);
        }

        // Whether the taximeter has to start on its own is taken from the server for each login.
        TaximeterService2.setForcedStartTaximeter(data.ForcedStartTaximeter);
        UseApproximateArrivalTime = data.DriverNeedIndicatesTimeOfFilingCar;
        // Sets the active order id before SetDriverState below applies the status for the same id.
        OrderManager.getInstance().setCurrentOrderId(data.ActiveOrderId);

        // при первом запуске загружаем сохранённые данные и проверяем настройки
        if (mIsFirstRun) {
            // One-time loading for this login: contacts for this driver, default tariff, saved app
            // data, taximeter and executing order, then the settings check chain and the
            // installed-apps report; mIsFirstRun then blocks repeats until changeUser.
            ContactFileManager.setCurrentDriverId(Driver.me().getDriverId());
            ContactManager.GetInstance().InitializeAdapter(this);
            TenderManager.getDefaultTariff();
            AppDataSaveHelper.Load();
            TaximeterService2.Load();
            ExecutingOrder.Load();
            startCheckImportantSettingsInSequence();
            checkInstalledApplications();
            mIsFirstRun = false;
        }

        // BonusToOrder is restored from its preference file so the choice survives restarts; the
        // write goes through Instance, which onCreate set to this activity.
        SharedPreferences pref = getSharedPreferences("KEY_BONUS_USER_CHOISED", Context.MODE_PRIVATE);
        Instance.BonusToOrder = pref.getBoolean("KEY_BONUS_USER_CHOISED", false);

        // Applies the server's active order and status through the normal status path, including
        // the taximeter and background GPS updates.
        SetDriverState(data.ActiveOrderId, data.Status);
        // If the driver is now authorized and GPS is off, the non-cancelable GPS dialog appears
        // right after login.
        checkGpsEnabled();
        // The token request completes asynchronously, so sendFirebaseToken below sends whatever
        // FIREBASE_KEY holds at this moment.
        onTokenRefresh();
        sendFirebaseToken();
        // Balance view is refreshed from the driver data loaded above.
        MainViewManager.GetInstance().updateBalance();

        // параметры фоновой отправки GPS
        Data inputData = new Data.Builder()
                .putInt("KEY_ORDER_ID", OrderManager.getInstance().getCurrentOrderId())
                .putInt("KEY_CLIENT_STATUS", OrderManager.getInstance().getCurrentStatus().getPriory())
                .putInt("KEY_GPS_TIMEOUT", data.GpsSendingIntervalWhenDriverIsFree)
                .build();

        // Builds a network-connected constraint; the request below does not receive it.
        new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();

        // Periodic request carrying the current order id, the status priority and the free-driver
        // GPS interval to BackgroundGPSDriverWorker.
        mPeriodicWorkRequest = new PeriodicWorkRequest.Builder(BackgroundGPSDriverWorker.class, 1, TimeUnit.SECONDS)
                .setInputData(inputData)
                .addTag(KEY_TAG_GPS_WORKER)
                .build();

        // Cancelling by tag before enqueueing keeps one periodic GPS request with the newest data,
        // and SetDriverState repeats the same pair later.
        WorkManager.getInstance().cancelAllWorkByTag(KEY_TAG_GPS_WORKER);
        WorkManager.getInstance().enqueue(mPeriodicWorkRequest);

        // Partner program text is replaced only when the server sends one.
        if (data.MessageForPartnerProgram != null) {
            PartnerProgramHelper.Companion.getInstance().setPartnerProgramText(data.MessageForPartnerProgram);
        }
    }

    // проверка, установлены ли другие приложения такси
    public void checkInstalledApplications() {

        // Sends the report at most once in 24 hours (1000*60*60*24 = 86,400,000 ms). If the last
        // report was 10 hours ago, the method returns; if it was 25 hours ago, the list is built
        // and sent.
        long time = Prefs.getLong("INSTALLED_APPLICATIONS_SENT_TIME");

        // Если последний запрос менее 24 часов назад
        if ((System.currentTimeMillis() - time) < 1000 * 60 * 60 * 24)
            return;

        // Для сборки списка установленных приложений
        List<NameId> installedApps = new ArrayList<>();

        // Each known taxi app that is installed is added; an empty list is still sent.
        for (NameId app : Apps.AppsToCheck)
            if (Utils.isApplicationInstalled(this, app.getID()))
                installedApps.add(app);

        try {
            ServerProxy.GetInstance().SendSystemEvent(
                    SystemEventsConverterKt.getDriverHasOtherTaxiApplicationsEvent(Driver.me().getDriverId(),
                            Driver.me().getDriverName(),
                            installedApps.toArray(new NameId[0])));

            // The timestamp is stored only after SendSystemEvent returns, so a failed send is
            // tried again on the next call.
            Prefs.setValue("INSTALLED_APPLICATIONS_SENT_TIME", System.currentTimeMillis());
        } catch (Exception e) {
            LogUtil.log(e);
        }
    }

    // установки настроек
    public void startCheckImportantSettingsInSequence() {
        // Head of a chain: battery saver, then battery optimization whitelist, then drawing over
        // other apps, then background location. Each step moves to the next when it is skipped,
        // accepted or cancelled.
        checkBatteryOptimize();
    }

    // проверка на оптимизацию батареи
    public void checkBatteryOptimize() {
        // Ограничения на фоновую работу появились начиная с API 23
        if (Build.VERSION.SDK_INT >= 23 && IsFullAuthorized && !Utils.isChinaDevice() && AppPermissionHelper.checkPowerSaveModeEnabled(this)) {
            // Shown only on API 23 and up, after authorization, on devices not treated as Chinese,
            // and while power save is on; otherwise the chain goes straight to checkAppInFilter.
            MessageBox.show(getString(R.string.please_turn_off_save_mode),
                    null,
                    new UserChoiseListener() {
                        @Override
                        public void OnOkClick() {

                            try {
                                // The dedicated battery saver action is tried first; if no
                                // activity handles it, the general battery saver settings open
                                // instead.
                                startActivity(new Intent("android.settings.extra.battery_saver_mode_enabled"));
                            } catch (ActivityNotFoundException e) {
                                startActivity(new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS));
                            }
                            // The chain continues right after opening settings, without waiting
                            // for the driver to return.
                            checkAppInFilter();
                            super.OnOkClick();
                        }

                        @Override
                        public void onCancelClick() {
                            checkAppInFilter();
                        }
                    }, true);
        } else {

            checkAppInFilter();
        }
    }

    // проверка, находится ли приложение в фильтре
    public void checkAppInFilter() {

        // The whitelist question is skipped below API 23, before authorization, or when the app is
        // already excluded from battery optimizations.
        if (Build.VERSION.SDK_INT < 23 || !IsFullAuthorized || AppPermissionHelper.checkAppInFilter(this)) {
            checkDisplayOverlay();
            return;
        }

        MessageBox.show(getString(R.string.please_add_to_white_list_apk), null, new UserChoiseListener() {
            @Override
            public void OnOkClick() {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                // ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS needs the app's own package as a
                // "package:" URI to show the system prompt for this app.
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
                checkDisplayOverlay();
                super.OnOkClick();
            }

            @Override
            public void onCancelClick() {
                checkDisplayOverlay();
            }
        }, true);
    }

    /**
     * проверка на Наложение поверх других окон
     */
    public void checkDisplayOverlay() {

        // разрешено ли отображение поверх других окон
        if (Build.VERSION.SDK_INT < 23 || !IsFullAuthorized || !Prefs.getBool("PROPERTY_SHOW_ORDER_ABOVE_OTHER_WINDOWS") || AppPermissionHelper.displayOverlayPermissionIsEnabled(this)) {
            // Skipped below API 23, before authorization, when the order-over-other-windows
            // preference is off, or when overlay permission is already granted.
            checkBackgroundLocation();
        } else {
            // Three choices: Ok asks for the permission, cancel moves on, and the neutral
            // "DontShow" turns the order-over-windows preference off so this question does not
            // come back.
            AlertMessage.showSpecific(this,
                    String.format(getString(R.string.please_turn_on_display_overlay_format), getResources().getString(R.string.app_name)),
                    null, true, getString(R.string.DontShow), getString(R.string.Ok), new UserChoiseListener() {

                        @Override
                        public void OnOkClick() {
                            AppPermissionHelper.requestDisplayOverlayPermission(SeDiDriverClient.this);
                            checkBackgroundLocation();
                        }

                        @Override
                        public void onCancelClick() {
                            checkBackgroundLocation();
                        }
                    },
                    new UserChoiseListener() {
                        @Override
                        public void onNeutralClick() {
                            Prefs.setValue("PROPERTY_SHOW_ORDER_ABOVE_OTHER_WINDOWS", false);
                            checkBackgroundLocation();
                        }
                    });
        }
    }

    /**
     * Проверка фонового разрешения местоположения
     */
    public void checkBackgroundLocation() {

        // Начиная с API 29 фоновое местоположение требует отдельного разрешения
        if (Build.VERSION.SDK_INT >= 29 && IsFullAuthorized && Prefs.getBool("CHECK_BACKGROUND_LOCATION") && !AppPermissionHelper.locationBackgroundEnabledPermission(this)) {

            // Only from API 29, where background location needs its own permission, and only while
            // CHECK_BACKGROUND_LOCATION is set and the permission is missing. This is the last
            // link of the chain, so the listeners call nothing further.
            AlertMessage.showSpecific(this, getString(R.string.please_turn_on_background_location), null, true, getString(R.string.DontShow), getString(R.string.Ok),

                    new UserChoiseListener() {
                        @Override
                        public void OnOkClick() {
                            AppPermissionHelper.requestLocationBackgroundPermission(SeDiDriverClient.this);
                        }
                    },

                    new UserChoiseListener() {
                        @Override
                        public void onNeutralClick() {
                            // "DontShow" clears CHECK_BACKGROUND_LOCATION, which stops this
                            // question on later checks.
                            Prefs.setValue("CHECK_BACKGROUND_LOCATION", false);
                        }
                    });
        }
    }

    // получение нового токена для Firebase
    private void onTokenRefresh() {

        // Asks Firebase Messaging for the registration token; on success it is saved as
        // FIREBASE_KEY, on failure only the exception is logged and the stored value stays.
        FirebaseMessaging.getInstance().
                getToken().addOnCompleteListener(task -> {

            if (!task.isSuccessful()) {
                LogUtil.log(task.getException());
                return;
            }

            // Get new FCM registration token
            String token = task.getResult();
            Prefs.setValue("FIREBASE_KEY", token);
        });
    }

    // отправка токена Firebase
    private void sendFirebaseToken() {

        String firebaseToken = Prefs.getString("FIREBASE_KEY");

        // A missing or empty token is recorded in the error journal and nothing is sent.
        if (firebaseToken == null || firebaseToken.isEmpty()) {
            ErrorJournal.getInstance().addException("sendFirebaseToken()", new Exception("Firebase token is empty or null"));
            return;
        }

        new AsyncJob.Builder<Boolean>()

                .doWork(() -> {
                    // Waits 5 seconds on the worker thread before the HTTP call; the outcome is
                    // only logged as sent or not sent.
                    Thread.sleep(5000);
                    return HttpServerManager.GetInstance().sendFirebaseToken(firebaseToken);
                })

                .onSuccess(result -> LogUtil.log(LogUtil.INFO, "Token is" + (result ? " sent" : " not sent")))
                .onFailure(error -> LogUtil.log(LogUtil.ERROR, error.getMessage()))
                .buildAndExecute();
    }

    // чтение параметра UNIQUE_NUMBER
    public static String GetDeviceId() {
        // Stored device number sent as the device id in doAuthorizationOnServer.
        return Prefs.getString("UNIQUE_NUMBER");
    }

    // вывод меню
    public void showMenu() {
        if (MainViewManager.GetInstance().getSlidingMenu().menuIsOpen()) {
            MainViewManager.GetInstance().getSlidingMenu().closeMenu();
        } else {
            // The menu opens with IsFullAuthorized, so before login it can show a reduced set.
            MainViewManager.GetInstance().getSlidingMenu().openMenu(IsFullAuthorized);
        }
    }

    // сохранение информации по таксиметру при нехватке памяти
    @Override
    public void onLowMemory() {

        try {
            // The taximeter is saved when memory runs low; a failure to save is shown as error 209
            // and super.onLowMemory still runs.
            TaximeterService2.Save();
        } catch (Exception e) {
            ToastHelper.showError(209, e);
        }

        super.onLowMemory();
    }

    /**
     * Обработка нажатия кнопок
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The hardware menu key is consumed and does nothing.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }

        // если нажата кнопка назад
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // Back is consumed on its first press and never closes the activity here: on the
            // message page it drops the selected contact, empties the input and returns to
            // contacts; elsewhere it moves one page left. Repeated key events go to super.
            if (MainViewManager.GetInstance().isMessagePage()) {
                ContactManager.GetInstance().ClearSelectedContact();
                ((EditText) findViewById(R.id.messageInput)).setText("");
                MainViewManager.GetInstance().ShowPage(PageType.ContactPage);
            } else {
                MainViewManager.GetInstance().MoveLeftPage();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Обработка прикосновения к экрану
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {


        int actionCode = event.getAction();
        // Swipe threshold is a third of the display width. With width 1080, offset is 360: a
        // finger that goes down at x=800 and up at x=400 gives dx=400 > 360, which moves to the
        // right page; from 400 to 800 gives dx=-400 < -360 and moves left.
        int d = this.getWindowManager().getDefaultDisplay().getWidth();
        int offset = d / 3;

        switch (actionCode) {
            case MotionEvent.ACTION_DOWN: {
                // Получение координат первого касания пальцем к экрану
                lastTouchPoint.set(event.getX(), event.getY());
            }
            // Only the start point is recorded on ACTION_DOWN; the page change is decided on
            // ACTION_UP.
            break;
            case MotionEvent.ACTION_UP: {

                // Смещение пальца от точки первого касания
                float dx = lastTouchPoint.x - event.getX();
                float dy = lastTouchPoint.y - event.getY();

                if (dx > 0 && dx > offset) {
                    MainViewManager.GetInstance().MoveRightPage();
                } else if (dx < 0 && dx < -offset) {
                    MainViewManager.GetInstance().MoveLeftPage();
                }

                // сбрасываем точку касания
                lastTouchPoint.set(0, 0);
            }
        }

        // The event is still passed to super whether or not a page change happened.
        return super.onTouchEvent(event);
    }

    // проверка на NIGHT_MODE
    public boolean NightMode() {
        // Reads the NIGHT_MODE preference on each call.
        return Prefs.getBool("NIGHT_MODE");
    }


    /**
     * пытаемся закрыть приложение
     */
    public void tryExit() {

        // убираем ссылку на Otto Bus
        SediBus.getInstance().unregister(this);
        // Cleanup and saves run before the active-order question, so they happen whatever the
        // driver answers.
        SoundManager.Companion.getInstance(this).release(); // удаляем ссылки
        AppDataSaveHelper.Save();
        TaximeterService2.Save();
        ExecutingOrder.Save();
        WorkManager.getInstance().cancelAllWorkByTag(KEY_TAG_GPS_WORKER);
        stopService(new Intent(this, IncomingBroadcastReceiver.class));

        // проверка ведется ли сейчас заказ
        if (OrderManager.getInstance().getCurrentOrderId() >= 1 && IsFullAuthorized) {

            // An active order (id 1 or more) during an authorized session needs confirmation; only
            // OnOkClick is overridden, so only Ok continues to the exit command.
            MessageBox.show(getResources().getString(R.string.msg_ExitMessageOnCurrentOrder),
                    getResources().getString(R.string.Information),
                    new UserChoiseListener() {
                        @Override
                        public void OnOkClick() {

                            // Both the success and the failure listener call exit, so a failed or
                            // timed-out exit command still closes the app.
                            sendExitCommandOnServer(
                                    result -> exit(),
                                    e -> exit());
                        }
                    }, true);
        } else {
            sendExitCommandOnServer(
                    result -> exit(),
                    e -> exit());
        }
    }

    // завершение работы: остановка отслеживания местоположения и закрытие приложения
    private void exit() {

        // Location monitoring stops, finish closes the socket, and System.exit ends the process,
        // which also ends the GPS timer thread.
        LocationService.me().stopMonitoring();
        finish();
        System.exit(0);
    }

    /**
     * отправка на сервер, что водитель вышел из программы
     */
    private void sendExitCommandOnServer(IOnSuccessListener successListener, IOnFailureListener failureListener) {
        // Runs with a progress dialog on the job's executor. SESSION_DATA is cleared first, then
        // ServerProxy.Exit runs on a separate single thread and future.get waits at most 6 seconds
        // for it.
        new AsyncJob.Builder<Void>()
                .withProgress(this, R.string.exit_process_message)
                .doWork(() -> {
                    Prefs.setValue("SESSION_DATA", "");

                    ExecutorService executorService = Executors.newSingleThreadExecutor();
                    Future future = executorService.submit(() -> {

                        try {
                            // The exit command is sent only for an authorized driver; errors
                            // inside it are printed and swallowed, so they do not reach the
                            // failure listener.
                            if (IsFullAuthorized)
                                ServerProxy.GetInstance().Exit();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    });

                    // After 6 seconds get throws TimeoutException, which goes to the failure
                    // listener; the callers pass the same action for failure, so exit or user
                    // change goes ahead anyway.
                    future.get(6, TimeUnit.SECONDS);
                    return null;
                })
                .onSuccess(successListener)
                .onFailure(failureListener)
                .buildAndExecuteUseExecutor();

    }

    /**
     * Завершение активити

     */
    @Override
    public void finish() {

        // Отмена всех нотификаций
        try {
            // Notifications and the GPS timer task are stopped first; a failure here shows error
            // 191 but does not stop the socket close.
            NotificationHelper.getInstance().cancelAllNotification();
            sendGPS.cancel();

        } catch (Exception e) {
            ToastHelper.showError(191, e);
        }


        // Закрытие сокета(соединения с сервером)
        try {
            // The finally block makes sure the window is closed even if Disconnect throws,
            // although such an exception is still thrown to the caller.
            SocketManager.GetInstance().Disconnect();
        }

        // Вызов метода родительского класса - закрытие окна
        finally {
            super.finish();
        }
    }


    /**
     * проверка на подключение к серверу
     */
    public boolean isServerConnected() {
        // True only while the shared socket reports a connection; message and cancel sends are
        // made only when this is true.
        return SocketManager.GetInstance().IsConnected();
    }

    /**
     * идёт ли сейчас телефонный звонок
     */
    public boolean GetIsCallNow() {
        try {
            // Reads the call flag kept by IncomingBroadcastReceiver; alertNoConnection uses it to
            // stay silent during a phone call.
            return IncomingBroadcastReceiver.isCallNow;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * проверка, запущен ли GPS менеджер
     */
    public boolean isGPSConnected() {
        // False when the LocationService instance does not exist yet, so it can be called before
        // LocationService.with has run.
        return LocationService.me() != null && LocationService.me().isGpsEnabled();

    }

    // разрыв соединения
    public void closeConnection(IAction action) {
        if (serverConnection != null) {
            // Disconnect and the optional action run one after the other on the same background
            // task; changeUser passes initConnection so the reconnect starts only after the old
            // socket is closed.
            AsyncAction.run(() -> {
                serverConnection.Disconnect();

                if (action != null) {
                    action.action();
                }

                return null;
            });
        }
    }

    /**
     * очистка журнала и сообщение об ожидании
     */
    public void informClear(int messageId) {
        // Clears the information log and shows the localized wait text; the messageId argument is
        // not used.
        InformationLogger.getInstance().cleanLogs();
        informMessage(getResources().getString(R.string.Wait));

    }

    public void showSmsAuthDialog() {

        try {
            // Returns early while a dialog is already showing, so repeated calls do not stack SMS
            // dialogs; a failure to build one is shown as a contact-the-vendor message.
            if ((mSmsAuthorizationDialog != null) && (mSmsAuthorizationDialog.isShowing())) {
                return;
            }

            mSmsAuthorizationDialog = new SmsAuthorizationDialog(this);
            mSmsAuthorizationDialog.Show();

        } catch (Exception e) {
            showContactVendorMessage(e);
        }
    }

    /**
     * запись и подсказка сообщения пользователя
     */
    public void informMessage(String message) {

        try {
            // Every message is added to the information log, and only a non-empty one is also
            // shown as a short toast.
            InformationLogger.getInstance().addLogMessage(message);

            if (message.length() > 0) {
                ToastHelper.showShort(message);
            }
        } catch (Exception ex) {
            ToastHelper.showError(196, ex);
        }
    }

    /**
     * Получение списка автомобилей
     */

    public void onCarsReceived(Vector<ShortCarInfo> cars, boolean showSelectCarForm) {

        try {
            // The cars are stored even when the form is not requested.
            driverCars = cars;

            if (!showSelectCarForm)
                return;


        } catch (Exception ex) {
            ToastHelper.showError(201, ex);
        }
    }

    /**
     * разбор приходящих команд от сервера
     */

    @Override
    public void onCommandReceived(String commandCode, String[] args, byte[] rawData) {

        try {

            // Any command, even an empty one, resets the network timeouts, so each server command
            // counts as a sign of life.
            NetworkStateObserver.ResetTimeouts();// сброс таймаутов

            if (commandCode == null || commandCode.length() == 0) {
                return;
            }

            // Only IssueQiwiBill is handled here, compared without regard to case; other commands
            // are ignored and exceptions are dropped silently.
            if (commandCode.equalsIgnoreCase("IssueQiwiBill")) {
                onQiwiBillAnswerReceived(args);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Прием\обработка сообщений от сервера (Otto Bus)
     */
    @Subscribe
    public void OnMessageReceivedNew(SendMessageEvent messageEvent) {

        // Timeouts are reset before parsing so a received message counts as activity even if it
        // later fails to parse.
        NetworkStateObserver.ResetTimeouts();

        try {
            // Unpacks the bus message into id, text, sender name and id, and type for
            // onMessageReceived; a ParseException is shown as error 202.
            onMessageReceived(messageEvent.getMessage().GetMessageId(), messageEvent.getMessage().GetMessageText(), messageEvent.getMessage().getContact().GetName(),
                    String.valueOf(messageEvent.getMessage().getContact().GetId()), messageEvent.getMessage().getDriverMessageType());
        } catch (ParseException ex) {
            ToastHelper.showError(202, ex);
        }
    }

    /**
     * Обработка полученного ответа на выставление счёта QIWI
     */

    private void onQiwiBillAnswerReceived(String[] args) {

        try {

            // A missing or empty argument list is ignored. "true" means success, "phone" means a
            // wrong phone number, and any other first argument is shown as a failure.
            if (args == null || args.length == 0) {
                return;
            }

            if (args[0].equalsIgnoreCase("true")) {
                ToastHelper.showLong(getString(R.string.QiwiBillSuccessful));
            } else if (args[0].equalsIgnoreCase("phone"))
                ToastHelper.showLong(getString(R.string.QiwiBillWrongPhone));
            else {
                ToastHelper.showLong(getString(R.string.QiwiBillFailed));
            }

        } catch (Exception e) {
            ToastHelper.showError(220, e);
        }
    }

    /**
     * Взять заказ с биржи
     */
    @Override
    public void takeBourseOrder(Context context, int orderId) {

        try {
            // Progress is hidden in the callback on both outcomes; errors are shown on the given
            // context, and success adds no UI here.
            ProgressDialogHelper.show(this, R.string.SendQuery);

            ServerProxy.GetInstance().TakeBourseOrder(orderId, false, (error, success) -> {
                ProgressDialogHelper.hide();

                if (error != null) {
                    AlertMessage.show(context, error.getMessage());
                }
            });
        } catch (Exception e) {
            ToastHelper.showError(257, e);
        }
    }

    /**
     * отправка аукциона на сервер
     */

    public void makeAuctionOffer(BourseOrderInfo orderInfo, double offer, AuctionUnit offerUnit) {

        try {


            // Sends the auction id, offer value, unit and external order type; a server error goes
            // to ErrorMessageHelper and a result goes to NotificationHelper.notifyAuctionResult.
            ProgressDialogHelper.show(this, getString(R.string.SendQuery), true);

            ServerProxy.GetInstance().MakeAuctionOfferNew(orderInfo.GetAuctionID(), offer, offerUnit, orderInfo.GetExternalOrderType(), new IRemoteCallback<AuctionOfferResult>() {

                @Override
                public void Callback(Exception error, AuctionOfferResult result) throws Exception {

                    ProgressDialogHelper.hide();

                    if (error != null) {
                        ErrorMessageHelper.ShowMessage(error);
                    } else {

                        NotificationHelper.getInstance().notifyAuctionResult(result);
                    }
                }
            });
        } catch (Exception e) {
            ToastHelper.showError(200, e);
        }
    }

    /**
     * отправка общего заказа на сервер
     */
    @Override
    public void takeGeneralOrder(int orderId) {

        try {
            ProgressDialogHelper.show(this, getString(R.string.SendQuery),
                    false);

            // Confirms the order with 0 as the second argument; the answer goes to
            // handleOrderResult, and any exception while handling it shows error 258.
            ServerProxy.GetInstance().ConfirmOrder(orderId, 0, (error, result) -> {

                ProgressDialogHelper.hide();

                try {
                    if (error != null) {
                        MessageBox.show(error.getMessage(), null);
                    } else {
                        handleOrderResult(result);
                    }
                } catch (Exception e) {
                    ToastHelper.showError(258, e);
                }
            });
        } catch (Exception ex) {
            ToastHelper.showError(259, ex);
        }
    }

    // обработка результата подтверждения заказа
    public void handleOrderResult(OrderConfirmationResultInfo result) {

        // The returned order is added when present, and SetDriverState runs for every result, so
        // the server's CurrentOrderId and NewStatus are applied even when confirmation failed.
        if (result.OrderInfo != null) {
            OrderManager.getInstance().addOrder(this, result.OrderInfo, null, null);
        }

        SetDriverState(result.CurrentOrderId, result.NewStatus);

        // On a confirmed order the current BonusToOrder value is written again to its preference.
        if (result.Result == OrderConfirmationResult.Ok) {

            SharedPreferences pref = getSharedPreferences("KEY_BONUS_USER_CHOISED", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("KEY_BONUS_USER_CHOISED", BonusToOrder);
            editor.apply();
        }

        if (result.Result != OrderConfirmationResult.Ok) {

            // в ошибке приходит описание
            String message = (!TextUtils.isEmpty(result.OrderDescription))
                    ? result.OrderDescription
                    : String.format("%s (%s)",
                    getString(R.string.Error),
                    result.Result.name());

            // For any result other than Ok the driver sees the server's description, or when it is
            // empty "Error (X)", with X the result name and Error the localized word.
            AlertMessage.show(this, message);
        }
    }

    /**
     * отправка внешнего заказа
     */
    public void takeExternalOrder(int orderId, String externalOrderId) {

        ProgressDialogHelper.show(this, false);

        // The server gets the external id while the local bourse list is keyed by orderId; the
        // order leaves the list only when the result is Ok, and other results show nothing here.
        ServerProxy.GetInstance().ConfirmExternalOrderNew(externalOrderId, 0, (error, result) -> {
            ProgressDialogHelper.hide();

            if (error != null) {
                MessageBox.show(error.getMessage(), null);
            } else {
                if (result.Result == OrderConfirmationResult.Ok) {
                    BourseManager.getInstance().removeOrder(orderId, true);
                }
            }
        });
    }

    /**
     * отправка отказа на сервер
     */
    @Override
    public void refuseGeneralOrder(int orderId) {

        try {
            // The order is removed locally only when the server answers true; an error is shown
            // through ErrorMessageHelper.
            ServerProxy.GetInstance().RefuseOrderOffer(orderId, (error, result) -> {
                if (error != null) {
                    ErrorMessageHelper.ShowMessage(error);
                } else {
                    if (result) {
                        OrderManager.getInstance().removeOrder(this, orderId);
                    }
                }
            });
        } catch (Exception e) {
            ToastHelper.showError(230, e);
        }
    }

    /**
     * заказ больше не принадлежит водителю
     */

    public void orderIsNotYoursReceived(int orderId, String orderText) {

        try {
            // The toast and a 1.5-second vibration are posted to the UI thread, while removal from
            // both order lists happens at once on the calling thread. The text reads "<Order>
            // #<id> <IsNotYours>.\n<orderText>" with the localized words.
            Instance.runOnUiThread(() -> {
                String message = getResources().getString(R.string.Order) + " #" + orderId + " " + getResources().getString(R.string.IsNotYours) + ".\n" + orderText;
                doVibration(1500);
                ToastHelper.showLong(message);
            });
            OrderManager.getInstance().removeOrder(this, orderId);
            BourseManager.getInstance().removeOrder(orderId, false);
        } catch (Exception e) {
            ToastHelper.showError(224, e);
        }
    }

    /**
     * назначение заказа водителю без предложения
     */
    public void transferOrderWithoutOffering(MobileOrderInfo orderInfo, int orderId, int setDriverStateId, ClientStatus status, String message) throws Exception {

        // Logs the assigned order, or "null" when only a message came with it.
        LogUtil.log(LogUtil.INFO, "Назначение заказа: " + (orderInfo != null ? orderInfo.toString() : "null"));


        try {

            //Если orderInfo существует добавляем заказ сразу
            if (orderInfo != null) {
                // With full order data the order is added with the server's message and status;
                // without it ShowOrderMessage plays a knock, removes the local order and shows the
                // message.
                OrderManager.getInstance().addOrder(this, orderInfo, message, status);

            } else {
                ShowOrderMessage(message, orderId, orderInfo);
            }

            // The driver state is updated in both cases.
            SetDriverState(setDriverStateId, status);

        } catch (Exception ex) {
            ToastHelper.showError(260, ex);
        }
    }

    // показ сообщения по заказу
    public void ShowOrderMessage(String message, int orderId, MobileOrderInfo orderInfo) {

        try {

            // A missing order means the assignment came as a message only: a knock sound plays and
            // the local order with that id is removed.
            if (orderInfo == null) {

                MediaHelper.GetInstance().playMedia(R.raw.sound_knock);
                OrderManager.getInstance().removeOrder(this, orderId);
            }

            // The dialog is built on the main thread because callers may be on network threads.
            AsyncAction.runInMainThread(new Runnable() {
                @Override
                public void run() {

                    MessageBox.show(message,

                            null,

                            new UserChoiseListener() {
                                @Override
                                public void OnOkClick() {
                                    super.OnOkClick();
                                    try {

                                        MediaHelper.GetInstance().stopMedia();

                                        if (isServerConnected()) {
                                            // Ok stops the sound and, only while connected, sends
                                            // a cancel for that order id; errors show as 248.
                                            serverConnection.sendDataCancel(orderId);
                                        }

                                    } catch (Exception e) {
                                        ToastHelper.showError(248, e);
                                    }
                                }
                            },
                            false);
                }
            });


        } catch (Exception ex) {
            ToastHelper.showError(249, ex);
        }
    }

    /**
     * получение сообщения от диспетчера
     */
    private void onMessageReceived(int messageId, String message, String senderName, String senderId, DriverMessageType messageType) throws ParseException {

        // The sender is added to contacts before the lookup so the contact below exists; senderId
        // must parse as an integer or a NumberFormatException is thrown.
        ContactManager.GetInstance().AddContact(Integer.parseInt(senderId), senderName);

        Contact contact = ContactManager.GetInstance().GetContactById(Integer.parseInt(senderId));

        // Incoming message (true) received now with status Received and the server's type.
        MessageInfo mi = new MessageInfo(messageId, message, DateTime.now(), true, MessageStatus.Received, messageType);

        // LinkTopMost messages carry a link and are not stored in the contact's history.
        if (messageType != DriverMessageType.LinkTopMost) {
            contact.AddMessage(mi);
        }

        // подтверждения получения сообщения серверу
        try {
            if (isServerConnected()) {
                // Receipt is acknowledged to the server as Received only while connected; there is
                // no retry here.
                serverConnection.sendDataMessageStatus(Integer.toString(messageId), MessageStatus.Received.toString());
            }

            // The contact page is redrawn only when it is visible and the message went into
            // history.
            if (MainViewManager.GetInstance().isContactPage() && messageType != DriverMessageType.LinkTopMost) {
                MainViewManager.GetInstance().ShowPage(PageType.ContactPage);
            }
        } catch (Exception ex) {
            ToastHelper.showError(222, ex);
        }

        // уведомление о сообщении, показ ссылки или окна поверх
        try {
            // Link messages skip the ordinary message notification; the other types get it before
            // any special handling.
            if (messageType != DriverMessageType.LinkTopMost)
                NotificationHelper.getInstance().messageNotification(message);

            if (messageType == DriverMessageType.LinkTopMost) {

                // открытие ссылки во встроенном браузере
                if (Application.getInstance() != null) {
                    // The message text is handed to BrowserActivity as its URL and the link opens
                    // at once.
                    Intent bIntent = new Intent(SeDiDriverClient.this, BrowserActivity.class);
                    bIntent.putExtra("URL", message);
                    startActivity(bIntent);
                }

            } else if (messageType == DriverMessageType.MessageTopMost) {

                // через уведомление
                NotificationHelper.getInstance().showTopMostNotification(message, Application.getInstance().getResources().getString(R.string.app_name));

                // через диалоговое окно
                DialogManager.getInstance().setContext(this);
                // MessageTopMost shows both a top-most notification and a dialog; pressing OK
                // opens the message text in BrowserActivity.
                DialogManager.getInstance().showDialog(
                        message,
                        Application.getInstance().getResources().getString(R.string.app_name),
                        () -> Application.getInstance().startActivity(BrowserActivity.getIntent(Application.getInstance(), message)),
                        "OK",
                        null,
                        null,
                        false,
                        true);
            }

        } catch (Exception ex) {
            ToastHelper.showError(223, ex);
        }
    }// onMessageReceived

    /**
     * прием\обработка информации по балансу
     */
    @Subscribe
    public void onBalanceInfoReceived(BalanceUpdateEvent balanceInfo) {


        // A null event is ignored; otherwise the driver balance is replaced and the balance view
        // refreshed.
        if (balanceInfo == null)
            return;

        Driver.me().setBalanceInfo(balanceInfo);
        MainViewManager.GetInstance().updateBalance();// обновление информации по балансу
    }

    /**
     * прием\обработка рейтинга
     */
    @Subscribe
    public void onRatingReceive(RatingUpdateEvent event) {

        // Stores the new rating and redraws the rating view.
        Driver.me().setRating(event.getRaiting());
        MainViewManager.GetInstance().updateRatingView();
    }

    /**
     * выбор: отправить смс или позвонить
     */
    @Subscribe
    public void tryToReceiveMessageOrCalling(SendSMSEvent sendSMSEvent) {

        // The event is kept in the static field because the dialog buttons and sendSMSToUser read
        // it from there.
        sSendSMSEvent = sendSMSEvent;

        // если действие по умолчанию не выбрано, спрашиваем смс или звонок
        if (!Prefs.getBool("KEY_SMS_DEFAULT") && !Prefs.getBool("KEY_CALL_DEFAULT")) {
            // With no saved default the driver is asked. If both defaults were somehow set, the
            // call check comes first, but the dialog buttons always clear the other flag.
            askDriverSMSorCalling(sendSMSEvent);

            // иначе выполняем действие по умолчанию
        } else if (Prefs.getBool("KEY_CALL_DEFAULT")) {
            callToUser(sSendSMSEvent);

        } else if (Prefs.getBool("KEY_SMS_DEFAULT")) {
            sendSMSToUser(sSendSMSEvent);
        }
    }


    /**
     * сообщение с запросом отослать сообщение по смс или просто вызвать номер
     */
    private void askDriverSMSorCalling(SendSMSEvent sendSMSEvent) {

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                // Dismissing the dialog reports a failed delivery for the event's message, unless
                // there is no event or calling is the saved default.
                if (sSendSMSEvent == null || Prefs.getBool("KEY_CALL_DEFAULT") || Prefs.getBool("KEY_CALL_DEFAULT"))
                    return;

                SendDeliveryReport(sSendSMSEvent.getMessageID(), false);
            }
        };


        Instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // создание диалогового окна вызова или смс
                LayoutInflater inflater = getLayoutInflater();
                // Dialog view with a "remember my choice" checkbox that starts unchecked.
                final View layout = inflater.inflate(R.layout.dialog_save_user_choises, null);
                final CheckBox mCheckBox = (CheckBox) layout.findViewById(R.id.checkBox);
                mCheckBox.setChecked(false);
                mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    // KEY_SHOW_DIALOG is stored as the opposite of the checkbox, so a ticked box
                    // means the dialog should not be shown.
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        // если поставили галочку- убираем окно (не показывать)
                        Prefs.setValue("KEY_SHOW_DIALOG", !isChecked);
                    }
                });

                // дальше настраиваем
                AlertDialog.Builder builder = new AlertDialog.Builder(Instance);
                builder.setView(layout);
                builder.setOnCancelListener(onCancelListener);
                builder.setTitle(R.string.information_for_driver);
                builder.setIcon(R.drawable.driverstatuswaiting);

                // варианты от сервера
                if (sSendSMSEvent.getMessageType().equalsIgnoreCase("DriverAcceptedOrder") || sSendSMSEvent.getMessageType().equalsIgnoreCase("DriverAcceptedWebOrder")) {
                    // The text depends on the event type: an accepted order (either variant) asks
                    // about reporting the driver is on the way, DriverNearCustomer asks about
                    // waiting, and other types leave only the title.
                    builder.setMessage(R.string.report_in_way);
                    builder.setIcon(R.drawable.ic_info);
                }

                if (sSendSMSEvent.getMessageType().equalsIgnoreCase("DriverNearCustomer")) {
                    builder.setMessage(R.string.report_in_wait_customer);
                    builder.setIcon(R.drawable.driverstatuswaiting);
                }

                // кнопка - СМС
                builder.setPositiveButton(getResources().getString(R.string.SMS), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // With the box ticked, SMS becomes the default and call is cleared, so
                        // tryToReceiveMessageOrCalling later skips the dialog.
                        if (mCheckBox.isChecked()) {
                            Prefs.setValue("KEY_SMS_DEFAULT", true); // сохраняем в опциях
                            Prefs.setValue("KEY_CALL_DEFAULT", false);
                        }

                        sendSMSToUser(sSendSMSEvent);
                    }
                });

                // кнопка - Звонок
                builder.setNegativeButton(getResources().getString(R.string.Call), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // With the box ticked, call becomes the default and SMS is cleared.
                        if (mCheckBox.isChecked()) {
                            Prefs.setValue("KEY_CALL_DEFAULT", true); // сохраняем в опциях
                            Prefs.setValue("KEY_SMS_DEFAULT", false);
                        }

                        callToUser(sSendSMSEvent);
                    }
                });

                // показ диалога
                builder.show();
            }
        });
    }// askDriverSMSorCalling


    private void callToUser(SendSMSEvent sSendSMSEvent) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Dialing runs on the UI thread with the passed event.
                PhoneDialer.GetInstance().callToNumber(Instance, false, sSendSMSEvent);
            }
        });
    }

    private void sendSMSToUser(SendSMSEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The SMS is built from the static sSendSMSEvent, not from the event parameter.
                SmsDialer.GetInstance().sendSMS(Instance, SeDiDriverClient.sSendSMSEvent);
            }
        });
    }

    public void SendDeliveryReport(int messageId, boolean result) {

        // The pending event is dropped before the report is sent, whatever the outcome.
        sSendSMSEvent = null;

        try {

            ServerProxy.GetInstance().SendDeliveryReport(messageId, result, (error, res) -> {

                if (error != null) {
                    ErrorMessageHelper.ShowMessage(error);
                } else if (res) {
                    // A confirmation box appears only when the server returns true; an error is
                    // shown through ErrorMessageHelper.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MessageBox.show(getString(R.string.MessageWasDeliviredSuccessfully), null);
                        }
                    });
                }
            });
        } catch (Exception e) {
            ToastHelper.showError(230, e);
        }
    }


    /**
     * показ формы выбора водителя
     */

    public void onDriversReceived(Vector<ShortNameInfo> drivers, boolean showSelectDriverForm) {

        AsyncAction.runInMainThread(new Runnable() {

            @Override
            public void run() {

                try {

                    // The list is stored even when no form will be shown.
                    deviceDrivers = drivers;

                    // No form is needed when it was not asked for or the driver is already fully
                    // authorized.
                    if (!showSelectDriverForm || IsFullAuthorized) {
                        return;
                    }

                    if (selectDriverForm == null) {
                        selectDriverForm = new SelectDriverForm();
                    }

                    if (mSmsAuthorizationDialog == null) {
                        mSmsAuthorizationDialog = new SmsAuthorizationDialog(SeDiDriverClient.this);
                    }


                    // Nothing new is shown while the driver selection form or the SMS dialog is on
                    // screen.
                    if (selectDriverForm.isShowing() || mSmsAuthorizationDialog.isShowing()) {
                        return;
                    }

                    // With no drivers registered on the device, SMS authorization is started
                    // instead of the selection form.
                    if (deviceDrivers.size() < 1) {

                        if (!mSmsAuthorizationDialog.isShowing()) {
                            showSmsAuthDialog();
                        }

                        return;
                    }

                    if (selectDriverForm.isShowing()) {
                        return;
                    }

                    // The form reads its drivers before it is shown.
                    selectDriverForm.setDrivers();
                    selectDriverForm.Show();

                } catch (Exception ex) {
                    ToastHelper.showError(208, ex);
                }
            }
        });
    }

    /**
     * вибрация устройства
     */

    public void doVibration(int milliseconds) {

        try {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

            // Vibration runs only when the system service exists; other failures show error 183.
            if (vibrator != null) {
                vibrator.vibrate(milliseconds);
            }

        } catch (Exception ex) {
            ToastHelper.showError(183, ex);
        }
    }

    /**
     * обработка подключения к серверу
     **/

    public void onServerConnected() {

        try {
            // A successful connection clears the manual-disconnect flag and the disconnect timer,
            // so the icon logic stops counting a break.
            manualDisconnect = false;
            sDisconnectTime = 0;

            AsyncAction.runInMainThread(() -> {

                if (connectionAnimation != null && connectionAnimation.isRunning()) {
                    connectionAnimation.stop();
                }

                updateGpsConnImages();
            });
            // First connection only: switch to the main layout, reset the payment system update
            // time to 0, and open quick settings while EASY_SETTINGS_VERSION is below 1.
            if (isFirstConnect) {

                isFirstConnect = false;
                MainViewManager.GetInstance().SetCurrentLayout(R.layout.activity_main);
                Prefs.setValue("PAYMENT_SYSTEM_UPDATE_TIME", 0);

                if (1 > Prefs.getInt("EASY_SETTINGS_VERSION")) {
                    // Открываем окно "Быстрые настройки"
                    startActivity(NewFunctionSettingActivity.getIntent(this));
                }

            }

        } catch (Resources.NotFoundException ex) {
            ToastHelper.showError(221, ex);
        }
    }

    /**
     * получение иконки состояния
     */
    public void updateGpsConnImages() {

        // The view is looked up again each time because the layout changes from splash to main
        // after the first connection.
        connectionImage = findViewById(R.id.connectionStateImage);

        updateGpsIcon();

        AsyncAction.runInMainThread(() -> {
            // Если произошел разрыв соединения с интервалом более 20 секунд, то состояние считается как отсутствие соединения
            boolean isLongTimeBreak = sDisconnectTime > 0 && Math.abs(Seconds.secondsBetween(new DateTime(sDisconnectTime), DateTime.now()).getSeconds()) > 20;

            // Before authorization, or after a break longer than 20 seconds, the icon follows the
            // socket. A break that began 25 s ago counts as long, while one that began 10 s ago
            // still shows connected.
            if (isLongTimeBreak || !IsFullAuthorized) {

                if (m_isConnecting) {
                    // While an attempt is running the animated icon is shown; otherwise the
                    // animation stops and a static icon reflects the socket.
                    startConnectionAnimation(connectionImage);

                } else {

                    if (connectionAnimation != null && connectionAnimation.isRunning()) {
                        connectionAnimation.stop();
                    }

                    if (SocketManager.GetInstance().IsConnected()) {

                        connectionImage.setImageResource(R.drawable.connected);

                    } else {
                        connectionImage.setImageResource(R.drawable.disconnected);
                    }
                }

                // Если не истек таймаут соединения
            } else if (connectionImage != null) {
                // A short break during an authorized session still shows the connected icon.
                connectionImage.setImageResource(R.drawable.connected);
            }
        });
    }


    /**
     * установка изображения GPS иконки
     */

    public void updateGpsIcon() {

        runOnUiThread(() -> {
            // The view is looked up and its click listener set on every call, so the dialog keeps
            // working after a layout change.
            gpsIconView = findViewById(R.id.gpsStateImage);

            gpsIconView.setOnClickListener(v -> showGpsInfoDialog());

            if (isGPSConnected()) {

                gpsIconView.setImageResource(R.drawable.gpsconnected);

                // GPS on but the fix is not valid shows the weak-signal icon instead of the
                // connected one.
                if (!LocationService.me().getLocation().isValidLocation()) {
                    gpsIconView.setImageResource(R.drawable.gpsconnectionbad);
                }

            } else {
                gpsIconView.setImageResource(R.drawable.gpsdisconnected);
            }
        });
    }

    /**
     * Maps the status computed in sendGPSTimer: OK is connected, Warning is weak, and any other
     * value is disconnected.
     */
    public void updateGpsIcon(GPSStatus gpsStatus) {

        runOnUiThread(() -> {
            gpsIconView = findViewById(R.id.gpsStateImage);

            gpsIconView.setOnClickListener(v -> showGpsInfoDialog());

            if (gpsStatus == GPSStatus.OK) {
                gpsIconView.setImageResource(R.drawable.gpsconnected);
            } else if (gpsStatus == GPSStatus.Warning) {
                gpsIconView.setImageResource(R.drawable.gpsconnectionbad);
            } else {
                gpsIconView.setImageResource(R.drawable.gpsdisconnected);
            }
        });
    }

    private void showGpsInfoDialog() {
        runOnUiThread(() -> {

            LocationInfoDialog dialog = new LocationInfoDialog();
            // Dialog fragment with current location details, opened by tapping the GPS icon.
            dialog.show(getSupportFragmentManager(), "");

        });
    }

    /**
     * Отключение от сервера/обработка дисконнекта
     */

    public void onServerDisconnected() {
        // Only the icons change here; the reconnect itself is handled elsewhere.
        updateGpsConnImages();
    }

    /**
     * соединение, с переподключением к другому серверу
     */

    public void ChangeConnectToAnotherServer(String address, int port) {
        // Address and port are stored for the next start, with the port as a string; the current
        // connection is not changed until the app restarts.
        Prefs.setValue("SERVER_ADDRESS", address);                // помещаем в настройки адрес и порт
        Prefs.setValue("SERVER_PORT", String.valueOf(port));
        ShowRestartApplicationDialog();                                             // предлагаем перезапустить приложение
    }

    /**
     * показ диалогового окна о необходимости перезапуска
     */
    public void ShowRestartApplicationDialog() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Ok starts RestartApplication; No keeps the current session on the old server.
                MessageBox.show(getString(R.string.ServerChangeSettings), null, new UserChoiseListener() {
                    @Override
                    public void OnOkClick() {
                        super.OnOkClick();
                        RestartApplication();
                    }
                }, false, R.string.Ok, R.string.No);
            }
        });
    }

    /**
     * перезапуск приложения
     */
    public void RestartApplication() {

        try {
            Intent mStartActivity = new Intent(getBaseContext(), SeDiDriverClient.class);
            PendingIntent mPendingIntent;

            if (Build.VERSION.SDK_INT >= 23) {
                // FLAG_IMMUTABLE exists from API 23 and is added there; FLAG_CANCEL_CURRENT
                // replaces any earlier pending intent with request code 123456.
                mPendingIntent = PendingIntent.getActivity(getBaseContext(), 123456, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                mPendingIntent = PendingIntent.getActivity(getBaseContext(), 123456, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
            }

            AlarmManager mgr = (AlarmManager) getBaseContext().getSystemService(Context.ALARM_SERVICE);
            // The alarm fires 100 ms later and starts this activity again after tryExit has ended
            // the process.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);

            tryExit();


        } catch (Exception ex) {
            ToastHelper.showError(234, ex);
        }
    }


    /**
     * Установка конфигурации
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The view manager adapts first, then the stored language is applied again so the change
        // of configuration does not reset it.
        MainViewManager.GetInstance().onConfigurationChanged();
        changeLocale();
    }

    /**
     * запуск соединения с сервером
     */

    public void initConnection() {

        try {
            AsyncAction.run(() -> {

                // The shared lock and m_isConnecting together allow one connect attempt at a time;
                // a call while one is running or while already connected returns at once.
                synchronized (Utils.CONNECT_SYNC) {
                    if (m_isConnecting || SocketManager.GetInstance().IsConnected()) {
                        return null;
                    }

                    try {
                        m_isConnecting = true;

                        // The icon is refreshed after the flag is set, so it shows the connecting
                        // animation.
                        updateGpsConnImages();
                        SocketManager.GetInstance().Initialize();
                        SocketManager.GetInstance().Connect();

                    } finally {
                        // The flag is cleared and timeouts reset even when Initialize or Connect
                        // throws, so a later call can try again.
                        m_isConnecting = false;
                        NetworkStateObserver.ResetTimeouts();
                    }

                    return null;
                }


            });

        } catch (NumberFormatException ex) {
            ToastHelper.showError(197, ex);
        }
    }

    /**
     * обработка ошибки соединения: смена иконки и закрытие соединения
     */
    public void onConnectionError() {

        try {
            AsyncAction.runInMainThread(new Runnable() {
                public void run() {
                    // Stops the animation and redraws the icons on the main thread, then closes
                    // the connection in the background.
                    if (connectionAnimation != null && connectionAnimation.isRunning()) {
                        connectionAnimation.stop();
                    }
                    updateGpsConnImages();
                }
            });
            closeConnection(null);
        } catch (Exception ex) {
            ToastHelper.showError(203, ex);
        }
    }

    public void startConnectionAnimation(final ImageView connectionImage) {

        try {

            AsyncAction.runInMainThread(new Runnable() {
                @Override
                public void run() {

                    // запуск анимации подключения
                    if (connectionImage != null) {
                        // The image drawable and old background are cleared so the animation, set
                        // as the background, is what shows.
                        connectionImage.setImageDrawable(null);
                        connectionImage.setBackground(null);
                        connectionImage.setBackgroundResource(R.drawable.connection_animation);
                        // Relies on connection_animation being an animation drawable; the instance
                        // is kept so other methods can stop it.
                        connectionAnimation = (AnimationDrawable) connectionImage.getBackground();
                        connectionAnimation.start();
                    }
                }
            });
        } catch (Exception ex) {
            ToastHelper.showError(254, ex);
        }
    }

    /**
     * ошибка соединения (уведомление, вибрация, смена иконки)
     */
    public void alertNoConnection() {
        // The toast is always shown; vibration, sound and icon refresh happen only with SOUND on
        // and no phone call in progress.
        ToastHelper.show(R.string.NoConnect);
        if ((Prefs.getBool("SOUND")) && !GetIsCallNow()) {
            doVibration(1500);
            MediaHelper.GetInstance().playMedia(R.raw.notify);
            updateGpsConnImages();
        }
    }

    /**
     * показ статуса
     */

    public void showStatusForm() {

        // A new status form is built on each call.
        DriverStatusForm form = new DriverStatusForm(this);
        form.Show();
    }


    /**
     * отправка геоданных с интервалом на сервер
     */
    @Override
    public void sendGPSTimer() {

        // Icons are refreshed on every tick, even before authorization; nothing else runs until
        // the driver is authorized.
        updateGpsConnImages();

        if (!IsFullAuthorized) {
            return;
        }

        try {

            // With GPS on, each tick checks for the next-order offer, computes the status from the
            // fix, writes a track point and offers the fix for upload; with GPS off, an empty
            // LatLong with BadFix is offered instead.
            if (LocationService.me().isGpsEnabled()) {
                // проверка, предложить ли взять следующий заказ
                ShowSetNextOrderStatus();
                MobileLocation mobileLocation = LocationService.me().getLocation();
                // An invalid fix is still sent, flagged as Warning.
                GPSStatus gpsStatus = mobileLocation.isValidLocation() ? GPSStatus.OK : GPSStatus.Warning;

                if (Instance != null) {
                    Instance.updateGpsIcon(gpsStatus);
                }

                // запись трека
                int direction = 0;
                if (mGpsTrackSender != null) {

                    // The track point records the current order status and id, and its bearing
                    // becomes the direction sent to the server; without a track sender the
                    // direction stays 0.
                    GpsTrackData gpsTrackStringBuilder = new GpsTrackData(mobileLocation,
                            OrderManager.getInstance().getCurrentStatus(),
                            OrderManager.getInstance().getCurrentOrderId());
                    mGpsTrackSender.write(gpsTrackStringBuilder);
                    direction = gpsTrackStringBuilder.getBearing();
                }

                // Speed is truncated to whole units before sending.
                updateGpsData(mobileLocation.getLatLong(),
                        (int) mobileLocation.getSpeed(),
                        mobileLocation.getTime(),
                        gpsStatus,
                        mobileLocation.getAccuracy(),
                        direction);
            } else {
                updateGpsData(new LatLong(), 0, DateTime.now().getMillis(), GPSStatus.BadFix, 0, 0);
            }
        } catch (Exception ex) {
            ToastHelper.showError(236, ex);
        }
    }

    /**
     * обновление данных по GPS на сервере
     */
    private void updateGpsData(LatLong location, int speed, long time, GPSStatus gpsStatus, int accuracy, int direction) {

        // Uploads at most once per 20 seconds. With the last send at 100,000 ms, a tick at 115,000
        // is skipped (15,000 < 20,000) and one at 120,000 sends.
        if (!IsFullAuthorized || !isLocationSendTimeNow()) {
            return;
        }

        try {

            // The time is stored before the call, so a failed upload also waits the full 20
            // seconds before the next try.
            mLastGpsSendTime = System.currentTimeMillis();
            ServerProxy.GetInstance().UpdateGpsData3(location, speed, time, gpsStatus, accuracy, direction);
        } catch (Exception e) {
            ToastHelper.showError(263, e);
        }
    }

    private boolean isLocationSendTimeNow() {
        // Zero means nothing has been sent yet, which lets the first upload pass at once.
        return mLastGpsSendTime == 0 || (System.currentTimeMillis() - mLastGpsSendTime) >= 20000;
    }

    // получение статуса водителя (см. ClientStatus)
    public ClientStatus getDriverStatus() {
        ClientStatus curStatus = OrderManager.getInstance().getCurrentStatus();
        return curStatus;
    }

    public TrackDriverStatus getDriverStatusByClientStatus() {

        ClientStatus clientStatus = getDriverStatus();

        // Only InWay and WaitNextOrder have their own track status; every other status is reported
        // as Work.
        switch (clientStatus) {
            case InWay:
                return TrackDriverStatus.InWay;                 //Водитель подтвердил выезд, сейчас в пути на выполнение заказа
            case WaitNextOrder:
                return TrackDriverStatus.WaitNextOrder;
            default:
                return TrackDriverStatus.Work;
        }
    }

    public ServerConnection getConnection() {
        return serverConnection;
    }

    // предложение связаться с разработчиком
    public void showContactVendorMessage(Exception ex) {

        String exceptionMessage = "";

        // Adds " <Details>: <message>" only when an exception with a message is given, so null
        // input shows the bare vendor text.
        if (ex != null && ex.getMessage() != null) {
            exceptionMessage = String.format(" %s: %s",
                    getResources().getString(R.string.Details),
                    ex.getMessage());
        }

        MessageBox.show(String.format("%s%s", getResources().getString(R.string.msg_ContactVendors), exceptionMessage),
                R.string.Information);
    }


    /**
     * Действие при возвращении на Activity
     */
    @Override
    public void onResume() {
        super.onResume();

        // When authorized, orders, bourse orders and auctions are refreshed on a background task,
        // without a progress dialog.
        if (IsFullAuthorized) {
            AsyncAction.run(() -> {
                updateOrders(false);// получение заказов
                BourseManager.getInstance().fillBourseOrders(null);   // обновление заказов биржи
                BourseManager.getInstance().fillAuctions();           // обновление информации по аукционам
                return null;
            });
        }

        OrdersOfferManager.Pulse();

        // The saved action runs once and is then cleared.
        if (sLastAction != null) {
            sLastAction.run();
            sLastAction = null;
        }

        checkGpsEnabled();
    }

    //  проверка Включен ли GPS
    private void checkGpsEnabled() {

        // Only for an authorized driver; the check and the dialog run on the UI thread.
        if (!IsFullAuthorized)
            return;

        runOnUiThread(() -> {
            boolean isEnableGPS = LocationService.me().checkEnabled("gps");

            // строим Dialog о включении GPS
            if (!isEnableGPS) {
                // A new dialog is built only when none is showing, so repeated checks do not stack
                // copies.
                if (mGpsFailedDialog == null || !mGpsFailedDialog.isShowing()) {

                    // The dialog cannot be cancelled: the driver either opens location settings or
                    // exits through tryExit.
                    mGpsFailedDialog = new AlertDialog.Builder(this)
                            .setMessage(R.string.gps_necessary_message)
                            .setPositiveButton(R.string.GPSEnableCaption,
                                    (dialogInterface, i) -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                            .setNegativeButton(R.string.Exit, (dialogInterface, i) -> tryExit())
                            .setCancelable(false)
                            .create();

                    // Not shown while the activity is finishing, where a dialog cannot attach to
                    // the window.
                    if (!isFinishing())
                        mGpsFailedDialog.show();

                    // Devices treated as Chinese also get a warning about power saving.
                    if (Utils.isChinaDevice()) {
                        ToastHelper.show(R.string.warning_about_enabling_save_mode);
                    }
                }
            }
        });
    }

    /**
     * создание контекстного меню
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderIcon(R.drawable.down);

        // The group id set here picks the action in onContextItemSelected, and the item id carries
        // the contact id, message id or order/auction id it acts on.
        switch (v.getId()) {

            case R.id.contactLayout:
                menu.setHeaderTitle(getString(R.string.Contacts));
                Contact contact = (Contact) v.getTag();

                // Contact menu: 14 writes a message, 15 shows history (both open the message
                // page), 12 removes the contact.
                menu.add(14, contact.GetId(), 0, getString(R.string.WriteMessage).toUpperCase());
                menu.add(15, contact.GetId(), 0, getString(R.string.ShowMessageHistory).toUpperCase());
                menu.add(12, contact.GetId(), 0, getString(R.string.RemoveContact).toUpperCase());
                break;


            case R.id.messageLayout:
                menu.setHeaderTitle(R.string.Messages);
                MessageInfo info = (MessageInfo) v.getTag();
                // Message menu: 2 removes this message by its id, 3 removes all messages with id
                // 0.
                menu.add(2, info.GetMessageId(), 0, getString(R.string.remove_message).toUpperCase());
                menu.add(3, 0, 0, getString(R.string.RemoveAllMessages).toUpperCase());
                break;

            case R.id.btnShowDetail:
                BourseOrderInfo orderInfo = (BourseOrderInfo) v.getTag();

                if (orderInfo != null) {
                    menu.setHeaderTitle(getString(R.string.OrderNo) + orderInfo.getDisplayedOrderId());

                    // Auctions are addressed by auction id and other bourse orders by order id;
                    // the handlers look the order up again with this id.
                    int auctionOrOrderId = (orderInfo.IsAuction()) ? orderInfo.GetAuctionID() : orderInfo.getOrderId();

                    // Bourse menu: 19 shows on map, 22 the full route, 23 the route to the client,
                    // 11 hides the order from the list.
                    menu.add(19, auctionOrOrderId, 0, getString(R.string.show_on_map).toUpperCase());
                    menu.add(22, auctionOrOrderId, 0, getString(R.string.full_route).toUpperCase());
                    menu.add(23, auctionOrOrderId, 0, getString(R.string.route_to_client).toUpperCase());
                    menu.add(11, auctionOrOrderId, 0, getString(R.string.HideFromList).toUpperCase());
                }
                break;

            // Меню заказа
            case R.id.orderLayout:

                try {
                    MobileOrderInfo orderInformation = (MobileOrderInfo) v.getTag();
                    String title = getString(R.string.menu_order);
                    // The title gets "№<id>" only when the tag holds an order with a positive id.
                    menu.setHeaderTitle(orderInformation != null && orderInformation.getOrderId() > 0 ? title + " №" + orderInformation.getOrderId() : title);

                    // The order menu items come from OrderLayoutContextMenuFabric; their groups
                    // are handled below.
                    OrderLayoutContextMenuFabric.updateMenuItems(this, menu, orderInformation);
                } catch (Exception e) {
                    ToastHelper.showError(207, e);
                }

                break;
        }
    }

    /**
     * нажатие на пункты меню (группы пунктов задаются при создании контекстного меню)
     */

    @Override
    public boolean onContextItemSelected(final MenuItem item) {


        try {

            switch (item.getGroupId()) {

                // маршрут до клиента
                case 23: {

                    // Route to the client: navigation to the first geopoint of the order; an order
                    // with no points does nothing and an unknown id shows OrderNotFound.
                    BourseOrderInfo orderInfo = BourseManager.getInstance().getOrderById(item.getItemId());

                    if (orderInfo != null) {
                        LatLong[] geoPoints = orderInfo.getGeopoints();

                        if (geoPoints.length > 0) {
                            MapManager.getInstance().runNavigation(this, ClientStatus.Free, geoPoints[0]);
                        }
                    } else {
                        AlertMessage.show(this, R.string.OrderNotFound);
                    }
                }
                break;

                // полный маршрут
                case 22: {

                    // Full route through all of the order's geopoints, or OrderNotFound when the
                    // id is unknown.
                    BourseOrderInfo orderInfo = BourseManager.getInstance().getOrderById(item.getItemId());

                    if (orderInfo == null) {
                        AlertMessage.show(this, R.string.OrderNotFound);
                    } else {
                        MapManager.getInstance().runNavigation(this, ClientStatus.Free, orderInfo.getGeopoints());
                    }

                }
                break;
                case 19:
                    MapManager.getInstance().showOnMap(this, item.getItemId());
                    break;

                case 11:
                    // Hides the bourse order from the list by id.
                    BourseManager.getInstance().setVisibilityOrderById(item.getItemId(), false);
                    break;

                case 24:
                    Intent intent = new Intent(CharterContractActivity.Instance, CharterContractActivity.class);
                    // The charter contract screen gets the order id from the menu item.
                    intent.putExtra("ORDER_ID", item.getItemId());
                    startActivity(intent);
                    break;

                case 21:
                    startActivity(new Intent(getBaseContext(), PlateScreenMainActivity.class));
                    break;

                case 25:
                    OrderLayoutContextMenuFabric.SendMessageToCustomer(this);
                    break;

                case 5:
                    PhoneDialer.GetInstance().callToOrderCustomer(this, item.getItemId());
                    break;

                case 6:
                    // Cancelling with a fine runs on a background task because it talks to the
                    // server.
                    AsyncAction.run(() -> {
                        OrderManager.getInstance().cancelOrderWithFine(SeDiDriverClient.this, item.getItemId());
                        return null;
                    });
                    break;

                case 20:
                    PhoneDialer.GetInstance().callToDriverDispatcher(this, item.getItemId());
                    break;

                case 10:
                    PhoneDialer.GetInstance().callToOrderDispatcher(this, item.getItemId());
                    break;

                case 17:
                    MapManager.getInstance().runOrderNavigation(SeDiDriverClient.this, item.getItemId());
                    break;

                case 2:
                    ContactManager.GetInstance().removeMessage(item.getItemId());
                    ContactManager.GetInstance().removeMessageOnServer(item.getItemId());
                    break;

                case 3:

                    // Removing all messages is confirmed first; the server is told with id -1, and
                    // local history is cleared only when a contact is selected.
                    MessageBox.show(getString(R.string.msg_AllMessageRemoveQuery), getString(R.string.Messages),

                            new UserChoiseListener() {
                                @Override
                                public void OnOkClick() {
                                    final Contact contact = ContactManager.GetInstance().GetSelectedContact();

                                    if (contact == null) {
                                        return;
                                    }

                                    ContactManager.GetInstance().removeMessageOnServer(-1);
                                    contact.ClearMessages();// чистим сообщения
                                }
                            }, true);

                    break;

                case 14:
                case 15:

                    // Both 14 and 15 open the message page of the contact, when it exists.
                    Contact contact = ContactManager.GetInstance().GetContactById(item.getItemId());

                    if (contact != null) {
                        MainViewManager.GetInstance().ShowMessagePage(contact);
                    }

                    break;

                case 12:
                    // The contact is removed only after the driver confirms.
                    MessageBox.show(getString(R.string.msg_ContactRemoveQuery), getString(R.string.Contacts),

                            new UserChoiseListener() {
                                @Override
                                public void OnOkClick() {
                                    ContactManager.GetInstance().RemoveContact(item.getItemId());
                                }
                            }, true);
                    break;
            }
        } catch (Exception ex) {
            ToastHelper.showError(204, ex);
        }

        // Returns false even after handling an item, and errors from any branch are shown as 204.
        return false;
    }

    /**
     * Отправка сообщения по контакту
     */

    public void sendMessage(MessageReceiver receiver, String message) {

        try {

            // A new outgoing message uses id -1, false for outgoing, status Read and type Chat.
            MessageInfo msgInfo = new MessageInfo(-1, message, DateTime.now(), false, MessageStatus.Read, DriverMessageType.Chat);
            sendMessage(msgInfo, receiver);

            if (MainViewManager.GetInstance().isContactPage()) {
                MainViewManager.GetInstance().ShowPage(PageType.ContactPage);//  обновление контакта после отправления сообщения

            }

        } catch (Exception e) {
            ToastHelper.showError(238, e);
        }
    }

    /**
     * отправка сообщения на сервер
     */
    public void sendMessage(MessageInfo message, MessageReceiver ticketReceiver) {

        try {
            // receiverId must parse as an integer; a NumberFormatException is shown as error 237.
            int receiverId = Integer.parseInt(ticketReceiver.getReceiverId());
            // Adds the contact if needed, so the lookup finds it, and the message is stored
            // locally before sending.
            ContactManager.GetInstance().AddContact(receiverId, ticketReceiver.getReceiverName());//добавление контакта

            Contact contact = ContactManager.GetInstance().GetContactById(receiverId);//получение контакта по id
            contact.AddMessage(message);


            // Sent to the server only while connected; offline the message stays in local history
            // without a retry here.
            if (isServerConnected()) {
                serverConnection.sendMessage(receiverId, message.GetMessageText());
            }

            if (MainViewManager.GetInstance().isContactPage()) {
                MainViewManager.GetInstance().ShowPage(PageType.ContactPage);//  обновление контакта после отправления сообщения

            }
        } catch (Exception ex) {
            ToastHelper.showError(237, ex);
        }

    }

    /**
     * применение отложенных смен статуса
     */
    public void InitDeferredOrder() {

        // Applies queued changes in insertion order, asks the server for orders, and then clears
        // the queue. An InWay change that runs into the reset question again is not added twice,
        // because AddToDeferredOrder skips an identical entry.
        if (deferredOrders.isEmpty()) {
            return;
        }

        for (DiferredOrder diferredOrder : deferredOrders) {
            SetDriverState(diferredOrder.getOrderId(), diferredOrder.getClientStatus());
        }

        updateOrders(false);
        deferredOrders.clear();
    }

    // установка текущего заказа и статуса водителя
    public void SetDriverState(int newOrderId, ClientStatus newClientStatus) {

        // A chain of early returns decides how an incoming (order id, status) pair is applied. The
        // full path moves the taximeter and ExecutingOrder forward, commits to OrderManager and
        // re-enqueues the background GPS worker; errors are logged only.
        try {
            // Свободный статус с указанным заказом игнорируем
            if (newOrderId > 0 && newClientStatus == ClientStatus.Free) {
                // A Free status paired with a real order is dropped: (42, Free) changes nothing.
                return;
            }

            int currentOrderId = OrderManager.getInstance().getCurrentOrderId();

            // если новый OrderId > 0 И текущий OrderId > 0 И новый OrderId не равен текущему
            if ((newOrderId > 0) && (currentOrderId > 0) && newOrderId != currentOrderId) {

                // переключаемся на новый заказ
                OrderManager.getInstance().setCurrentOrderId(newOrderId);
                // Switching between two real orders only moves the current order and status: with
                // current 10 and new 42 both are set and the method returns, skipping taximeter,
                // ExecutingOrder and GPS worker updates.
                OrderManager.getInstance().setClientStatus(newClientStatus);
                return;
            }

            // если таксиметр работает по этому заказу и пришёл более ранний статус, восстанавливаем статус таксиметра
            if (TaximeterService2.IsWorked()
                    && (TaximeterService2.getCurrentStatus() != null)
                    && (newOrderId == TaximeterService2.getOrderId()) && (newClientStatus != ClientStatus.Free) && (ClientStatus.before(newClientStatus, TaximeterService2.getCurrentStatus()))) {

                // When the running taximeter is on this order and ClientStatus.before puts the
                // incoming status earlier than the taximeter's, the taximeter's status is sent
                // again, without a progress dialog.
                SetOrderStatus(TaximeterService2.getCurrentStatus(), false);
                return;
            }

            // при ручном запуске работающего таксиметра спрашиваем, сбросить ли его сейчас
            if (TaximeterService2.IsManualStart() && TaximeterService2.IsWorked() && !isShowTaximeterResetQuery
                    && (newClientStatus == ClientStatus.InWay)) {
                // A manually started, running taximeter meets an InWay status for the first time:
                // "Now" resets the taximeter and applies the status again, while "After current"
                // queues it and marks the question as asked.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MessageBox.show(getString(R.string.StartTaximeterNowQuestion),
                                null,

                                new UserChoiseListener() {
                                    @Override
                                    public void OnOkClick() {
                                        TaximeterService2.Reset();
                                        SetDriverState(newOrderId, newClientStatus);
                                        super.OnOkClick();
                                    }

                                    @Override
                                    public void onCancelClick() {
                                        super.onCancelClick();
                                        AddToDeferredOrder(newOrderId, newClientStatus);//добавляем запрос в очередь
                                    }
                                }, true, R.string.Now, R.string.AfterCurrent);
                    }
                });
                return;

            }

            // вопрос уже задан - откладываем смену статуса
            if (TaximeterService2.IsManualStart() && TaximeterService2.IsWorked() && isShowTaximeterResetQuery
                    && (newClientStatus == ClientStatus.InWay)) {
                // Once the question has been asked, further InWay statuses are queued without
                // asking again.
                AddToDeferredOrder(newOrderId, newClientStatus);
                return;
            }

            // тревогу и её отмену без активного заказа игнорируем
            if ((newClientStatus == ClientStatus.Alarm || newClientStatus == ClientStatus.CancelAlarm) && OrderManager.getInstance().getCurrentOrderId() == -1) {
                // Alarm and CancelAlarm are ignored while there is no active order (-1).
                return;
            }

            // Computed before the status is changed below; later branches use it to react only to
            // a real transition.
            boolean isChangeStatus = OrderManager.getInstance().getCurrentStatus() != newClientStatus;


            // With no order (-1) the taximeter is reset unless it was started by hand.
            if (newOrderId == -1 && !TaximeterService2.IsManualStart()) {
                TaximeterService2.Reset();
            }


            // сбрасываем текущий ExecutingOrder
            if (newOrderId == -1 && ExecutingOrder.Instance != null) {
                // Leaving all orders also drops the saved executing order.
                ExecutingOrder.Reset();
            }


            if (newOrderId != -1) {
                // The taximeter is updated only for an order already in OrderManager; an unknown
                // id goes straight to the commit below.
                MobileOrderInfo currentOrder = OrderManager.getInstance().getOrderById(newOrderId);

                if (currentOrder != null) {

                    OrderManager.getInstance().setCurrentOrderId(newOrderId);

                    // The taximeter starts itself only when the order's mode allows it, it is not
                    // already running, and the order does not ask to notify the driver first.
                    if (currentOrder.getControlTaximeter().isAutostartTaximeter()
                            && !TaximeterService2.IsWorked() && !currentOrder.getNotifyDriverOfOrderAssigned()) {
                        try {
                            TaximeterService2.Start(false, newOrderId);
                        } catch (Exception e) {
                            ToastHelper.showShort(e.getMessage());
                        }

                    // Инициализация ExecutingOrder при начале ожидания клиента (если ещё не создан)
                    } else if (newClientStatus == ClientStatus.DriverWaitCustomer
                            && isChangeStatus
                            && ExecutingOrder.Instance == null
                            && !TaximeterService2.IsWorked()) {

                        // Entering DriverWaitCustomer without a taximeter creates an
                        // ExecutingOrder for the wait, unless one exists already.
                        ExecutingOrder.Instance = new ExecutingOrder(newOrderId);
                    }
                    MainViewManager.GetInstance().OnTaximeterCostChanged();
                }
            } else {
                MainViewManager.GetInstance().OnTaximeterCostChanged();
            }


            // On a real change to NearCustomer a notification sound plays, and Yes sends
            // DriverWaitCustomer to the server with an empty success listener.
            if ((newClientStatus == ClientStatus.NearCustomer) && isChangeStatus) {

                AsyncAction.runInMainThread(() -> {

                    //используем рингтон для сигнализации, предлагаем водителю установить статус "ожидание клиента"
                    Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone r = RingtoneManager.getRingtone(getBaseContext(), notificationSound);

                    // воспроизведение рингтона
                    if (r != null)
                        r.play();

                    MessageBox.show(getString(R.string.WaitCustomerQuery),
                            "",

                            new UserChoiseListener() {
                                @Override
                                public void OnOkClick() {
                                    super.OnOkClick();
                                    SetDriverStatusFromUser(SeDiDriverClient.this, ClientStatus.DriverWaitCustomer, (IOnSuccessListener<Boolean>) result -> {
                                    });

                                }
                            }, true, R.string.Yes, R.string.No);

                });
            }


            // The new order id and status are committed only after all the branches above.
            OrderManager.getInstance().setCurrentOrderId(newOrderId);
            OrderManager.getInstance().setClientStatus(newClientStatus);

            // параметры фоновой отправки GPS
            Data inputData = new Data.Builder()
                    .putInt("KEY_ORDER_ID", newOrderId)
                    .putInt("KEY_CLIENT_STATUS", newClientStatus.getPriory())
                    .putInt("KEY_GPS_TIMEOUT", 20)
                    .build();


            // The worker input here has KEY_GPS_TIMEOUT fixed at 20, unlike initialize, which uses
            // the server's free-driver interval.
            mPeriodicWorkRequest = new PeriodicWorkRequest.Builder(BackgroundGPSDriverWorker.class, 1, TimeUnit.SECONDS)
                    .setInputData(inputData)
                    .addTag(KEY_TAG_GPS_WORKER)
                    .build(); // сборка параметров для взаимодействия с сервисом

            // The old request is cancelled by tag before the new one is queued, so the worker
            // always carries the latest order and status.
            WorkManager.getInstance().cancelAllWorkByTag(KEY_TAG_GPS_WORKER);
            WorkManager.getInstance().enqueue(mPeriodicWorkRequest);

            if (newClientStatus == ClientStatus.Free) {
                // A Free status lets the offer manager show or hide pending offers again.
                OrdersOfferManager.ShowHideOffer();
            }

        } catch (Exception ex) {
            LogUtil.log(LogUtil.ERROR, ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Добавление отложенной смены статуса
     */
    private void AddToDeferredOrder(final int newOrderId, final ClientStatus newClientStatus) {

        // The same order id and status pair is queued only once, checked with QueryList.Contains.
        final DiferredOrder diferredOrder = new DiferredOrder(newOrderId, newClientStatus);

        // проверяем есть ли уже такой отложенный запрос
        if (deferredOrders.Contains(new IWhere<DiferredOrder>() {

            @Override
            public boolean Condition(DiferredOrder diferredOrderTmp) {

                return diferredOrderTmp.getOrderId() == diferredOrder.getOrderId()
                        && diferredOrderTmp.getClientStatus() == diferredOrder.getClientStatus();
            }
        })
        ) {
            return;
        }

        deferredOrders.add(diferredOrder);
        // Marks that the reset question has been asked, so SetDriverState queues later InWay
        // statuses quietly.
        isShowTaximeterResetQuery = true;// вопрос о сбросе таксиметра уже задан
    }

    /**
     * отправка статуса водителя на сервер
     */
    public void SetDriverStatusFromUser(Context context, ClientStatus status, IOnSuccessListener<Boolean> successListener) {


        // Runs with a progress dialog; the local status changes only when SendStatus returns true,
        // and that result goes to the success listener. Failures are shown on the given context.
        new AsyncJob.Builder<Boolean>()
                .withProgress(context, R.string.ChangeStatus)
                .doWork(() -> {
                    Boolean isConnected = ServerProxy.GetInstance().SendStatus(status);

                    if (isConnected)
                        OrderManager.getInstance().setClientStatus(status);

                    return isConnected;
                })
                .onSuccess(successListener)
                .onFailure(exception -> AlertMessage.show(context, exception.getMessage()))
                .buildAndExecute();
    }

    /**
     * авторизация на сервере по паролю
     */
    public void doAuthorizationOnServer(Context context, String password) {
        ProgressDialogHelper.show(context, R.string.msg_GetAuthenticationData);

        // Sends the password with the device id and APP_VERSION; progress is hidden first, and
        // errors or an empty answer stop the flow with a message.
        ServerProxy.GetInstance().GetAuthenticationData(password, GetDeviceId(), APP_VERSION, (error, authenticationData) -> {
            ProgressDialogHelper.hide();

            if (error != null) {
                MessageBox.show(error.getMessage());
                return;
            }

            if (authenticationData == null) {
                AlertMessage.show(context, "Empty server error in driver info");
                return;
            }

            // The SMS dialog is closed before driver data is fetched with the returned licence
            // key.
            if (mSmsAuthorizationDialog != null) {
                mSmsAuthorizationDialog.dismiss();
            }
            UserAuthManager.me().getDriverInfo(context, authenticationData.LicenceKey);// получение данных водителя
        });
    }


    /**
     * предложение взять следующий заказ при приближении к конечной точке маршрута
     */
    public void ShowSetNextOrderStatus() {

        try {
            // No question without an active order (id below 1), without GPS, or while the question
            // is already open.
            if (OrderManager.getInstance().getCurrentOrderId() < 1) {
                return;
            }

            if (!LocationService.me().isGpsEnabled() || m_nextOrderDialogShow) {
                return;
            }

            final MobileOrderInfo mobileOrderInfo = OrderManager.getInstance().getCurrentOrder();

            if (mobileOrderInfo == null) {
                return;
            }

            // Needs a route with at least two points, an order not yet flagged for the next-order
            // search, and the Work status.
            if (mobileOrderInfo.GetRoute().length <= 1 || mobileOrderInfo.GetSearchNextOrderFlag() || (OrderManager.getInstance().getCurrentStatus() != ClientStatus.Work)) {
                return;
            }

            LatLong destination = mobileOrderInfo.GetRoute()[mobileOrderInfo.GetRoute().length - 1];

            // Distance from the current fix to the last route point in kilometres: at 0.8 km the
            // question appears, at 1.3 km nothing happens.
            double distance = GeoTools.calculateDistance(LocationService.me().getLocation().getLatLong(), destination, Units.Kilometers);

            if (distance <= 1) {

                // Set before showing so the next one-second tick does not open a second copy.
                m_nextOrderDialogShow = true;
                MessageBox.show(getString(R.string.TakeOrderAfterCurrent),

                        null,

                        new UserChoiseListener() {
                            @Override
                            public void OnOkClick() {
                                // Вызываем режим принятия следующего заказа
                                SetDriverStatusFromUser(SeDiDriverClient.this, ClientStatus.WaitNextOrder, null);
                                // Yes switches to WaitNextOrder; every answer flags the order, so
                                // it is asked once per order.
                                mobileOrderInfo.SetSearchNextOrderFlag(true);
                                m_nextOrderDialogShow = false;
                                super.OnOkClick();
                            }

                            @Override
                            public void OnCancelButtonClick() {
                                mobileOrderInfo.SetSearchNextOrderFlag(true);
                                m_nextOrderDialogShow = false;
                                super.OnCancelButtonClick();
                            }

                            @Override
                            public void onCancelClick() {
                                mobileOrderInfo.SetSearchNextOrderFlag(true);
                                m_nextOrderDialogShow = false;

                                super.onCancelClick();
                            }
                        }, true, R.string.Yes, R.string.No);

            }

        } catch (Exception e) {
            ToastHelper.showError(252, e);
        }
    }

    /**
     * отмена Alarm
     */
    public void CancelAlarm() {

        ProgressDialogHelper.show(this, R.string.ChangeStatus);

        ServerProxy.GetInstance().CancelAlarm(new IRemoteCallback<ClientStatusResult>() {
            @Override
            public void Callback(Exception error, ClientStatusResult result) {

                ProgressDialogHelper.hide();

                if (error != null) {
                    ErrorMessageHelper.ShowMessage(error);
                } else {
                    // The server answers with the order id and status to apply, which go through
                    // SetDriverState.
                    SetDriverState(result.OrderId, result.ClientStatus);
                }
            }
        });
    }

    /**
     * установка статуса исполнения заказа
     */

    public void SetOrderStatus(ClientStatus newStatus, boolean showProgressDialog) {

        try {

            // Maps the driver status to an order status, moves the taximeter and ExecutingOrder,
            // and then asks the server. The state is confirmed through SetDriverState only after a
            // true answer.
            LogUtil.log(LogUtil.INFO, "Set driver status: %s", newStatus.name());
            int curOrderId = OrderManager.getInstance().getCurrentOrderId();     // текущий Id заказа
            MobileOrderInfo curOrder = OrderManager.getInstance().getCurrentOrder(); // текущий заказ

            // если текущий Id отсутствует (-1)
            if (curOrderId == -1) {

                // Without an active order (-1) the driver sees an error and orders are reloaded
                // with a progress dialog.
                MessageBox.show(getString(R.string.missing_active_order),

                        R.string.Error);

                updateOrders(true);// спрашиваем заказы на сервере
                return;
            }

            // Stays Unknown for statuses other than NearCustomer, DriverWaitCustomer, Work and
            // DoneNoClient, and such statuses end the method before the server call.
            OrderStatus newOrderStatus = OrderStatus.Unknown;

            if (newStatus == ClientStatus.NearCustomer) {
                newOrderStatus = OrderStatus.NearCustomer;

                // или водитель ожидает клиента
            } else if (newStatus == ClientStatus.DriverWaitCustomer) {

                newOrderStatus = OrderStatus.DriverWaitCustomer;

                // показываем таксиметр, если это включено в настройках
                if (ExecutingOrder.Instance != null && ExecutingOrder.Instance.IsWaitingEnabled()) {
                    // The taximeter form opens on DriverWaitCustomer only if the executing order
                    // has waiting enabled and SHOW_TAXIMETER_ON_START is set.
                    if (Prefs.getBool("SHOW_TAXIMETER_ON_START")) {
                        MainViewManager.GetInstance().showTaximeterForm();
                    }
                }

                //В работе
            } else if (newStatus == ClientStatus.Work) {
                newOrderStatus = OrderStatus.Execute;

                // Work for an order already in Execute ends here, so the greeting and taximeter
                // form do not repeat.
                if (curOrder != null && curOrder.getStatus() == OrderStatus.Execute)
                    return;


                // Starting the ride plays the greeting and stops any waiting still running in the
                // executing order.
                MediaHelper.GetInstance().playHiByeMessage(true);
                if (ExecutingOrder.Instance != null && ExecutingOrder.Instance.IsWaitingRunning()) {
                    ExecutingOrder.Instance.StopWaiting();
                }

                // показываем таксиметр, если это включено в настройках
                if (Prefs.getBool("SHOW_TAXIMETER_ON_START")) {
                    MainViewManager.GetInstance().showTaximeterForm();
                }
            }


            if ((newStatus == ClientStatus.NearCustomer || newStatus == ClientStatus.DriverWaitCustomer || newStatus == ClientStatus.Work)) {

                // Without the order object the list is reloaded and the local taximeter step is
                // skipped; the server call still follows.
                if (curOrder == null) {
                    updateOrders(false);

                } else {

                    // Same autostart rule as in SetDriverState; otherwise the taximeter and
                    // OrderManager take the new status before the server confirms it.
                    if (curOrder.getControlTaximeter().isAutostartTaximeter() && !TaximeterService2.IsWorked() && !curOrder.getNotifyDriverOfOrderAssigned()) {
                        try {
                            TaximeterService2.Start(false, curOrderId);
                        } catch (Exception e) {
                            ToastHelper.showShort(e.getMessage());
                        }
                    } else {

                        TaximeterService2.setCurrentStatus(newStatus, curOrderId);
                        OrderManager.getInstance().setClientStatus(newStatus);

                        // An ExecutingOrder is created when none exists and the taximeter is not
                        // running.
                        if (ExecutingOrder.Instance == null && !TaximeterService2.IsWorked()) {
                            ExecutingOrder.Instance = new ExecutingOrder(curOrderId);
                        }
                    }

                    MainViewManager.GetInstance().OnTaximeterCostChanged();
                }
            }

            // Заказ выполнен без клиента
            if (newStatus == ClientStatus.DoneNoClient) {
                newOrderStatus = OrderStatus.DoneNoClient;
            }

            if (newOrderStatus == OrderStatus.Unknown) {
                return;
            }

            // The progress dialog is optional, but the callback hides it in every case.
            if (showProgressDialog) {
                ProgressDialogHelper.show(this, getString(R.string.ChangeStatus), true);
            }

            final OrderStatus orderStatus = newOrderStatus;
            ServerProxy.GetInstance().SetOrderStatus(curOrderId, newOrderStatus, (error, result) -> {
                ProgressDialogHelper.hide();

                if (error != null) {
                    MessageBox.show(error.getMessage());
                    return;
                }

                // On a true answer, DoneNoClient resets the order; other statuses go through
                // SetDriverState and then an "UPDATE_STATUS_ACTION" local broadcast.
                if (result) {
                    if (orderStatus == OrderStatus.DoneNoClient) {
                        OrderManager.getInstance().Reset(this, curOrderId);
                    } else {
                        SetDriverState(curOrderId, newStatus);
                        // уведомляем об обновлении статуса
                        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("UPDATE_STATUS_ACTION"));
                    }
                }
            });

        } catch (Exception e) {
            ToastHelper.showError(245, e);
        }
    }

    public void checkChangeRoute(OrderStatus orderStatus, RouteChangeType event) {

        // Requires an active order, a route of at least two points and a non-negative cost;
        // otherwise the reason is logged and nothing is sent.
        MobileOrderInfo mobileOrderInfo = OrderManager.getInstance().getCurrentOrder();

        if (mobileOrderInfo == null) {
            LogUtil.log(LogUtil.ERROR, "Нет активного заказа");
            return;
        }

        int routeLength = mobileOrderInfo.GetRoute().length;

        if (routeLength < 2 || mobileOrderInfo.getCost() < 0) {
            LogUtil.log(LogUtil.ERROR, "Не задан маршрут или стоимость заказа меньше 0. (RoutePoint: %d, OrderCost: %d)", routeLength, mobileOrderInfo.getCost());
            return;
        }

        // Событие отправляется, если расстояние до контрольной точки маршрута больше допустимого

        if (event == RouteChangeType.Deviation) {

            // Deviation compares the current fix with the first route point during Execute and
            // with the last one at DoneOk; any other status has no check point and returns.
            LatLong checkPoint = null;

            if (orderStatus == OrderStatus.Execute) {
                checkPoint = mobileOrderInfo.GetRoute()[0];
            }

            if (orderStatus == OrderStatus.DoneOk) {
                checkPoint = mobileOrderInfo.GetRoute()[routeLength - 1];
            }

            if (checkPoint == null || !LocationService.me().isGpsEnabled()) {
                LogUtil.log(LogUtil.ERROR, "Нет точек в заказе или недоступна геолокация");
                return;
            }

            // The allowed distance comes from CHANGE_ROUTE_DISTANCE, saved in initialize, in
            // kilometres.
            double allowableDeviation = Prefs.getDouble("CHANGE_ROUTE_DISTANCE");
            double distanceToCheckPoint = GeoTools.calculateDistance(checkPoint, LocationService.me().getLocation().getLatLong(), Units.Kilometers);

            LogUtil.log(LogUtil.INFO, "Расстояние до заказа: %.1f (допустимое: %.1f)", distanceToCheckPoint, allowableDeviation);

            // With 0.5 km allowed and 0.8 km measured the server gets a Deviation event and the
            // route event flag is set; at 0.3 km nothing is sent.
            if (distanceToCheckPoint > allowableDeviation) {
                try {
                    ServerProxy.GetInstance().ChangeOrderRouteEvent(mobileOrderInfo.OrderId, RouteChangeType.Deviation);
                    setChangeRouteEvent(true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        // Сообщаем серверу о начале ожидания
        if (event == RouteChangeType.Waiting) {

            try {
                // Waiting is reported without a distance check and also sets the route event flag.
                ServerProxy.GetInstance().ChangeOrderRouteEvent(mobileOrderInfo.OrderId, RouteChangeType.Waiting);
                setChangeRouteEvent(true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }


    }

    /**
     * окончание заказа ( при нажатии на него )
     */

    public void preCompleteOrder(final Context context) {

        try {
            // The goodbye sound and the destination deviation check run before the taximeter
            // stops, so the route event flag is set before the cost is chosen.
            MediaHelper.GetInstance().playHiByeMessage(false);

            checkChangeRoute(OrderStatus.DoneOk, RouteChangeType.Deviation);

            // The rest runs in the Stop callback with the final taximeter data.
            TaximeterService2.Stop(taximeterInfo -> {
                final MobileOrderInfo mobileOrderInfo = OrderManager.getInstance().getCurrentOrder();

                // A missing current order triggers a reload, and a lost connection an alert; in
                // both cases the payment screen does not open.
                if (mobileOrderInfo == null) {
                    updateOrders(false);
                    return;
                }

                if (!isServerConnected()) {
                    alertNoConnection();
                    return;
                }

                TaximeterMode taximeterMode = mobileOrderInfo.getControlTaximeter();

                // при запрещённом таксиметре переключаем его в ручной режим
                if (taximeterMode == TaximeterMode.Denied) {
                    // A Denied taximeter is switched to ManualTurnOn; taximeterMode above still
                    // holds the mode from before this switch.
                    mobileOrderInfo.setControlTaximeter(TaximeterMode.ManualTurnOn);
                }

                boolean useTaximeterMode = mobileOrderInfo.getControlTaximeter().isUseTaximeterCost();

                boolean useTaximeterWhenRouteChanged =
                        taximeterMode == TaximeterMode.AutoTurnOnAndUseWhenRouteChanged;

                // The taximeter cost is used when the mode uses it, or in
                // AutoTurnOnAndUseWhenRouteChanged when the route event was set or the order cost
                // is 0 or less. Mode AutoTurnOnAndUseWhenRouteChanged with the event set and a
                // taximeter total of 350 gives 350.
                double realCost = (useTaximeterMode || (useTaximeterWhenRouteChanged && isChangeRouteEvent()) || (useTaximeterWhenRouteChanged && mobileOrderInfo.getCost() <= 0)) ? TaximeterService2.GetCost() : 0;


                // A taximeter cost of 0 or less falls back to the order's fixed cost: no route
                // event and OrderCost 300 gives 300.
                if (realCost <= 0) {
                    realCost = mobileOrderInfo.OrderCost;
                }

                Intent intent = new Intent(context, OrderCompleteActivity.class);
                // Card payment is offered only when the order allows cards and is not cashless.
                intent.putExtra("WITH_CARD", (mobileOrderInfo.CanUseCard && !mobileOrderInfo.isCashlessOrder()));
                intent.putExtra("COST", realCost);


                startActivity(intent);
            });
        } catch (Exception e) {
            ToastHelper.showError(226, e);
        }
    }

    // запрос обновления состояния водителя на сервере
    public void updateDriverState() {

        try {
            // The state update request runs on a background task; its answer is handled elsewhere.
            AsyncAction.run(new IFunc<Object>() {
                @Override
                public Object Func() throws Exception {

                    ServerProxy.GetInstance().UpdateDriverState();
                    return null;

                }
            });

        } catch (Exception e) {
            ToastHelper.showError(262, e);
        }
    }

    public void updateOrders(final boolean showDialog) {

        try {

            // showDialog controls both the progress dialog and error display; a silent refresh
            // fails quietly.
            if (showDialog) {
                ProgressDialogHelper.show(SeDiDriverClient.this, R.string.UpdatingOrders);
            }

            // Возвращает текущие заказы через IRemoteCallback<MobileOrderInfo[]>
            ServerProxy.GetInstance().GetAllDriverOrders((error, orders) -> {
                if (showDialog) {
                    ProgressDialogHelper.hide();
                }

                if (error != null) {

                    if (showDialog) {
                        ErrorMessageHelper.ShowMessage(error);
                    }
                    return;
                }

                // On success the local list is replaced and the server is asked to resend the
                // driver state.
                setOrders(orders);

                updateDriverState();

            });
        } catch (Exception e) {
            ToastHelper.showError(266, e);
        }
    }

    /**
     * замена списка заказов полученным от сервера
     */

    private void setOrders(MobileOrderInfo[] orders) {

        try {
            // The list is emptied before the null check, so a null answer leaves no orders.
            OrderManager.getInstance().clearOrders();

            if (orders == null) {
                return;
            }

            for (final MobileOrderInfo order : orders) {
                OrderManager.getInstance().addOrder(SeDiDriverClient.this, order, null, null);
            }
        } catch (Exception e) {
            ToastHelper.showError(244, e);
        }
    }

    /**
     * сообщение об изменении заказа и обновление списка заказов
     */
    public void changeOrder(final String message, final boolean updateOrder) {

        try {
            // A non-empty message is shown on the UI thread; the reload happens only when
            // updateOrder is true.
            if (message != null) {
                if (message.length() > 0) {
                    Instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MessageBox.show(message);
                        }
                    });
                }
            }

            if (!updateOrder) {
                return;
            }

            updateOrders(false);
        } catch (Exception e) {
            ToastHelper.showError(180, e);
        }
    }

    public void tryChangeUser() {
        // The background GPS worker is cancelled first, then the exit command runs; changeUser
        // follows on both success and failure.
        WorkManager.getInstance().cancelAllWorkByTag(KEY_TAG_GPS_WORKER);

        sendExitCommandOnServer(
                result -> changeUser(),
                e -> changeUser());
    }

    /**
     * смена пользователя с переподключением к серверу
     */
    private void changeUser() {
        try {

            // The flags go back to their start values so the next initialize runs its first-run
            // loading again.
            Application.setAuthorizationGroup(null);
            IsFirstAuthorization = true;                 // первая авторизация
            mIsFirstRun = true;                          // первый запуск
            IsFullAuthorized = false;                    // не полная авторизация

            AutoLoginInfo.Clear();
            // When connected, the socket is closed first and initConnection runs after the close;
            // otherwise it reconnects at once.
            if (isServerConnected()) {
                closeConnection(this::initConnection);

            } else {
                initConnection();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void OfferSendMessageToCustomer() {

        MessageBox.show(getString(R.string.OfferSendMessageToCustomer), null,

                new UserChoiseListener() {
                    @Override
                    public void OnOkClick() {
                        super.OnOkClick();
                        // Asks the server to message the customer and shows whether the SMS went
                        // out; errors go to ErrorMessageHelper.
                        ServerProxy.GetInstance().SendMessageToCustomer(new IRemoteCallback<Boolean>() {
                            @Override
                            public void Callback(Exception error, Boolean result) throws Exception {
                                ProgressDialogHelper.hide();

                                if (error != null) {
                                    ErrorMessageHelper.ShowMessage(error);
                                } else {
                                    MessageBox.show(
                                            result ? getString(R.string.SendSmsSuccess) : getString(R.string.SendSmsBad),
                                            R.string.Information);
                                }

                            }
                        });
                    }

                    @Override
                    public void onCancelClick() {
                        super.onCancelClick();
                    }
                }, true, R.string.Yes, R.string.No);
    }

    public void removeDriverFromDevice(Context context) {

        new AlertDialog.Builder(context)
                .setMessage(getString(R.string.RemoveDriverDeviceQuery))
                .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {


                        // After confirmation: local Realm accounts of this driver are deleted, the
                        // server is told, and the user is changed. An exception at any step skips
                        // the rest and shows error 232.
                        try {
                            int driverId = Driver.me().getDriverId();
                            // try-with-resources closes the Realm instance after the transaction.
                            try (Realm db = Realm.getDefaultInstance()) {
                                db.executeTransaction(realm -> realm.where(DeviceUserAccount.class).equalTo("driverId", driverId).findAll().deleteAllFromRealm());
                            }
                            ServerProxy.GetInstance().RemoveDriverFromDevice();
                            tryChangeUser();
                        } catch (Exception ex) {
                            ToastHelper.showError(232, ex);
                        }
                    }
                })

                .setNegativeButton(R.string.Cancel, null)
                .create()
                .show();
    }

    @Subscribe
    public void SendOldCommand(final SendOldCommandEvent sendOldCommandEvent) {

        try {
            // The old-format command is handed to the server connection on the main thread.
            AsyncAction.runInMainThread(new Runnable() {
                @Override
                public void run() {
                    serverConnection.HandleOldCommand(sendOldCommandEvent.getCommand());

                }
            });
        } catch (Exception e) {
            ToastHelper.showError(240, e);
        }
    }

    /**
     * обработка результатов запущенных активити
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_CONTACT_PICK:
                // Only an Ok result with data is passed on.
                if (resultCode == RESULT_OK && data != null) {
                    PartnerProgramHelper.Companion.getInstance().updateContactData(data, this);
                }
                break;

            // голосовой ввод
            case 1:
                if (resultCode == RESULT_OK && data != null) {
                    try {
                        // Voice input: the first recognition result fills the waiting EditText,
                        // which is then released; no waiting field means the result is dropped.
                        ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                        if (etTempRecognition == null) {
                            return;
                        }

                        etTempRecognition.setText(result.get(0));

                        etTempRecognition = null;
                    } catch (Exception ex) {
                        ToastHelper.showLong(ex.getMessage());
                    }
                }
        }
    }

    /**
     * обработка результатов запроса разрешений
     */

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {

        // Request codes used: 0 location, 2 phone call, 3 notifications, 10 camera for photo
        // control, 11 contacts.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {

            // местоположение
            case 0: {

                // Location monitoring starts whatever the answer was.
                LocationService.me().startMonitoring(this);
            }

            break;

            // телефонный звонок
            case 2:

                // After the phone permission is granted the call is retried with the number saved
                // before the request, if one was saved.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (!AppPermissionHelper.PHONE_REQUEST_CODE_PHONE_NUMBER.isEmpty()) {
                        PhoneDialer.GetInstance().callToNumber(this, false, AppPermissionHelper.PHONE_REQUEST_CODE_PHONE_NUMBER);
                    }
                }
                break;

            // уведомления
            case 3:

                // On API 33 and up, notification permission is asked again while it is still
                // missing.
                if (!AppPermissionHelper.notificationsEnabledPermission() && Build.VERSION.SDK_INT >= 33) {
                    AppPermissionHelper.requestNotificationsPermission();
                }

                break;

            // камера для фотоконтроля
            case 10:
                // After the camera request the photo control screen opens with control id -1,
                // whatever the answer was.
                startActivity(PhotoControlActivity.getIntent(SeDiDriverClient.Instance, Driver.me().getDriverId(), -1));
                break;

            // контакты
            case 11:

                // Contacts are read only when the permission was granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    PartnerProgramHelper.Companion.getInstance().readContacts();
                }
                break;

        }
    }

    public void sendOfferExternalOrders(OfferExternalOrder[] externalOrders) {

        try {
            // Each offer goes straight to the bourse list when it is already listed there, or when
            // it is a hidden offer and AUTOADD_ON_LIST is on; otherwise it is shown as an offer. A
            // new hidden offer with auto-add off is shown as an offer.
            for (OfferExternalOrder externalOrder : externalOrders) {
                boolean containsId = BourseManager.getInstance().containsOrderById(externalOrder.OrderId);
                boolean autoAddState = Prefs.getBool("AUTOADD_ON_LIST");
                if ((externalOrder.HideOffer && autoAddState) || containsId) {
                    BourseManager.getInstance().addOrder(externalOrder.toOffer());
                } else {
                    OrdersOfferManager.AddOffer(externalOrder.toOffer());
                }
            }
        } catch (Exception e) {
            ToastHelper.showError(239, e);
        }
    }

    public void resultConfirmExternalOrder(int orderId, String confirmMessage) {

        try {
            // Shows the confirmation text and removes the order from the bourse list.
            MessageBox.show(

                    getString(R.string.OrderWithNumber) + orderId + "\r\n" + confirmMessage,
                    getString(R.string.ConfrinOrderMessage));

            BourseManager
                    .getInstance()
                    .removeOrder(orderId, true);

        } catch (Exception e) {
            ToastHelper.showError(235, e);
        }

    }

    public boolean IsManualDisconnect() {
        return manualDisconnect;
    }

    public DriverBadge getDriverBadge() {
        return mDriverBadge;
    }

    public void setDriverBadge(DriverBadge mDriverBadge) {
        this.mDriverBadge = mDriverBadge;
    }

    @Subscribe
    public void informDriverMessage(ServerInformationEvent serverInformationEvent) {

        // An empty title is replaced by the localized "Notification".
        final String informationTitle = TextUtils.isEmpty(serverInformationEvent.getTitle()) ? getString(R.string.Notification)
                : serverInformationEvent.getTitle();
        runOnUiThread(() -> {
            try {
                // The message is parsed as HTML; the link movement method is set after show(),
                // when the message view exists, so links in it can be tapped.
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setMessage(Html.fromHtml(serverInformationEvent.getMessage()))
                        .setTitle(informationTitle)
                        .setPositiveButton(R.string.Ok, null)
                        .create();
                dialog.show();
                ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Subscribe
    public void onOsrmServerUriUpdate(OsmrUpdateUriEvent osmrUpdateUriEvent) {
        // The new OSRM address is saved and passed on to the bourse manager.
        Prefs.setValue("OSRM_URI", osmrUpdateUriEvent.getServiceUri());
        BourseManager.getInstance().updateOsmrUri(osmrUpdateUriEvent.getServiceUri());
    }

    public void OrderWasFinished() {

        // A photo control that came during the order is processed now. photocontrolInfo ends as
        // null unless the posted check refuses the control, which stores the event again.
        if (photocontrolInfo != null) {
            needPhotoControl(photocontrolInfo);
            photocontrolInfo = null;
        }
    }

    @Subscribe
    public void needPhotoControl(PhotocontrolEvent photocontrolEvent) {

        // A copy of the event is used inside the posted block, while the original is kept in the
        // field.
        final PhotocontrolEvent receivedEvent = new PhotocontrolEvent(photocontrolEvent.getMessage(), photocontrolEvent.getPhotoControlInfo());
        photocontrolInfo = photocontrolEvent;

        AsyncAction.runInMainThread(() -> {
            // If the photo manager refuses the new control, the event is kept in photocontrolInfo
            // so OrderWasFinished can try again.
            if (!PhotoManager.getInstance().setNewPhotoControl(this,
                    Driver.me().getDriverId(), getDriverStatus(), receivedEvent.getPhotoControlInfo())) {

                photocontrolInfo = photocontrolEvent;
                return;
            }

            // A mandatory control opens its screen at once; an optional one asks first. The Intent
            // is also handed to IntentHandler.
            if (receivedEvent.getPhotoControlInfo().isMandatory()) {
                Intent intent = PhotoControlActivity.getIntent(this, Driver.me().getDriverId(), receivedEvent.getPhotoControlInfo().PhotoControlId);
                IntentHandler.getInstance().setIntent(intent);

                this.startActivity(intent);
            } else {

                String message = receivedEvent.getMessage();
                // Without a server message the default text is used; otherwise the message is
                // inserted into the error format string.
                message = TextUtils.isEmpty(message) ? getString(R.string.msg_NeedPassPhotoControl) : String.format(getString(R.string.photocontrol_error_format_message), message);

                String title = getResources().getString(R.string.PhotoControl);

                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setTitle(title)
                        .setPositiveButton(R.string.Yes, (dialogInterface, i) -> {
                            Intent intent = PhotoControlActivity.getIntent(this, Driver.me().getDriverId(), receivedEvent.getPhotoControlInfo().PhotoControlId);
                            IntentHandler.getInstance().setIntent(intent);

                            this.startActivity(intent);
                        })
                        .setNegativeButton(R.string.No, null)
                        .create()
                        .show();
            }
        });
    }

    public boolean isChangeRouteEvent() {
        return mChangeRouteEvent;
    }

    public void setChangeRouteEvent(boolean routeEvent) {
        mChangeRouteEvent = routeEvent;
    }

    @Subscribe
    public void onCancelPhotocontrolID(CancelPhotoControlEvent cancelPhotoControlEvent) {
        // The cancel event is stored first, so the listener can read it through the getter.
        setCancelPhotoControlEvent(cancelPhotoControlEvent);

        if (mIPhotoControlListener != null) {
            mIPhotoControlListener.action();
            mIPhotoControlListener = null;
        }
    }

    @Subscribe
    public void onDriveInWaitingStatus(MoveInWaiting moveInWaiting) {
        // The distance from the event is inserted into the message; a dialog that is still showing
        // blocks a new one.
        String message = this.getString(R.string.drive_in_waiting_message, moveInWaiting.getDistance());

        if (dialogMoveInWait != null && dialogMoveInWait.isShowing()) {
            return;
        }

        Uri notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone ringtone = RingtoneManager.getRingtone(this.getBaseContext(), notificationUri);
        if (ringtone != null) {
            ringtone.play();
        }

        dialogMoveInWait = (new AlertDialog.Builder(this))
                .setMessage(message)
                .setPositiveButton(R.string.yes_on_board,
                        (dialogInterface, i) -> {
                            // Confirming the customer is on board ends manual waiting in the
                            // taximeter, or else in the executing order, and only when neither is
                            // waiting sets the status to Work.
                            if (TaximeterService2.getIsManualWaiting()) {
                                TaximeterService2.setManualWaiting(false);
                            } else if (ExecutingOrder.Instance != null && ExecutingOrder.Instance.IsManualWaiting()) {
                                ExecutingOrder.Instance.StopManualWaiting();

                                MainViewManager.GetInstance().OnTaximeterCostChanged();

                            } else {
                                SetOrderStatus(ClientStatus.Work, true);
                            }
                        })
                .setNegativeButton(R.string.Cancel,
                        (dialogInterface, i) ->
                                dialogInterface.dismiss())
                .create();

        dialogMoveInWait.show();
    }

    public void showPhotoPrewiew(Drawable drawable) {
        if (drawable != null) {
            ShowPhotoPreview showPhotoPreview = new ShowPhotoPreview(drawable);
            showPhotoPreview.show(getSupportFragmentManager(), "PhotoPreview");
        }
    }

    public GpsTrackSender getGpsTrackSender() {
        return mGpsTrackSender;
    }

    @Override
    protected void onDestroy() {
        // Sounds are released and exit() ends the process even when the system destroys the
        // activity.
        super.onDestroy();
        LogUtil.log(LogUtil.INFO, "SeDiDriverClient  onDestroy");
        SoundManager.Companion.getInstance(this).release();// удаляем ссылки

        exit();
    }

    /**
     * The application locale is updated first, then this activity's.
     */
    public void changeLocale() {
        Application.updateLocale();
        updateLocale();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        String language = Prefs.getString("LANGUAGE");
        // The base context is wrapped with the saved LANGUAGE before any resources are resolved.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, language));
    }

    @Override
    public boolean canHandleCommand(String commandCode) {
        // Accepts every command code; onCommandReceived decides what to do with it.
        return true;
    }

    public void getGeoInformation() {
        try {
            // An IOException from the geo request is only printed.
            HttpServerManager.GetInstance().getGeoData();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public PhotocontrolEvent getPhotocontrolInfo() {
        if (photocontrolInfo == null) {
            // A missing event is reported as error 0 and null is returned.
            ToastHelper.showError(0, new NullPointerException("PhotocontrolEvent from SediDriverClient is nullale is nullable"));
            return null;
        }

        return photocontrolInfo;
    }

    public void setPhotocontrolInfo(PhotocontrolEvent photocontrolInfo) {
        this.photocontrolInfo = photocontrolInfo;
    }

    public CancelPhotoControlEvent getCancelPhotoControlEvent() {
        return mCancelPhotoControlEvent;
    }

    public void setCancelPhotoControlEvent(CancelPhotoControlEvent cancelPhotoControlEvent) {
        this.mCancelPhotoControlEvent = cancelPhotoControlEvent;
    }

    public static void setIPhotoControlListener(PhotoControlActivity.IPhotoControlListener listener) {
        SeDiDriverClient.mIPhotoControlListener = listener;
    }

    public void sendAuthData(String authCode) {

        // An empty code is ignored; otherwise the SMS dialog is closed and dropped and the driver
        // data is requested with the code.
        if (TextUtils.isEmpty(authCode)) {
            return;
        }

        if (mSmsAuthorizationDialog != null) {
            mSmsAuthorizationDialog.dismiss();
            mSmsAuthorizationDialog = null;
        }

        UserAuthManager.me().getDriverInfo(getMyContext(), authCode);
    }

    private void checkForUpdate() {

        // The check waits 10 seconds on the main thread so it does not compete with start-up.
        final int DELAY_MILLIS = 10000;

        // запуск проверки обновления с задержкой в главном потоке
        AsyncAction.runInMainThread(this::checkPlayMarketUpdate, DELAY_MILLIS);
    }

    // проверка на обновление
    private void checkPlayMarketUpdate() {

        try {

            final String playMarketUrl = "https://play.google.com/store/apps/details?id=";
            // Play Core reports update availability asynchronously; only UPDATE_AVAILABLE shows
            // the dialog.
            AppUpdateManager m_appUpdateManager = AppUpdateManagerFactory.create(this);

            // проверка на обновление
            m_appUpdateManager
                    .getAppUpdateInfo()
                    .addOnSuccessListener(appUpdateInfo -> {

                        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {

                            String updateMessage = Instance.getString(R.string.msg_NewVersionNotification);

                            ApplicationInfo applicationInfo = Instance.getApplicationContext().getApplicationInfo();

                            // The label from the package manager fills the update message.
                            String appName = Instance.getPackageManager().getApplicationLabel(applicationInfo).toString();

                            UserChoiseListener userChoiseListener = new UserChoiseListener() {

                                @Override
                                public void OnOkClick() {

                                    super.OnOkClick();

                                    String myApplicationPackageName = Instance.getPackageName();
                                    Intent intent;

                                    try {
                                        // The store app is tried first; if nothing handles the
                                        // market link, the store web page opens, and if that also
                                        // fails the error is logged.
                                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + myApplicationPackageName));
                                        startActivity(intent);//market app
                                    } catch (ActivityNotFoundException anfe) {
                                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(playMarketUrl + myApplicationPackageName));

                                        try {
                                            startActivity(intent);//market app
                                        } catch (ActivityNotFoundException e) {
                                            LogUtil.log(e);
                                        }

                                    }
                                }
                            };

                            // создание окна диалога с обновлением
                            MessageBox.show(Instance,
                                    String.format(updateMessage, appName),
                                    Instance.getString(R.string.HasUpdate),
                                    userChoiseListener,
                                    true,
                                    R.string.Update);
                        }
                    });

        } catch (Exception e) {
            LogUtil.log(e);
        }
    }
}
