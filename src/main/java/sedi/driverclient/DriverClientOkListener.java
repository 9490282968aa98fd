/*
 * On OK, moves the client's order to the DriverWaitCustomer status by calling SetOrderStatus with
 * true as the second argument.
 */
package sedi.driverclient;

import sedi.android.consts.ClientStatus;
import sedi.android.ui.UserChoiseListener;

class DriverClientOkListener extends UserChoiseListener {
	DriverClientOkListener(SeDiDriverClient client) {
		this.client = client;
	}
	
	@Override
	public void OnOkClick() {
		client.SetOrderStatus(ClientStatus.DriverWaitCustomer, true);
	}
	
	private final SeDiDriverClient client;
}
