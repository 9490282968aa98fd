/*
 * Response wrapper that exposes the single Contacts object parsed from the reply; it is null if
 * the reply omits it.
 */
package sedi.android.http_server_client.tansfer_objects;

import sedi.android.http_server_client.new_api_connector.BaseResponse;

public class ContactsResponse extends BaseResponse {
    private Contacts Contacts;

    public Contacts getContacts() {
        return Contacts;
    }
}
