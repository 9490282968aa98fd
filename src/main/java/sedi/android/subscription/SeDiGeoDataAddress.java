/*
 * Holds one address parsed from a JSON object with short keys and coordinates under "g", and
 * builds a display string from its parts.
 */
package sedi.android.subscription;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import sedi.android.net.transfer_object.LatLong;

public class SeDiGeoDataAddress {
	public String t;
	public String co;
	public int cid;
	public String c;
	public String s;
	public String h;
	public String v;
	public LatLong g;
	
	public SeDiGeoDataAddress()
	{}
	
	public SeDiGeoDataAddress(JSONObject json) throws JSONException
	{
		// A null object leaves every field at its default; t is never set by this constructor.
		if(json == null)
			return;
		
		// Each getter throws JSONException if its key is missing, so the object needs all of co,
		// cid, c, s, h, v and g.lat/g.lon.
		this.co = json.getString("co");
		this.cid = json.getInt("cid");
		this.c = json.getString("c");
		this.s = json.getString("s");
		this.h = json.getString("h");
		this.v = json.getString("v");
		
		JSONObject temp = json.getJSONObject("g");
		this.g = new LatLong(temp.getDouble("lat"), temp.getDouble("lon"));
		
	}
	
	public String getAddressString() {
		// c and s are skipped when empty or equal to the text "null"; v is always appended, e.g. c
		// "A", s "" and v "5" give "A, 5".
		String address = "";
		if(!TextUtils.isEmpty(c) && !c.equals("null"))
			address += c + ", ";
		if(!TextUtils.isEmpty(s) && !s.equals("null"))
			address += s + ", ";
		address += v;
		return address;
	}
	
	public LatLong getCoordinates() {
		return g;
	}
}
