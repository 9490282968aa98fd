/*
 * Enum of two constants, All and Sedi, used by MobileDriverSubscriptionForOrder.SourceSystem.
 */
package sedi.android.subscription;

public enum DriverSubscriptionForOrderSourceSystem {
   
    All,
   
    Sedi,
}
