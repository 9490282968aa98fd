/*
 * Another PrimaryGeocoder subtype with no added state or behaviour.
 */
package sedi.android.objects;

public class SecondaryGeocoders extends PrimaryGeocoder
{
	public SecondaryGeocoders(){
		super();
	}
}
