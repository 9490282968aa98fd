/*
 * Distinct integer ids for context menu items, from 1 to 25.
 */
package sedi.android.consts;

public class ContextMenuIds
{
	public final static int RemoveDriver = 1;
	public final static int RemoveMessage = 2;
	public final static int RemoveAllMessages = 3;
	public final static int ReplyMessage = 4;
	public final static int CallToCustomer = 5;
	public final static int CancelOrder = 6;
	public final static int ShowInformation = 7;
	public final static int ResendMessage = 8;
	/**
	 * Value 9 is not used, so ids jump from ResendMessage 8 to CallToOperator 10.
	 */
	public final static int CallToOperator = 10;
	public final static int DeleteFromList = 11;
	public final static int DeleteContact = 12;
	public final static int HurryClient = 13;
	public final static int WriteMessage = 14;
	
	public final static int ShowAllMMessage = 15;
	public final static int DeleteSubscription = 16;
	public final static int ShowOrderRouteOnMap = 17;
	public final static int ShowOfferOnMap = 18;
	public final static int LayRouteOnMapWithMap = 19;
	public final static int CallToDriverOperator = 20;
	public final static int PlateForMeeting = 21;
	public final static int LayRouteOnMapWithNavi = 22;
	public final static int LayByFirstPointOnMapWithNavi = 23;
	public final static int CharterContract = 24;
	/**
	 * A new item needs a value not already listed here, such as 26.
	 */
	public static final int WriteToCustomer = 25;
}
