/*
 * Robolectric tests of the driver profile screen opened from the user centre, checked against a
 * stub dispatch server. Each test edits fields on the driver-data page, saves from the menu and
 * goes through the phone-confirmation dialog, then checks both the server's driver record and the
 * fields. The first test confirms a new phone with the code the server recorded and uploads a
 * photo. The second enters a wrong code and then cancels, which keeps the old phone while the
 * other changes are saved.
 */
package sedi.driverclient.activities.driver_profile_activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.taxioptimal.driver.R;
import sedi.driverclient.AppOnStandIn;
import sedi.driverclient.activities.GroupingActivity.GroupingActivity;
import sedi.driverclient.dialogs.PhoneConfirmationDialog;
import sedi.driverclient.services.FileUploadService;
import stubs.server.DispatchState;

/**
 * The driver's profile from the user centre, read from the stand-in (GetProfile), changed and
 * saved (SetProfile) after confirming a new phone by SMS (CheckPhoneNumber, ConfirmPhoneNumber),
 * and a photo uploaded (FileUploadService, SetImage).
 */
@RunWith(RobolectricTestRunner.class)
public class DriverProfileTest extends AppOnStandIn {
    /**
     * A phone different from the driver's current 79001234567, so saving triggers confirmation.
     */
    private static final String NEW_PHONE = "79001112233";

    /**
     * Languages were not edited on screen, so they are checked to stay as before after the save.
     */
    @Test
    public void profileIsSavedWithAConfirmedPhoneAndAPhotoAndReadBack() throws Exception {
        logIn(IVAN_PHONE, 1);
        DriverProfileActivity screen = openProfile();
        DriverInfoFragment page = page(screen);
        assertEquals("Ivan", text(page, R.id.etName));
        assertEquals("Petrov", text(page, R.id.etSecondName));
        assertEquals("79001234567", text(page, R.id.etPhoneNumber));

        field(page, R.id.etSecondName).setText("Petrov-Vodkin");
        field(page, R.id.etEmail).setText("ivan@new.example");
        field(page, R.id.etPhoneNumber).setText(NEW_PHONE);
        shadowOf(screen).clickMenuItem(R.id.menu_item_save);

        // A new phone is confirmed by the code the stand-in sends there.
        press(dialogWith(screen.getString(R.string.need_confirm_phone_message)), DialogInterface.BUTTON_POSITIVE);
        // The confirmation dialog appears only after the positive answer to the need-confirmation
        // prompt.
        PhoneConfirmationDialog confirmation = await(PhoneConfirmationDialog.class);
        confirmation.findViewById(R.id.btnConfirmationSendCode).performClick();
        await(() -> confirmation.findViewById(R.id.llConfirmationCode).getVisibility() == View.VISIBLE);
        ((EditText) confirmation.findViewById(R.id.etConfirmationCode)).setText(state.getSmsCode(NEW_PHONE).code);
        confirmation.findViewById(R.id.btnConfirmationConfirm).performClick();

        DispatchState.Driver ivan = state.getDriver(IVAN);
        // The email is polled because the save runs after the confirmation request returns; the
        // phone and surname are read once it is there.
        await(() -> "ivan@new.example".equals(ivan.profile.email));
        assertEquals(NEW_PHONE, ivan.phone);
        assertEquals("Petrov-Vodkin", ivan.profile.surname);
        assertArrayEquals(new String[]{"Russian", "English"}, ivan.profile.languages);

        page.requireView().findViewById(R.id.fabTakePhoto).performClick();
        takePicture(screen);
        // The upload service is started but not run by Robolectric, so the test runs it to send
        // the picture.
        runStartedService(FileUploadService.class);
        await(() -> state.getImage(IVAN + "/DriverPhoto") != null);

        // Read back on a new visit.
        screen.finish();
        // Finishing the first screen and opening a new one makes the fields load from the server
        // instead of from the old page.
        DriverInfoFragment again = page(openProfile());
        assertEquals("Petrov-Vodkin", text(again, R.id.etSecondName));
        assertEquals("ivan@new.example", text(again, R.id.etEmail));
        assertEquals(NEW_PHONE, text(again, R.id.etPhoneNumber));
    }

    @Test
    public void wrongCodeKeepsTheOldPhoneAndCancelSavesTheRest() throws Exception {
        logIn(IVAN_PHONE, 1);
        DriverProfileActivity screen = openProfile();
        DriverInfoFragment page = page(screen);
        field(page, R.id.etEmail).setText("ivan@other.example");
        field(page, R.id.etPhoneNumber).setText(NEW_PHONE);
        shadowOf(screen).clickMenuItem(R.id.menu_item_save);

        press(dialogWith(screen.getString(R.string.need_confirm_phone_message)), DialogInterface.BUTTON_POSITIVE);
        PhoneConfirmationDialog confirmation = await(PhoneConfirmationDialog.class);
        confirmation.findViewById(R.id.btnConfirmationSendCode).performClick();
        await(() -> confirmation.findViewById(R.id.llConfirmationCode).getVisibility() == View.VISIBLE);
        String code = state.getSmsCode(NEW_PHONE).code;
        ((EditText) confirmation.findViewById(R.id.etConfirmationCode)).setText(String.format("%04d", (Integer.parseInt(code) + 1) % 10000));
        confirmation.findViewById(R.id.btnConfirmationConfirm).performClick();
        alert(screen.getString(R.string.invalid_activation_key));
        // A wrong code keeps the dialog open so the driver can retry, and the stored phone is
        // unchanged.
        assertTrue(confirmation.isShowing());
        assertEquals("79001234567", state.getDriver(IVAN).phone);

        // Cancelled: the old phone comes back and the rest is saved.
        confirmation.findViewById(R.id.btnConfirmationCancel).performClick();
        shadowOf(screen).clickMenuItem(R.id.menu_item_save);
        // Declining the prompt skips confirmation: the phone field goes back to the old number and
        // the other edits are saved.
        press(dialogWith(screen.getString(R.string.need_confirm_phone_message)), DialogInterface.BUTTON_NEGATIVE);
        await(() -> "ivan@other.example".equals(state.getDriver(IVAN).profile.email));
        assertEquals("79001234567", text(page, R.id.etPhoneNumber));
        assertEquals("79001234567", state.getDriver(IVAN).phone);
    }

    // ------------------------------------------------------------------ steps

    /** Drawer, user centre, profile. */
    private DriverProfileActivity openProfile() throws Exception {
        app.findViewById(R.id.btnMenu).performClick();
        app.findViewById(R.id.menu_user_center).performClick();
        GroupingActivity centre = awaitStarted(GroupingActivity.class);
        centre.findViewById(R.id.btnDriverProfile).performClick();
        return awaitStarted(DriverProfileActivity.class);
    }

    /** The driver-data page, once the stand-in's profile is on it. */
    private static DriverInfoFragment page(DriverProfileActivity screen) throws Exception {
        // A one-element array lets the polling lambda hand the found fragment out, since it cannot
        // assign a local variable.
        DriverInfoFragment[] page = new DriverInfoFragment[1];
        // Waits for the page that has a view and a name already filled in, so callers read loaded
        // data rather than empty fields.
        await(() -> {
            for (Fragment fragment : screen.getSupportFragmentManager().getFragments())
                if (fragment instanceof DriverInfoFragment && fragment.getView() != null
                        && !text((DriverInfoFragment) fragment, R.id.etName).isEmpty())
                    page[0] = (DriverInfoFragment) fragment;
            return page[0] != null;
        });
        assertNotNull(page[0]);
        return page[0];
    }

    /**
     * Looks up fields in the fragment's own view, which requireView throws on if the view is gone.
     */
    private static EditText field(DriverInfoFragment page, int id) {
        return page.requireView().findViewById(id);
    }

    private static String text(DriverInfoFragment page, int id) {
        return field(page, id).getText().toString();
    }
}
