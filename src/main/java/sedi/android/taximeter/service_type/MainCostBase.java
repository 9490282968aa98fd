package sedi.android.taximeter.service_type;

import android.content.Context;

import org.joda.time.DateTime;

import sedi.android.net.transfer_object.LatLong;
import sedi.android.taximeter.enums.GroupServiceType;
import sedi.android.taximeter.enums.ParameterMeasure;
import sedi.android.taximeter.parameters.AmountParameter;
import sedi.android.taximeter.parameters.ClientInCarParameter;
import sedi.android.taximeter.parameters.DistanceRangeParameter;
import sedi.android.taximeter.parameters.GeoPointParameter;
import sedi.android.taximeter.parameters.RawTariffParameter;
import sedi.android.taximeter.parameters.SpeedRangeParameter;
import sedi.android.taximeter.parameters.TravelTimeRangeParameter;
import sedi.android.taximeter.v2.Taximeter2;

/**
 * Main-cost line: a price per step (Amount, 1 by default) of the subclass's unit. Besides the
 * time, calendar and geo conditions it applies by speed, by whether the client is in the car and
 * by the distance and travel time accumulated over the trip.
 */
public abstract class MainCostBase extends RateBase {
    private AmountParameter mAmountParameter;
    private SpeedRangeParameter mSpeedRange;
    private ClientInCarParameter mClientInCar;
    private DistanceRangeParameter mDistanceRange;
    private TravelTimeRangeParameter mTravelTimeRange;

    public MainCostBase() {
    }

    public MainCostBase(RawTariffParameter parameter) {
        super(parameter);
        mAmountParameter = AmountParameter.Parse(parameter);
        mSpeedRange = SpeedRangeParameter.Parse(parameter);
        mClientInCar = ClientInCarParameter.Parse(parameter);
        mDistanceRange = DistanceRangeParameter.Parse(parameter);
        mTravelTimeRange = TravelTimeRangeParameter.Parse(parameter);
    }

    @Override
    public GroupServiceType GetGroupServiceType() {
        return GroupServiceType.MainCost;
    }

    @Override
    public abstract ParameterMeasure GetParameterMeasure();

    public AmountParameter GetAmountParameter() {
        return mAmountParameter;
    }

    /**
     * The distance and minutes since the previous point are added to the accumulated range values
     * on every call, before any condition is checked. The travel time range is in hours.
     */
    public void UpdateCacheCountMatches(DateTime date, int speedKmh, LatLong position, boolean clientInCar,
                                        GeoPointParameter transferPoint, double distanceKm, double minutes) {
        mDistanceRange.AddOffsetDistance(distanceKm);
        mTravelTimeRange.AddOffsetTravelTime(minutes / 60.0);

        int count = CountMatches(date, position, transferPoint);

        if (count != 0 && mSpeedRange.IsEnabled())
            count = mSpeedRange.IsInRange(speedKmh) ? count + 1 : 0;

        if (count != 0 && mClientInCar.IsEnabled())
            count = mClientInCar.IsClientInCar() == clientInCar ? count + 1 : 0;

        if (count != 0 && mDistanceRange.IsEnabled())
            count = mDistanceRange.IsMatch() ? count + 1 : 0;

        if (count != 0 && mTravelTimeRange.IsEnabled())
            count = mTravelTimeRange.IsMatch() ? count + 1 : 0;

        mCacheCountMatches = count;
    }

    /**
     * Price per step followed by the conditions, e.g. "10 руб/2 км; ...". A one-time cost has no
     * unit.
     */
    @Override
    public String GetDetails(Context context, String currencyCode) {
        String unit = GetParameterMeasure() == ParameterMeasure.Min ? "мин"
                : GetParameterMeasure() == ParameterMeasure.Km ? "км"
                : GetParameterMeasure() == ParameterMeasure.Hour ? "ч"
                : GetParameterMeasure() == ParameterMeasure.Day ? "сут" : "";
        String step = mAmountParameter.IsEnabled() ? mAmountParameter.GetValue() + " " : "";

        String price = unit.isEmpty()
                ? String.format("%1$s %2$s; ", Taximeter2.getEuropeanNumberString(GetCost()), currencyCode)
                : String.format("%1$s %2$s/%3$s%4$s; ", Taximeter2.getEuropeanNumberString(GetCost()), currencyCode, step, unit);

        return price + GetDetails(context)
                + mSpeedRange.GetDetails(context)
                + mDistanceRange.GetDetails(context)
                + mTravelTimeRange.GetDetails();
    }
}
