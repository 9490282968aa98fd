/*
 * A MainCostBase cost entry whose only change from its base is reporting kilometres as its
 * measure. Parsing the raw parameter, and the ParseException that can come from it, happen in the
 * base constructor.
 */
package sedi.android.taximeter.service_type;

import java.text.ParseException;

import sedi.android.taximeter.enums.ParameterMeasure;
import sedi.android.taximeter.parameters.RawTariffParameter;

public class TravelDistance extends MainCostBase {

    public TravelDistance(RawTariffParameter rawTariffParameter) throws ParseException {
        super(rawTariffParameter);
    }

    @Override
    public ParameterMeasure GetParameterMeasure() {
        return ParameterMeasure.Km;
    }
}
