package sedi.driverclient.activities.driver_filter_activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.taxioptimal.driver.R;
import sedi.android.ui.MainViewManager;
import sedi.driverclient.AppOnStandIn;

/**
 * The driver's own order filter from the exchange page's menu, against the stand-in: read,
 * saved, read back, and what the dispatcher's offers then reach the driver.
 */
@RunWith(RobolectricTestRunner.class)
public class DriverFilterTest extends AppOnStandIn {
    @Test
    public void savedFilterIsReadBackAndDecidesWhatIsOffered() throws Exception {
        logInToMainScreen(IVAN_PHONE, 1);
        DriverFilterActivity filter = openFilter();
        assertEquals("20", text(filter, R.id.etMaxPercent));

        // The shared costs (tariff group All): at least 500, 5 km included, 20 a further km.
        ((EditText) filter.findViewById(R.id.etMinCost)).setText("500");
        ((EditText) filter.findViewById(R.id.etIncludedKm)).setText("5");
        ((EditText) filter.findViewById(R.id.etKmCost)).setText("20");
        // Orders within 10 km; the driver has sent only the app's "no position" yet.
        ((EditText) filter.findViewById(R.id.etMaxDistanceToOrder)).setText("10");
        // A percentage kept as a fraction (0.29) still reads back whole.
        ((EditText) filter.findViewById(R.id.etMaxPercent)).setText("29");
        filter.findViewById(R.id.btnSave).performClick();
        await(filter::isFinishing);
        assertArrayEquals(new int[]{500, 5, 20}, state.getDriverFilter(IVAN).costs.get("All"));
        assertEquals(29, state.getDriverFilter(IVAN).maxPercent);

        DriverFilterActivity again = openFilter();
        assertEquals("500", text(again, R.id.etMinCost));
        assertEquals("20", text(again, R.id.etKmCost));
        assertEquals("29", text(again, R.id.etMaxPercent));

        await(() -> state.getGpsPoints().stream().anyMatch(point -> point.driverId == IVAN && point.latitude == 200));
        // 420 for 4.2 km is below 500; 780 for 11.8 km is above 500 + 6.8 km * 20.
        assertEquals("{\"drivers\":[]}", dispatcher("/offer", "{\"orderId\": 5002}"));
        assertEquals("{\"drivers\":[101]}", dispatcher("/offer", "{\"orderId\": 5003}"));
    }

    @Test
    public void aFilterTheDriverMayNoLongerEditIsNotSaved() throws Exception {
        logInToMainScreen(IVAN_PHONE, 1);
        DriverFilterActivity filter = openFilter();
        state.getDriverFilter(IVAN).editable = false;

        ((EditText) filter.findViewById(R.id.etMinCost)).setText("500");
        filter.findViewById(R.id.btnSave).performClick();

        alert(filter.getString(R.string.filter_not_saved));
        assertFalse(filter.isFinishing());
        assertArrayEquals(new int[]{0, 0, 0}, state.getDriverFilter(IVAN).costs.get("All"));
    }

    /** The exchange page, its menu, Filters; shown once the stand-in's filter is in. */
    private DriverFilterActivity openFilter() throws Exception {
        int reads = state.getReceived("GetDriverFilter").size();
        if (!MainViewManager.GetInstance().isBoursePage())
            app.findViewById(R.id.rlBourseButton).performClick();
        app.findViewById(R.id.rlBourseButton).performClick();
        choose(app.getString(R.string.Filters).toUpperCase());
        DriverFilterActivity filter = started(app, DriverFilterActivity.class).get();
        await(() -> state.getReceived("GetDriverFilter").size() > reads);
        idle();
        return filter;
    }

    private static String text(DriverFilterActivity filter, int id) {
        return ((EditText) filter.findViewById(id)).getText().toString();
    }
}
