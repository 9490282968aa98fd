package sedi.android.taximeter.service_type;

import android.content.Context;

import sedi.android.taximeter.enums.ParameterMeasure;
import sedi.android.taximeter.parameters.RawTariffParameter;
import sedi.android.taximeter.v2.Taximeter2;

/**
 * Скидка на обратный путь: the cost is a percentage taken off the fare once the car has come back
 * to the order's return point.
 */
public class ReturnTravelDiscount extends RateBase {

    public ReturnTravelDiscount(RawTariffParameter parameter) {
        super(parameter);
    }

    @Override
    public ParameterMeasure GetParameterMeasure() {
        return ParameterMeasure.ReturnTravelDiscount;
    }

    @Override
    public String GetDetails(Context context) {
        return String.format("Скидка на обратный путь %1$s%%; ", Taximeter2.getEuropeanNumberString(GetCost())) + super.GetDetails(context);
    }
}
