package sedi.driverclient.activities.order_registration_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.taxioptimal.driver.R;
import sedi.android.consts.ClientStatus;
import sedi.android.orders.OrderManager;
import sedi.driverclient.AppOnStandIn;
import sedi.driverclient.TaximeterForm;
import sedi.driverclient.activities.browser_activity.BrowserActivity;
import stubs.server.DispatchState;

/**
 * A driver whose taximeter runs only on an order registers one from the taximeter; a mobile
 * dispatcher opens the group's web order form with the key the server gives.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderRegistrationTest extends AppOnStandIn {
    /** Nikolai Orlov, a mobile dispatcher of group 1 with one car. */
    private static final int NIKOLAI = 111;
    private static final String NIKOLAI_PHONE = "9005550111";

    @Test
    public void orderRegisteredFromTheTaximeterIsTheDriversOnTheServer() throws Exception {
        state.getDriver(IVAN).forcedTaximeter = true;
        logIn(IVAN_PHONE, 1);
        gpsFix(55.7601, 37.6186);

        app.findViewById(R.id.txbtn_view).performClick();
        await(TaximeterForm.class).findViewById(R.id.btnStart).performClick();
        OrderRegistrationActivity form = started(app, OrderRegistrationActivity.class).get();
        // The start address is filled from the GPS fix as latitude and longitude with five
        // decimals, so 55.7601 shows as 55.76010.
        assertEquals("55.76010, 37.61860", ((EditText) form.findViewById(R.id.etStartAddress)).getText().toString());
        ((EditText) form.findViewById(R.id.etCustomerName)).setText("Boris");
        ((EditText) form.findViewById(R.id.etCustomerPhone)).setText("+79168889900");
        form.findViewById(R.id.btnRegistration).performClick();
        await(form::isFinishing);

        // The new order is taken as the last one in the server's list, which assumes no other
        // order is added during the test.
        DispatchState.Order order = state.getOrders().get(state.getOrders().size() - 1);
        assertEquals(IVAN, order.driverId);
        assertEquals("Execute", order.status);
        assertEquals("Boris", order.customers[0].name);
        assertEquals("+79168889900", order.customers[0].phone);
        // route[0][0] is the first point's latitude, matching the fix set above.
        assertEquals(55.7601, order.route[0][0], 1e-6);
        assertEquals(order.id, state.getDriver(IVAN).activeOrderId);
        // The server hands the order to the phone, where it is the one in work.
        await(() -> OrderManager.getInstance().getCurrentOrderId() == order.id
                && OrderManager.getInstance().getCurrentStatus() == ClientStatus.Work);
        assertNotNull(OrderManager.getInstance().getOrderById(order.id));
    }

    @Test
    public void mobileDispatcherOpensTheOrderFormWithTheGroupsKey() throws Exception {
        // The key is saved, then cleared on the server before login, so the first menu tap meets a
        // group without a key.
        String key = state.getGroup(1).apiKey;
        state.getGroup(1).apiKey = null;
        logIn(NIKOLAI_PHONE, -1);
        // The orders page's partner-program line may ask for the key too.
        int asked = state.getReceived("GetGroupApiKey").size();

        app.findViewById(R.id.btnMenu).performClick();
        app.findViewById(R.id.menu_register_order).performClick();
        // Without a key the app shows an alert naming the group instead of opening the browser.
        alert("Group Taxi Optimal has no order form");

        state.getGroup(1).apiKey = key;
        app.findViewById(R.id.btnMenu).performClick();
        app.findViewById(R.id.menu_register_order).performClick();
        // The URL ends with the dispatcher's licenceKey as userkey and the restored group key as
        // apikey.
        Intent browser = startedIntent(app, BrowserActivity.class);
        assertTrue(browser.getStringExtra("URL"), browser.getStringExtra("URL").endsWith(
                "/m/apps/order/index.html?userkey=" + state.getDriver(NIKOLAI).licenceKey + "&apikey=" + key));
        // At least two more requests means each menu tap asks the server for the key. The
        // greater-or-equal test allows for extra asks from the orders page.
        assertTrue(state.getReceived("GetGroupApiKey").size() >= asked + 2);
    }
}
