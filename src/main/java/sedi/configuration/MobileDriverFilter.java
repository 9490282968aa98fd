/*
 * Holds a driver's order filter as public fields: seat count, payment type, distance limit, a
 * maximum percent, and minimum cost, per-km cost and included amount for each tariff type. The
 * full constructor spreads a list of FilterCostDetail entries into those per-tariff fields, and
 * the per-tariff getters rebuild FilterCostDetail objects from them. The percent is kept as a
 * fraction and converted on each get and set.
 */
package sedi.configuration;

import java.math.BigDecimal;

import sedi.android.orders.MobileOrderPaymentType;
import sedi.android.utils.linq.QueryList;
import sedi.driverclient.activities.driver_filter_activity.FilterCostDetail;
import sedi.driverclient.activities.driver_filter_activity.TariffType;

public class MobileDriverFilter {

    public int DriverFilterId;
    /**
     * Stored as a fraction of one: setMaxPercentForOrder divides by 100 and getMaxPercentForOrder
     * multiplies back. The full constructor leaves it at 0.
     */
    public double MaxPercentForOrder;
    public int MinimumSeatCount;
    public boolean GetOrderOnlyDriverGorup;
    public MobileOrderPaymentType PaymentType;
    public boolean MakeDriverEditFilter;
    public int MinCostTariffCity;
    public int KmCostTariffCity;
    public int IncludedTariffCity;
    public int MinCostTariffIntercity;
    public int KmCostTariffIntercity;
    public int IncludedTariffIntercity;
    public int MinCostTariffTransfer;
    public int KmCostTariffTransfer;
    public int IncludedTariffTransfer;
    public int MinCostTariffRent;
    public int KmCostTariffRent;
    public int IncludedTariffRent;
    public int AllTariffMinimumCost;
    public int AllTariffIncluded;
    public int MinimumKmCost;
    /**
     * Boxed, so the no-argument constructor leaves it null, while the full constructor always sets
     * a value.
     */
    public Integer MaxDistanceToOrder;
    public boolean DisallowOptimalTariff;

    /**
     * For filling fields afterwards; numbers stay 0, booleans false and references null.
     */
    public MobileDriverFilter(){

    }

    public MobileDriverFilter(int driverFilterId, QueryList<FilterCostDetail> costDetail, int minimumSeatCount, boolean getOrderOnlyDriverGorup, MobileOrderPaymentType paymentType, int maxDistanceToOrder, boolean disallowOptimalTariff) {
        setCostDetail(costDetail);
        DriverFilterId = driverFilterId;
        MinimumSeatCount = minimumSeatCount;
        GetOrderOnlyDriverGorup = getOrderOnlyDriverGorup;
        PaymentType = paymentType;
        MaxDistanceToOrder = maxDistanceToOrder;
        DisallowOptimalTariff = disallowOptimalTariff;

        // Only this constructor sets MakeDriverEditFilter to true.
        MakeDriverEditFilter = true;
    }

    private void setCostDetail(QueryList<FilterCostDetail> costDetail) {
        // An empty list zeroes all fifteen cost fields; a null list throws at size().
        if (costDetail.size() < 1) {
            resetAllFilterCost();
            return;
        }

        // Entries apply in list order, so a later entry of the same tariff type overwrites an
        // earlier one, and types absent from the list keep their current values.
        for (FilterCostDetail costDetail1 : costDetail) {
            switch (costDetail1.getTariffType()) {
                case City:
                    MinCostTariffCity = costDetail1.getMinCost();
                    KmCostTariffCity = costDetail1.getKmCost();
                    IncludedTariffCity = costDetail1.getIncluded();
                    break;
                case Intercity:
                    MinCostTariffIntercity = costDetail1.getMinCost();
                    KmCostTariffIntercity = costDetail1.getKmCost();
                    IncludedTariffIntercity = costDetail1.getIncluded();
                    break;
                case Transfer:
                    MinCostTariffTransfer = costDetail1.getMinCost();
                    KmCostTariffTransfer = costDetail1.getKmCost();
                    IncludedTariffTransfer = costDetail1.getIncluded();
                    break;
                case Rent:
                    MinCostTariffRent = costDetail1.getMinCost();
                    KmCostTariffRent = costDetail1.getKmCost();
                    IncludedTariffRent = costDetail1.getIncluded();
                    break;
                case All:
                    AllTariffMinimumCost = costDetail1.getMinCost();
                    MinimumKmCost = costDetail1.getKmCost();
                    // The All entry's per-km cost goes to MinimumKmCost, which is named unlike the
                    // other per-km fields.
                    AllTariffIncluded = costDetail1.getIncluded();
                    break;
            }
        }
    }

    private void resetAllFilterCost() {
        MinCostTariffCity = 0;
        KmCostTariffCity = 0;
        IncludedTariffCity = 0;
        MinCostTariffIntercity = 0;
        KmCostTariffIntercity = 0;
        IncludedTariffIntercity = 0;
        MinCostTariffTransfer = 0;
        KmCostTariffTransfer = 0;
        IncludedTariffTransfer = 0;
        MinCostTariffRent = 0;
        KmCostTariffRent = 0;
        IncludedTariffRent = 0;
        AllTariffMinimumCost = 0;
        MinimumKmCost = 0;
        AllTariffIncluded = 0;
    }

    /**
     * FilterCostDetail takes minimum cost, included, then per-km cost, an order different from the
     * reads in setCostDetail.
     */
    public FilterCostDetail getAll() {
        return new FilterCostDetail(AllTariffMinimumCost, AllTariffIncluded, MinimumKmCost, TariffType.All);
    }

    public FilterCostDetail getCity() {
        return new FilterCostDetail(MinCostTariffCity, IncludedTariffCity, KmCostTariffCity, TariffType.City);
    }

    public FilterCostDetail getIntercity() {
        return new FilterCostDetail(MinCostTariffIntercity, IncludedTariffIntercity, KmCostTariffIntercity, TariffType.Intercity);
    }

    public FilterCostDetail getTransfer() {
        return new FilterCostDetail(MinCostTariffTransfer, IncludedTariffTransfer, KmCostTariffTransfer, TariffType.Transfer);
    }

    public FilterCostDetail getRent() {
        return new FilterCostDetail(MinCostTariffRent, IncludedTariffRent, KmCostTariffRent, TariffType.Rent);
    }

    public boolean isDisallowOptimalTariff() {
        return DisallowOptimalTariff;
    }

    public void setDisallowOptimalTariff(boolean disallowOptimalTariff) {
        DisallowOptimalTariff = disallowOptimalTariff;
    }

    public int getMaxPercentForOrder() {
        // BigDecimal.valueOf works from the double's decimal string, so 0.29 becomes exactly 29
        // rather than a product like 28.999... truncating to 28; fractional percents still
        // truncate, e.g. 0.125 gives 12.
        return BigDecimal.valueOf(MaxPercentForOrder).movePointRight(2).intValue();
    }

    public void setMaxPercentForOrder(double maxPercentForOrder) {
        MaxPercentForOrder = maxPercentForOrder / 100;
    }

    public Integer getMaxDistanceToOrder() {
        return MaxDistanceToOrder;
    }
}
