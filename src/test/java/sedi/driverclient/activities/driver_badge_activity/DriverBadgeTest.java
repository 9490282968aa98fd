/*
 * A Robolectric test that opens the driver's badge from the orders-page menu and checks each label
 * against its string resource and the badge data. It then simulates the camera: it catches the
 * capture intent, writes a JPEG where the badge expects the picture, and delivers RESULT_OK. It
 * finishes once the stub server holds the photo and the app has a badge.
 */
package sedi.driverclient.activities.driver_badge_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.taxioptimal.driver.R;
import sedi.driverclient.AppOnStandIn;

/**
 * The driver's badge from the orders page's menu, against the stand-in: shown, and its photo
 * taken with the camera and set.
 */
@RunWith(RobolectricTestRunner.class)
public class DriverBadgeTest extends AppOnStandIn {
    @Test
    public void badgeShownAndItsPhotoSet() throws Exception {
        logInToMainScreen(IVAN_PHONE, 1);
        ordersMenu(R.string.DriverBadge);
        DriverBadgeActivity badge = started(app, DriverBadgeActivity.class).get();

        // The middle name is filled in last here, so waiting for it orders the checks of the other
        // labels after the badge has loaded.
        await(() -> text(badge, R.id.sdb_tvMiddleName).endsWith("Sergeevich"));
        assertEquals(badge.getString(R.string.Surname) + ": Petrov", text(badge, R.id.sdb_tvSurname));
        assertEquals(badge.getString(R.string.Group) + ": Taxi Optimal", text(badge, R.id.sdb_tvCarrier));
        assertEquals(badge.getString(R.string.ControlAgencies) + ": Moscow Transport Department, Moscow, Sadovaya-Samotechnaya st. 1, +74950000101",
                text(badge, R.id.sdb_tvControlOrg));
        // The take-photo hint stays visible until a photo is set.
        assertEquals(View.VISIBLE, badge.findViewById(R.id.sdb_tvTakePhoto).getVisibility());

        // The camera writes its picture where the badge asked it to.
        badge.findViewById(R.id.sdb_ivPhoto).performClick();
        choose(badge.getString(R.string.TakePhoto));
        // Robolectric records activities started for a result instead of running them, so the
        // camera intent is taken from that record and answered by hand.
        Intent camera = shadowOf(badge).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A 200×300 bitmap compressed to JPEG at quality 90 takes the place of the camera's output
        // at the file the test expects the badge to read, temp.jpg in external storage.
        try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "temp.jpg"))) {
            Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // An empty result intent is sent, so the badge has to read the picture from the file
        // rather than from intent extras.
        shadowOf(badge).receiveResult(camera, Activity.RESULT_OK, new Intent());

        // The upload finishes asynchronously, so the server-side photo is polled for.
        await(() -> state.getBadge(IVAN).photo != null);
        assertNotNull(app.getDriverBadge());
    }

    /**
     * Returns a label's full text, including any caption prefix.
     */
    private static String text(Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }
}
