/*
 * Plain holder for a SIM card's number and serial, plus a no-argument constructor that leaves both
 * null.
 */
package sedi.android.net.transfer_object;

public class SimcardInfo
{
	public String Number;
	public String Serial;

	public SimcardInfo(String number, String serial)
	{
		Number = number;
		Serial = serial;
	}

	public SimcardInfo() {
	}
}
