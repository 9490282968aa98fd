/*
 * Request parameters naming a user by key, type and id, plus a list of offer types.
 */
package sedi.android.net.transfer_object;

public class PublicOfferParameters {
	
	public String UserKey;
	public String UserType;
	public int UserId;
	public String [] OfferTypes;
	
}
