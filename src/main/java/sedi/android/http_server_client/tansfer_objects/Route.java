/*
 * Holds the ordered list of Point stops for an order, mapped from the Points key; getPoints
 * returns that list itself, or null if the key was absent.
 */
package sedi.android.http_server_client.tansfer_objects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Route {
    @SerializedName("Points")
    @Expose
    private List<Point> points = null;

    public List<Point> getPoints() {
        return points;
    }
}
