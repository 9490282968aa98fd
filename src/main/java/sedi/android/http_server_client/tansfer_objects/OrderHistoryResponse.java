/*
 * Response wrapper holding the list of past orders from the reply; the list field starts as null
 * and stays null if the reply has no orders.
 */
package sedi.android.http_server_client.tansfer_objects;

import java.util.List;

import sedi.android.http_server_client.new_api_connector.BaseResponse;

public class OrderHistoryResponse extends BaseResponse {
    private List<OrderHistory> Orders = null;

    public List<OrderHistory> getOrders() {
        return Orders;
    }
}
