/*
 * Minimal rent cost line: RateBase supplies the price and the time, calendar and geo conditions,
 * and this class adds the included-hours condition and the line's detail text.
 */
package sedi.android.taximeter.service_type;

import android.content.Context;

import sedi.android.taximeter.enums.GroupServiceType;
import sedi.android.taximeter.enums.ParameterMeasure;
import sedi.android.taximeter.parameters.HoursParameter;
import sedi.android.taximeter.parameters.RawTariffParameter;
import sedi.android.taximeter.v2.Taximeter2;

/**
 * Минимальная стоимость аренды: a fixed price that includes the first hours ("Hours") of the rent.
 */
public class MinimalCostRent extends RateBase {
    private HoursParameter m_includedHours;

    public MinimalCostRent(RawTariffParameter parameter) {
        super(parameter);
        m_includedHours = HoursParameter.Parse(parameter);
    }

    @Override
    public GroupServiceType GetGroupServiceType() {
        return GroupServiceType.MinimalCostRent;
    }

    @Override
    public ParameterMeasure GetParameterMeasure() {
        // Its cost is a money amount, not a price per unit.
        return ParameterMeasure.MoneyUnit;
    }

    public HoursParameter GetIncludedHours() {
        return m_includedHours;
    }

    @Override
    public String GetDetails(Context context, String currencyCode) {
        // The hours part appears only when the condition is enabled, e.g. "включено 3 ч; ", and
        // the RateBase condition details follow it.
        String hours = m_includedHours.IsEnabled() ? String.format("включено %1$s ч; ", m_includedHours.GetValue()) : "";

        return String.format("Минимальная стоимость аренды %1$s %2$s; ", Taximeter2.getEuropeanNumberString(GetCost()), currencyCode)
                + hours + GetDetails(context);
    }
}
