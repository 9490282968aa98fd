package sedi.driverclient.activities.withdrawal_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ru.taxioptimal.driver.R;
import sedi.android.utils.Utils;
import sedi.configuration.Prefs;
import sedi.driverclient.AppOnStandIn;
import sedi.driverclient.activities.browser_activity.BrowserActivity;

/**
 * Withdrawal to a card from the drawer, with the WithdrawalSettings of the Initialize push:
 * the group's offer accepted on the first withdrawal, the saved card, the sums the rules forbid
 * (the app's own limits and the stand-in's refusal) and a card replaced through the bank's page.
 */
@RunWith(RobolectricTestRunner.class)
public class WithdrawalTest extends AppOnStandIn {
    @Test
    public void withdrawalToTheSavedCardLowersTheBalance() throws Exception {
        logIn(IVAN_PHONE, 1);
        WithdrawalActivity screen = fromTheDrawer("4276 **** **** 1234").get();
        // The shown maximum is a whole number: 1520.5 less 200 is 1320.5, and the button shows
        // 1320.
        assertEquals("1320", text(screen, R.id.btnMaxSum)); // 1520.5 less the 200 that must remain
        CheckBox offer = screen.findViewById(R.id.cbPublicOffer);
        // Before the first withdrawal, the offer is not yet accepted, so the box starts unchecked.
        assertFalse(offer.isChecked());

        ((EditText) screen.findViewById(R.id.etWithdrawSum)).setText("1000");
        offer.performClick();
        screen.findViewById(R.id.btnWithdrawMoney).performClick();
        // 2.5% of 1000 is below the least commission of 30.
        alert(app.getString(R.string.withdraw_message, Utils.numberFormat(1000.0), currency(), Utils.numberFormat(970.0), currency()))
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        alert(app.getString(R.string.withdraw_success)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        await(screen::isFinishing);
        assertTrue(state.isOfferRead(IVAN, 4));
        // 1520.5 less the 1000 withdrawn leaves 520.5; the commission is deducted from the sum
        // paid out, not from the balance.
        assertEquals(520.5, state.getDriver(IVAN).balance, 1e-6);
        await(() -> text(R.id.tvBalance).startsWith(Utils.toStringWithFormat(1020.5)));
    }

    @Test
    public void sumsTheRulesForbidAreRefused() throws Exception {
        logIn(IVAN_PHONE, 1);
        WithdrawalActivity screen = fromTheDrawer("4276 **** **** 1234").get();
        EditText sum = screen.findViewById(R.id.etWithdrawSum);
        View withdraw = screen.findViewById(R.id.btnWithdrawMoney);

        // Without the offer accepted, the app shows a toast before any check of the sum.
        sum.setText("1400");
        withdraw.performClick();
        await(() -> ShadowToast.showedToast(app.getString(R.string.msg_YouMustAgreeWithPublicOffer)));
        screen.findViewById(R.id.cbPublicOffer).performClick();
        withdraw.performClick();
        // 1400 is above the maximum of 1320, so an alert names 1320.0.
        alert(app.getString(R.string.sum_biggest_message, 1320.0, currency())).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        sum.setText("50");
        withdraw.performClick();
        // 50 is below the least sum of 100, so a toast is shown instead of an alert.
        await(() -> ShadowToast.showedToast(app.getString(R.string.sum_minthan_format, Utils.numberFormat(100.0), currency())));

        // The dispatcher charges 1000 while the screen still allows 1320: the stand-in refuses.
        dispatcher("/balance", "{\"driverId\": 101, \"sum\": -1000, \"typeName\": \"Fine\"}");
        sum.setText("1000");
        withdraw.performClick();
        alert(app.getString(R.string.withdraw_message, Utils.numberFormat(1000.0), currency(), Utils.numberFormat(970.0), currency()))
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        alert("Not enough money: at most 320.50");
        // The balance keeps the fine but not the withdrawal.
        assertEquals(520.5, state.getDriver(IVAN).balance, 1e-6);
        assertEquals(1, state.getReceived("WithdrawMoney").size());
    }

    @Test
    public void cardIsReplacedThroughTheBank() throws Exception {
        logIn(IVAN_PHONE, 1);
        ActivityController<WithdrawalActivity> controller = fromTheDrawer("4276 **** **** 1234");
        WithdrawalActivity screen = controller.get();

        screen.findViewById(R.id.btnChangeDriverPurse).performClick();
        await(androidx.appcompat.app.AlertDialog.class).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The bank's page is opened in BrowserActivity at the group's webApiUrl plus
        // "/card?driver=" and the driver's id.
        Intent bank = startedIntent(screen, BrowserActivity.class);
        assertEquals(state.getGroup(1).webApiUrl + "/card?driver=" + IVAN, bank.getStringExtra("URL"));
        assertTrue(state.getPaymentCards(IVAN).isEmpty());

        // The bank binds the card the driver entered on its page; back on the screen it shows.
        dispatcher("/cards", "{\"driverId\": 101, \"number\": \"5536 **** **** 9876\"}");
        // Resuming the screen makes it load the card again, and only then does the new number
        // show.
        controller.pause().resume();
        await(() -> text(screen, R.id.tvCardNumber).equals(app.getString(R.string.BankCardNumberFormat, "5536 **** **** 9876")));
    }

    // ------------------------------------------------------------------ steps

    /** Drawer, "withdraw money", until the public offer and the card have come. */
    private ActivityController<WithdrawalActivity> fromTheDrawer(String card) throws Exception {
        app.findViewById(R.id.btnMenu).performClick();
        // The drawer shows the withdrawal item for this driver, and the test stops here if it is
        // hidden.
        assertEquals(View.VISIBLE, app.findViewById(R.id.menu_withdraw_money).getVisibility());
        app.findViewById(R.id.menu_withdraw_money).performClick();
        ActivityController<WithdrawalActivity> controller = started(app, WithdrawalActivity.class);
        await(() -> text(controller.get(), R.id.tvCardNumber).equals(app.getString(R.string.BankCardNumberFormat, card)));
        return controller;
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String currency() {
        // The currency in Prefs is the one the app uses when it formats its alerts and toasts, so
        // the expected texts are built with it.
        return Prefs.getString("CURRENCY");
    }
}
