/*
 * Starts the app on Robolectric and logs in through its SMS dialog against a test dispatch server,
 * running every test twice: once with "TCP" and once with "SignalR", which is chosen through
 * overSignalR. The tests drive the UI by clicking views, answering dialogs and picking list rows,
 * using the base class's helpers (logIn, await, alert, pick, text). They then check what the
 * screen shows and what the server recorded: sessions, received commands, devices and push tokens,
 * plus the accounts saved in Realm. The private steps at the end group the drawer's change-user
 * flow, the reading of the driver list's rows and the count of stored accounts.
 */
package sedi.driverclient.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

import ru.taxioptimal.driver.R;
import sedi.android.consts.ClientStatus;
import sedi.android.consts.DriverStatus;
import sedi.android.net.remote_command.RemoteCommand;
import sedi.android.net.remote_command.RemoteParameter;
import sedi.android.ui.MainViewManager;
import sedi.android.utils.Utils;
import sedi.configuration.Prefs;
import sedi.driverclient.AppOnStandIn;
import sedi.driverclient.DriverStatusForm;
import sedi.driverclient.SeDiDriverClient;
import sedi.driverclient.SelectCarForm;
import sedi.driverclient.SelectDriverForm;
import sedi.driverclient.activities.GroupingActivity.GroupingActivity;
import sedi.driverclient.activities.sms_auth_activity.SmsAuthorizationDialog;
import sedi.driverclient.realm_db.data.DeviceUserAccount;
import stubs.server.DispatchState;

/**
 * The app started as on a phone, logging in through its own SMS dialog against the
 * stand-in dispatch server, and what the saved account does afterwards; over each transport the
 * app has (by default SignalR).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class LoginTest extends AppOnStandIn {
    /**
     * name = "{0}" labels each run with its transport string.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> transports() {
        // Each Object[] is the argument list for one constructor call, so the class runs once per
        // entry, TCP first.
        return List.of(new Object[]{"TCP"}, new Object[]{"SignalR"});
    }

    private final String transport;

    public LoginTest(String transport) {
        this.transport = transport;
    }

    @Override
    protected boolean overSignalR() {
        // Any transport other than exactly "SignalR" answers false, which is the TCP run.
        return transport.equals("SignalR");
    }

    @Test
    public void fullLoginThroughTheSmsDialog() throws Exception {
        logIn(IVAN_PHONE, 1);

        DispatchState.Driver ivan = state.getDriver(IVAN);
        assertEquals(R.layout.activity_main, MainViewManager.GetInstance().getCurrentLayout());
        assertEquals("ID: " + IVAN, text(R.id.tvDriverId));
        // startsWith allows extra text after the number; the expected prefix is balance plus
        // credit, formatted the way the app formats it.
        assertTrue(text(R.id.tvBalance), text(R.id.tvBalance).startsWith(Utils.toStringWithFormat(ivan.balance + ivan.credit)));
        assertEquals(DriverStatus.toString(ClientStatus.valueOf(ivan.status), false), text(R.id.formButton));
        assertEquals(12, state.getSession(IVAN).carId);
        // Reading the offer happens after login has finished, so the test waits for it rather than
        // asserting at once.
        await(() -> state.isOfferRead(IVAN, 2));
    }

    @Test
    public void laterCommandAndPushAfterLogin() throws Exception {
        logIn(IVAN_PHONE, 1);

        app.findViewById(R.id.formButton).performClick();
        // Row 0 of the status list is the status the next line expects to become "Busy"; the wait
        // covers both the server's record and the button text, because they change separately.
        pick(await(DriverStatusForm.class), R.id.StatesListView, 0);
        await(() -> "Busy".equals(state.getDriver(IVAN).status)
                && DriverStatus.toString(ClientStatus.Busy, false).equals(text(R.id.formButton)));

        // The future completes when the app answers the push; the alert shows the message reached
        // the screen, and awaiting isDone shows the reply went back.
        CompletableFuture<RemoteCommand> reply = server.push(IVAN, "InformDriver", new RemoteParameter("messageText", "Road works on Tverskaya"));
        alert("Road works on Tverskaya");
        await(reply::isDone);
    }

    @Test
    public void wrongSmsCodeIsRefused() throws Exception {
        SmsAuthorizationDialog dialog = requestCode(IVAN_PHONE);
        // The server keeps the code under the phone with a leading 7; the entered code is that
        // code plus one, modulo 10000, padded to four digits ("9999" becomes "0000"), so it is
        // always wrong but well-formed.
        String code = state.getSmsCode("7" + IVAN_PHONE).code;
        ((EditText) dialog.findViewById(R.id.etSmsKey)).setText(String.format("%04d", (Integer.parseInt(code) + 1) % 10000));

        alert("Incorrect activation key");
        assertTrue(dialog.isShowing());
        // Neither a GetDriverInfo2 request nor a session exists, so the refusal stopped login
        // before any driver data was asked for.
        assertTrue(state.getReceived("GetDriverInfo2").isEmpty());
        assertNull(state.getSession(IVAN));
    }

    @Test
    public void restartLogsInFromTheSavedSession() throws Exception {
        logIn(IVAN_PHONE, 1);
        endApp();

        startApp();
        // A second CheckSession2 shows the restart resumed the stored session instead of going
        // through SMS again.
        await(() -> state.getReceived("CheckSession2").size() == 2 && SeDiDriverClient.IsFullAuthorized);
        // the main screen replaces the splash
        await(() -> MainViewManager.GetInstance().getCurrentLayout() == R.layout.activity_main);
        assertEquals("ID: " + IVAN, text(R.id.tvDriverId));
        assertEquals(12, state.getSession(IVAN).carId);
        // Registration data is still sent only once; the restart does not register the device
        // again.
        assertEquals(1, state.getReceived("SendRegistrationData2").size());
        // The push token the first login stored is sent after this one.
        await(() -> !Prefs.getString("FIREBASE_KEY").isEmpty() && Prefs.getString("FIREBASE_KEY").equals(state.getFirebaseToken(IVAN)));
    }

    @Test
    public void changeUserOffersTheSavedAccounts() throws Exception {
        logIn(IVAN_PHONE, 1);
        changeUser();
        // With one saved account, the "New driver" row comes right after it, at index 1.
        pick(await(SelectDriverForm.class), R.id.DriversListView, 1); // "New driver"
        logIn(OLGA_PHONE, -1);
        assertEquals(13, state.getSession(OLGA).carId);

        changeUser();
        SelectDriverForm accounts = await(SelectDriverForm.class);
        // Saved accounts are listed first and the "New driver" row comes last.
        assertEquals(List.of("Ivan Petrov", "Olga Smirnova", app.getString(R.string.NewDriver)), rows(accounts));
        pick(accounts, R.id.DriversListView, 0);
        // Choosing the first car gives car 11 here, unlike car 12 in the first login, so the
        // assertion below shows the choice reached the session.
        pick(await(SelectCarForm.class), R.id.CarsListView, 0);
        await(() -> SeDiDriverClient.IsFullAuthorized && state.getSession(IVAN) != null);

        assertEquals(11, state.getSession(IVAN).carId);
        // Two SMS logins sent two registrations; the two change-user flows sent two Exit commands.
        assertEquals(2, state.getReceived("SendRegistrationData2").size());
        assertEquals(2, state.getReceived("Exit").size());
    }

    @Test
    public void removeFromTheUserCentreLeavesNoSavedAccount() throws Exception {
        logIn(IVAN_PHONE, 1);
        // The device id is kept before removal, so the test can check that the server dropped it.
        String device = state.getSession(IVAN).deviceId;
        assertEquals(1, savedAccounts());

        app.findViewById(R.id.btnMenu).performClick();
        app.findViewById(R.id.menu_user_center).performClick();
        // Robolectric records the started activity's intent without launching it, so the activity
        // is built from that intent by hand.
        Intent userCentre = shadowOf(app).getNextStartedActivity();
        GroupingActivity centre = Robolectric.buildActivity(GroupingActivity.class, userCentre).setup().get();
        centre.findViewById(R.id.btnRemoveUser).performClick();
        alert(app.getString(R.string.RemoveDriverDeviceQuery)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The SMS dialog coming back shows the app returned to login with no account left.
        await(SmsAuthorizationDialog.class);
        assertEquals(0, savedAccounts());
        assertFalse(state.getDevices(IVAN).contains(device));
        assertNull(state.getSession(IVAN));
    }

    // ------------------------------------------------------------------ steps

    /** Drawer, "change user", yes. */
    private void changeUser() throws Exception {
        app.findViewById(R.id.btnMenu).performClick();
        app.findViewById(R.id.menu_change_user).performClick();
        alert(app.getString(R.string.ChangeUserQuery)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until the app has logged out before the caller looks for the account list.
        await(() -> !SeDiDriverClient.IsFullAuthorized);
    }

    private static List<String> rows(Dialog form) {
        // Reads DriversListView, so it only fits SelectDriverForm.
        ListView list = form.findViewById(R.id.DriversListView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(String.valueOf(list.getAdapter().getItem(i)));
        return rows;
    }

    private static long savedAccounts() {
        Realm realm = Realm.getDefaultInstance();
        // The finally block closes the instance even when the query throws.
        try {
            return realm.where(DeviceUserAccount.class).findAll().size();
        } finally {
            realm.close();
        }
    }
}
