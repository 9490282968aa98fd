/*
 * Holds one sample of a taximeter track: when and where it was taken, the driver status, and
 * whichever charge items applied at that moment. The first constructor builds a moving point with
 * speed, per-minute travel, distance, one-time cost and return-discount data. The second builds a
 * waiting point that carries only the minute-waiting item and rate allowance, leaving speed at 0
 * and the travel fields null. GetDetails joins the text of the items that are present into one
 * line.
 */
package sedi.android.taximeter.v2;

import android.content.Context;

import org.joda.time.DateTime;

import sedi.android.net.transfer_object.LatLong;
import sedi.android.taximeter.enums.TrackDriverStatus;
import sedi.android.taximeter.service_type.RateAllowance;
import sedi.android.taximeter.service_type.ReturnTravelDiscount;
import sedi.android.utils.Utils;

public class TrackPoint
{
    /**
     * Fields are set only by the constructors; any item not passed stays null, and GetDetails
     * skips null items.
     */
    private DateTime m_pointTime;
    private LatLong m_position;
    private int m_speed;
    private TrackDriverStatus m_driverStatus;
    private MinuteTravelPoint m_minuteTravelPoint;
    private TravelDistancePoint m_travelDistancePoint;
    private OneTimeCostPoint m_oneTimeCostPoint;
    private RateAllowance m_rateAllowance;
    private ReturnTravelDiscount m_returnTravelDiscount;
    private MinuteWaitingPoint m_minuteWaitingPoint;

    public DateTime GetPointTime()
    {
        return m_pointTime;
    }

    public LatLong GetPosition()
    {
        return m_position;
    }

    public int GetSpeed()
    {
        return m_speed;
    }

    public TrackDriverStatus GetDriverStatus()
    {
        return m_driverStatus;
    }

    public MinuteTravelPoint GetMinuteTravelPoint()
    {
        return m_minuteTravelPoint;
    }

    public TravelDistancePoint GetTravelDistancePoint()
    {
        return m_travelDistancePoint;
    }

    public OneTimeCostPoint GetOneTimeCostPoint()
    {
        return m_oneTimeCostPoint;
    }

    public MinuteWaitingPoint GetMinuteWaitingPoint()
    {
        return m_minuteWaitingPoint;
    }

    public RateAllowance GetRateAllowance()
    {
        return m_rateAllowance;
    }

    public ReturnTravelDiscount GetReturnTravelDiscount()
    {
        return m_returnTravelDiscount;
    }

    /**
     * Moving-point form: m_minuteWaitingPoint is left null, so GetDetails shows no waiting text
     * for these points.
     */
    public TrackPoint(DateTime pointTime, LatLong position, int speed, TrackDriverStatus driverStatus, MinuteTravelPoint minuteTravelPoint,
                      TravelDistancePoint travelDistancePoint, OneTimeCostPoint oneTimeCostPoint, RateAllowance rateAllowance,
                      ReturnTravelDiscount returnTravelDiscount)
    {
        m_pointTime = pointTime;
        m_position = position;
        m_speed = speed;
        m_driverStatus = driverStatus;
        m_minuteTravelPoint = minuteTravelPoint;
        m_travelDistancePoint = travelDistancePoint;
        m_oneTimeCostPoint = oneTimeCostPoint;
        m_rateAllowance = rateAllowance;
        m_returnTravelDiscount = returnTravelDiscount;
    }

    /**
     * Waiting-point form: speed stays 0, and the travel, distance, one-time cost and
     * return-discount items stay null.
     */
    public TrackPoint(DateTime pointTime, LatLong position, TrackDriverStatus driverStatus,
                      MinuteWaitingPoint minuteWaitingPoint, RateAllowance rateAllowance)
    {
        m_pointTime = pointTime;
        m_position = position;
        m_driverStatus = driverStatus;
        m_minuteWaitingPoint = minuteWaitingPoint;
        m_rateAllowance = rateAllowance;
    }

    public String GetDetails(Context context, String locCurrency)
    {
        // Each present item adds its text plus a " | " separator; the rate allowance text below
        // adds none because it comes last.
        String travelDetails = m_minuteTravelPoint != null ? m_minuteTravelPoint.GetDetails(context, locCurrency) + " | " : "";
        String distanceDetails = m_travelDistancePoint != null ? m_travelDistancePoint.GetDetails(context, locCurrency) + " | " : "";
        String oneTimeCostDetails = m_oneTimeCostPoint != null ? m_oneTimeCostPoint.GetDetails(context, locCurrency) + " | " : "";
        String waitingDetails = m_minuteWaitingPoint != null ? m_minuteWaitingPoint.GetDetails(context, locCurrency) + " | " : "";
        String rateDetails = m_rateAllowance != null ? m_rateAllowance.GetDetails(context, locCurrency) : "";

        // The order in the line is travel, distance, waiting, one-time cost, then rate, which is
        // not the field order. With only a travel item, details is the travel text followed by " |
        // ", and that trailing separator is what is handed to TrimEnd.
        String details = travelDetails + distanceDetails + waitingDetails + oneTimeCostDetails + rateDetails;
        details = Utils.TrimEnd(details, "|");

        return details;
    }
}
