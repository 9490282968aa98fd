/*
 * Estimates an order's cost by routing through its points and feeding a simulated drive into a
 * Taximeter2. A static default tariff, fetched asynchronously by getDefaultTariff, is shared by
 * all instances, and the constructor builds a taximeter only if that tariff has already arrived.
 * Callers get a Road from getRoadBetweenPoints, then pass it to calculateOrderCost, which replays
 * the route points as GPS fixes and returns the taximeter so its totals can be read.
 */
package sedi.android.bourse;

import android.content.Context;
import android.location.LocationManager;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.util.GeoPoint;

import ru.taxioptimal.driver.R;

import sedi.android.geo_location.SediOsrmManager;
import sedi.android.gps.MobileLocation;
import sedi.android.net.remote_command.ServerProxy;
import sedi.android.net.transfer_object.LatLong;
import sedi.android.taximeter.MobileTariffInfo;
import sedi.android.taximeter.TariffWrapper;
import sedi.android.taximeter.enums.TrackDriverStatus;
import sedi.android.taximeter.v2.ITaximeter;
import sedi.android.taximeter.v2.Taximeter2;

public class TenderManager
{
    private final BourseOrderInfo mAuction;
    /**
     * Assigned only by a reply without an error and null until then; instances built while it is
     * null have no taximeter.
     */
    private static MobileTariffInfo defaultTariff;

    private Taximeter2 taximeter;

    public TenderManager(BourseOrderInfo mAuction)
    {
        this.mAuction = mAuction;
        try
        {
            if(defaultTariff == null)
                return;
            TariffWrapper tariffWrapper = new TariffWrapper(defaultTariff.Tariff2, defaultTariff.SpecialServices, defaultTariff.Discount);
            taximeter = new Taximeter2(tariffWrapper, -1);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void getDefaultTariff()
    {
        ServerProxy.GetInstance().GetTariff2(true, (error, tariff) ->
        {
            // On error the callback returns early and keeps any tariff loaded before.
            if(error != null)
                return;
            defaultTariff = tariff;
        });
    }

    public Road getRoadBetweenPoints(Context context) throws Exception
    {
        LatLong[] geopoints = mAuction.getGeopoints();

        // Fewer than two points cannot form a route, so null is returned; a road whose mStatus is
        // not 0 throws with a localized message.
        if(geopoints.length < 2)
            return null;

        SediOsrmManager osrmManager = new SediOsrmManager(context, false);
        ArrayList<GeoPoint> geoPoints = new ArrayList<>(geopoints.length);
        for (LatLong geopoint : geopoints)
        {
            geoPoints.add(geopoint.toGeoPoint());
        }

        Road road = osrmManager.getRoad(geoPoints);

        if(road == null || road.mStatus != 0)
            throw new Exception(context.getString(R.string.bad_road_route_exception));

        return road;
    }

    public ITaximeter calculateOrderCost(Road road) throws Exception
    {
        if(taximeter == null)
        {
            throw new Exception("Taximeter is null");
        }

        // Refreshes the shared tariff for later instances; the reply arrives asynchronously, so
        // this run uses the taximeter built in the constructor.
        getDefaultTariff();

        if(road == null || road.mStatus != 0 || road.getRouteLow() == null || road.getRouteLow().size() < 1)
        {
            throw new Exception("BAD_ROAD_STATE");
        }

        ArrayList<GeoPoint> geoPoints = road.getRouteLow();

        long time = System.currentTimeMillis();
        // Spreads the road duration evenly over the route points: 600 over 200 points gives 3,
        // then 3000 ms between fixes.
        double ms = (road.mDuration / geoPoints.size()) * 1000;
        long interval = (long) ms;

        // Simulate driving along the route, spreading the road duration evenly over its points
        for (GeoPoint geoPoint : geoPoints)
        {
            // Time moves forward before each point, so the first fix is one interval after now and
            // the last is about the full duration later.
            time += interval;
            DateTime localMax = new DateTime(time);
            MobileLocation ml = createMobileLocation(geoPoint, localMax);
            taximeter.AddPoint(localMax, ml, TrackDriverStatus.Work, null);
        }

        return taximeter;
    }

    private MobileLocation createMobileLocation(GeoPoint geoPoint, DateTime from)
    {
        double speed = 60 / 3.6 + Math.random() * 10;

        MobileLocation mobileLocation = new MobileLocation(new LatLong(geoPoint.getLatitude(),geoPoint.getLongitude()), from);
        mobileLocation.setProvider(LocationManager.GPS_PROVIDER);

        mobileLocation.setSpeed((int) speed);

        return mobileLocation;
    }

    public ITaximeter getTaximeter()
    {
        return taximeter;
    }
}
