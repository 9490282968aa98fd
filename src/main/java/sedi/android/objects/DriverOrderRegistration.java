/*
 * Bundles a name, a phone number, a location and an order status into one object whose fields have
 * no getters or setters and are fixed at construction.
 */
package sedi.android.objects;

import sedi.android.net.transfer_object.LatLong;
import sedi.android.net.transfer_object.OrderStatus;

public class DriverOrderRegistration
{
	private String Name;
	private String PhoneNumber;
	private LatLong Location;
	private OrderStatus Status;

	public DriverOrderRegistration(String name, String phoneNumber, LatLong location, OrderStatus status)
	{

		Name = name;
		PhoneNumber = phoneNumber;
		Location = location;
		Status = status;
	}
}
