/*
 * Data holder with public fields for one order subscription: search points and radii, a time
 * window, costs and an on/off flag, plus a percent accessor pair over MaxPercentForOrder.
 */
package sedi.android.subscription;

import sedi.android.net.transfer_object.LatLong;

public class MobileDriverSubscriptionForOrder{

    public String AddressString;
    
    public String AddressStringTo;
    
    public int DriverId;
    
    public Double DestinationPointRadius;
    
    public Double Radius;
    
    public LatLong CoordinateToSearchFrom;
    
    public LatLong CoordinateToSearchTo;
    
    public String TimeFrom;
    
    public String TimeTo;
    
    public boolean OwnGroupOnly;
    
    public DriverSubscriptionForOrderSourceSystem SourceSystem;
    
    public DriverSubscriptionForOrderType Type;
    
    public int KilometerCost;
    
    public int MinuteCost;
    
    public int SubscriptionId;
    
    public int MinCost;
    
    public int KmIncludedInMinCost;
    
    public int MinutesToOrder;
    
    public boolean TurnedOn;
    
    public int getMaxPercentForOrder() {
       // The stored fraction is multiplied by 10000, rounded to a long, then integer-divided by
       // 100, so the result is a whole percent; for example 0.125 gives 1250 and then 12.
       return (int)(Math.round(MaxPercentForOrder * 10000) / 100);
    }
    
    public void setMaxPercentForOrder(double value) {
        // Stores the percent as a fraction, so 15 becomes 0.15.
        MaxPercentForOrder = (double)value / 100;
    }
    
    public double MaxPercentForOrder;
    
    public MobileDriverSubscriptionForOrder() {
        // With -1, SubscriptionManager.RemoveSubscription ignores this id, because it skips ids of
        // zero or less.
        SubscriptionId = -1;
    }
}
