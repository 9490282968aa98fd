/*
 * Describes the configured geocoders: one primary and a list of secondaries, looked up by
 * GeoCoderType. Each lookup checks the primary first, then the secondaries in list order,
 * comparing the string from type.getType() with each geocoder's type while ignoring case. getUrl
 * and getKey skip any match whose value is null and keep looking, and return an empty string when
 * nothing is found.
 */
package sedi.android.objects;

import java.util.ArrayList;

import sedi.android.net.GeoCoderType;

public class GeoInformation
{
	PrimaryGeocoder primaryGeocoder;
	/**
	 * Starts empty so the lookups can loop over it before any setter is called; the setter and the
	 * two-argument constructor replace the whole list.
	 */
	ArrayList<SecondaryGeocoder> mSecondaryGeocoders = new ArrayList<>();

	public GeoInformation() {	}

	public GeoInformation(PrimaryGeocoder primaryGeocoder, ArrayList<SecondaryGeocoder> secondaryGeocoders)
	{
		this.primaryGeocoder = primaryGeocoder;
		mSecondaryGeocoders = secondaryGeocoders;
	}

	public PrimaryGeocoder getPrimaryGeocoder()
	{
		return primaryGeocoder;
	}

	public void setPrimaryGeocoder(PrimaryGeocoder primaryGeocoder)
	{
		this.primaryGeocoder = primaryGeocoder;
	}

	public ArrayList<SecondaryGeocoder> getSecondaryGeocoders()
	{
		return mSecondaryGeocoders;
	}

	public void setSecondaryGeocoders(ArrayList<SecondaryGeocoder> secondaryGeocoders)
	{
		mSecondaryGeocoders = secondaryGeocoders;
	}

	public boolean contains(GeoCoderType type)
	{
		// A null primary is skipped, but type itself must not be null.
		if( primaryGeocoder != null && type.getType().equalsIgnoreCase(primaryGeocoder.geocoderType))
			return true;

		for(int i=0; i< mSecondaryGeocoders.size(); i++)
			if(mSecondaryGeocoders.get(i).getGeocoderType().equalsIgnoreCase(type.getType()))
				return true;

		return false;
	}

	public String getUrl(GeoCoderType type)
	{
		// Example: if the primary matches but has no URL, and the second secondary matches and has
		// one, that secondary's URL is returned.
		if( primaryGeocoder != null && type.getType().equalsIgnoreCase(primaryGeocoder.geocoderType)
				&& primaryGeocoder.getUrl() != null)
			return primaryGeocoder.getUrl();

		for(int i=0; i< mSecondaryGeocoders.size(); i++)
			if(mSecondaryGeocoders.get(i).getGeocoderType().equalsIgnoreCase(type.getType()) && mSecondaryGeocoders.get(i).getUrl() != null)
				return mSecondaryGeocoders.get(i).getUrl();

		return "";
	}

	public String getKey(GeoCoderType type)
	{
		if( primaryGeocoder != null && type.getType().equalsIgnoreCase(primaryGeocoder.geocoderType)
			&& primaryGeocoder.getKey() != null)
			return primaryGeocoder.getKey();

		for(int i=0; i< mSecondaryGeocoders.size(); i++)
			if(mSecondaryGeocoders.get(i).getGeocoderType().equalsIgnoreCase(type.getType()) && mSecondaryGeocoders.get(i).getKey() != null)
				return mSecondaryGeocoders.get(i).getKey();

		return "";
	}
}
