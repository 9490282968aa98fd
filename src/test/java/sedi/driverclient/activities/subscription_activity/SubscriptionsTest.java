package sedi.driverclient.activities.subscription_activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import belka.us.androidtoggleswitch.widgets.ToggleSwitch;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ru.taxioptimal.driver.R;
import sedi.driverclient.AppOnStandIn;
import stubs.server.DispatchState;

/**
 * The driver's order subscriptions from the drawer, against the stand-in: listed, a rush one
 * created, a preliminary one changed, a new preliminary one made with an address from the
 * operator's address cache.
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

        // Pausing and resuming the list makes it fetch the subscriptions again; without this the
        // new row would not appear.
        list.pause().resume();
        await(() -> rowTexts(rows).size() == 3);
        // A rush row shows its minutes-to-order through SubscriptionTimeFormat, here 15, and it
        // heads the list.
        assertEquals(list.get().getString(R.string.SubscriptionTimeFormat, 15), rowTexts(rows).get(0));

        // The one with a destination: its two radii are kept apart.
        rows.findViewHolderForAdapterPosition(2).itemView.performClick();
        // The third row, at position 2, opens in the preliminary editor.
        SubscriptionPrelimActivity prelim = started(app, SubscriptionPrelimActivity.class).get();
        ((EditText) prelim.findViewById(R.id.etMinimalCost)).setText("350");
        prelim.findViewById(R.id.btnSaveSubscription).performClick();
        // Saving a preliminary subscription that is turned on first asks for confirmation, and
        // only Yes sends it.
        alert(prelim.getString(R.string.msg_SaveTurnedOnPrelimSubscriptionQuery)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> state.getSubscriptions(IVAN).get(2).minCost == 350);
        assertEquals("Leningradsky station, Moscow", state.getSubscriptions(IVAN).get(2).addressFrom);
        // The start radius stays 2.0 and the destination radius stays 5.0; if the two were swapped
        // or merged, one of these would fail.
        assertEquals(2.0, state.getSubscriptions(IVAN).get(2).radius, 1e-9);
        assertEquals(5.0, state.getSubscriptions(IVAN).get(2).destinationRadius, 1e-9);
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
        // No ChangeMobileDriverSubscriptionForOrder request means the app refused before sending
        // anything.
        assertTrue(state.getReceived("ChangeMobileDriverSubscriptionForOrder").isEmpty());

        // From half an hour before the first one to half an hour after it: refused as well.
        DateTimeFormatter format = DateTimeFormat.forPattern("dd.MM.yyyy HH:mm");
        // In this case the new interval holds the first one whole, and neither end of it lies
        // inside the first. For example, a first one from 10:00 to 12:00 gives 09:30 to 12:30.
        DateTime before = format.parseDateTime(state.getSubscriptions(IVAN).get(0).timeFrom).minusMinutes(30);
        DateTime after = format.parseDateTime(state.getSubscriptions(IVAN).get(0).timeTo).plusMinutes(30);
        ((EditText) second.findViewById(R.id.etDateFrom)).setText(before.toString("dd.MM.yyyy"));
        ((EditText) second.findViewById(R.id.etTimeFrom)).setText(before.toString("HH:mm"));
        ((EditText) second.findViewById(R.id.etDateTo)).setText(after.toString("dd.MM.yyyy"));
        ((EditText) second.findViewById(R.id.etTimeTo)).setText(after.toString("HH:mm"));
        // Toasts are cleared so that the next assertion can only pass on a toast from this second
        // attempt.
        ShadowToast.reset();
        second.findViewById(R.id.btnSaveSubscription).performClick();
        idle();

        assertTrue(ShadowToast.showedToast(second.getString(R.string.msg_SubscriptionCrossingTime)));
        assertTrue(state.getReceived("ChangeMobileDriverSubscriptionForOrder").isEmpty());
    }

    /**
     * A change pushed from the dispatcher side reaches the open list without any action in the
     * app.
     */
    @Test
    public void theDispatchersChangeIsPushedToTheList() throws Exception {
        logInToMainScreen(IVAN_PHONE, 1);
        ActivityController<SubscriptionListActivity> list = openFromMenu(R.id.menu_subscription, SubscriptionListActivity.class);
        RecyclerView rows = list.get().findViewById(R.id.rvSubscriptions);
        await(() -> rowTexts(rows).size() == 2);

        JsonObject second = new Gson().toJsonTree(state.getSubscriptions(IVAN).get(1)).getAsJsonObject();
        second.addProperty("turnedOn", false);
        assertTrue(dispatcher("/subscriptions", second.toString()).contains("\"sent\":true"));

        // The list drops to one row while it stays open, so a turned-off subscription is not
        // listed.
        await(() -> rowTexts(rows).size() == 1);
        // The remaining row shows its interval as "timeFrom - timeTo".
        assertEquals(state.getSubscriptions(IVAN).get(0).timeFrom + " - " + state.getSubscriptions(IVAN).get(0).timeTo,
                rowTexts(rows).get(0));
    }

    @Test
    public void optimalTariffToggleKeepsThePositionTheStandInAccepts() throws Exception {
        logInToMainScreen(IVAN_PHONE, 1);
        app.findViewById(R.id.rlSubscriptionButton).performClick();
        idle();
        ToggleSwitch toggle = app.findViewById(R.id.tsOptimalTariffState);
        // Child 0 of the toggle is the on position, and child 1 is the off position.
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

    // ---- a new preliminary subscription, its address checked in the operator's address cache

    @Test
    public void aNewPreliminarySubscriptionTakesItsAddressFromTheCache() throws Exception {
        logInToMainScreen(IVAN_PHONE, 1);
        ActivityController<SubscriptionListActivity> list = openFromMenu(R.id.menu_subscription, SubscriptionListActivity.class);
        RecyclerView rows = list.get().findViewById(R.id.rvSubscriptions);
        await(() -> rowTexts(rows).size() == 2);

        SubscriptionPrelimActivity prelim = newPrelim(list.get(), "lenina 10");
        // Short addresses are shown padded in the picker.
        choose("\nMoscow, Lenina st., 10");
        ((EditText) prelim.findViewById(R.id.etRadiusFrom)).setText("2");
        // The day is counted from today, so the interval stays in the future whenever the test
        // runs.
        LocalDate day = LocalDate.now().plusDays(2);
        pickDate(prelim, R.id.etDateFrom, day);
        pickTime(prelim, R.id.etTimeFrom, 10, 0);
        pickDate(prelim, R.id.etDateTo, day);
        pickTime(prelim, R.id.etTimeTo, 12, 30);
        ((EditText) prelim.findViewById(R.id.etMinimalCost)).setText("400");
        prelim.findViewById(R.id.btnSaveSubscription).performClick();
        alert(prelim.getString(R.string.msg_SaveTurnedOnPrelimSubscriptionQuery)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(prelim::isFinishing);

        // The search text is sent exactly as typed, not as the address that was chosen.
        assertEquals("lenina 10", state.getReceived("GetAddress").get(0).parameters.get("searchText"));
        DispatchState.Subscription saved = state.getSubscriptions(IVAN).get(2);
        assertEquals("Preliminary", saved.type);
        assertEquals("Moscow, Lenina st., 10", saved.addressFrom);
        // The coordinates of the chosen cache entry are stored together with its address.
        assertArrayEquals(new double[]{55.7558, 37.6173}, saved.from, 1e-6);
        // Date and time are joined as "dd.MM.yyyy HH:mm"; for example, the picked day with 10 and
        // 0 gives that day followed by " 10:00".
        assertEquals(day.toString("dd.MM.yyyy") + " 10:00", saved.timeFrom);
        assertEquals(day.toString("dd.MM.yyyy") + " 12:30", saved.timeTo);
        assertEquals(400, saved.minCost);

        list.pause().resume();
        // After the reload, the list holds a row for the new interval.
        await(() -> rowTexts(rows).contains(saved.timeFrom + " - " + saved.timeTo));
    }

    /**
     * An address for which the cache returns nothing can't be saved: the picker stays empty, and
     * saving is refused before anything is sent.
     */
    @Test
    public void anAddressTheCacheDoesNotKnowIsNotSaved() throws Exception {
        logInToMainScreen(IVAN_PHONE, 1);
        ActivityController<SubscriptionListActivity> list = openFromMenu(R.id.menu_subscription, SubscriptionListActivity.class);
        SubscriptionPrelimActivity prelim = newPrelim(list.get(), "Nevsky prospect 1");
        // Pressing the check button opens the address picker, titled Select, before the cache has
        // answered.
        androidx.appcompat.app.AlertDialog picker = (androidx.appcompat.app.AlertDialog) dialogWith(prelim.getString(R.string.Select));
        await(() -> !state.getReceived("GetAddress").isEmpty());
        idle();
        assertEquals(0, picker.getListView().getAdapter().getCount());
        // The picker is closed without a choice, so the address is left unchecked.
        picker.cancel();

        prelim.findViewById(R.id.btnSaveSubscription).performClick();
        idle();
        assertTrue(ShadowToast.showedToast(prelim.getString(R.string.msg_AddressNotChecked)));
        assertTrue(state.getReceived("ChangeMobileDriverSubscriptionForOrder").isEmpty());
    }

    /** A new preliminary subscription from the list, its start address typed and checked. */
    private static SubscriptionPrelimActivity newPrelim(SubscriptionListActivity list, String address) throws Exception {
        // Pressing ibtnCheckFrom starts the cache search for the typed address; callers choose
        // from, or inspect, the dialog it opens.
        list.findViewById(R.id.btnAddPrelim).performClick();
        SubscriptionPrelimActivity prelim = started(list, SubscriptionPrelimActivity.class).get();
        ((EditText) prelim.findViewById(R.id.etAddressFrom)).setText(address);
        prelim.findViewById(R.id.ibtnCheckFrom).performClick();
        return prelim;
    }

    private static void pickDate(SubscriptionPrelimActivity prelim, int field, LocalDate day) throws Exception {
        prelim.findViewById(field).performClick();
        DatePickerDialog picker = await(DatePickerDialog.class);
        // Joda counts months from 1 and DatePicker counts from 0, so March is 3 in Joda and is
        // passed as 2.
        picker.updateDate(day.getYear(), day.getMonthOfYear() - 1, day.getDayOfMonth());
        press(picker, DialogInterface.BUTTON_POSITIVE);
    }

    private static void pickTime(SubscriptionPrelimActivity prelim, int field, int hour, int minute) throws Exception {
        prelim.findViewById(field).performClick();
        // The time dialog is found by its SelectTime title, and the timePicker inside it is set
        // directly.
        android.app.Dialog dialog = dialogWith(prelim.getString(R.string.SelectTime));
        TimePicker picker = dialog.findViewById(R.id.timePicker);
        picker.setHour(hour);
        picker.setMinute(minute);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private static List<String> rowTexts(RecyclerView rows) {
        // The RecyclerView creates its row views only during layout, so measuring and laying it
        // out here makes the current rows exist before they are read.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        List<String> texts = new ArrayList<>();
        // Only the rows that are laid out are read; the 2000-pixel height is enough for the few
        // subscriptions these tests use.
        for (int i = 0; i < rows.getChildCount(); i++)
            texts.add(((TextView) rows.getChildAt(i).findViewById(R.id.tvDescription)).getText().toString());
        return texts;
    }
}
