package sedi.driverclient.activities.subscription_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import belka.us.androidtoggleswitch.widgets.ToggleSwitch;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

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
        logInToMainScreen(IVAN_PHONE, 1);
        ActivityController<SubscriptionListActivity> list = openFromMenu(R.id.menu_subscription, SubscriptionListActivity.class);
        RecyclerView rows = list.get().findViewById(R.id.rvSubscriptions);
        await(() -> rowTexts(rows).size() == 2);

        list.get().findViewById(R.id.btnAddRush).performClick();
        SubscriptionRushActivity rush = started(app, SubscriptionRushActivity.class).get();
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
        SubscriptionPrelimActivity prelim = started(app, SubscriptionPrelimActivity.class).get();
        ((EditText) prelim.findViewById(R.id.etMinimalCost)).setText("350");
        prelim.findViewById(R.id.btnSaveSubscription).performClick();
        alert(prelim.getString(R.string.msg_SaveTurnedOnPrelimSubscriptionQuery)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> state.getSubscriptions(IVAN).get(1).minCost == 350);
        assertEquals("Lenina st. 10, Moscow", state.getSubscriptions(IVAN).get(1).addressFrom);
    }

    @Test
    public void aSubscriptionCrossingAnotherOneIsRefused() throws Exception {
        logInToMainScreen(IVAN_PHONE, 1);
        ActivityController<SubscriptionListActivity> list = openFromMenu(R.id.menu_subscription, SubscriptionListActivity.class);
        RecyclerView rows = list.get().findViewById(R.id.rvSubscriptions);
        await(() -> rowTexts(rows).size() == 2);

        // The second one moved to half an hour after the first one starts.
        DateTime from = DateTimeFormat.forPattern("dd.MM.yyyy HH:mm").parseDateTime(state.getSubscriptions(IVAN).get(0).timeFrom).plusMinutes(30);
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        SubscriptionPrelimActivity second = started(app, SubscriptionPrelimActivity.class).get();
        ((EditText) second.findViewById(R.id.etDateFrom)).setText(from.toString("dd.MM.yyyy"));
        ((EditText) second.findViewById(R.id.etTimeFrom)).setText(from.toString("HH:mm"));
        ((EditText) second.findViewById(R.id.etDateTo)).setText(from.plusHours(2).toString("dd.MM.yyyy"));
        ((EditText) second.findViewById(R.id.etTimeTo)).setText(from.plusHours(2).toString("HH:mm"));
        second.findViewById(R.id.btnSaveSubscription).performClick();
        idle();

        assertTrue(ShadowToast.showedToast(second.getString(R.string.msg_SubscriptionCrossingTime)));
        assertTrue(state.getReceived("ChangeMobileDriverSubscriptionForOrder").isEmpty());
    }

    @Test
    public void theDispatchersChangeIsPushedToTheList() throws Exception {
        logInToMainScreen(IVAN_PHONE, 1);
        ActivityController<SubscriptionListActivity> list = openFromMenu(R.id.menu_subscription, SubscriptionListActivity.class);
        RecyclerView rows = list.get().findViewById(R.id.rvSubscriptions);
        await(() -> rowTexts(rows).size() == 2);

        JsonObject second = new Gson().toJsonTree(state.getSubscriptions(IVAN).get(1)).getAsJsonObject();
        second.addProperty("turnedOn", false);
        assertTrue(dispatcher("/subscriptions", second.toString()).contains("\"sent\":true"));

        await(() -> rowTexts(rows).size() == 1);
        assertEquals(state.getSubscriptions(IVAN).get(0).timeFrom + " - " + state.getSubscriptions(IVAN).get(0).timeTo,
                rowTexts(rows).get(0));
    }

    @Test
    public void optimalTariffToggleKeepsThePositionTheStandInAccepts() throws Exception {
        logInToMainScreen(IVAN_PHONE, 1);
        app.findViewById(R.id.rlSubscriptionButton).performClick();
        idle();
        ToggleSwitch toggle = app.findViewById(R.id.tsOptimalTariffState);
        assertTrue(toggle.getChildAt(0).isSelected());

        toggle.getChildAt(1).performClick();
        await(() -> "Off".equals(state.getDriver(IVAN).optimalTariff));
        idle();
        assertTrue(toggle.getChildAt(1).isSelected());

        // The group stops using the optimal tariff: the stand-in refuses, the toggle goes back.
        state.getDriver(IVAN).optimalTariff = "Disabled";
        toggle.getChildAt(0).performClick();
        await(() -> toggle.getChildAt(1).isSelected());
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("The optimal tariff is not used in your group"));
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
