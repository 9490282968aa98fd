/*
 * Pairs a cost interval with the withholding that applies inside it; a missing interval never
 * matches any cost and a missing withholding yields zero.
 */
package sedi.android.net.transfer_object;

public class DriverWithholdingWithInterval {

    public CostIntervalForDriver Interval;
    public WithholdingDataForDriver Withholding;

    public boolean isCostInRange(double cost) {
        return Interval != null && Interval.isCostInRange(cost);
    }

    public double getFullWithholdingForCost(double cost) {
        if (Withholding == null)
            return 0;
        return Withholding.getFullWithholdingForCost(cost);
    }
}
