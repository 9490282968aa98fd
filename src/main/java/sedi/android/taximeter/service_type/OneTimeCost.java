package sedi.android.taximeter.service_type;

import sedi.android.taximeter.enums.ParameterMeasure;
import sedi.android.taximeter.parameters.RawTariffParameter;

/**
 * Разовое начисление: charged once per trip. A line is marked used when a point takes its cost,
 * and the collection then no longer offers it.
 */
public class OneTimeCost extends MainCostBase {
    private boolean m_isUsed;

    public OneTimeCost(RawTariffParameter rawTariffParameter) {
        super(rawTariffParameter);
    }

    @Override
    public ParameterMeasure GetParameterMeasure() {
        return ParameterMeasure.OneTimeCost;
    }

    public boolean IsUsed() {
        return m_isUsed;
    }

    public void SetUsed(boolean used) {
        m_isUsed = used;
    }
}
