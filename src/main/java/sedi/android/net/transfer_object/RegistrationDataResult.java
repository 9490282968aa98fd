/*
 * Carries a registration result: free-form extra information paired with a SendingWay value.
 */
package sedi.android.net.transfer_object;

import sedi.android.consts.SendingWay;

public class RegistrationDataResult {
	public String AdditionalInfo;
	public SendingWay SendingWay;
}
