/*
 * A RateBase entry measured as a supplement to cost. Its city-specific details put the cost, in
 * European number format, and the city into a localized string, and the context-only overload
 * returns an empty string. It keeps its own reference to the raw parameter, which getHash reads.
 */
package sedi.android.taximeter.service_type;

import android.content.Context;

import ru.taxioptimal.driver.R;

import sedi.android.taximeter.enums.ParameterMeasure;
import sedi.android.taximeter.parameters.RawTariffParameter;
import sedi.android.taximeter.v2.Taximeter2;

public class SupplementToCost extends RateBase {
    public ParameterMeasure GetParameterMeasure() {
        return ParameterMeasure.SupplementToCost;
    }

    public SupplementToCost() {

    }

    public SupplementToCost(RawTariffParameter  parameter) {
        super(parameter);
        // The subclass keeps its own copy of the parameter for getHash. The no-argument
        // constructor leaves it null.
        mParameter = parameter;
    }

    @Override
    public String GetDetails(Context context) {
        return "";
    }

    @Override
    public String GetDetails(Context context, String city) {
        // The format string receives the formatted cost first and the city second.
        return String.format(context.getResources().getString(R.string.taximeter_additional_cost),
                Taximeter2.getEuropeanNumberString(GetCost()),
                city);
    }

    @Override
    public int getHash() {
        return mParameter.getHash();
    }

    private RawTariffParameter mParameter;
}
