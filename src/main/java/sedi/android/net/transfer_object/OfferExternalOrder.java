/*
 * Holds an order offer received from an external system and converts it into an OfferOrder through
 * toOffer, which copies the matching fields one by one into a new object.
 */
package sedi.android.net.transfer_object;

import org.joda.time.DateTime;

/**
 * Предложение заказа из внешней системы
 * 
 */
public class OfferExternalOrder {

    public int OrderId;
    public String FullOrderId;
    public DateTime OrderTime;
    public String ExternalSystemName;
    public double Cost;
    public String OfferOrderMessage;
    public OrderType Type;
    public LatLong[] Route;

    public double Distance;
    public DriverOrderPaymentType OrderPaymentType;
    public boolean IsCashless;
    public boolean HideOffer;

    /**
     * Builds a new OfferOrder with matching fields copied. IsCashless goes into IsCashlessOrder,
     * and the Route array is shared by reference, not copied. Fields with no counterpart here,
     * such as SpecialServices, CouponDiscount or TakeWithholding, keep their defaults in the
     * result.
     */
    public OfferOrder toOffer() {
        OfferOrder ord = new OfferOrder();
        ord.Cost = Cost;
        ord.OrderId = OrderId;
        ord.FullOrderId = FullOrderId;
        ord.OfferOrderMessage = OfferOrderMessage;
        ord.OrderTime = OrderTime;
        ord.Route = Route;
        ord.Type = Type;
        ord.ExternalSystemName = ExternalSystemName;
        ord.HideOffer = HideOffer;
        ord.IsCashlessOrder = IsCashless;
        ord.Distance = this.Distance;
        ord.OrderPaymentType = this.OrderPaymentType;
        return ord;
    }
}
