/*
 * Groups the values describing how an order was completed: its id, final cost, payment manner, the
 * reason the cost changed and the taximeter detail text. The constructor stores each argument once
 * and the getters return them as stored.
 */
package sedi.driverclient.activities.order_payment_activity;

import sedi.android.net.transfer_object.PaymentManner;
import sedi.android.net.transfer_object.ReasonChangeCost;

public class CompliteOrderData {
    int mOrderId;
    double mCost;
    PaymentManner mPaymentManner;
    ReasonChangeCost mChangeCost;
    String mTaximeterDetail;

    /**
     * totalPrice becomes the cost and taximeterValue the taximeter detail; null arguments are kept
     * as given.
     */
    public CompliteOrderData(int orderId, double totalPrice, PaymentManner paymentManner,
                             ReasonChangeCost changeCost, String taximeterValue){
        mOrderId = orderId;
        mCost = totalPrice;
        mPaymentManner = paymentManner;
        mChangeCost = changeCost;
        mTaximeterDetail = taximeterValue;
    }

    public int getOrderId() {
        return mOrderId;
    }

    public double getCost() {
        return mCost;
    }

    public PaymentManner getManner() {
        return mPaymentManner;
    }

    public ReasonChangeCost getChangeCost() {
        return mChangeCost;
    }

    public String getTaximeterDetail() {
        return mTaximeterDetail;
    }
}
