/*
 * Compares the installed version name with the one scraped from the Play Store listing page and,
 * if the store's is newer, offers to open the store. start runs the check in an AsyncTask once the
 * saved NEXT_UPDATE_TIME has passed, or always after showMessage(true). With that flag set, a
 * progress dialog shows during the check and an alert reports when no update is found. The
 * constructor reads package info; if the package is not found, mPackageInfo stays null.
 */
package sedi.driverclient;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;

import javax.net.ssl.SSLHandshakeException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import ru.taxioptimal.driver.R;

import sedi.android.ui.AlertMessage;
import sedi.android.ui.CustomProgressDialog;
import sedi.android.ui.MessageBox;
import sedi.android.ui.UserChoiseListener;
import sedi.android.utils.LogUtil;
import sedi.configuration.Prefs;

public class UpdateChecker {
	/**
	 * The market: scheme opens the store app; the https form below is both the fallback and the
	 * page fetched for scraping.
	 */
	private final String MARKET_URI = "market://details?id=";
	private final String MARKET_URL = "https://play.google.com/store/apps/details?id=";
	
	public UpdateChecker(Context context) {
		
		try {
			mContext = context;
			mApplicationInfo = mContext.getApplicationContext().getApplicationInfo();
			mPackageInfo = mContext.getPackageManager().getPackageInfo(mApplicationInfo.packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.log(e);
		}
	}
	
	/**
	 * Returns this so the call chains directly into start.
	 */
	public UpdateChecker showMessage(boolean show) {
		mNeedShowMessage = show;
		
		return this;
	}
	
	public void start() {
		// An explicit check ignores the schedule; otherwise the check waits until the stored time
		// has passed.
		if (Prefs.getLong("NEXT_UPDATE_TIME") <= System.currentTimeMillis() || mNeedShowMessage) {
			new UpdateAppTask().execute();
		}
	}
	
	private class UpdateAppTask extends AsyncTask<Void, Void, Boolean> {
		private CustomProgressDialog dialog;

    	@Override
		protected void onPreExecute() {
    		super.onPreExecute();
    		
    		// Automatic checks show no progress dialog, so dialog stays null and onPostExecute
    		// skips dismissing it.
    		if (mNeedShowMessage) {
    			dialog = new CustomProgressDialog(mContext, mContext.getString(R.string.Check));
    			dialog.show();
    		}
    	}
    	
		@Override
		protected Boolean doInBackground(Void... params) {
			return sendUpdateRequest();
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			if(dialog != null) {
				dialog.dismiss();
			}

			// False covers both "no newer version" and any failure to fetch or parse, so an
			// explicit check reports the latest version even after a network error.
			if (!result) {
				if (mNeedShowMessage) {					
					AlertMessage.show(mContext, mContext.getString(R.string.used_latest_version));
				}
				return;
			}
			
			String message = mContext.getString(R.string.msg_NewVersionNotification);
			String appName = (String) mContext.getPackageManager().getApplicationLabel(mApplicationInfo);
			
			MessageBox.show(mContext, 
					String.format(message, appName), 
					mContext.getString(R.string.HasUpdate),
                    new UserChoiseListener() {
                        @Override
                        public void OnOkClick() {
                            super.OnOkClick();

                            try {
                                // If the market: intent cannot be started, for example with no
                                // store app installed, the https page is opened instead.
                                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_URI + mPackageInfo.packageName)));
                            } catch (Exception e) {
                                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_URL + mPackageInfo.packageName)));
                            }
                        }

                        @Override
                        public void onCancelClick() {
                            super.onCancelClick();
                        }
                    },
					true,
					new int[] {
						R.string.Update,
						R.string.No
					});
			
			// Postpones the next automatic check by 1000*60*60 = 3,600,000 ms, one hour. This runs
			// only when the prompt is shown, so after a "no update" result the schedule is
			// unchanged.
			Prefs.setValue("NEXT_UPDATE_TIME", System.currentTimeMillis() + (1000*60*60));
		}
		
		private boolean sendUpdateRequest() {
			try {
				String currentVersion = mPackageInfo.versionName;

				// Fetches the English listing with a 30-second timeout and a desktop user agent,
				// then takes the first element matching a CSS path into the page layout. If
				// nothing matches, the method returns false.
				Element versionElement = Jsoup.connect(MARKET_URL + mPackageInfo.packageName + "&hl=en")
						.timeout(30000)
			            .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
			            .referrer("http://www.google.com")
			            .get()
						.select("div#fcxH9b div:nth-child(4) > span > div > span")
			            .first();
				
				if (versionElement == null) {
					return false;
				}

				String latestVersion = versionElement.ownText();

				// Versions compare part by part as numbers, for example 2.9 < 2.10 means an update.
				// A part that does not start with digits counts as 0.
				return isNewer(currentVersion, latestVersion);
			} catch (SSLHandshakeException ex) {
				// Handshake failures log only their message at info level; every other exception
				// is logged in full.
				LogUtil.log(LogUtil.INFO, ex.getMessage());
			} catch (Exception ex) {
				LogUtil.log(ex);
			}
			return false;
		}
		
		/**
		 * The shorter version is padded with zeros. For example, current 1.2 against latest 1.2.1
		 * compares 0 with 1 at the third part and returns true, while 1.3 against 1.2.9 returns
		 * false at the second part. Equal versions return false.
		 */
		private boolean isNewer(String current, String latest) {
			String[] c = current.trim().split("\\.");
			String[] l = latest.trim().split("\\.");
			for (int i = 0; i < Math.max(c.length, l.length); i++) {
				int a = i < c.length ? part(c[i]) : 0;
				int b = i < l.length ? part(l[i]) : 0;
				if (a != b) {
					return a < b;
				}
			}
			return false;
		}

		private int part(String txt) {
			// Cuts everything from the first non-digit, so "12-rc" gives 12. A digit run too large
			// for an int makes parseInt throw, which sendUpdateRequest turns into false.
			String digits = txt.trim().replaceAll("\\D.*", "");
			return digits.isEmpty() ? 0 : Integer.parseInt(digits);
		}
    }
	
	/**
	 * All four fields below are set in the constructor or by showMessage and are read by the task
	 * on both threads.
	 */
	private Context mContext;
	private ApplicationInfo mApplicationInfo;
	private PackageInfo mPackageInfo;
	private boolean mNeedShowMessage = false;
}
