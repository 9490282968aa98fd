package sedi.driverclient.activities.plate_screen_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.larswerkman.holocolorpicker.ColorPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.taxioptimal.driver.R;
import sedi.configuration.Prefs;
import sedi.driverclient.AppOnStandIn;

/**
 * The meeting plate from the "my orders" menu: the text typed, background and font colours
 * picked on the colour wheel, and the plate shown full screen in them.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingPlateTest extends AppOnStandIn {
    @Test
    public void plateShowsItsTextInTheChosenColours() throws Exception {
        logIn(IVAN_PHONE, 1);
        ordersMenu(R.string.CreatePlate);
        ActivityController<PlateScreenMainActivity> screen = awaitStartedController(PlateScreenMainActivity.class);
        PlateScreenMainActivity plate = screen.get();

        ((EditText) plate.findViewById(R.id.spm_etText)).setText("Anna, flight SU 1234");
        plate.findViewById(R.id.spm_btnSelectBgColor).performClick();
        int background = pickColour(awaitStarted(PlateScreenColorPickerActivity.class), Math.PI / 2);
        plate.findViewById(R.id.spm_btnSelectFontColor).performClick();
        int font = pickColour(awaitStarted(PlateScreenColorPickerActivity.class), -Math.PI / 2);
        assertNotEquals(background, font);
        assertNotEquals(Color.WHITE, background);
        assertNotEquals(Color.BLACK, font);

        // Back on the plate's screen, its colour buttons show the picks.
        screen.pause().resume();
        assertEquals(background, ((ColorDrawable) plate.findViewById(R.id.spm_btnSelectBgColor).getBackground()).getColor());
        assertEquals(font, ((ColorDrawable) plate.findViewById(R.id.spm_btnSelectFontColor).getBackground()).getColor());

        plate.findViewById(R.id.spm_btnShow).performClick();
        PlateScreenViewerActivity viewer = awaitStarted(PlateScreenViewerActivity.class);
        TextView text = viewer.findViewById(R.id.spv_tvUserText);
        assertEquals("Anna, flight SU 1234", text.getText().toString());
        assertEquals(font, text.getCurrentTextColor());
        assertEquals(background, ((ColorDrawable) viewer.findViewById(R.id.spv_llBackground).getBackground()).getColor());

        // The text is kept for the next plate.
        plate.finish();
        ordersMenu(R.string.CreatePlate);
        assertEquals("Anna, flight SU 1234",
                ((EditText) awaitStarted(PlateScreenMainActivity.class).findViewById(R.id.spm_etText)).getText().toString());
    }

    @Test
    public void closingThePickerKeepsTheColour() throws Exception {
        logIn(IVAN_PHONE, 1);
        ordersMenu(R.string.CreatePlate);
        PlateScreenMainActivity plate = awaitStarted(PlateScreenMainActivity.class);
        int before = Prefs.getInt("PLATE_BGCOLOR");

        plate.findViewById(R.id.spm_btnSelectBgColor).performClick();
        PlateScreenColorPickerActivity picker = awaitStarted(PlateScreenColorPickerActivity.class);
        drag(picker.findViewById(R.id.view), Math.PI / 2);
        picker.findViewById(R.id.dcp_btnClose).performClick();

        assertTrue(picker.isFinishing());
        assertEquals(before, Prefs.getInt("PLATE_BGCOLOR"));
    }

    // ------------------------------------------------------------------ steps

    /**
     * The pointer dragged round the wheel to the angle, the saturation and value bars slid to
     * full (a white or black start leaves either at nought), then Save; the colour the app keeps.
     */
    private static int pickColour(PlateScreenColorPickerActivity picker, double angle) {
        drag(picker.findViewById(R.id.view), angle);
        slide(picker.findViewById(R.id.view3), true); // saturation: full at the right
        slide(picker.findViewById(R.id.view2), false); // value: full at the left
        picker.findViewById(R.id.dcp_btnSave).performClick();
        assertTrue(picker.isFinishing());
        return Prefs.getInt(picker.getIntent().getStringExtra("type"));
    }

    /** A finger on the wheel's ring, moved round it to the angle (0 = right, PI/2 = down). */
    private static void drag(ColorPicker wheel, double angle) {
        idle();
        float centre = wheel.getWidth() / 2f;
        assertTrue("the wheel is laid out", centre > 0);
        // The finger goes down on the ring: from the rim inwards until the wheel takes the touch.
        float radius = centre;
        while (radius > 0 && !touch(wheel, MotionEvent.ACTION_DOWN, centre + radius, centre))
            radius--;
        assertTrue("the ring is found", radius > 0);
        float x = (float) (centre + radius * Math.cos(angle));
        float y = (float) (centre + radius * Math.sin(angle));
        touch(wheel, MotionEvent.ACTION_MOVE, x, y);
        touch(wheel, MotionEvent.ACTION_UP, x, y);
        idle();
    }

    /** A finger on the bar's middle, slid past its right or left end. */
    private static void slide(View bar, boolean toRight) {
        float middle = bar.getWidth() / 2f;
        float y = bar.getHeight() / 2f;
        assertTrue("the bar is laid out", middle > 0);
        touch(bar, MotionEvent.ACTION_DOWN, middle, y);
        float end = toRight ? bar.getWidth() + 200 : -200;
        touch(bar, MotionEvent.ACTION_MOVE, end, y);
        touch(bar, MotionEvent.ACTION_UP, end, y);
        idle();
    }

    private static boolean touch(View wheel, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        boolean taken = wheel.dispatchTouchEvent(event);
        event.recycle();
        return taken;
    }
}
