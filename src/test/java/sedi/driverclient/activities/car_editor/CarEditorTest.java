/*
 * Robolectric tests of the car list screen and car editor against a stub dispatch server. Each
 * test opens the list through the drawer and user centre and waits for the two cars already on the
 * server. The tests act through dialogs and property drop-downs, then check both the screen and
 * the stub server's stored cars. The first test adds a car, saves its properties and removes it
 * again. The second checks that a save with a required property left unset sends nothing.
 */
package sedi.driverclient.activities.car_editor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.taxioptimal.driver.R;
import sedi.driverclient.AppOnStandIn;
import sedi.driverclient.activities.GroupingActivity.GroupingActivity;
import stubs.server.DispatchState;

/**
 * The driver's cars from the user centre (GetCars): a car added by its number (AddCar), its
 * properties chosen and saved (GetCarProperties, SetCarProperties), and removed (DeleteCar).
 */
@RunWith(RobolectricTestRunner.class)
public class CarEditorTest extends AppOnStandIn {
    /**
     * The car number is typed in lower case but stored in upper case, and the new car takes the
     * third slot in the driver's car IDs.
     */
    @Test
    public void carIsAddedGivenItsPropertiesAndRemoved() throws Exception {
        logIn(IVAN_PHONE, 1);
        CarEditorListActivity list = openCars();
        RecyclerView cars = list.findViewById(R.id.rvCars);
        // The list fills only after the server answers, so the row count is polled before the
        // numbers are read.
        await(() -> rowCount(cars) == 2);
        assertEquals(List.of("A123BC77", "K456MH77"), numbers(cars));

        list.findViewById(R.id.btnAddCar).performClick();
        Dialog add = newestDialog();
        editText(add).setText("m777mm77");
        press(add, DialogInterface.BUTTON_POSITIVE);

        // The new car's properties open at once: the stand-in's property set, nothing chosen yet.
        CarEditorActivity editor = awaitStarted(CarEditorActivity.class);
        ViewGroup properties = editor.findViewById(R.id.llCarProperties);
        await(() -> properties.getChildCount() == 3);
        assertEquals("Passenger car", ((TextView) editor.findViewById(R.id.tvPropertySetName)).getText().toString());
        assertEquals("Class *", propertyName(properties, 0));
        // Rows in each drop-down start with "not set" at 0; row 3 of the first property is saved
        // as value 3, and row 1 of the second as value 4.
        choose(properties, 0, 3); // Business
        choose(properties, 1, 1); // White
        editor.findViewById(R.id.btnSave).performClick();
        // The editor finishes itself only after a successful save, so waiting for it to finish
        // orders the server-state checks after the save.
        await(editor::isFinishing);

        DispatchState.Car added = state.getCar(state.getDriver(IVAN).carIds[2]);
        assertEquals("M777MM77", added.number);
        assertEquals(Map.of(1, 3, 2, 4), added.properties);
        // The list reloads after the editor closes, which gives a third row with the new number
        // last.
        await(() -> rowCount(cars) == 3);
        assertEquals(List.of("A123BC77", "K456MH77", "M777MM77"), numbers(cars));

        listRow(cars, 2).findViewById(R.id.btnRemove).performClick();
        // Removal goes through a confirmation dialog found by its message, and only the positive
        // button deletes the car.
        press(dialogWith(list.getString(R.string.remove_car_question_message)), DialogInterface.BUTTON_POSITIVE);
        await(() -> rowCount(cars) == 2);
        // After the delete the driver's car IDs go back to the first two cars.
        assertArrayEquals(new int[]{11, 12}, state.getDriver(IVAN).carIds);
    }

    @Test
    public void requiredPropertyLeftOutIsAskedForAndNothingIsSaved() throws Exception {
        logIn(IVAN_PHONE, 1);
        RecyclerView cars = openCars().findViewById(R.id.rvCars);
        await(() -> rowCount(cars) == 2);
        listRow(cars, 0).findViewById(R.id.btnEdit).performClick();

        CarEditorActivity editor = awaitStarted(CarEditorActivity.class);
        ViewGroup properties = editor.findViewById(R.id.llCarProperties);
        await(() -> properties.getChildCount() == 3);
        // Car 11 is a Comfort car in black.
        assertEquals(2, ((Spinner) properties.getChildAt(0).findViewById(R.id.spnrPropertyValue)).getSelectedItemPosition());
        // Position 0 stands for "not set", which clears a property marked as required ("Class *").
        choose(properties, 0, 0); // class not set
        editor.findViewById(R.id.btnSave).performClick();

        // The editor's alert for unfilled required fields; it is matched by its exact German text.
        alert("F\u00fcllen Sie bitte alle Pflichtfelder aus");
        assertFalse(editor.isFinishing());
        // An empty record of SetCarProperties requests, together with the unchanged stored
        // properties, shows the check runs before any request is sent.
        assertTrue(state.getReceived("SetCarProperties").isEmpty());
        assertEquals(Map.of(1, 2, 2, 5), state.getCar(11).properties);
    }

    // ------------------------------------------------------------------ steps

    /** Drawer, user centre, cars. */
    private CarEditorListActivity openCars() throws Exception {
        app.findViewById(R.id.btnMenu).performClick();
        app.findViewById(R.id.menu_user_center).performClick();
        GroupingActivity centre = awaitStarted(GroupingActivity.class);
        centre.findViewById(R.id.btnCarList).performClick();
        return awaitStarted(CarEditorListActivity.class);
    }

    /**
     * Reads the number label of each row in order, using the row count at the moment of the call.
     */
    private static List<String> numbers(RecyclerView cars) {
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < rowCount(cars); i++)
            numbers.add(((TextView) listRow(cars, i).findViewById(R.id.tvCarNumber)).getText().toString());
        return numbers;
    }

    private static String propertyName(ViewGroup properties, int index) {
        return ((TextView) properties.getChildAt(index).findViewById(R.id.tvPropertyName)).getText().toString();
    }

    /** The property's value list set to row (0 = not set), as a tap in its drop-down does. */
    private static void choose(ViewGroup properties, int index, int row) {
        ((Spinner) properties.getChildAt(index).findViewById(R.id.spnrPropertyValue)).setSelection(row);
        // Setting a selection posts its listener callback, so the main looper is drained before
        // the next step reads the screen.
        idle();
    }

    private static Dialog newestDialog() {
        // Robolectric's record of the most recently shown dialog, which is the add-car dialog
        // right after the add button is pressed.
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Walks the dialog's view tree breadth-first, adding children to the list while iterating it,
     * and returns the first EditText it finds.
     */
    private static EditText editText(Dialog dialog) {
        List<View> views = new ArrayList<>();
        views.add(dialog.getWindow().getDecorView());
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            if (view instanceof EditText)
                return (EditText) view;
            if (view instanceof ViewGroup)
                for (int j = 0; j < ((ViewGroup) view).getChildCount(); j++)
                    views.add(((ViewGroup) view).getChildAt(j));
        }
        // Reached only when no view in the whole tree is an EditText.
        throw new AssertionError("no text field in the dialog");
    }
}
