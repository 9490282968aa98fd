/*
 * Response wrapper carrying a single result string from the reply; it is null if the reply omits
 * it.
 */
package sedi.android.http_server_client.tansfer_objects;

import sedi.android.http_server_client.new_api_connector.BaseResponse;

public class HashGenerateResponse extends BaseResponse {
    private String Result;

    public String getResult() {
        return Result;
    }
}
