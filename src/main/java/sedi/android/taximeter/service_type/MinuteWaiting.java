/*
 * Paid waiting line: RateBase handles the price and the time, calendar and geo matching. This
 * class adds the free-minutes condition, reports minutes as the unit and Waiting as the group, and
 * builds the detail text.
 */
package sedi.android.taximeter.service_type;

import android.content.Context;

import sedi.android.taximeter.enums.GroupServiceType;
import sedi.android.taximeter.enums.ParameterMeasure;
import sedi.android.taximeter.parameters.MinutesParameter;
import sedi.android.taximeter.parameters.RawTariffParameter;
import sedi.android.taximeter.v2.Taximeter2;

/**
 * Платное ожидание: price per minute of waiting near the customer after the first free minutes
 * ("Minutes" condition).
 */
public class MinuteWaiting extends RateBase {
    private MinutesParameter m_freeMinutes;

    public MinuteWaiting(RawTariffParameter parameter) {
        super(parameter);
        m_freeMinutes = MinutesParameter.Parse(parameter);
    }

    @Override
    public GroupServiceType GetGroupServiceType() {
        // Reported in the Waiting group, not the RateAllowance group that RateBase returns by
        // default.
        return GroupServiceType.Waiting;
    }

    @Override
    public ParameterMeasure GetParameterMeasure() {
        return ParameterMeasure.Min;
    }

    public MinutesParameter GetFreeMinutes() {
        return m_freeMinutes;
    }

    @Override
    public String GetDetails(Context context, String currencyCode) {
        // Free minutes are shown only when enabled and above zero, so a zero-minute condition adds
        // no text.
        String freeMinutes = m_freeMinutes.IsEnabled() && m_freeMinutes.GetValue() > 0
                ? String.format("бесплатно %1$s мин; ", m_freeMinutes.GetValue()) : "";

        return String.format("%1$s %2$s/мин; ", Taximeter2.getEuropeanNumberString(GetCost()), currencyCode)
                + freeMinutes + GetDetails(context);
    }
}
