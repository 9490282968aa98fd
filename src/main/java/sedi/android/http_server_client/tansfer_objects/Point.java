/*
 * Gson fills the four parts from the server's capitalised keys, such as "CityName"; with a Gson
 * set to need @Expose they are still read, and the getters return them as received, with no
 * trimming or defaults.
 */
package sedi.android.http_server_client.tansfer_objects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One address of a route. Any part may be null or empty.
 */
public class Point {
    @SerializedName("CityName")
    @Expose
    private String cityName;
    @SerializedName("StreetName")
    @Expose
    private String streetName;
    @SerializedName("HouseNumber")
    @Expose
    private String houseNumber;
    @SerializedName("ObjectName")
    @Expose
    private String objectName;

    public String getCityName() {
        return cityName;
    }

    public String getStreetName() {
        return streetName;
    }

    public String getHouseNumber() {
        return houseNumber;
    }

    public String getObjectName() {
        return objectName;
    }
}
