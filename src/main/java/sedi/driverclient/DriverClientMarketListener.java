/*
 * Listens for a dialog's OK choice, runs the base OK handling and then opens the stored market URL
 * with a VIEW intent.
 */
package sedi.driverclient;

import android.content.Intent;
import android.net.Uri;

import sedi.android.ui.UserChoiseListener;
import sedi.android.utils.LogUtil;

class DriverClientMarketListener extends UserChoiseListener {
	DriverClientMarketListener(SeDiDriverClient client, String MARKET_URL) {
		this.client = client;
		this.marketUrl = MARKET_URL;
	}
	
	@Override
	public void OnOkClick() {
		super.OnOkClick();

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
		// If no installed app can handle the URL, starting the activity throws; the error is
		// logged and the dialog flow continues.
		try {
			SeDiDriverClient.Instance.startActivity(intent);
		} catch (Exception e) {
			LogUtil.log(e);
		}
	}
	
	private final SeDiDriverClient client;
	private final String marketUrl;
}
