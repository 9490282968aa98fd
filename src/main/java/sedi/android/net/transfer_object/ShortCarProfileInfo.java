/*
 * Car id and number, set only by the constructor and exposed by getters, with getId returning
 * CarID.
 */
package sedi.android.net.transfer_object;

public class ShortCarProfileInfo {
	int CarID;
	String CarNumber;

	public ShortCarProfileInfo() {
	}

	public ShortCarProfileInfo(int carID, String carNumber) {
		CarID = carID;
		CarNumber = carNumber;
	}

	public int getId() {
		return CarID;
	}

	public String getCarNumber() {
		return CarNumber;
	}
}
