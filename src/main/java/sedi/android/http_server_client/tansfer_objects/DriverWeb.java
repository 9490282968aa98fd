/*
 * Holds the array of Phone entries received for a driver; the array is null if the reply has none.
 */
package sedi.android.http_server_client.tansfer_objects;

public class DriverWeb {
    private Phone[] Phones;

    public Phone[] getPhones() {
        return Phones;
    }
}
