/*
 * Settings screen for two bourse check boxes, the map type and the navigator. init fills ordered
 * maps from display label to enum value according to the build type; initViews turns the map keys
 * into spinner items and selects the saved values. Saving maps each selected label back to its
 * enum and stores the enum name in Prefs, but choosing the Yandex navigator needs a confirmation
 * dialog first. The getters write defaults back when nothing is stored, and init must run before
 * initViews because the spinners are built from the maps.
 */
package sedi.driverclient.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.taxioptimal.driver.R;

import sedi.android.Application;
import sedi.android.fabrics.BuildTypes;
import sedi.android.navigation.MapType;
import sedi.android.navigation.NavigationSystemType;
import sedi.configuration.Prefs;

public class NewFunctionSettingActivity extends AppCompatActivity {
    private final int LAYOUT_RES_ID = R.layout.activity_new_function_setting;
    @BindView(R.id.cbMoveOnBourse)
    CheckBox cbMoveOnBourse;
    @BindView(R.id.cbShowOnBourse)
    CheckBox cbShowOnBourse;
    @BindView(R.id.spnrMapType)
    Spinner spnrMapType;
    @BindView(R.id.spnrNavigatorType)
    Spinner spnrNavigationType;

    private Unbinder mUnbinder;

    /**
     * Keys are the localized labels shown in the spinners, and LinkedHashMap keeps insertion
     * order, which becomes the spinner order. Two types with the same label would share one entry,
     * the later one overwriting.
     */
    private Map<String, MapType> mapTypes = new LinkedHashMap<>();
    private Map<String, NavigationSystemType> navigationTypes = new LinkedHashMap<>();

    public static Intent getIntent(Context context) {
        return new Intent(context, NewFunctionSettingActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LAYOUT_RES_ID);
        mUnbinder = ButterKnife.bind(this);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(R.string.Settings);
        init();
        initViews();
        // Raises the stored EASY_SETTINGS_VERSION to at least 1 on every opening; a value already
        // at 1 or above is left as is.
        if (Prefs.getInt("EASY_SETTINGS_VERSION") < 1) {
            Prefs.setValue("EASY_SETTINGS_VERSION", 1);
        }
    }

    @Override
    protected void onDestroy() {
        mUnbinder.unbind();
        super.onDestroy();
    }

    private void init() {
        // LiveTaxi builds offer only Google in both lists; other builds offer Osm and Google maps
        // and seven navigators with Yandex first.
        if (Application.isBuildType(BuildTypes.LiveTaxi)) {
            mapTypes.put(MapType.Google.getName(this), MapType.Google);
            navigationTypes.put(NavigationSystemType.Google.getName(this), NavigationSystemType.Google);
        } else {
            mapTypes.put(MapType.Osm.getName(this), MapType.Osm);
            mapTypes.put(MapType.Google.getName(this), MapType.Google);
            navigationTypes.put(NavigationSystemType.Yandex.getName(this), NavigationSystemType.Yandex);
            navigationTypes.put(NavigationSystemType.Google.getName(this), NavigationSystemType.Google);
            navigationTypes.put(NavigationSystemType.CityGuide.getName(this), NavigationSystemType.CityGuide);
            navigationTypes.put(NavigationSystemType.GeoNet.getName(this), NavigationSystemType.GeoNet);
            navigationTypes.put(NavigationSystemType.bGEO.getName(this), NavigationSystemType.bGEO);
            navigationTypes.put(NavigationSystemType.MapsMe.getName(this), NavigationSystemType.MapsMe);
            navigationTypes.put(NavigationSystemType.DublGIS.getName(this), NavigationSystemType.DublGIS);
        }
    }

    /**
     * Below API 23 there is no battery optimization check, so the result is true; on API 23 or
     * later it is true only when a PowerManager is available and reports this package as exempt.
     */
    private boolean isIgnoringOptimization() {
        boolean flag = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String packageName = getPackageName();
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            if (powerManager != null) {
                if (!powerManager.isIgnoringBatteryOptimizations(packageName))
                    flag = false;
            }
            else
                flag = false;

        }
        return flag;
    }

    private void initViews() {
        cbMoveOnBourse.setChecked(Prefs.getBool("AUTO_MOVE_BOURSE_PAGE"));
        cbShowOnBourse.setChecked(Prefs.getBool("SHOW_OFFER_WINDOW"));
        List<String> mapItems = new ArrayList<>();
        for (Map.Entry<String, MapType> item : mapTypes.entrySet()) {
            mapItems.add(item.getKey());
        }
        ArrayAdapter<String> mapTypeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, mapItems);
        mapTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnrMapType.setAdapter(mapTypeAdapter);
        MapType mapType = getMapType();
        // The saved type is selected by its label; getPosition returns -1 when that label is not
        // among the spinner items.
        spnrMapType.setSelection(mapTypeAdapter.getPosition(mapType.getName(this)));
        List<String> navigationItems = new ArrayList<>();
        for (Map.Entry<String, NavigationSystemType> item : navigationTypes.entrySet()) {
            navigationItems.add(item.getKey());
        }
        ArrayAdapter<String> navigationTypeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, navigationItems);
        navigationTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnrNavigationType.setAdapter(navigationTypeAdapter);
        NavigationSystemType type = getNavigationType();
        spnrNavigationType.setSelection(navigationTypeAdapter.getPosition(type.getName(this)));
    }

    @OnClick(R.id.btnSave)
    public void onSaveBtnClick() {
        Prefs.setValue("AUTO_MOVE_BOURSE_PAGE", cbMoveOnBourse.isChecked());
        Prefs.setValue("SHOW_OFFER_WINDOW", cbShowOnBourse.isChecked());
        // The selected label is mapped back to its enum and name() is stored, so getMapType's
        // valueOf can rebuild it; picking the label of MapType.Google stores "Google".
        Prefs.setValue("MAP_TYPE_1", mapTypes.get((String) this.spnrMapType.getSelectedItem()).name());
        NavigationSystemType type = navigationTypes.get((String) this.spnrNavigationType.getSelectedItem());
        // Yandex is not saved here; the confirmation dialog either saves it or lets the user pick
        // again.
        if (type.equals(NavigationSystemType.Yandex)) {
            showYandexConfirmationMessage(type.name());
        } else {
            Prefs.setValue("NAVIGATION_TYPE", type.name());
            finish();
        }
    }

    /**
     * Opens the system request to exempt this package from battery optimizations; the data URI has
     * the form "package:" followed by the package name.
     */
    public void onAddToWhiteListClick() {
        String packageName = getPackageName();
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + packageName));
        startActivity(intent);
    }

    private void showYandexConfirmationMessage(String navigatorType) {
        AlertDialog ad = new AlertDialog.Builder(this)
                .setMessage(R.string.yandex_navigator_limit_message)
                .setTitle(R.string.change)
                .setPositiveButton(R.string.Save, (d, i) -> {
                    Prefs.setValue("NAVIGATION_TYPE", navigatorType);
                    finish();
                })
                .setNegativeButton(R.string.change, (d, i) -> {
                    // Reopens the navigator spinner instead of saving, so the screen stays open
                    // and the previously stored navigator remains.
                    this.spnrNavigationType.performClick();
                })
                .create();
        ad.show();
    }

    /**
     * An empty stored value becomes Google and is written back, so later reads find a value. An
     * unknown stored name makes valueOf throw IllegalArgumentException.
     */
    public MapType getMapType() {
        String type = Prefs.getString("MAP_TYPE_1");
        if (type.isEmpty()) {
            type = MapType.Google.name();
            Prefs.setValue("MAP_TYPE_1", type);
        }
        return MapType.valueOf(type);
    }

    public NavigationSystemType getNavigationType() {
        String type = Prefs.getString("NAVIGATION_TYPE");
        if (type.isEmpty()) {
            // The default navigator depends on the build: Google for LiveTaxi, Yandex for the
            // rest.
            if (Application.isBuildType(BuildTypes.LiveTaxi))
                type = NavigationSystemType.Google.name();
            else
                type = NavigationSystemType.Yandex.name();
            Prefs.setValue("NAVIGATION_TYPE", type);
        }
        return NavigationSystemType.valueOf(type);
    }
}
