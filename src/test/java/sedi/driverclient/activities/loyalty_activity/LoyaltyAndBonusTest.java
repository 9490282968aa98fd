package sedi.driverclient.activities.loyalty_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import ru.taxioptimal.driver.R;
import sedi.driverclient.AppOnStandIn;
import sedi.driverclient.activities.bonus_activity.Bonus_Activity;
import stubs.server.LoyaltyService;

/**
 * The brand extras. LoyaltyActivity asks the loyalty service at the fixed host its code names
 * (served by the stand-in's LoyaltyService, reached through the tests' hosts file) for the
 * device's card; this brand's drawer does not offer it (Taxphone builds only), so the test starts
 * it. Bonus_Activity shows the driver's bonus from the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoyaltyAndBonusTest extends AppOnStandIn {
    /** The serial of the phone the card of data.json is kept for. */
    private static final String CARD_DEVICE = "R58N20TAXI01";

    private LoyaltyService loyalty;
    private final String serial = Build.SERIAL;

    @Before
    public void startTheLoyaltyService() throws Exception {
        loyalty = new LoyaltyService(state);
        loyalty.start(LoyaltyService.DEFAULT_PORT);
    }

    @After
    public void stopTheLoyaltyService() {
        loyalty.stop();
        setSerial(serial);
    }

    @Test
    public void loyaltyShowsTheCardOfThisPhone() throws Exception {
        setSerial(CARD_DEVICE);
        logIn(IVAN_PHONE, 1);
        LoyaltyActivity screen = Robolectric.buildActivity(LoyaltyActivity.class).setup().get();

        TextView code = screen.findViewById(R.id.tv_code);
        await(() -> code.getText().length() > 0 || error() != null);
        assertEquals(String.valueOf(state.getReceived("loyalty api.loyalty.get.data").get(0).parameters), null, error());
        assertEquals("7700 0101 4242", code.getText().toString());
        assertEquals("Taxi Optimal driver club", text(screen, R.id.tv_title));
        assertEquals(state.findLoyaltyCard(state.getDriver(IVAN).phone, CARD_DEVICE).body, text(screen, R.id.tv_body));
        assertNotNull(((BitmapDrawable) ((ImageView) screen.findViewById(R.id.iv_qrcode)).getDrawable()).getBitmap());
        assertNotNull(((BitmapDrawable) ((ImageView) screen.findViewById(R.id.iv_barcode)).getDrawable()).getBitmap());
        assertEquals(state.getDriver(IVAN).phone, state.getReceived("loyalty api.loyalty.get.data").get(0).parameters.get("mob"));
    }

    @Test
    public void phoneWithoutACardGetsTheServiceErrorAndMayRepeat() throws Exception {
        setSerial("R58N20OTHER9");
        logIn(IVAN_PHONE, 1);
        LoyaltyActivity screen = Robolectric.buildActivity(LoyaltyActivity.class).setup().get();

        press(dialogWith("Not Found"), DialogInterface.BUTTON_POSITIVE); // repeat
        dialogWith("Not Found");
        assertEquals(2, state.getReceived("loyalty api.loyalty.get.data").size());
        assertEquals("", text(screen, R.id.tv_code));
    }

    @Test
    public void bonusScreenFromTheDrawerShowsTheDriversBonus() throws Exception {
        logIn(IVAN_PHONE, 1);
        app.findViewById(R.id.btnMenu).performClick();
        // This brand's drawer hides the item (LiveTaxi builds show it); its handler opens the screen.
        View bonus = app.findViewById(R.id.menu_bonus_user);
        assertEquals(View.GONE, bonus.getVisibility());
        bonus.performClick();

        Bonus_Activity screen = awaitStarted(Bonus_Activity.class);
        assertEquals(String.format(screen.getString(R.string.tv_bonus_info_main), state.getDriver(IVAN).bonus),
                text(screen, R.id.tv_bonus_information));
    }

    /** The phone's serial (Build.SERIAL, which the app sends as the device). */
    private static void setSerial(String serial) {
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", serial);
    }

    /** The message of the loyalty screen's error dialog, if one shows. */
    private static String error() {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof androidx.appcompat.app.AlertDialog && dialog.isShowing())
                return String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText());
        return null;
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
