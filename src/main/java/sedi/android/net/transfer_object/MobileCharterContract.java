/*
 * Charter contract as an array of name and value items, read by Gson from the "contractItems" key.
 */
package sedi.android.net.transfer_object;

import com.google.gson.annotations.SerializedName;

public class MobileCharterContract {

    @SerializedName("contractItems")
    public MobileCharterContractItem[] ContractItems;

}
