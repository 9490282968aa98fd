/*
 * Main-cost line charged per minute: MainCostBase does all matching and detail text, and this
 * class only reports minutes as its unit.
 */
package sedi.android.taximeter.service_type;

import sedi.android.taximeter.enums.ParameterMeasure;
import sedi.android.taximeter.parameters.RawTariffParameter;

/**
 * Поминутная тарификация
 */
public class MinuteTravel extends MainCostBase {

    public MinuteTravel(RawTariffParameter rawTariffParameter) {
        super(rawTariffParameter);
    }

    @Override
    public ParameterMeasure GetParameterMeasure() {
        return ParameterMeasure.Min;
    }
}
