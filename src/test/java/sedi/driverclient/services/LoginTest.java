package sedi.driverclient.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.realm.Realm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.taxioptimal.driver.R;
import sedi.android.consts.ClientStatus;
import sedi.android.consts.DriverStatus;
import sedi.android.net.socket_helper.SocketManager;
import sedi.android.objects.Driver;
import sedi.android.ui.MainViewManager;
import sedi.android.utils.Utils;
import sedi.configuration.Prefs;
import sedi.driverclient.SeDiDriverClient;
import sedi.driverclient.SelectCarForm;
import sedi.driverclient.SelectDriverForm;
import sedi.driverclient.activities.GroupingActivity.GroupingActivity;
import sedi.driverclient.activities.sms_auth_activity.SmsAuthorizationDialog;
import sedi.driverclient.realm_db.data.DeviceUserAccount;
import stubs.server.DispatchServer;
import stubs.server.DispatchState;
import stubs.server.WebApiServer;

/**
 * J2/J3: the app started as on a phone, logging in through its own SMS dialog against the
 * stand-in dispatch server (TCP and web API on free ports, the web API also on the https port the
 * app fixes), and what the saved account does afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /** Ivan Petrov: two cars (11, 12) in group 1. */
    private static final int IVAN = 101;
    private static final String IVAN_PHONE = "9001234567";
    /** Olga Smirnova: one car (13) in group 1. */
    private static final int OLGA = 102;
    private static final String OLGA_PHONE = "9007654321";

    private DispatchState state;
    private DispatchServer server;
    private WebApiServer webApi;
    private SeDiDriverClient app;

    @Before
    public void startTheStandInAndTheApp() throws Exception {
        state = DispatchState.load(DispatchState.defaultDataFile());
        server = new DispatchServer(state);
        int port = server.start(0);
        webApi = new WebApiServer(state);
        webApi.start(0);
        webApi.startTls(WebApiServer.FIXED_TLS_PORT);

        Prefs.init(RuntimeEnvironment.getApplication());
        Prefs.setValue("SERVER_ADDRESS", "127.0.0.1");
        Prefs.setValue("SERVER_PORT", port);
        Prefs.setValue("USE_WEBSOCKETS", false);
        Prefs.setValue("AUTO_CONNECT", true);
        startApp();
    }

    @After
    public void stop() throws Exception {
        // The app's watchdog would keep reconnecting to the stopped stand-in.
        Prefs.setValue("AUTO_CONNECT", false);
        endApp();
        newProcess();
        webApi.stop();
        server.close();
    }

    @Test
    public void fullLoginThroughTheSmsDialog() throws Exception {
        logIn(IVAN_PHONE, 1);

        DispatchState.Driver ivan = state.getDriver(IVAN);
        assertEquals(R.layout.activity_main, MainViewManager.GetInstance().getCurrentLayout());
        assertEquals("ID: " + IVAN, text(R.id.tvDriverId));
        assertTrue(text(R.id.tvBalance), text(R.id.tvBalance).startsWith(Utils.toStringWithFormat(ivan.balance + ivan.credit)));
        assertEquals(DriverStatus.toString(ClientStatus.valueOf(ivan.status), false), text(R.id.formButton));
        assertEquals(12, state.getSession(IVAN).carId);
        await(() -> state.isOfferRead(IVAN, 2));
    }

    @Test
    public void wrongSmsCodeIsRefused() throws Exception {
        SmsAuthorizationDialog dialog = requestCode(IVAN_PHONE);
        String code = state.getSmsCode("7" + IVAN_PHONE).code;
        ((EditText) dialog.findViewById(R.id.etSmsKey)).setText(String.format("%04d", (Integer.parseInt(code) + 1) % 10000));

        alert("Incorrect activation key");
        assertTrue(dialog.isShowing());
        assertTrue(state.getReceived("GetDriverInfo2").isEmpty());
        assertNull(state.getSession(IVAN));
    }

    @Test
    public void restartLogsInFromTheSavedSession() throws Exception {
        logIn(IVAN_PHONE, 1);
        endApp();

        startApp();
        await(() -> state.getReceived("CheckSession2").size() == 2 && SeDiDriverClient.IsFullAuthorized);
        idle();

        assertEquals(R.layout.activity_main, MainViewManager.GetInstance().getCurrentLayout());
        assertEquals("ID: " + IVAN, text(R.id.tvDriverId));
        assertEquals(12, state.getSession(IVAN).carId);
        assertEquals(1, state.getReceived("SendRegistrationData2").size());
    }

    @Test
    public void changeUserOffersTheSavedAccounts() throws Exception {
        logIn(IVAN_PHONE, 1);
        changeUser();
        pick(await(SelectDriverForm.class), R.id.DriversListView, 1); // "New driver"
        logIn(OLGA_PHONE, -1);
        assertEquals(13, state.getSession(OLGA).carId);

        changeUser();
        SelectDriverForm accounts = await(SelectDriverForm.class);
        assertEquals(List.of("Ivan Petrov", "Olga Smirnova", app.getString(R.string.NewDriver)), rows(accounts));
        pick(accounts, R.id.DriversListView, 0);
        pick(await(SelectCarForm.class), R.id.CarsListView, 0);
        await(() -> SeDiDriverClient.IsFullAuthorized && state.getSession(IVAN) != null);

        assertEquals(11, state.getSession(IVAN).carId);
        assertEquals(2, state.getReceived("SendRegistrationData2").size());
        assertEquals(2, state.getReceived("Exit").size());
    }

    @Test
    public void removeFromTheUserCentreLeavesNoSavedAccount() throws Exception {
        logIn(IVAN_PHONE, 1);
        String device = state.getSession(IVAN).deviceId;
        assertEquals(1, savedAccounts());

        app.findViewById(R.id.btnMenu).performClick();
        app.findViewById(R.id.menu_user_center).performClick();
        Intent userCentre = shadowOf(app).getNextStartedActivity();
        GroupingActivity centre = Robolectric.buildActivity(GroupingActivity.class, userCentre).setup().get();
        centre.findViewById(R.id.btnRemoveUser).performClick();
        alert(app.getString(R.string.RemoveDriverDeviceQuery)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        await(SmsAuthorizationDialog.class);
        assertEquals(0, savedAccounts());
        assertFalse(state.getDevices(IVAN).contains(device));
        assertNull(state.getSession(IVAN));
    }

    // ------------------------------------------------------------------ steps

    /** The app started in a new process. */
    private void startApp() throws Exception {
        newProcess();
        app = Robolectric.buildActivity(SeDiDriverClient.class).setup().get();
    }

    /**
     * The main activity ends with its process on a phone (its onDestroy ends the process, here the
     * JVM): it is finished, which drops the connection, and its window goes.
     */
    private void endApp() {
        app.finish();
        app.getWindowManager().removeViewImmediate(app.getWindow().getDecorView());
    }

    /** What the app keeps in statics starts over, as in a new process (here the JVM stays). */
    private static void newProcess() throws Exception {
        setStatic(Driver.class, "mInstance", null);
        Constructor<MainViewManager> views = MainViewManager.class.getDeclaredConstructor();
        views.setAccessible(true);
        setStatic(MainViewManager.class, "mInstance", views.newInstance());
        SocketManager.GetInstance().setConnectionStep(0);
        SeDiDriverClient.IsFirstAuthorization = true;
        SeDiDriverClient.IsFullAuthorized = false;
        SeDiDriverClient.PublicOffer = null;
        SmsAuthorizationDialog.isShowing = false;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Phone, public offer, the code the stand-in sent, the car at carRow when there are several. */
    private void logIn(String phone, int carRow) throws Exception {
        SmsAuthorizationDialog dialog = requestCode(phone);
        ((EditText) dialog.findViewById(R.id.etSmsKey)).setText(state.getSmsCode("7" + phone).code);
        if (carRow >= 0)
            pick(await(SelectCarForm.class), R.id.CarsListView, carRow);
        await(() -> SeDiDriverClient.IsFullAuthorized && state.getSession(state.findDriversByPhone("7" + phone).get(0).id) != null);
        idle();
    }

    private SmsAuthorizationDialog requestCode(String phone) throws Exception {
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

    /** Drawer, "change user", yes. */
    private void changeUser() throws Exception {
        app.findViewById(R.id.btnMenu).performClick();
        app.findViewById(R.id.menu_change_user).performClick();
        alert(app.getString(R.string.ChangeUserQuery)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !SeDiDriverClient.IsFullAuthorized);
    }

    private static void pick(Dialog form, int listId, int row) {
        ListView list = form.findViewById(listId);
        list.performItemClick(list.getChildAt(row), row, row);
    }

    // ------------------------------------------------------------------ looking at the phone

    private String text(int id) {
        return ((TextView) app.findViewById(id)).getText().toString();
    }

    private static List<String> rows(Dialog form) {
        ListView list = form.findViewById(R.id.DriversListView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(String.valueOf(list.getAdapter().getItem(i)));
        return rows;
    }

    private static long savedAccounts() {
        Realm realm = Realm.getDefaultInstance();
        try {
            return realm.where(DeviceUserAccount.class).findAll().size();
        } finally {
            realm.close();
        }
    }

    /** The message box showing a message that starts with text. */
    private static AlertDialog alert(String text) throws InterruptedException {
        await(() -> findAlert(text) != null);
        return findAlert(text);
    }

    private static AlertDialog findAlert(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && String.valueOf(shadowOf((AlertDialog) dialog).getMessage()).startsWith(text))
                return (AlertDialog) dialog;
        return null;
    }

    private static <T extends Dialog> T shown(Class<T> type) {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (type.isInstance(dialog) && dialog.isShowing())
                return type.cast(dialog);
        return null;
    }

    private static <T extends Dialog> T await(Class<T> type) throws InterruptedException {
        await(() -> shown(type) != null);
        return shown(type);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Runs the main looper along with the clock until the condition holds, for at most 20 s. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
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
}
