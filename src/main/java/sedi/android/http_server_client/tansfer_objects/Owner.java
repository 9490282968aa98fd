/*
 * Order owner as sent by the server: a name mapped from the Name key, and a PhoneNumbers array
 * that getPhones returns as it is.
 */
package sedi.android.http_server_client.tansfer_objects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Owner {
    @SerializedName("Name")
    @Expose
    private String name;
    private Phone[] PhoneNumbers;

    public Phone[] getPhones() {
        return PhoneNumbers;
    }

    public String getName() {
        return name;
    }
}
