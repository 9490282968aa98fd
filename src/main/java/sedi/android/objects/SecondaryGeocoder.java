/*
 * A PrimaryGeocoder subtype that adds nothing and serves as the element type of GeoInformation's
 * secondary list.
 */
package sedi.android.objects;

public class SecondaryGeocoder extends PrimaryGeocoder
{
	public SecondaryGeocoder(){
		super() ;
	}
}
