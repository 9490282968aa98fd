/*
 * One contract entry; Gson maps the JSON keys "name" and "value" onto these fields.
 */
package sedi.android.net.transfer_object;

import com.google.gson.annotations.SerializedName;

public class MobileCharterContractItem {

    @SerializedName("name")
    public String Name;
    @SerializedName("value")
    public String Value;
}
