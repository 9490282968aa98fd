package sedi.driverclient.activities.settings;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ru.taxioptimal.driver.R;

import sedi.driverclient.SeDiDriverClient;
import sedi.driverclient.activities.base_activity.BaseActivity;

/**
 * Settings: a first page listing the setting groups. Each group opens as a fragment on the back
 * stack, and the fragments pop themselves after saving, which brings the first page back.
 */
public class SettingActivity extends BaseActivity {
    private View mSettingsMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // Keeps the saved-driver chooser from popping up over the settings.
        SeDiDriverClient.IsShowSettingForm = true;

        mSettingsMenu = findViewById(R.id.llSettingsMenu);
        findViewById(R.id.btnSoundSettings).setOnClickListener(v -> showPage(new FragmentSettingSound()));
        findViewById(R.id.btnOtherSettings).setOnClickListener(v -> showPage(new FragmentSettingOther()));

        getSupportFragmentManager().addOnBackStackChangedListener(this::updateFirstPage);
        updateFirstPage();
    }

    private void showPage(Fragment page) {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.flSettingPage, page)
                .addToBackStack(null)
                .commit();
    }

    /**
     * The first page shows only while no setting group is open; the groups set their own title.
     */
    private void updateFirstPage() {
        boolean firstPage = getSupportFragmentManager().getBackStackEntryCount() == 0;
        mSettingsMenu.setVisibility(firstPage ? View.VISIBLE : View.GONE);
        if (firstPage)
            updateTitleInfoWithBack(R.drawable.ic_white_settings, R.string.Settings);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            FragmentManager manager = getSupportFragmentManager();
            if (manager.getBackStackEntryCount() > 0)
                manager.popBackStack();
            else
                finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        SeDiDriverClient.IsShowSettingForm = false;
        super.onDestroy();
    }
}
