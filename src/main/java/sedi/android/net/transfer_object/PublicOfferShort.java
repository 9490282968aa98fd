/*
 * Short form of a public offer. Gson maps the lowercase JSON keys onto these fields, and WasRead
 * is a boxed Boolean, so it stays null when its key is absent.
 */
package sedi.android.net.transfer_object;

import com.google.gson.annotations.SerializedName;

public class PublicOfferShort {

    @SerializedName("id")
    public int Id;

    @SerializedName("link")
    public String Link;

    @SerializedName("groupId")
    public int GroupId;

    @SerializedName("offerType")
    public PublicOfferType OfferType;

    @SerializedName("wasRead")
    public Boolean WasRead;
}
