/*
 * Response wrapper whose own field is the list of Bills from the reply; the field starts as null,
 * so getBills returns null if the reply never fills it.
 */
package sedi.android.http_server_client.tansfer_objects;

import java.util.List;

import sedi.android.http_server_client.new_api_connector.BaseResponse;

public class BillResponse extends BaseResponse {
    private List<Bills> Bills = null;

    public List<Bills> getBills() {
        return Bills;
    }
}
