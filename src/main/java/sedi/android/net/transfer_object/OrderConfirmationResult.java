/*
 * Outcome codes for confirming an order, carried in OrderConfirmationResultInfo.Result; Ok sits
 * beside the named failure reasons.
 */
package sedi.android.net.transfer_object;

/**
 * Результат подтверждения заказа
 * 
 */
public enum OrderConfirmationResult {
    Ok,
    Error,
    OrderWasGivenToAnotherDriver,
    ServerNotFound,
    OrderNotFound,
    DriverNotFound,
    OrderTypeInvalid,
    OrderOnExchangeCanBeTakenByAuctionOnly,
    OrderCanBeConfirmedByBidderOnly,
    OrderStatusInvalid,
    OrderCannotBeSetForDriver,
    DriverHasNoLicence;
}
