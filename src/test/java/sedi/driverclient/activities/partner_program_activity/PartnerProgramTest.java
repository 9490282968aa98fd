package sedi.driverclient.activities.partner_program_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.taxioptimal.driver.R;
import sedi.android.ui.MainViewManager;
import sedi.driverclient.AppOnStandIn;
import sedi.driverclient.activities.qrcode.QrCodeActivity;
import sedi.driverclient.activities.qrcode.QrCodeActivityKt;
import stubs.server.DispatchState;

/**
 * Inviting people to the group's partner program, against the stand-in: the group's key
 * (GetGroupApiKey), the invitation's hash and text from the web API, sent by SMS or shown as a QR
 * code.
 */
@RunWith(RobolectricTestRunner.class)
public class PartnerProgramTest extends AppOnStandIn {
    @Test
    public void invitationSentBySmsOrShownAsQrCode() throws Exception {
        logInToMainScreen(IVAN_PHONE, 1);
        // A baseline, since the main screen may already have asked for the key.
        int keys = state.getReceived("GetGroupApiKey").size();
        PartnerProgramActivity partner = openFromMenu(R.id.menu_partner_programm, PartnerProgramActivity.class).get();
        // Opening the screen asks for the key again; the invitation needs it.
        await(() -> state.getReceived("GetGroupApiKey").size() > keys);

        ((EditText) partner.findViewById(R.id.etPhone)).setText("+79161112233");
        ((EditText) partner.findViewById(R.id.etName)).setText("Anna");
        partner.findViewById(R.id.btnSend).performClick();
        // The SMS goes out as an ACTION_SENDTO intent with an smsto URI, picked from the started
        // intents by its action.
        Intent sms = startedIntent(next -> Intent.ACTION_SENDTO.equals(next.getAction()));
        assertEquals("smsto:+79161112233", sms.getDataString());
        String text = sms.getStringExtra("sms_body");
        assertTrue(text, text.startsWith("Ivan Petrov invites you to Taxi Optimal"));
        DispatchState.Invitation invitation = state.getInvitation(text.substring(text.lastIndexOf('#') + 1));
        assertEquals(state.getGroup(1).apiKey, invitation.parameters.get("apikey"));
        assertEquals("Anna", invitation.parameters.get("username"));

        partner.findViewById(R.id.btnQrCode).performClick();
        Intent qr = startedIntent(partner, QrCodeActivity.class);
        String link = qr.getStringExtra(QrCodeActivityKt.getEXTRA_DATA_STRING());
        // In the QR link the '#' is URL-encoded as %23, so the hash starts three characters after
        // the last %23.
        assertTrue(link, link.startsWith("https://" + state.getGroup(1).apiUrl + "/m/apps/invite/%23"));
        assertEquals("Anna", state.getInvitation(link.substring(link.lastIndexOf("%23") + 3)).parameters.get("username"));
    }

    @Test
    public void theOrdersPageOffersTheProgram() throws Exception {
        logInToMainScreen(IVAN_PHONE, 1);
        // The orders page shown anew, now that Initialize has brought the program's line.
        if (MainViewManager.GetInstance().isOrdersPage())
            app.findViewById(R.id.rlBourseButton).performClick();
        app.findViewById(R.id.rlOrderButton).performClick();
        await(() -> app.findViewById(R.id.ll_partner_view).getVisibility() == View.VISIBLE);
        // The line's text is the company's partnerProgramText from the server, shown unchanged.
        assertEquals(state.getCompany(1).partnerProgramText, text(R.id.tv_partner_program_2));
        await(() -> !state.getReceived("GetGroupApiKey").isEmpty());

        ((EditText) app.findViewById(R.id.tv_number)).setText("+79163334455");
        app.findViewById(R.id.btn_send).performClick();
        Intent sms = startedIntent(next -> Intent.ACTION_SENDTO.equals(next.getAction()));
        assertEquals("smsto:+79163334455", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").startsWith("Ivan Petrov invites you to Taxi Optimal"));
    }

    @Test
    public void withoutTheGroupsKeyNoInvitationIsMade() throws Exception {
        logInToMainScreen(IVAN_PHONE, 1);
        // Cleared after login, so opening the screen is the first key fetch that finds none.
        state.getGroup(1).apiKey = null;
        PartnerProgramActivity partner = openFromMenu(R.id.menu_partner_programm, PartnerProgramActivity.class).get();
        // The dialog joins the app's own message with the server's error text, separated by one
        // space.
        dialogWith(partner.getString(R.string.invitation_impossible_message) + " Group Taxi Optimal has no order form");

        ((EditText) partner.findViewById(R.id.etPhone)).setText("+79161112233");
        partner.findViewById(R.id.btnSend).performClick();

        alert(partner.getString(R.string.invitation_isnt_kept_message));
        // Without a key the app stops before requesting the invitation text.
        assertTrue(state.getReceived("get_invitation_text").isEmpty());
    }
}
