/*
 * Robolectric tests that open the charter contract of an order from the orders page on the main
 * screen. The contract is read as a list of name/value items and checked field by field. The
 * second test reassigns the order to another driver in the stub server's state before opening, and
 * expects a refusal alert and no list.
 */
package sedi.driverclient.activities.charterContractActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.taxioptimal.driver.R;
import sedi.android.net.transfer_object.MobileCharterContractItem;
import sedi.android.ui.MainViewManager;
import sedi.driverclient.AppOnStandIn;

/**
 * The charter contract of the order assigned to the driver, from the order's menu on the
 * orders page, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CharterContractTest extends AppOnStandIn {
    /**
     * The Cashless field is shown as the text "false", so values are compared as the strings the
     * server sent.
     */
    @Test
    public void charterContractOfTheAssignedOrder() throws Exception {
        logInToMainScreen(IVAN_PHONE, 1);
        CharterContractActivity contract = openContract();

        ListView items = contract.findViewById(R.id.lvCharterContract);
        await(() -> items.getAdapter() != null);
        assertEquals("Taxi Optimal LLC", value(items.getAdapter(), "Carrier"));
        assertEquals("Lenina st. 10", value(items.getAdapter(), "From"));
        assertEquals("false", value(items.getAdapter(), "Cashless"));
    }

    @Test
    public void anOrderNoLongerAssignedShowsTheRefusal() throws Exception {
        logInToMainScreen(IVAN_PHONE, 1);
        // This changes only the server's state; the app still lists the order, so the request for
        // its contract is refused.
        state.getOrder(5001).driverId = OLGA;

        CharterContractActivity contract = openContract();

        alert("Order 5001 is not assigned to you");
        // No adapter is set when the request is refused, so the list stays empty instead of
        // showing stale items.
        assertNull(((ListView) contract.findViewById(R.id.lvCharterContract)).getAdapter());
    }

    private CharterContractActivity openContract() throws Exception {
        // Switches to the orders page only when another page is showing.
        if (!MainViewManager.GetInstance().isOrdersPage())
            app.findViewById(R.id.rlOrderButton).performClick();
        RecyclerView orders = app.findViewById(R.id.rvMainLfist);
        await(() -> orderRow(orders) != null);
        orderRow(orders).findViewById(R.id.btnMenuOrder).performClick();
        // The menu item is looked up by its upper-cased label.
        choose(app.getString(R.string.charter_contract).toUpperCase());
        return started(app, CharterContractActivity.class).get();
    }

    /** The first order's row (the list also holds dividers). */
    private static View orderRow(RecyclerView list) {
        // An unattached RecyclerView has no child views, so it is measured and laid out in a
        // 1000×2000 box to create rows to search.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i).findViewById(R.id.btnMenuOrder) != null)
                return list.getChildAt(i);
        return null;
    }

    /**
     * Linear search by item name; returns null when no item has that name.
     */
    private static String value(ListAdapter adapter, String name) {
        for (int i = 0; i < adapter.getCount(); i++)
            if (((MobileCharterContractItem) adapter.getItem(i)).Name.equals(name))
                return ((MobileCharterContractItem) adapter.getItem(i)).Value;
        return null;
    }
}
