/*
 * Represents one past order as delivered by the server, with Gson mapping the JSON keys onto
 * fields, and builds a one-line text summary of it. toString combines the id, the reformatted
 * date, the cost with its currency, the route points, the owner's name and the status. The build
 * type decides which number sign is used and whether the owner appears. Driver phones are reached
 * through the nested DriverWeb, which getPhones unwraps.
 */
package sedi.android.http_server_client.tansfer_objects;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import sedi.android.Application;
import sedi.android.fabrics.BuildTypes;
import sedi.android.utils.DateHelper;

public class OrderHistory {
    @SerializedName("ID")
    @Expose
    private int iD;
    @SerializedName("Owner")
    @Expose
    private Owner owner;
    @SerializedName("Status")
    @Expose
    private Status status;
    @SerializedName("Date")
    @Expose
    private String date;
    @SerializedName("Route")
    @Expose
    private Route route;
    @SerializedName("Cost")
    @Expose
    private double cost;
    @SerializedName("Currency")
    @Expose
    private String currency;
    /**
     * This field has no annotations, so Gson matches it by its field name, Driver.
     */
    private DriverWeb Driver;

    public Owner getOwner() {
        return owner;
    }

    public void setOwner(Owner owner) {
        this.owner = owner;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Route getRoute() {
        return route;
    }

    public void setRoute(Route route) {
        this.route = route;
    }

    public double getCost() {
        return cost;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * Returns null both when no driver is present and when the driver carries no phones.
     */
    public Phone[] getPhones() {
        if (Driver == null)
            return null;
        return Driver.getPhones();
    }

    @Override
    public String toString() {
        // LiveTaxi builds put "№" before the id and leave the owner out; all other builds use "#"
        // and include the owner when one is present. The parts are joined with "; ".
        final boolean isP2PTaxiBuild = Application.isBuildType(BuildTypes.LiveTaxi);
        String sharpDelimeter = isP2PTaxiBuild ? "№" : "#";
        StringBuilder result = new StringBuilder(
                sharpDelimeter + String.valueOf(iD) + "; " +
                        DateHelper.getFromWeb(getDate()).toString("dd.MM.yyyy HH:mm") + "; " +
                        String.valueOf(getCost()) + " " +
                        getCurrency() + "; ");
        if (getRoute() != null && getRoute().getPoints() != null) {
            String routeString = "";
            // Points are joined with "→". Within a point, the city is followed by ", ", the street
            // and house are each followed by a space, and the object name goes in parentheses.
            // City "C", street "S" and house "5" give "C, S 5 ", so a trailing space stays before
            // the next arrow.
            for (Point point : getRoute().getPoints()) {
                if (!routeString.isEmpty())
                    routeString = routeString + "→";
                if (!TextUtils.isEmpty(point.getCityName()))
                    routeString = routeString + point.getCityName() + ", ";
                if (!TextUtils.isEmpty(point.getStreetName()))
                    routeString = routeString + point.getStreetName() + " ";
                if (!TextUtils.isEmpty(point.getHouseNumber()))
                    routeString = routeString + point.getHouseNumber() + " ";
                if (!TextUtils.isEmpty(point.getObjectName()))
                    routeString = routeString + " (" + point.getObjectName() + ")";
            }
            result.append(routeString);
            result.append("; ");
        }

        if (!isP2PTaxiBuild)
            if (getOwner() != null)
                result.append(getOwner().getName()).append("; ");
        // The status must be non-null here, since its name is always appended.
        result.append(getStatus().getName()).append(";");
        return result.toString();
    }
}
