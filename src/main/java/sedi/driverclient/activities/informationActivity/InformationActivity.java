/*
 * Shows a dialog-sized info screen with the device model, Android version, active network type,
 * app version and server address. When the driver is fully authorized, it adds the driver id, a
 * masked user key, name, car and balance. onCreate sizes the window, reads the authorization flag,
 * gathers every value into string fields, finds the views, then writes the texts and sets
 * listeners. The flag must be read before gathering, because driver values are collected only when
 * it is true. The close button finishes the screen; the other button starts an update check.
 */
package sedi.driverclient.activities.informationActivity;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import ru.taxioptimal.driver.R;

import sedi.android.Application;
import sedi.android.fabrics.BuildTypes;
import sedi.android.objects.Driver;
import sedi.android.utils.LogUtil;
import sedi.android.utils.MyContextWrapper;
import sedi.android.utils.Utils;
import sedi.configuration.Prefs;
import sedi.driverclient.SeDiDriverClient;
import sedi.driverclient.UpdateChecker;
import sedi.driverclient.activities.base_activity.BaseActivity;

public class InformationActivity extends BaseActivity {

	private String mDeviceModel;
	private String mOsVer;
	private String mConnectionType;
	private String mAppVersion;
	private String mServerName;

	private String mUserKey;
	private String mDriverId;
	private String mDriverName;
	private String mDriverCar;
	private String mDriverBalance;

	private Button btnCheckUpdate, btnClose;
	private TextView tvPhoneModel, tvAndroidVersion, tvConnectionType, tvAppVersion, tvServerName;

	private TextView tvDriverId, tvUserKey, tvDriverFullName, tvDriverCar, tvBalance;
	private LinearLayout linearLayout;

	private Boolean mIsAuthUser = false;

	private EventHandler eventHandler = new EventHandler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_information);

		// Makes the window full width, with a height that wraps its content.
		windowConfigure();

		mIsAuthUser = SeDiDriverClient.IsFullAuthorized;

		updateUserDeviceInfo();

		initUiElements();
		setData();
	}

	private void windowConfigure()
	{
		WindowManager.LayoutParams params = this.getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		this.getWindow().setAttributes(params);
	}

	private void setData()
	{
		String versionAddInfo = "";
		// Any build type other than SeDi appends its enum name, upper-cased and in parentheses,
		// after the version text.
		if(! Application.BUILD_TYPE.equals(BuildTypes.SeDi))
			versionAddInfo = String.format("(%s)", Application.BUILD_TYPE.name().toUpperCase());

		tvPhoneModel.setText(getString(R.string.Device_) + " " + mDeviceModel);

		// In a right-to-left locale, this line is laid out left-to-right while its text direction
		// stays right-to-left.
		if(getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
			tvAndroidVersion.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
			tvAndroidVersion.setTextDirection(View.TEXT_DIRECTION_RTL);
		}

		tvAndroidVersion.setText("Android:  " + mOsVer);
		tvConnectionType.setText(getString(R.string.ConnectionType_) + " " + mConnectionType);
		tvAppVersion.setText(getString(R.string.AppVersion) + " " + mAppVersion + versionAddInfo);
		tvServerName.setText(getString(R.string.ServerName) + " " + mServerName);
		// The server name is hidden when USE_SHORT_SETTINGS is true.
		tvServerName.setVisibility(Prefs.getBool("USE_SHORT_SETTINGS") ? View.GONE : View.VISIBLE);

		// The driver block is hidden for users who aren't authorized, whose driver fields were
		// never filled.
		linearLayout.setVisibility(!mIsAuthUser ? View.GONE : View.VISIBLE);

		if (mIsAuthUser) {
			tvDriverId.setText(getString(R.string.YouId) + " " + mDriverId);
			// The key text is parsed as HTML, so any markup in the string resource is rendered.
			tvUserKey.setText(Html.fromHtml(getString(R.string.YouUserKey) + " " + mUserKey),
					TextView.BufferType.SPANNABLE);
			tvDriverFullName.setText(getString(R.string.Fio_) + " " + mDriverName);
			tvDriverCar.setText(getString(R.string.Auto_) + " " + mDriverCar);
			tvBalance.setText(getString(R.string.BalanceCredit_) + " " + mDriverBalance);
		}

		btnClose.setOnClickListener(eventHandler);
		btnCheckUpdate.setOnClickListener(eventHandler);
	}

	private void initUiElements()
	{
		tvPhoneModel = (TextView) findViewById(R.id.si_tvPhoneModel);
		tvAndroidVersion = (TextView) findViewById(R.id.si_tvAndroidVersion);
		tvConnectionType = (TextView) findViewById(R.id.si_tvConnectionType);
		tvAppVersion = (TextView) findViewById(R.id.si_tvAppVersion);
		tvServerName = (TextView) findViewById(R.id.si_tvServerName);
		linearLayout = (LinearLayout) findViewById(R.id.si_llAuthInfo);
		tvDriverId = (TextView) findViewById(R.id.si_tvDriverId);
		tvUserKey = (TextView) findViewById(R.id.si_tvUserKey);
		tvDriverCar = (TextView) findViewById(R.id.si_tvDriverCar);
		tvDriverFullName = (TextView) findViewById(R.id.si_tvDriverFullName);
		tvBalance = (TextView) findViewById(R.id.si_tvBalance);
		btnClose = (Button) findViewById(R.id.si_btnClose);
		btnCheckUpdate = (Button) findViewById(R.id.si_btnCheckUpdate);
	}

	// Masks characters 10..29 of the user key with '*'
	private String transformUserKey()
	{
		// Example: a 32-character key keeps characters 0–9 and 30–31 and masks the 20 in between;
		// a key of 10 or fewer characters comes back unchanged. The field is overwritten as a side
		// effect.
		char[] srcArray = mUserKey.toCharArray();
		mUserKey = "";
		for (int i = 0; i < srcArray.length; i++)
		{
			if (i > 9 && i < 30) {
				mUserKey += String.valueOf("*");
			} else {
				mUserKey += String.valueOf(srcArray[i]);
			}
		}
		return mUserKey;
	}

	@SuppressWarnings("Duplicates")
    private void updateUserDeviceInfo(){
        // Any exception is logged and ends gathering, leaving the fields that come after it null.
        try{
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

			mDeviceModel = Build.BRAND + " " + Build.MODEL;
			mOsVer = Build.VERSION.RELEASE;

			// With no active network the connection type is left empty.
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			mConnectionType = activeNetwork != null ? activeNetwork.getTypeName() : "";

			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			mAppVersion = packageInfo.versionName;

			mServerName = Utils.getServerAdress(getApplicationContext(), true);

			if (mIsAuthUser)
            {
                mDriverId = String.valueOf(Driver.me().getDriverId());

                mUserKey = Driver.me().getLicense();
                // An empty or null license is left as it is, without masking.
                if (!TextUtils.isEmpty(mUserKey)) {
                    mUserKey = transformUserKey();
                }

                mDriverName = Driver.me().getNameInfo().getName();
                mDriverCar = Driver.me().getCarInfo().realmGet$CarNumber();

				// Only "en" shows balance and credit, for example "12.50 / 100.00"; any other
				// language shows just the balance, formatted with Locale.ROOT so it always uses a
				// '.' decimal point.
				switch (Prefs.getString("LANGUAGE").toLowerCase())
				{
					case "en":
						mDriverBalance = String.format(Locale.ENGLISH, "%.2f / %.2f", Driver.me().getBalance(),
								Driver.me().getCredit());
						break;
					default:
						mDriverBalance = String.format(Locale.ROOT, "%.2f", Driver.me().getBalance());
				}
            }
        }catch(Exception e){
            LogUtil.log(LogUtil.ERROR, e.getMessage());
        }
    }

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(MyContextWrapper.wrap(newBase, Prefs.getString("LANGUAGE")));
	}

	private class EventHandler implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			// Both buttons share this one listener, which dispatches on the view id.
			if (v.getId() == R.id.si_btnClose)
			{
				finish();
			}
			else if (v.getId() == R.id.si_btnCheckUpdate)
			{
				// Each click creates a new checker and starts it.
				new UpdateChecker(InformationActivity.this).showMessage(true).start();
			}
		}
	}
}
