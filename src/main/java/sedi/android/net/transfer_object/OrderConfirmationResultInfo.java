/*
 * Groups a confirmation outcome with the order and current-order ids, order type, description, new
 * ClientStatus and the full MobileOrderInfo.
 */
package sedi.android.net.transfer_object;

import sedi.android.consts.ClientStatus;

/**
 * Информация о результате подтверждения заказа
 * 
 */
public class OrderConfirmationResultInfo {
    public OrderConfirmationResult Result;
    public int CurrentOrderId;
    public int OrderId;
    public OrderType OrderType;
    public String OrderDescription;
    public ClientStatus NewStatus;
    public MobileOrderInfo OrderInfo;
}
