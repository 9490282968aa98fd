/*
 * Turns a JSON array reply into PublicOfferShort objects using a new Gson instance on each call.
 */
package sedi.android.http_server_client;

import com.google.gson.Gson;

import sedi.android.net.transfer_object.PublicOfferShort;

public class ParseManager {

    public static PublicOfferShort[] parsePublicOfferShort(String response){
        return new Gson().fromJson(response, PublicOfferShort[].class);
    }
}
