package sedi.driverclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import okhttp3.OkHttpClient;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import ru.taxioptimal.driver.R;
import sedi.android.geo_location.SediOsrmManager;
import sedi.android.http_server_client.WebServerConnector;
import sedi.android.http_server_client.new_api_connector.NewApiConnector;
import sedi.geocoderplus.Geocoder;
import sedi.android.bourse.SortOrderManager;
import sedi.android.geo_location.LocationService;
import sedi.android.messaging.ContactManager;
import sedi.android.net.remote_command.RemoteCommandReceiver;
import sedi.android.net.socket_helper.SocketManager;
import sedi.android.objects.Driver;
import sedi.android.orders.OrdersOfferManager;
import sedi.android.otto.SediBus;
import sedi.android.ui.MainViewManager;
import sedi.android.ui.ThemeSelector;
import sedi.android.ui.adapters.PartnerProgramHelper;
import sedi.android.utils.BourseManager;
import sedi.android.utils.linq.QueryList;
import sedi.configuration.Prefs;
import sedi.driverclient.activities.TimeFilingCarDialog;
import sedi.driverclient.activities.photo_control_activity.PhotoManager;
import sedi.driverclient.activities.sms_auth_activity.SmsAuthorizationDialog;
import stubs.server.ControlServer;
import stubs.server.DispatchServer;
import stubs.server.DispatchState;
import stubs.server.SignalRServer;
import stubs.server.WebApiServer;

/**
 * The steps the job tests share: the stand-in dispatch server (TCP, control side and web API on free
 * ports, the web API also on the https port the app fixes, SignalR on its fixed port for a test
 * over the app's default transport), the app started as on a phone from its
 * main activity with its settings pointing at the stand-in, logging in through the app's own SMS
 * dialog, and looking at what the phone shows.
 */
public abstract class AppOnStandIn {
    /** Ivan Petrov: two cars (11, 12) in group 1. */
    protected static final int IVAN = 101;
    protected static final String IVAN_PHONE = "9001234567";
    /** Olga Smirnova: one car (13) in group 1. */
    protected static final int OLGA = 102;
    protected static final String OLGA_PHONE = "9007654321";

    protected DispatchState state;
    protected DispatchServer server;
    protected ControlServer control;
    protected WebApiServer webApi;
    protected SignalRServer signalR;
    protected SeDiDriverClient app;

    /** The app's transport: TCP here, SignalR (the app's default, USE_WEBSOCKETS) where a test says so. */
    protected boolean overSignalR() {
        return false;
    }

    @Before
    public void startTheStandInAndTheApp() throws Exception {
        state = DispatchState.load(DispatchState.defaultDataFile());
        server = new DispatchServer(state);
        int port = server.start(0);
        control = new ControlServer(server);
        control.start(0);
        webApi = new WebApiServer(state);
        webApi.start(0);
        webApi.startTls(WebApiServer.FIXED_TLS_PORT);
        // ---- the new API at the host name SeDiApiUrl gives, and its address cache
        webApi.startApi(WebApiServer.API_PORT);
        webApi.startAddressCache(WebApiServer.ADDRESS_CACHE_PORT);
        if (overSignalR()) {
            signalR = new SignalRServer(server);
            signalR.start(SignalRServer.FIXED_PORT);
        }

        Prefs.init(RuntimeEnvironment.getApplication());
        Prefs.setValue("SERVER_ADDRESS", "127.0.0.1");
        Prefs.setValue("SERVER_PORT", port);
        Prefs.setValue("USE_WEBSOCKETS", overSignalR());
        Prefs.setValue("AUTO_CONNECT", true);
        startApp();
    }

    @After
    public void stop() throws Exception {
        // The app's watchdog would keep reconnecting to the stopped stand-in.
        Prefs.setValue("AUTO_CONNECT", false);
        settle();
        endApp();
        newProcess();
        webApi.stop();
        if (signalR != null)
            signalR.stop();
        control.stop();
        server.close();
    }

    // ------------------------------------------------------------------ steps

    /** The app started in a new process. */
    protected void startApp() throws Exception {
        newProcess();
        app = Robolectric.buildActivity(SeDiDriverClient.class).setup().get();
    }

    /**
     * The main activity ends with its process on a phone (its onDestroy ends the process, here the
     * JVM): it is finished, which drops the connection, and its window goes.
     */
    protected void endApp() {
        app.finish();
        app.getWindowManager().removeViewImmediate(app.getWindow().getDecorView());
    }

    /** What the app keeps in statics starts over, as in a new process (here the JVM stays). */
    protected static void newProcess() throws Exception {
        setStatic(Driver.class, "mInstance", null);
        Constructor<MainViewManager> views = MainViewManager.class.getDeclaredConstructor();
        views.setAccessible(true);
        setStatic(MainViewManager.class, "mInstance", views.newInstance());
        SocketManager.GetInstance().setConnectionStep(0);
        // The old process's command thread ends with it: what it still had queued runs now, and a
        // connect it left half done (its failure path needs the gone activity) is not under way.
        Field commands = RemoteCommandReceiver.class.getDeclaredField("pool");
        commands.setAccessible(true);
        try {
            ((ExecutorService) commands.get(null)).submit(() -> { }).get(10, TimeUnit.SECONDS);
        } catch (TimeoutException stillBusy) {
            // still busy (a connect under way): left to finish
        }
        if (!SocketManager.GetInstance().IsConnected())
            setField(SocketManager.GetInstance(), "m_isConnecting", false);
        SeDiDriverClient.IsFirstAuthorization = true;
        SeDiDriverClient.IsFullAuthorized = false;
        SeDiDriverClient.PublicOffer = null;
        SmsAuthorizationDialog.isShowing = false;
        setStatic(PartnerProgramHelper.class, "sharedHelper", null);
        // ---- the location singleton starts over too (its listeners on the new context)
        if (LocationService.me() != null)
            LocationService.me().stopMonitoring();
        setStatic(LocationService.class, "instance", null);
        // ---- the event bus and the chat's selection are final singletons: emptied instead
        setField(SediBus.getInstance(), "mBus", new Bus(ThreadEnforcer.MAIN));
        setField(ContactManager.GetInstance(), "m_selectedContact", null);
        ThemeSelector.isFlashingMessage = false;
        // ---- the exchange list, the offer queues and the sort choice
        setStatic(BourseManager.class, "mInstance", new BourseManager());
        OrdersOfferManager.RemoveAllOffer();
        OrdersOfferManager.inProcess = false;
        TimeFilingCarDialog.isShowing = false;
        setStatic(SortOrderManager.class, "sortType", null);
        // ---- FileProvider's roots and the photo controls start over too
        Field fileProviders = FileProvider.class.getDeclaredField("sCache");
        fileProviders.setAccessible(true);
        ((Map<?, ?>) fileProviders.get(null)).clear();
        setField(PhotoManager.getInstance(), "mPhotoControls", new QueryList<>());
        // ---- the in-app broadcasts too: the old process's windows (an offer's OrderForm) must not
        // hear the new one's and act in it
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        // ---- the HTTP clients' pooled connections were the old process's (the new API's fixed
        // port 443 would hand a new test a connection to the last test's server)
        for (Class<?> client : new Class<?>[]{NewApiConnector.class, WebServerConnector.class, SediOsrmManager.class, Geocoder.class}) {
            Field field = client.getDeclaredField("sClient");
            field.setAccessible(true);
            ((OkHttpClient) field.get(null)).connectionPool().evictAll();
        }
    }

    private static void setField(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Phone, public offer, the code the stand-in sent, the car at carRow when there are several. */
    protected void logIn(String phone, int carRow) throws Exception {
        SmsAuthorizationDialog dialog = requestCode(phone);
        ((EditText) dialog.findViewById(R.id.etSmsKey)).setText(state.getSmsCode("7" + phone).code);
        if (carRow >= 0)
            pick(await(SelectCarForm.class), R.id.CarsListView, carRow);
        await(() -> SeDiDriverClient.IsFullAuthorized && state.getSession(state.findDriversByPhone("7" + phone).get(0).id) != null);
        // and this app shows its main screen, which comes a moment after the login
        await(() -> app.findViewById(R.id.rlMessageButton) != null);
        idle();
    }

    protected SmsAuthorizationDialog requestCode(String phone) throws Exception {
        SmsAuthorizationDialog dialog = await(SmsAuthorizationDialog.class);
        ((EditText) dialog.findViewById(R.id.etCode)).setText("7");
        ((EditText) dialog.findViewById(R.id.etPhone)).setText(phone);
        ((CheckBox) dialog.findViewById(R.id.cbPrivacyAgree)).setChecked(true);
        dialog.findViewById(R.id.btnAction).performClick();

        // The group's public offer must be accepted before the code is sent.
        alert("Чтобы продолжить, примите условия").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> dialog.findViewById(R.id.etSmsKey).getVisibility() == View.VISIBLE);
        // The SMS takes a moment to come.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return dialog;
    }

    protected static void pick(Dialog form, int listId, int row) {
        ListView list = form.findViewById(listId);
        list.performItemClick(list.getChildAt(row), row, row);
    }

    // ---- sounds, a GPS fix, the driver's status menu

    /** The phone plays its sounds (Robolectric's MediaPlayer plays no clip it is not told about). */
    @Before
    public void soundsPlay() {
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /** The phone's GPS gets a fix at this place. */
    protected static void gpsFix(double latitude, double longitude) {
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        sedi.android.geo_location.LocationService.me().onLocationChanged(fix);
    }

    /** The status menu from the main screen's status button, and the row of status picked in it. */
    protected void pickStatus(sedi.android.consts.ClientStatus status) throws InterruptedException {
        app.findViewById(R.id.formButton).performClick();
        DriverStatusForm form = await(DriverStatusForm.class);
        ListView list = form.findViewById(R.id.StatesListView);
        for (int row = 0; row < list.getAdapter().getCount(); row++) {
            if (((sedi.android.ui.StatusInfo) list.getAdapter().getItem(row)).getStatus() == status) {
                list.performItemClick(null, row, row);
                return;
            }
        }
        throw new AssertionError(status + " is not offered");
    }

    // ---- screens one screen starts

    /** The next `type` screen started (see startedIntent), created and shown. */
    protected static <T extends Activity> ActivityController<T> started(Activity from, Class<T> type) throws InterruptedException {
        return Robolectric.buildActivity(type, startedIntent(from, type)).setup();
    }

    /**
     * Waits for the next start of a `type` screen and returns its intent; what the app opens on its
     * own meanwhile (quick settings after connecting, the battery settings) is passed over.
     */
    protected static Intent startedIntent(Activity from, Class<?> type) throws InterruptedException {
        return startedIntent(intent -> intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName()));
    }

    /**
     * What the dispatcher does on the stand-in's control side: a POST of json to path, its answer.
     * The phone's main looper runs while the control side waits for the app's reply to a push.
     */
    protected String dispatcher(String path, String json) throws Exception {
        FutureTask<String> post = new FutureTask<>(() -> {
            HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + control.getPort() + path).openConnection();
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
            boolean done = http.getResponseCode() == 200;
            String answer = new String((done ? http.getInputStream() : http.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(path + ": " + answer, done);
            return answer;
        });
        new Thread(post).start();
        await(post::isDone);
        return post.get();
    }

    // ------------------------------------------------------------------ screens the app starts

    /**
     * logIn, and then the main screen shown with the Initialize push handled (a callback of an
     * earlier test's app may have left IsFullAuthorized set).
     */
    protected void logInToMainScreen(String phone, int carRow) throws Exception {
        logIn(phone, carRow);
        await(() -> Driver.me().getInitializationData() != null && app.findViewById(R.id.btnMenu) != null);
        idle();
    }

    /** The drawer's item clicked: the screen it starts, created and shown. */
    protected <T extends Activity> ActivityController<T> openFromMenu(int itemId, Class<T> type) throws InterruptedException {
        app.findViewById(R.id.btnMenu).performClick();
        app.findViewById(itemId).performClick();
        return started(app, type);
    }

    /**
     * The next activity the app starts that is wanted (an intent without a screen of the app's,
     * say); the others it started meanwhile are passed over.
     */
    protected static Intent startedIntent(Predicate<Intent> wanted) throws InterruptedException {
        Intent[] found = new Intent[1];
        await(() -> {
            for (Intent next; found[0] == null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
                found[0] = wanted.test(next) ? next : null;
            return found[0] != null;
        });
        return found[0];
    }

    // ------------------------------------------------------------------ looking at the phone

    protected String text(int id) {
        return ((TextView) app.findViewById(id)).getText().toString();
    }

    /** The message box showing a message that starts with text. */
    protected static AlertDialog alert(String text) throws InterruptedException {
        await(() -> findAlert(text) != null);
        return findAlert(text);
    }

    protected static AlertDialog findAlert(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && String.valueOf(shadowOf((AlertDialog) dialog).getMessage()).startsWith(text))
                return (AlertDialog) dialog;
        return null;
    }

    protected static <T extends Dialog> T shown(Class<T> type) {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (type.isInstance(dialog) && dialog.isShowing())
                return type.cast(dialog);
        return null;
    }

    protected static <T extends Dialog> T await(Class<T> type) throws InterruptedException {
        await(() -> shown(type) != null);
        return shown(type);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Runs the main looper along with the clock until the condition holds, for at most 20 s. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue("condition reached; dialogs showing: " + showing(), condition.getAsBoolean());
    }

    private static List<String> showing() {
        List<String> result = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing())
                result.add(dialog.getClass().getSimpleName() + (dialog instanceof AlertDialog
                        ? " \"" + shadowOf((AlertDialog) dialog).getMessage() + "\"" : ""));
        return result;
    }

    // ------------------------------------------------------------------ dialogs found by their text

    /** The dialog on screen showing a text that starts with text (title, message, row or label). */
    protected static Dialog dialogWith(String text) throws InterruptedException {
        await(() -> findDialogWith(text) != null);
        return findDialogWith(text);
    }

    protected static Dialog findDialogWith(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && dialog.getWindow() != null && hasText(dialog.getWindow().getDecorView(), text))
                return dialog;
        return null;
    }

    protected static boolean hasText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text))
            return true;
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
                if (String.valueOf(list.getAdapter().getItem(i)).startsWith(text))
                    return true;
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (hasText(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    /** Taps the row that reads text in the list of the dialog on screen (menus, choosers, results). */
    protected static void choose(String text) throws InterruptedException {
        ListView list = findList(dialogWith(text).getWindow().getDecorView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (String.valueOf(list.getAdapter().getItem(i)).startsWith(text)) {
                list.performItemClick(list.getChildAt(i), i, i);
                idle();
                return;
            }
        }
    }

    private static ListView findList(View view) {
        if (view instanceof ListView)
            return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null)
                return list;
        }
        return null;
    }

    /** Taps a button of the dialog showing text (android.R.id.button1 is the positive one). */
    protected static void tap(String text, int buttonId) throws InterruptedException {
        dialogWith(text).findViewById(buttonId).performClick();
        idle();
    }

    // ------------------------------------------------------------------ the exchange tab

    /**
     * What the app still sends at the end of a test (an error journalled, a late reply) reaches the
     * stand-in before the app ends: the stand-in has heard nothing new for half a second (at most 5
     * s). Sent later, by a thread of the ended app, it would start a connection of its own into the
     * next test (SocketManager is process-wide).
     */
    protected void settle() throws InterruptedException {
        int heard = -1;
        for (int i = 0; i < 10 && heard != state.getReceived(null).size(); i++) {
            heard = state.getReceived(null).size();
            for (int k = 0; k < 25; k++) {
                idle();
                Thread.sleep(20);
            }
        }
    }

    /**
     * Logged in, the phone has a GPS fix, the exchange tab of the main screen open. The app loads
     * the exchange and its auctions when it comes to the front, so the driver leaves it for a moment.
     */
    protected void openExchange() throws Exception {
        logIn(IVAN_PHONE, 1);
        gpsFix(55.7539, 37.6208);
        comeBack();
        app.findViewById(R.id.rlBourseButton).performClick();
    }

    /** The driver leaves the app for a moment and comes back to it. */
    protected void comeBack() {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(app);
        instrumentation.callActivityOnResume(app);
    }

    /** Waits until the list shows these rows, in any order. */
    protected void awaitRows(String... froms) throws InterruptedException {
        awaitRows(() -> rows().size() == froms.length && Set.copyOf(rows()).equals(Set.of(froms)));
    }

    protected void awaitRows(BooleanSupplier condition) throws InterruptedException {
        try {
            await(condition);
        } catch (AssertionError e) {
            throw new AssertionError("rows shown: " + rows(), e);
        }
    }

    protected RecyclerView exchangeList() {
        return app.findViewById(R.id.rvMainLfist);
    }

    /**
     * The start address of each row shown, top to bottom, scrolling down the list; "?" for a row
     * not laid out yet (the list is being refreshed).
     */
    protected List<String> rows() {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < exchangeList().getAdapter().getItemCount(); i++) {
            View row = rowAt(i);
            TextView address = row != null ? row.findViewById(R.id.tvAddress) : null;
            if (address == null)
                result.add("?");
            else if (address.isShown())
                result.add(address.getText().toString().split(" \u2192")[0]);
        }
        return result;
    }

    protected View row(String from) {
        for (int i = 0; i < exchangeList().getAdapter().getItemCount(); i++) {
            View row = rowAt(i);
            if (row != null && ((TextView) row.findViewById(R.id.tvAddress)).getText().toString().startsWith(from))
                return row;
        }
        throw new AssertionError("no row " + from + " in " + rows());
    }

    /** The row at position once the list has scrolled to it and laid it out; null if it has not. */
    private View rowAt(int position) {
        RecyclerView list = exchangeList();
        list.scrollToPosition(position);
        RecyclerView.ViewHolder holder = null;
        for (int i = 0; i < 10 && holder == null; i++) {
            idle();
            holder = list.findViewHolderForAdapterPosition(position);
        }
        return holder != null ? holder.itemView : null;
    }

    // ---- screens the app starts, dialogs, the camera, services, lists, the control side

    /** The next activity of this type the app starts (startedIntent), created and shown. */
    protected <T extends Activity> T awaitStarted(Class<T> type) throws InterruptedException {
        return awaitStartedController(type).get();
    }

    /** As awaitStarted, with the activity's lifecycle at hand (pause, resume, ...). */
    protected <T extends Activity> ActivityController<T> awaitStartedController(Class<T> type) throws InterruptedException {
        ActivityController<T> activity = started(app, type);
        idle();
        return activity;
    }

    /** A dialog button: DialogInterface.BUTTON_POSITIVE, _NEGATIVE or _NEUTRAL. */
    protected static void press(Dialog dialog, int which) {
        int id = which == DialogInterface.BUTTON_POSITIVE ? android.R.id.button1
                : which == DialogInterface.BUTTON_NEGATIVE ? android.R.id.button2 : android.R.id.button3;
        dialog.findViewById(id).performClick();
        idle();
    }

    /**
     * The camera app: answers the capture the activity (or its fragment) started, with a JPEG
     * written where the capture asked (EXTRA_OUTPUT, through the app's FileProvider).
     */
    protected static void takePicture(Activity activity) throws IOException {
        takePicture(activity, shadowOf(activity).getNextStartedActivityForResult());
    }

    /** As takePicture, for a capture started before the activity was re-created. */
    protected static void takePicture(Activity activity, ShadowActivity.IntentForResult capture) throws IOException {
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The FileProvider's "dcim" root (res/xml/provider_paths.xml) is the app's external DCIM folder.
        assertEquals("dcim", output.getPathSegments().get(0));
        File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DCIM), output.getLastPathSegment());
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        idle();
    }

    /** The system runs the service of this type the app started last, on the service's own thread. */
    protected static void runStartedService(Class<? extends Service> type) {
        Intent intent;
        Intent started = null;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            if (intent.getComponent().getClassName().equals(type.getName()))
                started = intent;
        assertNotNull(type.getSimpleName() + " started", started);
        Robolectric.buildService(type, started).create().startCommand(0, 1);
    }

    /** Row position of a list as a phone shows it (laid out on a 480x800 screen first). */
    protected static View listRow(RecyclerView list, int position) {
        layOut(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static int rowCount(RecyclerView list) {
        layOut(list);
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    private static void layOut(View view) {
        idle();
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    /** The "my orders" tab, tapped until its menu shows (a second tap on the open page), and an item of it. */
    protected void ordersMenu(int item) throws InterruptedException {
        String name = app.getString(item).toUpperCase();
        for (int tap = 0; tap < 2 && findDialogWith(name) == null; tap++) {
            app.findViewById(R.id.rlOrderButton).performClick();
            idle();
        }
        choose(name);
    }
}
