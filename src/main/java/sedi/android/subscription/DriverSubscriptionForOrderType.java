/*
 * Two constants whose declared order, Rush before Preliminary, sets the subscription sort order in
 * SubscriptionManager.
 */
package sedi.android.subscription;

public enum DriverSubscriptionForOrderType {
    
    Rush,
   
    Preliminary,
}
