/*
 * Contract for offer data: whether the offer is an auction, and its text for a given key.
 */
package sedi.android.net.transfer_object;

import sedi.android.orders.OfferKeyName;

public interface IOfferData
{
    boolean IsAuction();
    String GetText(OfferKeyName key);
}
