/*
 * Minimal trip cost line: RateBase supplies the price and the time, calendar and geo conditions,
 * and this class adds the included minutes and distance. It reports a money amount as its measure
 * and builds the detail text.
 */
package sedi.android.taximeter.service_type;

import android.content.Context;

import sedi.android.taximeter.enums.GroupServiceType;
import sedi.android.taximeter.enums.ParameterMeasure;
import sedi.android.taximeter.parameters.MinutesParameter;
import sedi.android.taximeter.parameters.RawTariffParameter;
import sedi.android.taximeter.parameters.TravelDistanceParameter;
import sedi.android.taximeter.v2.Taximeter2;

/**
 * Минимальная стоимость поездки: a fixed price that includes the first minutes ("Minutes") and
 * kilometres ("TravelDistance") of the trip.
 */
public class MinimalCostTravel extends RateBase {
    private MinutesParameter m_includedMinutes;
    private TravelDistanceParameter m_includedDistance;

    public MinimalCostTravel(RawTariffParameter parameter) {
        super(parameter);
        m_includedMinutes = MinutesParameter.Parse(parameter);
        m_includedDistance = TravelDistanceParameter.Parse(parameter);
    }

    @Override
    public GroupServiceType GetGroupServiceType() {
        // Has its own group rather than RateBase's default RateAllowance group.
        return GroupServiceType.MinimalCostTravel;
    }

    @Override
    public ParameterMeasure GetParameterMeasure() {
        return ParameterMeasure.MoneyUnit;
    }

    public MinutesParameter GetIncludedMinutes() {
        return m_includedMinutes;
    }

    public TravelDistanceParameter GetIncludedDistance() {
        return m_includedDistance;
    }

    @Override
    public String GetDetails(Context context, String currencyCode) {
        String minutes = m_includedMinutes.IsEnabled() ? String.format("включено %1$s мин; ", m_includedMinutes.GetValue()) : "";
        // Each included amount appears only when its condition is enabled; the distance is
        // formatted by getEuropeanNumberString, and the minutes are printed as they are.
        String distance = m_includedDistance.IsEnabled()
                ? String.format("включено %1$s км; ", Taximeter2.getEuropeanNumberString(m_includedDistance.GetValue())) : "";

        // Price first, then minutes, kilometres and the RateBase condition details, each part
        // ending in "; ".
        return String.format("Минимальная стоимость %1$s %2$s; ", Taximeter2.getEuropeanNumberString(GetCost()), currencyCode)
                + minutes + distance + GetDetails(context);
    }
}
