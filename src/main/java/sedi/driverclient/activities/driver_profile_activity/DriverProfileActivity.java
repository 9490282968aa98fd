/*
 * Shows the driver's profile in a tabbed pager, loads it from the server in the background when
 * the screen is created, and pushes it to each page. It also saves the profile back from the
 * options menu. Pages take part through two callbacks: DriveProfileListener receives the loaded
 * profile, and ProfileChangeListener fills a fresh profile on save and may return an ErrorResult
 * that stops the save. Errors appear in a non-cancelable dialog whose buttons depend on the error
 * code. Image uploads go to an upload service, with a URL built from the image type.
 */
package sedi.driverclient.activities.driver_profile_activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.Locale;

import ru.taxioptimal.driver.R;

import sedi.android.async.MyAsyncTask.AsyncJob;
import sedi.android.http_server_client.HttpServerManager;
import sedi.android.http_server_client.WebServerCommand;
import sedi.android.http_server_client.new_api_connector.RequestParams;
import sedi.android.http_server_client.tansfer_objects.DriverProfile;
import sedi.android.http_server_client.tansfer_objects.ErrorResult;
import sedi.android.http_server_client.tansfer_objects.ProfilePhotoType;
import sedi.android.objects.Driver;
import sedi.android.ui.AlertMessage;
import sedi.android.utils.LogUtil;
import sedi.android.utils.MyContextWrapper;
import sedi.configuration.Prefs;
import sedi.driverclient.dialogs.PhoneConfirmationDialog;
import sedi.driverclient.services.FileUploadService;

public class DriverProfileActivity extends AppCompatActivity {

    public static final int LAYOUT = R.layout.activity_driver_profile;

    @BindView(R.id.vpView)
    ViewPager vpView;

    @BindView(R.id.tlTabs)
    TabLayout mTabLayout;

    private Unbinder mUnbinder;

    private DriverProfilePageAdapter mProfilePageAdapter;
    private DriverProfile mDriverProfile;

    /**
     * Factory for the intent that opens this screen; the caller is responsible for starting it.
     */
    public static Intent getIntent(Context context){
        return new Intent(context, DriverProfileActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The locale is applied before setContentView so that the layout inflates with strings in
        // the saved language.
        updateLocale();
        setContentView(LAYOUT);
        updateTitleBar();

        // ButterKnife assigns vpView and mTabLayout here; both are null before this call, so the
        // pager setup below must come after it.
        mUnbinder = ButterKnife.bind(this);

        PagerAdapter adapter = getAdapter();
        vpView.setAdapter(adapter);
        // Setting the offscreen limit to the page count keeps every page attached rather than
        // destroyed when it scrolls out of view.
        vpView.setOffscreenPageLimit(adapter.getCount());

        mTabLayout.setupWithViewPager(vpView);

        // The load starts only after the adapter exists, because its success callback walks
        // mProfilePageAdapter.
        getDriverProfile();
    }


    private void updateLocale(){
        try {
            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();

            // The language code comes from the "LANGUAGE" preference; any failure is only printed,
            // and the current locale stays.
            String language = Prefs.getString("LANGUAGE");
            conf.locale = new Locale(language);
            res.updateConfiguration(conf, dm);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateTitleBar(){
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.driver_profile);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    /**
     * Creates the adapter and stores it in mProfilePageAdapter, which sendDataToListener,
     * saveProfile and resetPhone later iterate; it holds a single page.
     */
    public PagerAdapter getAdapter() {
        mProfilePageAdapter = new DriverProfilePageAdapter(getSupportFragmentManager());
        mProfilePageAdapter.addPage(getString(R.string.driver_data), DriverInfoFragment.getInstance());

        return mProfilePageAdapter;
    }

    /**
     * Runs the request off the UI thread behind a progress dialog; a failure is wrapped as
     * ConnectedError, so the dialog offers Repeat, which calls this method again, or Close.
     */
    public void getDriverProfile() {
        new AsyncJob.Builder<DriverProfile>()
                .withProgress(this, R.string.WaitingServerResponce)
                .doWork(() -> HttpServerManager.GetInstance().getDriverProfile())
                .onSuccess(driverProfile -> {
                    mDriverProfile = driverProfile;
                    sendDataToListener();
                })
                .onFailure(e -> showErrorAlertDialog(null, new ErrorResult(ErrorResult.ErrorCodes.ConnectedError, e.getMessage())))
                .buildAndExecute();
    }

    /**
     * Each page is cast to DriveProfileListener; a page that doesn't implement it throws, the
     * exception is logged, and the loop continues with the next page.
     */
    private void sendDataToListener() {
        for (int i = 0; i < mProfilePageAdapter.getCount(); i++) {
            try {
                ((DriveProfileListener) mProfilePageAdapter.getItem(i)).onProfileReceive(mDriverProfile);
            }catch(Exception e){
                LogUtil.log(e);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the bound view fields; the binding throws IllegalStateException if unbind runs a
        // second time.
        mUnbinder.unbind();
        super.onDestroy();
    }

    public void sendToServer(ProfilePhotoType type, File file) {
        // Uses the driver's license as the upload credential when the account id is positive, and
        // otherwise the stored web server key.
        String licenseOrKey = Driver.me().getAccountId() > 0
                ? Driver.me().getLicense()
                : Prefs.getString("WEB_SERVER_KEY");

        RequestParams rp = new RequestParams();
        rp.add("imageType", type.name());

        // Only the two taxi licence image types carry the car number as an extra parameter.
        if(type.equals(ProfilePhotoType.DriverTaxiLicence) || type.equals(ProfilePhotoType.DriverTaxiLicenceBack))
            rp.add("carNumber", Driver.me().getCarInfo().realmGet$CarNumber());

        FileUploadService.startUploadImage(this,
                licenseOrKey,
                HttpServerManager.GetInstance().getWebConnector().getUrlAsString(WebServerCommand.SetImage, rp),
                Uri.fromFile(file));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_driver_profile, menu);

        // An item with a custom action view doesn't reach onOptionsItemSelected by itself, so each
        // action view gets a click listener that forwards to it.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            View view = item.getActionView();

            if (view != null)
                view.setOnClickListener(v -> onOptionsItemSelected(item));
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                return true;
            }

            // After saveProfile the break falls through to the super call, so save also returns
            // the superclass result.
            case R.id.menu_item_save:

                saveProfile();

                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds an empty profile that each ProfileChangeListener page fills in adapter order; the
     * first non-null ErrorResult stops the loop and is shown with the partly filled profile.
     * Otherwise the profile is sent, and it replaces mDriverProfile only when the server returns
     * true; a false result shows nothing.
     */
    public void saveProfile(){
        DriverProfile profile = new DriverProfile();
        ErrorResult errorResult = null;
        Fragment fragment;

        for(int i=0; i < mProfilePageAdapter.getCount(); i++){
            fragment = mProfilePageAdapter.getItem(i);
            if(fragment instanceof ProfileChangeListener){
                errorResult = ((ProfileChangeListener)fragment).onProfileSave(profile);
                if(errorResult != null)
                    break;
            }
        }
        if(errorResult != null){
            showErrorAlertDialog(profile, errorResult);
        }else{
            new AsyncJob.Builder<Boolean>()
                    .withProgress(this, R.string.msg_SetProfile)
                    .doWork(() -> HttpServerManager.GetInstance().setDriverProfile(profile))
                    .onSuccess(r -> {
                        if(!r)
                            return;

                        mDriverProfile = profile;
                        Toast.makeText(this, R.string.success_save, Toast.LENGTH_SHORT).show();
                    })
                    .onFailure(e -> AlertMessage.show(this, e.getMessage()))
                    .buildAndExecute();
        }
    }

    private void showErrorAlertDialog(DriverProfile profile, ErrorResult errorResult){
        // A Hide code suppresses the dialog entirely.
        if(errorResult.getErrorCode().equals(ErrorResult.ErrorCodes.Hide))
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(errorResult.getMessage());

        if (errorResult.getErrorCode().equals(ErrorResult.ErrorCodes.CheckPhone)) {
            // Check opens PhoneConfirmationDialog with the phone being saved; after confirmation
            // the phone is stored in mDriverProfile and the save runs again. Cancel resets the
            // phone on each page and also saves again.
            builder.setPositiveButton(R.string.Check, (dialog1, which) -> new PhoneConfirmationDialog(this, profile.getPhone(), phone -> {mDriverProfile.setPhone(phone);saveProfile();}).show());
            builder.setNegativeButton(R.string.Cancel, (dialog1, which) -> {resetPhone(); saveProfile();});
        }else if(errorResult.getErrorCode().equals(ErrorResult.ErrorCodes.ConnectedError)){
            builder.setPositiveButton(R.string.Repeat, (dialog1, which) -> {getDriverProfile();});
            builder.setNegativeButton(R.string.Close, (dialog1, which) -> {finish();});
        }else{
            builder.setPositiveButton(R.string.Ok, null);
        }

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * A failure on one page is logged so that the other pages are still reset.
     */
    private void resetPhone(){
        for (int i = 0; i < mProfilePageAdapter.getCount(); i++) {
            try {
                Fragment fragment = mProfilePageAdapter.getItem(i);
                if(fragment instanceof ProfileChangeListener)
                    ((ProfileChangeListener) fragment).onResetPhone();
            }catch(Exception e){
                LogUtil.log(e);
            }
        }
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the saved language, alongside the resource update in
        // updateLocale.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, Prefs.getString("LANGUAGE")));
    }

    /**
     * Because it extends DriveProfileListener, a page implementing this also receives the loaded
     * profile.
     */
    public interface ProfileChangeListener extends DriveProfileListener{
        ErrorResult onProfileSave(DriverProfile profile);
        void onResetPhone();
    }

    public interface DriveProfileListener{
        void onProfileReceive(DriverProfile profile);
    }
}
