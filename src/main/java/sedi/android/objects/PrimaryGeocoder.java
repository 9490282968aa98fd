package sedi.android.objects;

/**
 * One geocoding service from the web server's GetGeocoderSettings (read by Gson under these field
 * names): its address, access key and type name, a GeoCoderType name such as "Google".
 */
public class PrimaryGeocoder
{
	String url;
	String key;
	String geocoderType;

	public PrimaryGeocoder()
	{
	}

	public String getUrl()
	{
		return url;
	}

	public String getKey()
	{
		return key;
	}

	public String getGeocoderType()
	{
		return geocoderType;
	}
}
