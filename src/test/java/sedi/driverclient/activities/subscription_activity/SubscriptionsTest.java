package sedi.driverclient.activities.subscription_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.taxioptimal.driver.R;
import sedi.driverclient.AppOnStandIn;
import stubs.server.DispatchState;

/**
 * J16: the driver's order subscriptions from the drawer, against the stand-in: listed, a rush one
 * created, a preliminary one changed.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionsTest extends AppOnStandIn {
    @Test
    public void subscriptionCreatedListedAndChanged() throws Exception {
        logIn(IVAN_PHONE, 1);
        ActivityController<SubscriptionListActivity> list = openFromMenu(R.id.menu_subscription, SubscriptionListActivity.class);
        RecyclerView rows = list.get().findViewById(R.id.rvSubscriptions);
        await(() -> rowTexts(rows).size() == 2);

        list.get().findViewById(R.id.btnAddRush).performClick();
        SubscriptionRushActivity rush = open(list.get(), SubscriptionRushActivity.class).get();
        ((EditText) rush.findViewById(R.id.etMinutesToOrder)).setText("15");
        ((EditText) rush.findViewById(R.id.etRadiusFrom)).setText("3");
        ((EditText) rush.findViewById(R.id.etMinimalCost)).setText("250");
        rush.findViewById(R.id.btnSaveSubscription).performClick();
        await(rush::isFinishing);
        DispatchState.Subscription saved = state.getSubscriptions(IVAN).get(0);
        assertEquals("Rush", saved.type);
        assertEquals(15, saved.minutesToOrder);
        assertEquals(250, saved.minCost);

        list.pause().resume();
        await(() -> rowTexts(rows).size() == 3);
        assertEquals(list.get().getString(R.string.SubscriptionTimeFormat, 15), rowTexts(rows).get(0));

        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        SubscriptionPrelimActivity prelim = open(list.get(), SubscriptionPrelimActivity.class).get();
        ((EditText) prelim.findViewById(R.id.etMinimalCost)).setText("350");
        prelim.findViewById(R.id.btnSaveSubscription).performClick();
        alert(prelim.getString(R.string.msg_SaveTurnedOnPrelimSubscriptionQuery)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> state.getSubscriptions(IVAN).get(1).minCost == 350);
        assertEquals("Lenina st. 10, Moscow", state.getSubscriptions(IVAN).get(1).addressFrom);
    }

    private static List<String> rowTexts(RecyclerView rows) {
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++)
            texts.add(((TextView) rows.getChildAt(i).findViewById(R.id.tvDescription)).getText().toString());
        return texts;
    }
}
