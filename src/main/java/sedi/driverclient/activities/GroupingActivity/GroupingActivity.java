/*
 * Hosts one of two screens, a user-centre page or a help page, picked by a string extra that
 * callers set through getIntent. onCreate reads that extra and swaps the matching fragment into
 * the layout's fragment container. The home button closes the activity. attachBaseContext wraps
 * the context with the language stored in preferences before any layout is inflated.
 */
package sedi.driverclient.activities.GroupingActivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import ru.taxioptimal.driver.R;

import sedi.android.utils.MyContextWrapper;
import sedi.configuration.Prefs;
import sedi.driverclient.activities.base_activity.BaseActivity;

public class GroupingActivity extends BaseActivity
{
   public static final int LAYOUT = R.layout.activity_grouping;

   /**
    * Extra key that getIntent writes and onCreate reads, so both must use this same constant.
    */
   private static final String START_FRAGMENT = "START_FRAGMENT";
   /**
    * Accepted values for START_FRAGMENT; onCreate compares them ignoring case, so "help" also
    * selects HelpFragment.
    */
   public static final String USER_CENTER = "USER_CENTER";
   public static final String HELP = "HELP";

   public static Intent getIntent(Context context, String startFragment)
   {
      Intent intent = new Intent(context, GroupingActivity.class);
      intent.putExtra(START_FRAGMENT, startFragment);
      return intent;
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      updateLocale();
      setContentView(LAYOUT);
      updateBackButton(true);

      Fragment fragment = null;

      Intent intent = getIntent();
      if (intent != null
            && getIntent().getExtras() != null
            && getIntent().getExtras().containsKey(START_FRAGMENT))
      {
         // A missing extra or any value other than USER_CENTER or HELP leaves fragment null, and
         // the container then stays empty.
         String startFragment = getIntent().getStringExtra(START_FRAGMENT);
         if (startFragment != null && startFragment.equalsIgnoreCase(USER_CENTER))
         {
            fragment = new UserCenterFragment();
         }

         if (startFragment != null && startFragment.equalsIgnoreCase(HELP))
         {
            fragment = new HelpFragment();
         }
      }

      if (fragment != null)
      {
         // replace puts exactly the chosen fragment into R.id.fragment, dropping whatever the
         // container held before.
         getSupportFragmentManager()
               .beginTransaction()
               .replace(R.id.fragment, fragment)
               .commit();
      }
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      if (item.getItemId() == android.R.id.home)
      {
         finish();
         return true;
      }
      return super.onOptionsItemSelected(item);
   }

   @Override
   protected void attachBaseContext(Context context) {
      // Runs before onCreate, so the locale from the LANGUAGE preference applies to every resource
      // this activity loads.
      super.attachBaseContext(MyContextWrapper.wrap(context, Prefs.getString("LANGUAGE")));
   }
}
