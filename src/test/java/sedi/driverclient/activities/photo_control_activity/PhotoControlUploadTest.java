package sedi.driverclient.activities.photo_control_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import ru.taxioptimal.driver.R;
import sedi.driverclient.AppOnStandIn;
import sedi.driverclient.activities.GroupingActivity.GroupingActivity;
import stubs.server.DispatchState;

/**
 * The dispatcher asks for a photo control; the driver takes the photos (the test's JPEG
 * stands for the camera), the app uploads them to the stand-in (add_photo_to_photocontrol), shows
 * them, and a withdrawn control closes its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoControlUploadTest extends AppOnStandIn {
    /** Optional: front and back of the car. */
    private static final int CAR_CHECK = 31;
    /** Mandatory: the driver at the wheel. */
    private static final int SHIFT_CHECK = 32;

    @Test
    public void photosAreTakenUploadedAndShown() throws Exception {
        // The controller is kept so the activity can be recreated mid-capture.
        ActivityController<PhotoControlActivity> control = openOptionalControl();
        PhotoControlActivity screen = control.get();
        RecyclerView photos = screen.findViewById(R.id.rv_photos);
        assertEquals("Front of the car", rowText(photos, 0));
        assertEquals("Back of the car", rowText(photos, 1));

        takeAndUpload(screen, photos, 0);
        // With only one of the two photos uploaded, the control is not yet passed.
        assertFalse(state.isPhotoControlPassed(IVAN, CAR_CHECK));
        // The screen is turned while the camera is open: the photo still goes up.
        listRow(photos, 1).performClick();
        // The pending camera request is taken before recreate, so its result can be delivered to
        // the rebuilt screen.
        ShadowActivity.IntentForResult capture = shadowOf(screen).getNextStartedActivityForResult();
        screen = control.recreate().get();
        // The list is looked up again on the new screen instance.
        photos = screen.findViewById(R.id.rv_photos);
        takePicture(screen, capture);
        runStartedService(PhotoUploadService.class);
        await(() -> state.isPhotoControlPassed(IVAN, CAR_CHECK));
        // The upload is recorded against car 12, the car the refusal test takes away.
        assertEquals(12, state.getPhotoUploads().get(0).carId);

        // An uploaded photo opens in the viewer, titled with what it shows.
        listRow(photos, 1).performClick();
        idle();
        // The viewer may sit among the pages of another fragment, so shownFragment searches nested
        // fragment managers.
        ImageViewerFragment viewer = shownFragment(screen, ImageViewerFragment.class);
        assertEquals(View.VISIBLE, viewer.requireView().findViewById(R.id.iv_image).getVisibility());
        assertEquals(View.GONE, viewer.requireView().findViewById(R.id.ll_empty_photo).getVisibility());
        assertEquals("Back of the car", screen.getSupportActionBar().getTitle());

        // On the viewer, finish returns to the list; pressed again from the list, it closes the
        // screen.
        screen.findViewById(R.id.btn_finish).performClick(); // back to the list
        idle();
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.btn_finish).performClick(); // done
        assertTrue(screen.isFinishing());
    }

    @Test
    public void mandatoryControlOpensAtOnceAndItsWithdrawalClosesIt() throws Exception {
        logIn(IVAN_PHONE, 1);
        dispatcher("/photo-control", "{\"driverId\":" + IVAN + ",\"photoControlId\":" + SHIFT_CHECK + "}");
        // Advances the looper past the app's ten-second delay so the control is shown.
        tenSeconds();
        PhotoControlActivity screen = awaitStarted(PhotoControlActivity.class);
        // A mandatory control shows its message at once, without the yes/no question of the
        // optional one.
        dialogWith(screen.getString(R.string.mendatory_photocontrol_message));

        // Not passed yet: the screen stays.
        screen.findViewById(R.id.btn_finish).performClick();
        // Leaving is refused while the control is not passed.
        alert(screen.getString(R.string.uncomplete_photocontrol_message));
        assertFalse(screen.isFinishing());

        dispatcher("/photo-control/cancel", "{\"driverId\":" + IVAN + ",\"photoControlId\":" + SHIFT_CHECK + "}");
        await(screen::isFinishing);
        // Withdrawing the control does not mark it passed on the server.
        assertFalse(state.isPhotoControlPassed(IVAN, SHIFT_CHECK));
    }

    @Test
    public void refusedUploadIsKeptForTheUserCentreAndSentAgainFromItsRow() throws Exception {
        PhotoControlActivity screen = openOptionalControl().get();
        RecyclerView photos = screen.findViewById(R.id.rv_photos);
        DispatchState.Driver ivan = state.getDriver(IVAN);
        int[] cars = ivan.carIds;
        // The original car list is saved so it can be restored before the photo is resent.
        ivan.carIds = new int[]{11}; // the dispatcher takes car 12 off Ivan

        takeAndUpload(screen, photos, 0);
        String refusal = "Car K456MH77 is not registered to you";
        // The refusal arrives as a notification carrying the server's text, the row turns
        // EXCEPTION, and nothing is stored.
        await(() -> notificationText(refusal));
        await(() -> photoStatus(photos, 0) == PhotoControlItem.PhotocontrolStateStatus.EXCEPTION);
        assertTrue(state.getPhotoUploads().isEmpty());

        // The user centre's photo control lists the photo that did not go.
        app.findViewById(R.id.btnMenu).performClick();
        app.findViewById(R.id.menu_user_center).performClick();
        GroupingActivity centre = awaitStarted(GroupingActivity.class);
        centre.findViewById(R.id.btnPhotocontrol).performClick();
        PhotoControlActivity kept = awaitStarted(PhotoControlActivity.class);
        RecyclerView keptPhotos = kept.findViewById(R.id.rv_photos);
        // Awaited because the kept list fills asynchronously; it holds only the photo that failed.
        await(() -> rowCount(keptPhotos) == 1);
        assertEquals("Front of the car", rowText(keptPhotos, 0));
        kept.findViewById(R.id.btn_finish).performClick();
        assertTrue(kept.isFinishing());

        ivan.carIds = cars;
        // Tapping the failed row again resends the kept photo, with no camera step.
        listRow(photos, 0).performClick();
        runStartedService(PhotoUploadService.class);
        await(() -> photoStatus(photos, 0) == PhotoControlItem.PhotocontrolStateStatus.DONE);
        assertEquals(1, state.getPhotoUploads().size());
        // The first row's photo is sent with type CarFront.
        assertEquals("CarFront", state.getPhotoUploads().get(0).type);
    }

    // ------------------------------------------------------------------ steps

    /** Logged in, the car check asked for, "yes" to its question: the photo control screen. */
    private ActivityController<PhotoControlActivity> openOptionalControl() throws Exception {
        logIn(IVAN_PHONE, 1);
        dispatcher("/photo-control", "{\"driverId\":" + IVAN + ",\"photoControlId\":" + CAR_CHECK + "}");
        tenSeconds();
        // The question puts the control's name into the app's format string; yes opens the screen.
        AlertDialog question = alert(String.format(app.getString(R.string.photocontrol_error_format_message), "Monthly check of the car"));
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return awaitStartedController(PhotoControlActivity.class);
    }

    /** The app shows a photo control 10 s after it came (ServerService.NeedPhotoControl). */
    private static void tenSeconds() {
        // idleFor moves the main looper's clock forward, running delayed posts that fall due
        // within ten seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    /** The row's camera, the picture, and the upload the app starts with it. */
    private void takeAndUpload(PhotoControlActivity screen, RecyclerView photos, int position) throws Exception {
        listRow(photos, position).performClick();
        takePicture(screen);
        runStartedService(PhotoUploadService.class);
        // Any status other than UPLOADING ends the wait, so it returns on success and refusal
        // alike; callers check which one.
        await(() -> photoStatus(photos, position) != PhotoControlItem.PhotocontrolStateStatus.UPLOADING);
    }

    /** A resumed fragment of this type on the screen, or among the pages of a fragment there. */
    private static <T extends Fragment> T shownFragment(PhotoControlActivity screen, Class<T> type) throws Exception {
        await(() -> {
            // Idling inside the condition lets pending fragment transactions run between checks.
            idle();
            return resumed(screen.getSupportFragmentManager(), type) != null;
        });
        return resumed(screen.getSupportFragmentManager(), type);
    }

    private static <T extends Fragment> T resumed(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment) && fragment.isResumed())
                return type.cast(fragment);
            // Only an added fragment's child manager is searched. The search is depth-first and
            // returns the first resumed match.
            T page = fragment.isAdded() ? resumed(fragment.getChildFragmentManager(), type) : null;
            if (page != null)
                return page;
        }
        return null;
    }

    private static String rowText(RecyclerView list, int position) {
        return ((TextView) listRow(list, position).findViewById(R.id.tv_type_name)).getText().toString();
    }

    private static PhotoControlItem.PhotocontrolStateStatus photoStatus(RecyclerView list, int position) {
        idle();
        // The cast assumes the row is laid out; findViewHolderForAdapterPosition returns null for
        // a row that is not.
        return ((PhotocontrolAdapter.Holder) list.findViewHolderForAdapterPosition(position)).getItem().getStatus();
    }

    private boolean notificationText(String text) {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notifications).getAllNotifications())
            if (text.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT))))
                return true;
        return false;
    }
}
