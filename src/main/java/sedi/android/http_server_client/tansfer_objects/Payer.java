package sedi.android.http_server_client.tansfer_objects;

/**
 * Who pays a bill; only the phone is read.
 */
public class Payer {
    private String Phone;

    /**
     * May be null or empty; the bills list then shows the driver's own phone.
     */
    public String getPhone() {
        return Phone;
    }
}
