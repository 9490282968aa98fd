/*
 * Holds one distance rounding entry built from a RawTariffParameter: its cost plus four optional
 * conditions (cost range, filter, customer-car filter and priority), all parsed once in the
 * constructor. The cost can later be replaced through SetCost. GetParameterConditions and
 * GetConditionsMeasure walk the same four conditions in the same order, so the two strings line up
 * entry by entry. CheckMatches tests a kilometre value against the cost range only and ignores the
 * other three conditions.
 */
package sedi.android.taximeter.service_type;

import android.content.Context;

import sedi.android.taximeter.enums.GroupServiceType;
import sedi.android.taximeter.enums.ParameterMeasure;
import sedi.android.taximeter.parameters.CostRangeParameter;
import sedi.android.taximeter.parameters.CustomerCarFilterParameter;
import sedi.android.taximeter.parameters.FilterParameter;
import sedi.android.taximeter.parameters.PriorityParameter;
import sedi.android.taximeter.parameters.RawTariffParameter;

/**
 * Расстояние
*/
public class RoundDistance implements ICostService {

    private RawTariffParameter mParameter;
    private CostRangeParameter mCostRange;
    private double mCost;
    private FilterParameter mFilterParameter;
    private CustomerCarFilterParameter mCustomerCarFilterParameter;
    private PriorityParameter mPriorityParameter;

    /**
     * Leaves every field null, so GetParameterConditions, GetConditionsMeasure, CheckMatches and
     * getHash would throw on such an instance; only the public constructor fills them.
     */
    private RoundDistance() {

    }

    public RoundDistance(RawTariffParameter  parameter) {
        mParameter = parameter;
        mCost = parameter.GetCost();
        // Each condition is parsed once here, and every later method reads these fields rather
        // than the raw parameter.
        mCostRange = CostRangeParameter.Parse(parameter);
        mFilterParameter = FilterParameter.Parse(parameter);
        mCustomerCarFilterParameter = CustomerCarFilterParameter.Parse(parameter);
        mPriorityParameter = PriorityParameter.Parse(parameter);
    }

    @Override
    public int getHash() {
        return mParameter.getHash();
    }

    @Override
    public String GetDetails(Context context, String city) {
        // Returns null, not an empty string, so callers that format details get no text for this
        // entry.
        return null;
    }

    public double GetCost() {
        return mCost;
    }

    public void SetCost(double value) {
        mCost = value;
    }

    @Override
    public GroupServiceType GetGroupServiceType() {
        return GroupServiceType.RoundCost;
    }

    @Override
    public ParameterMeasure GetParameterMeasure() {
        return ParameterMeasure.Km;
    }

    @Override
    public String GetParameterConditions() {
        // Each enabled condition adds its text and a "; " separator, in the order cost range,
        // filter, customer car filter, priority. With only the cost range and priority enabled the
        // result is "<range>; <priority>; ", trailing separator included. With none enabled it is
        // empty.
        StringBuilder stringBuilder = new StringBuilder();

        if (mCostRange.IsEnabled()) {
            stringBuilder.append(mCostRange.toString());
            stringBuilder.append("; ");
        }

        if (mFilterParameter.IsEnabled()) {
            stringBuilder.append(mFilterParameter.toString());
            stringBuilder.append("; ");
        }

        if (mCustomerCarFilterParameter.IsEnabled()) {
            stringBuilder.append(mCustomerCarFilterParameter.toString());
            stringBuilder.append("; ");
        }

        if (mPriorityParameter.IsEnabled()) {
            stringBuilder.append(mPriorityParameter.toString());
            stringBuilder.append("; ");
        }

        return stringBuilder.toString();
    }

    @Override
    public String GetConditionsMeasure() {
        // Writes fixed condition names rather than values, in the same order and with the same ";
        // " separator as GetParameterConditions.
        StringBuilder stringBuilder = new StringBuilder();

        if (mCostRange.IsEnabled()) {
            stringBuilder.append(CostRangeParameter.PARAMETER_NAME);
            stringBuilder.append("; ");
        }

        if (mFilterParameter.IsEnabled()) {
            stringBuilder.append("FilterId");
            stringBuilder.append("; ");
        }

        if (mCustomerCarFilterParameter.IsEnabled()) {
            stringBuilder.append("CustomerCarFilter");
            stringBuilder.append("; ");
        }

        if (mPriorityParameter.IsEnabled()) {
            stringBuilder.append("Priority");
            stringBuilder.append("; ");
        }

        return stringBuilder.toString();
    }

    /**
     * Returns -1 when no cost range is set, 1 when km lies inside the range and 0 otherwise.
     */
    public int CheckMatches(int km) {
        if (!mCostRange.IsEnabled()) {
            return -1;
        }

        // The -1 result lets a caller tell an entry with no configured range from one whose range
        // excludes the value.
        return mCostRange.IsInRange(km) ? 1 : 0;
    }
}
