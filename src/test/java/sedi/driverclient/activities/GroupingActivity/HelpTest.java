package sedi.driverclient.activities.GroupingActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.taxioptimal.driver.R;
import sedi.driverclient.AppOnStandIn;
import sedi.driverclient.activities.additionality.AdditionalActivity;
import sedi.driverclient.activities.informationActivity.InformationActivity;
import sedi.driverclient.dialogs.GroupInfoDialog;
import sedi.driverclient.dialogs.LocationInfoDialog;

/**
 * Help from the drawer (the company's contacts from the stand-in, the app's information),
 * the group's extra links, the rating the dispatcher sends, and the GPS information from the
 * GPS icon.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpTest extends AppOnStandIn {
    @Test
    public void companyInfoListedFromTheHelpMenu() throws Exception {
        logInToMainScreen(IVAN_PHONE, 1);
        GroupingActivity help = openFromMenu(R.id.menu_help, GroupingActivity.class).get();
        help.findViewById(R.id.btnContacts).performClick();
        GroupInfoDialog contacts = await(GroupInfoDialog.class);

        // The phone rows come after the dialog opens, so their count of three is awaited before
        // the third row (index 2), the manager's phone, is read.
        await(() -> ((LinearLayout) contacts.findViewById(R.id.llGroupInfoPhones)).getChildCount() == 3);
        assertEquals(app.getString(R.string.Company_) + "Taxi Optimal\n" + app.getString(R.string.Address_) + "Moscow, Lenina st. 1",
                ((TextView) contacts.findViewById(R.id.tvGroupInfoCompany)).getText().toString());
        assertEquals(app.getString(R.string.group_info_manager_phone) + " +79000000005",
                ((TextView) ((LinearLayout) contacts.findViewById(R.id.llGroupInfoPhones)).getChildAt(2)).getText().toString());
        // Opening the contacts also finishes the help activity.
        assertTrue(help.isFinishing());
    }

    @Test
    public void informationShowsTheDriverAndTheServer() throws Exception {
        logInToMainScreen(IVAN_PHONE, 1);
        GroupingActivity help = openFromMenu(R.id.menu_help, GroupingActivity.class).get();
        help.findViewById(R.id.btnInformation).performClick();
        InformationActivity information = started(app, InformationActivity.class).get();

        assertEquals(information.getString(R.string.YouId) + " " + IVAN, text(information.findViewById(R.id.si_tvDriverId)));
        assertEquals(information.getString(R.string.ServerName) + " 127.0.0.1", text(information.findViewById(R.id.si_tvServerName)));
        assertEquals(information.getString(R.string.Auto_) + " K456MH77", text(information.findViewById(R.id.si_tvDriverCar)));
        // Only the version's start is compared; the first argument is the failure message, so a
        // mismatch reports the text actually shown.
        assertTrue(text(information.findViewById(R.id.si_tvAppVersion)), text(information.findViewById(R.id.si_tvAppVersion))
                .startsWith(information.getString(R.string.AppVersion) + " 1.0"));
    }

    @Test
    public void extraLinksOfTheGroup() throws Exception {
        logInToMainScreen(IVAN_PHONE, 1);
        AdditionalActivity links = openFromMenu(R.id.menu_additionally, AdditionalActivity.class).get();
        RecyclerView items = links.findViewById(R.id.my_recycler);
        await(() -> items.getAdapter() != null && items.getAdapter().getItemCount() == 2);
        // A RecyclerView makes no child views until it is measured and laid out, so without these
        // two calls getChildAt(0) would be null.
        items.measure(0, 0);
        items.layout(0, 0, 1000, 2000);

        TextView rules = items.getChildAt(0).findViewById(R.id.tv_additional_item);
        assertEquals("Driver rules", text(rules));
        rules.performClick();
        // The first started intent that carries a URL extra is taken; its address is built from
        // the group's apiUrl, a language and the driver's licence key.
        String page = startedIntent(next -> next.getStringExtra("URL") != null).getStringExtra("URL");
        assertTrue(page, page.startsWith("https://" + state.getGroup(1).apiUrl + "/m/apps/rules/drivers.html?&lang="));
        assertTrue(page, page.endsWith("&userKey=" + state.getDriver(IVAN).licenceKey));
    }

    @Test
    public void ratingSentByTheDispatcherShows() throws Exception {
        logInToMainScreen(IVAN_PHONE, 1);
        // The rating stays invisible until the dispatcher sends one.
        assertEquals(View.INVISIBLE, app.findViewById(R.id.ll_rating_layout).getVisibility());

        dispatcher("/rating", "{\"driverId\": 101, \"mark\": 4.9, \"markCount\": 38}");

        await(() -> app.findViewById(R.id.ll_rating_layout).getVisibility() == View.VISIBLE);
        // Only the first digit is checked, so 4.9 passes whatever decimal separator the phone's
        // locale gives.
        assertTrue(text(app.findViewById(R.id.tvRating)), text(app.findViewById(R.id.tvRating)).startsWith("4"));
        assertEquals(38, state.getRating(IVAN).markCount);
    }

    @Test
    public void gpsIconOpensTheLocationInfo() throws Exception {
        logInToMainScreen(IVAN_PHONE, 1);
        app.findViewById(R.id.gpsStateImage).performClick();
        // Idling lets the dialog fragment's transaction commit before the fragment list is
        // searched.
        idle();

        Fragment shown = app.getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof LocationInfoDialog).findFirst().orElse(null);
        TextView providers = ((LocationInfoDialog) shown).getDialog().findViewById(R.id.tvLocationProviders);
        // The providers line is filled in after the dialog shows, so it is awaited before it is
        // read.
        await(() -> providers.getText().length() > 0);
        assertTrue(text(providers), text(providers).startsWith("GPS: "));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
