/*
 * Groups three lists of payment systems from one reply: the general list, the recurrent list and
 * the Sbp list. Each getter turns a missing list into a new empty ArrayList, so callers can
 * iterate without null checks.
 */
package sedi.android.http_server_client.tansfer_objects;

import java.util.ArrayList;
import java.util.List;

import sedi.android.http_server_client.new_api_connector.BaseResponse;

public class PaymentSystemResponse extends BaseResponse {
    private List<PaymentSystem> PaymentSystems = null;
    private List<PaymentSystem> RecurrentPaymentSystems = null;
    private List<PaymentSystem> SbpPaymentSystems = null;


    /**
     * The empty list is created anew on each call and is not stored, so adding to it does not
     * change this response.
     */
    public List<PaymentSystem> getPaymentSystems() {
        if (PaymentSystems == null)
            return new ArrayList<>();
        return PaymentSystems;
    }

    public List<PaymentSystem> getRecurrentPaymentSystems() {
        if (RecurrentPaymentSystems == null)
            return new ArrayList<>();
        return RecurrentPaymentSystems;
    }

    public List<PaymentSystem> getSbpPaymentSystems() {
        if (SbpPaymentSystems == null)
            return new ArrayList<>();
        return SbpPaymentSystems;
    }
}
