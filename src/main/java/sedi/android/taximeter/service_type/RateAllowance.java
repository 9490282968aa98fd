package sedi.android.taximeter.service_type;

import android.content.Context;

import sedi.android.taximeter.enums.ParameterMeasure;
import sedi.android.taximeter.parameters.RawTariffParameter;
import sedi.android.taximeter.v2.Taximeter2;

/**
 * Надбавка к тарифу: the cost is a multiplier on the charges made while the line applies.
 */
public class RateAllowance extends RateBase {

    public RateAllowance(RawTariffParameter parameter) {
        super(parameter);
    }

    @Override
    public ParameterMeasure GetParameterMeasure() {
        return ParameterMeasure.Rate;
    }

    @Override
    public String GetDetails(Context context) {
        return String.format("x%1$s; ", Taximeter2.getEuropeanNumberString(GetCost())) + super.GetDetails(context);
    }
}
