/*
 * Main-cost service whose only override reports its measure as days.
 */
package sedi.android.taximeter.service_type;

import sedi.android.taximeter.enums.ParameterMeasure;

public class DayTravel extends MainCostBase
{
    @Override
    public ParameterMeasure GetParameterMeasure() {
        return ParameterMeasure.Day;
    }
}
