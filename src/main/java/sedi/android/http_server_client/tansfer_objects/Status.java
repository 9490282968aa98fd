package sedi.android.http_server_client.tansfer_objects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Status of an order in the history, as the server names it for display.
 */
public class Status {
    @SerializedName("Name")
    @Expose
    private String name;

    public String getName() {
        return name;
    }
}
