/*
 * Holds one set of order display filter settings in public fields that the constructor fills and
 * the getters return unchanged. Nothing here validates the values or checks that the minimum time
 * is at most the maximum time.
 */
package sedi.android.objects.server_objects;

public class MobileOrderDisplayFilters
{
    public boolean IsEnabled;
    public double Radius;
    public String OrderType;
    public int MinTimeToOrder;
    public int MaxTimeToOrder;
    public int MaxHoldingPercent;
    public boolean OnlyBest;

    /**
     * Copies each argument into its field in parameter order with no checks, so a null order type
     * or a negative radius is stored as given.
     */
    public MobileOrderDisplayFilters(
            boolean isEnabled,
            double radius,
            String orderType,
            int minTimeToOrder,
            int maxTimeToOrder,
            int maxHoldingPercent,
            boolean onlyBest)
    {
        IsEnabled = isEnabled;
        Radius = radius;
        OrderType = orderType;
        MinTimeToOrder = minTimeToOrder;
        MaxTimeToOrder = maxTimeToOrder;
        MaxHoldingPercent = maxHoldingPercent;
        OnlyBest = onlyBest;
    }

    public boolean isEnabled()
    {
        return IsEnabled;
    }

    public double getRadius()
    {
        return Radius;
    }

    public String getOrderType()
    {
        return OrderType;
    }

    public int getMinTimeToOrder()
    {
        return MinTimeToOrder;
    }

    public int getMaxTimeToOrder()
    {
        return MaxTimeToOrder;
    }

    public int getMaxHoldingPercent()
    {
        return MaxHoldingPercent;
    }

    public boolean isOnlyBest()
    {
        return OnlyBest;
    }
}
