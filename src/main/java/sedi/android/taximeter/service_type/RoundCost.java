package sedi.android.taximeter.service_type;

import android.content.Context;

import sedi.android.taximeter.enums.GroupServiceType;
import sedi.android.taximeter.enums.ParameterMeasure;
import sedi.android.taximeter.parameters.CostRangeParameter;
import sedi.android.taximeter.parameters.RawTariffParameter;
import sedi.android.taximeter.v2.Taximeter2;

/**
 * Округление стоимости: the cost is the step the fare is rounded to, optionally only for fares in
 * a cost range.
 */
public class RoundCost implements ICostService {
    private RawTariffParameter mParameter;
    private CostRangeParameter mCostRange;
    private double mCost;

    public RoundCost(RawTariffParameter parameter) {
        mParameter = parameter;
        mCost = parameter.GetCost();
        mCostRange = CostRangeParameter.Parse(parameter);
    }

    @Override
    public int getHash() {
        return mParameter.getHash();
    }

    @Override
    public String GetDetails(Context context, String currencyCode) {
        return String.format("Округление до %1$s %2$s; ", Taximeter2.getEuropeanNumberString(mCost), currencyCode);
    }

    @Override
    public double GetCost() {
        return mCost;
    }

    @Override
    public void SetCost(double value) {
        mCost = value;
    }

    @Override
    public GroupServiceType GetGroupServiceType() {
        return GroupServiceType.RoundCost;
    }

    @Override
    public ParameterMeasure GetParameterMeasure() {
        return ParameterMeasure.MoneyUnit;
    }

    @Override
    public String GetParameterConditions() {
        return mParameter.GetParameterConditions();
    }

    @Override
    public String GetConditionsMeasure() {
        return mParameter.GetConditionsMeasure();
    }

    /**
     * Returns -1 when no cost range is set, 1 when the cost lies inside the range and 0 otherwise,
     * so a line with a matching range wins over one without a range.
     */
    public int CheckMatches(int cost) {
        if (!mCostRange.IsEnabled()) {
            return -1;
        }

        return mCostRange.IsInRange(cost) ? 1 : 0;
    }
}
