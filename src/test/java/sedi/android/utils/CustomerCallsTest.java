package sedi.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.google.gson.JsonParser;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;

import ru.taxioptimal.driver.R;
import sedi.android.ui.MainViewManager;
import sedi.driverclient.AppOnStandIn;
import sedi.driverclient.activities.tariffs_editor_activity.SMSDeliveredListenerActivity;
import sedi.driverclient.services.OutgoingSmsReceiver;
import stubs.server.DispatchState;

/**
 * The driver calls the customer of an order through the server's PBX, and answers the
 * server's request to reach the customer by SMS or by a call. Android's dialer and SMS app are
 * Robolectric's: the test sees the intents the app starts, and plays the phone's side (the call
 * ending, the SMS appearing in the SMS provider).
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerCallsTest extends AppOnStandIn {
    private static final String ANNA = "+79161112233";

    @Test
    public void aPbxCallToTheCustomerReachesTheStandIn() throws Exception {
        // With a second order the app tells the server which order the call concerns.
        DispatchState.Order second = new DispatchState.Order();
        second.groupId = 1;
        second.driverId = IVAN;
        second.status = "WaitExecute";
        second.type = "Preliminary";
        second.startInMinutes = 300;
        second.from = "Arbat st. 1";
        second.to = "Kievsky station";
        second.tariffId = 1;
        second.customers = new DispatchState.Customer[]{new DispatchState.Customer()};
        second.customers[0].phone = "+79167778899";
        state.addOrder(second);
        logIn(IVAN_PHONE, 1);

        callTheCustomerOfTheFirstOrder();
        tap(app.getString(R.string.expect_call), android.R.id.button1);
        DispatchState.Call call = state.getCalls().get(0);
        assertEquals(ANNA, call.phone);
        assertEquals(5001, call.orderId);
        assertTrue(call.pbx);
        await(() -> state.getCalledOrders().equals(Arrays.asList(5001)));

        // The order has gone to another driver meanwhile: the PBX refuses to connect.
        state.getOrder(5001).driverId = OLGA;
        callTheCustomerOfTheFirstOrder();
        dialogWith(app.getString(R.string.except_call_error_message));
        assertEquals(1, state.getCalls().size());
    }

    @Test
    public void aServerAskedSmsIsReportedDelivered() throws Exception {
        logIn(IVAN_PHONE, 1);
        shadowOf(application()).grantPermissions(Manifest.permission.READ_SMS);
        int smsId = askForAnSms();
        tap(app.getString(R.string.report_in_way), android.R.id.button1);

        ActivityController<SMSDeliveredListenerActivity> controller = smsScreen();
        SMSDeliveredListenerActivity screen = controller.get();
        assertEquals(ANNA, ((TextView) screen.findViewById(R.id.tvSmsPhone)).getText().toString());
        assertEquals("Your driver is on the way", ((TextView) screen.findViewById(R.id.tvSmsMessage)).getText().toString());
        screen.findViewById(R.id.btnSendSms).performClick();
        Intent sms = shadowOf(application()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:" + ANNA, sms.getDataString());
        assertEquals("Your driver is on the way", sms.getStringExtra("sms_body"));
        controller.pause();

        // The SMS app has sent it: the message shows in the SMS provider.
        smsProviderHolds(ANNA);
        await(() -> Boolean.TRUE.equals(state.getCustomerSms(IVAN, smsId).delivered));
        dialogWith(app.getString(R.string.MessageWasDeliviredSuccessfully));
        // Back from the SMS app, the screen closes.
        controller.resume();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aServerAskedSmsNotSentIsReportedSo() throws Exception {
        logIn(IVAN_PHONE, 1);
        int closed = askForAnSms();
        tap(app.getString(R.string.report_in_way), android.R.id.button1);
        smsScreen().get().findViewById(R.id.btnClose).performClick();
        await(() -> Boolean.FALSE.equals(state.getCustomerSms(IVAN, closed).delivered));

        // Cancelling the choice reports it too.
        int cancelled = askForAnSms();
        dialogWith(app.getString(R.string.report_in_way)).cancel();
        await(() -> Boolean.FALSE.equals(state.getCustomerSms(IVAN, cancelled).delivered));
        assertNull(findDialogWith(app.getString(R.string.MessageWasDeliviredSuccessfully)));
    }

    @Test
    public void aServerAskedCallIsReportedWithItsDuration() throws Exception {
        logIn(IVAN_PHONE, 1);
        shadowOf(application()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
        int smsId = askForAnSms();
        tap(app.getString(R.string.report_in_way), android.R.id.button2);

        Intent dial = shadowOf(application()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:" + ANNA, dial.getDataString());
        Thread.sleep(1100);
        // The call ends.
        application().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, ANNA));
        await(() -> Boolean.TRUE.equals(state.getCustomerSms(IVAN, smsId).delivered) && state.getCalls().size() == 1);

        DispatchState.Call call = state.getCalls().get(0);
        assertFalse(call.pbx);
        assertEquals(ANNA, call.phone);
        assertTrue(String.valueOf(call.durationSeconds), call.durationSeconds >= 1);
    }

    // ------------------------------------------------------------------ steps

    private static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    /** The orders page: the first order's call button, then "call the customer" in the chooser. */
    private void callTheCustomerOfTheFirstOrder() throws Exception {
        // The orders come with the Initialize push, a moment after the login.
        await(() -> MainViewManager.GetInstance().getMainRecyclerView() != null
                && MainViewManager.GetInstance().getMainRecyclerView().getLayoutManager().findViewByPosition(1) != null);
        MainViewManager.GetInstance().getMainRecyclerView().getLayoutManager().findViewByPosition(1)
                .findViewById(R.id.btnCall).performClick();
        choose(app.getString(R.string.CallToCustomer).toUpperCase());
    }

    /** The dispatcher asks the driver to tell Anna (order 5001) that the car is on the way. */
    private int askForAnSms() throws Exception {
        return JsonParser.parseString(dispatcher("/sms-request", "{driverId: 101, orderId: 5001, type: 'DriverAcceptedOrder', "
                + "text: 'Your driver is on the way'}")).getAsJsonObject().get("smsId").getAsInt();
    }

    /** The screen the app started (the host starts the activity the intent names). */
    private static ActivityController<SMSDeliveredListenerActivity> smsScreen() throws InterruptedException {
        await(() -> shadowOf(application()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(application()).getNextStartedActivity();
        assertEquals(SMSDeliveredListenerActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SMSDeliveredListenerActivity.class, intent).setup();
    }

    /** The SMS provider now holds the sent message to phone, and says so. */
    private static void smsProviderHolds(String phone) {
        RoboCursor sent = new RoboCursor();
        sent.setColumnNames(Arrays.asList("_id", "thread_id", "address", "body", "protocol"));
        sent.setResults(new Object[][]{{41L, 7, phone, "Your driver is on the way", null}});
        RoboCursor outbox = new RoboCursor();
        outbox.setColumnNames(Arrays.asList("_id"));
        outbox.setResults(new Object[][]{{41L}});
        shadowOf(application().getContentResolver()).setCursor(Uri.parse(OutgoingSmsReceiver.CONTENT_SMS), sent);
        shadowOf(application().getContentResolver()).setCursor(Uri.parse("content://sms/outbox/7"), outbox);
        application().getContentResolver().notifyChange(Uri.parse(OutgoingSmsReceiver.CONTENT_SMS), null);
    }
}
