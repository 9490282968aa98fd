/*
 * Response wrapper holding the list of Payment entries; the field is package-private and stays
 * null until the reply fills it.
 */
package sedi.android.http_server_client.tansfer_objects;

import java.util.List;

import sedi.android.http_server_client.new_api_connector.BaseResponse;

public class PaymentResponse extends BaseResponse {
    List<Payment> Payments = null;

    public List<Payment> getPayments() {
        return Payments;
    }
}
