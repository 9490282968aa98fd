/*
 * Base for the app's screens. On creation it keeps the screen on, applies the saved language,
 * points MessageBox at itself and records itself in the static Instance; onResume sets Instance
 * again, so it tracks the latest created or resumed screen. onResume and onPause toggle
 * Application.PAUSE_NOW, and on resume NotificationHelper is created if needed and told the
 * driver's status when it changed. The LANGUAGE preference is applied both in attachBaseContext
 * and in updateLocale; the remaining methods handle the action bar title, the back button and the
 * soft keyboard.
 */
package sedi.driverclient.activities.base_activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

import javax.annotation.Nullable;

import sedi.android.Application;
import sedi.android.consts.DriverStatus;
import sedi.android.objects.Driver;
import sedi.android.orders.OrderManager;
import sedi.android.ui.MessageBox;
import sedi.android.utils.MyContextWrapper;
import sedi.configuration.Prefs;
import sedi.driverclient.NotificationHelper;

public class BaseActivity extends AppCompatActivity {
  public static BaseActivity Instance;
  private ActionBar supportActionBar;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Keeps the display awake while this activity's window is shown.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    super.onCreate(savedInstanceState);
    // Applied after super.onCreate, when the activity's resources are available to update.
    updateLocale();
    initBaseUiComponents();
    Instance = this;
    this.supportActionBar = getSupportActionBar();
  }

  /**
   * Same setup as onCreate(Bundle) except that updateLocale is not called; the isCustom flag
   * itself is not read.
   */
  public void onCreate(Bundle savedInstanceState, boolean isCustom) {
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    super.onCreate(savedInstanceState);
    initBaseUiComponents();
    Instance = this;
    this.supportActionBar = getSupportActionBar();
  }

  /**
   * Does nothing when the theme provides no action bar, since supportActionBar is then null; it is
   * captured only once, in onCreate.
   */
  public void updateBackButton(Boolean show) {
    if (supportActionBar != null) {
      supportActionBar.setDisplayShowHomeEnabled(show);
      supportActionBar.setDisplayHomeAsUpEnabled(show);
    }
  }

  private void initBaseUiComponents() {
    MessageBox.setFormContext(this);
  }

  /**
   * Shows the icon and title without the up arrow; both arguments are resource ids.
   */
  public void updateTitleInfo(int iconRes, int titleRes) {
    if (supportActionBar != null) {
      supportActionBar.setDisplayHomeAsUpEnabled(false);
      supportActionBar.setDisplayShowHomeEnabled(true);
      supportActionBar.setIcon(iconRes);
      supportActionBar.setTitle(titleRes);
    }
  }

  /**
   * A null iconRes leaves the current icon in place while the up arrow is shown.
   */
  public void updateTitleInfoWithBack(@Nullable Integer iconRes, int titleRes) {
    if (supportActionBar != null) {
      supportActionBar.setDisplayHomeAsUpEnabled(true);
      supportActionBar.setDisplayShowHomeEnabled(true);
      if (iconRes != null) supportActionBar.setIcon(iconRes);
      supportActionBar.setTitle(titleRes);
    }
  }

  /**
   * Needs a focused view because its window token is what the input method closes against; with no
   * focus nothing happens.
   */
  public void hideKeyboard() {
    View focusedView = getCurrentFocus();
    if (focusedView != null) {
      ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
          .hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    Instance = this;
    // PAUSE_NOW is false while a screen is in the foreground and set back to true in onPause.
    Application.PAUSE_NOW = false;
    initBaseUiComponents();
    // Creates the helper from the application context when none exists, before the calls below use
    // getInstance().
    if(NotificationHelper.getInstance() == null) {
      NotificationHelper.with(getApplicationContext());
    }
    // Only pushes a status notification when none was recorded yet or the recorded status differs
    // from OrderManager's current one; the text depends on that status and on whether the driver
    // is an evacuator type.
    if (NotificationHelper.getInstance().getLastClientStatus() == null ||
        NotificationHelper.getInstance().getLastClientStatus() != OrderManager.getInstance().getCurrentStatus()) {
      NotificationHelper
          .getInstance()
          .minimaiseApp(DriverStatus.toString(OrderManager.getInstance().getCurrentStatus(), Driver.me().isEvacuatorType()));
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    Application.PAUSE_NOW = true;
  }

  public void startNewActivity(Class cls) {
    startActivity(new Intent(this, cls));
  }

  /**
   * Method sets app locale according to setup preferences
   */
  public void updateLocale() {
    // Any failure is printed and ignored, leaving the locale unchanged.
    try {
      Resources res = getResources();
      DisplayMetrics dm = res.getDisplayMetrics();
      Configuration conf = res.getConfiguration();
      String appLocale = Prefs.getString("LANGUAGE");
      // The stored LANGUAGE value is used directly as the Locale's language code.
      conf.locale = new Locale(appLocale);
      res.updateConfiguration(conf, dm);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public void closeActivity(Activity act) {
    act.finish();
  }

  /**
   * Wraps the application context, not this activity, with the saved language.
   */
  public Context getMyContext() {
      String language = Prefs.getString("LANGUAGE");
      return MyContextWrapper.wrap(Application.getContext(), language);
  }

  @Override
  protected void attachBaseContext(Context newBase) {
    // Runs before onCreate, so even the first layout inflation uses the chosen language.
    super.attachBaseContext(MyContextWrapper.wrap(newBase, Prefs.getString("LANGUAGE")));
  }
}
