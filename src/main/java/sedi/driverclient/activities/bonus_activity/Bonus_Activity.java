/*
 * Shows the driver's bonus information screen. It inflates the layout, enables the up button, and
 * fills one text view with the bonus string formatted with Driver.me().getDriverBonus(). For
 * Hebrew locale codes the text is left empty instead. Any exception during creation is printed and
 * swallowed, leaving the screen partly set up.
 */
package sedi.driverclient.activities.bonus_activity;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import ru.taxioptimal.driver.R;

import sedi.android.objects.Driver;
import sedi.android.utils.MyContextWrapper;
import sedi.configuration.Prefs;

public class Bonus_Activity extends AppCompatActivity {
  private static final int LAYOUT = R.layout.actvt_driver_bonus_information;

  private TextView mTextView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    try {
      super.onCreate(savedInstanceState);
      setContentView(LAYOUT);

      mTextView = (TextView) findViewById(R.id.tv_bonus_information);
      final ActionBar supportActionBar = getSupportActionBar();

      if (supportActionBar != null) {
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setDisplayShowHomeEnabled(true);
        supportActionBar.setHomeButtonEnabled(true);
      }

      String appLocale = Prefs.getString("LANGUAGE");
      // Hebrew can be reported under either code, so both are matched, ignoring case.
      if (appLocale.equalsIgnoreCase("he") || appLocale.equalsIgnoreCase("iw")) {
        mTextView.setText("");
      } else {
        mTextView.setText(
            String.format(
                getResources().getString(R.string.tv_bonus_info_main),
                Driver.me().getDriverBonus()
            )
        );
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  @Override
  protected void attachBaseContext(Context newBase) {
    // Applies the saved language before any layout is inflated.
    super.attachBaseContext(MyContextWrapper.wrap(newBase, Prefs.getString("LANGUAGE")));
  }
}
