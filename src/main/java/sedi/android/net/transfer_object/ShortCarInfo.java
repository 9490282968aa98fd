/*
 * Stores a car's id and number as a Realm database object. All reads and writes go through the
 * realmGet$ and realmSet$ accessors of the Realm proxy interface, so a Realm-managed proxy
 * subclass can route them to the database instead of the plain fields. copy() builds a fresh
 * object from those accessors.
 */
package sedi.android.net.transfer_object;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.sedi_android_net_transfer_object_ShortCarInfoRealmProxyInterface;

public class ShortCarInfo extends RealmObject
		implements sedi_android_net_transfer_object_ShortCarInfoRealmProxyInterface {

	public int CarID;
	public String CarNumber;

	public ShortCarInfo() {
		// A Realm-generated proxy must receive its object context before any accessor is used.
		if (this instanceof RealmObjectProxy) {
			((RealmObjectProxy) this).realm$injectObjectContext();
		}
	}

	public ShortCarInfo(int carID, String carNumber) {
		if (this instanceof RealmObjectProxy) {
			((RealmObjectProxy) this).realm$injectObjectContext();
		}
		// Uses the setters rather than direct field writes, so a proxy subclass can intercept
		// them.
		realmSet$CarID(carID);
		realmSet$CarNumber(carNumber);
	}

	public ShortCarInfo copy() {
		// Reads through the getters, so the result is a new object that holds the current values
		// whether this one is managed or not.
		return new ShortCarInfo(realmGet$CarID(), realmGet$CarNumber());
	}

	@Override
	public int realmGet$CarID() {
		return CarID;
	}

	@Override
	public String realmGet$CarNumber() {
		return CarNumber;
	}

	@Override
	public void realmSet$CarID(int carID) {
		CarID = carID;
	}

	@Override
	public void realmSet$CarNumber(String carNumber) {
		CarNumber = carNumber;
	}

}
