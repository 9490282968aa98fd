/*
 * Pairs a device user account with a car record for the cache, and can render the pair as JSON.
 */
package sedi.android.objects;

import com.google.gson.Gson;

import sedi.android.net.transfer_object.ShortCarInfo;
import sedi.driverclient.realm_db.data.DeviceUserAccount;

/**
 * Данные, хранимые в кэше.
 */
public class SessionCacheData {

	private DeviceUserAccount mUserAccount;
	private ShortCarInfo mCarInfo;

	public SessionCacheData(DeviceUserAccount userAccount, ShortCarInfo carInfo) {
		mUserAccount = userAccount;
		mCarInfo = carInfo;
	}

	public DeviceUserAccount getUserAccount() {
		return mUserAccount;
	}

	public ShortCarInfo getCarInfo() {
		return mCarInfo;
	}

	public String getDataAsJson(Gson g) {
		// Returns an empty string when no Gson instance is given; otherwise Gson serializes this
		// object's two fields.
		if (g == null) {
			return "";
		}
		return g.toJson(this);
	}
}
