package sedi.driverclient.activities.driver_filter_activity;

/**
 * Cost limits of the driver filter for one tariff group: minimal order cost, kilometres included
 * in it and the cost of each further kilometre.
 */
public class FilterCostDetail {
    private final int mMinCost;
    private final int mIncluded;
    private final int mKmCost;
    private final TariffType mTariffType;

    public FilterCostDetail(int minCost, int included, int kmCost, TariffType tariffType) {
        mMinCost = minCost;
        mIncluded = included;
        mKmCost = kmCost;
        mTariffType = tariffType;
    }

    public int getMinCost() {
        return mMinCost;
    }

    public int getIncluded() {
        return mIncluded;
    }

    public int getKmCost() {
        return mKmCost;
    }

    public TariffType getTariffType() {
        return mTariffType;
    }
}
