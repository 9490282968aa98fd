/*
 * Builds a request URL from the stored geo settings, runs it synchronously on one shared OkHttp
 * client, and turns the JSON answer into Address objects. getFromLocationName drives the request,
 * parse checks the status and walks the results, and component picks single parts out of each
 * result. Every failure, from missing settings to a malformed answer, reaches the caller as an
 * IOException, so one catch covers them all.
 */
package sedi.geocoderplus;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import ru.taxioptimal.driver.R;

import sedi.android.Application;
import sedi.android.net.GeoCoderType;
import sedi.android.objects.GeoInformation;
import sedi.configuration.Prefs;

/**
 * Forward geocoding through the Google-style geocoding service the web server names
 * (GetGeocoderSettings, type Google): {url}?address=...&key=...&language=... answered with
 * {"status", "results": [{"formatted_address", "address_components": [{"long_name", "types"}]}]}.
 * Calls block, so callers run them off the main thread.
 */
public class Geocoder {
    /**
     * One client for all instances and calls, so they share its connection pool.
     */
    private static final OkHttpClient sClient = new OkHttpClient();

    /**
     * An empty list when nothing matches. Missing settings, network failures and error answers
     * throw IOException with a message to show.
     */
    public List<Address> getFromLocationName(String locationName) throws IOException {
        GeoInformation settings = Application.getDataStorage().getGeoInformation();
        // HttpUrl.parse returns null for a missing or malformed URL, so that case lands in the
        // same "not configured" error as absent settings.
        HttpUrl url = settings == null ? null : HttpUrl.parse(settings.getUrl(GeoCoderType.Google));
        if (url == null)
            throw new IOException(Application.getContext().getString(R.string.geocoder_not_configured));

        // addQueryParameter percent-encodes the text, so spaces and commas in the address are
        // safe.
        HttpUrl.Builder builder = url.newBuilder().addQueryParameter("address", locationName);
        String key = settings.getKey(GeoCoderType.Google);
        // The key is optional: with no key, the parameter is left out rather than sent empty.
        if (!TextUtils.isEmpty(key))
            builder.addQueryParameter("key", key);
        builder.addQueryParameter("language", Prefs.getString("LANGUAGE"));

        // Try-with-resources closes the response, which releases the connection even when a status
        // or parse error is thrown.
        try (Response response = sClient.newCall(new Request.Builder().url(builder.build()).build()).execute()) {
            if (!response.isSuccessful())
                throw new IOException("Geocoder HTTP " + response.code());
            return parse(response.body().string());
        }
    }

    private static List<Address> parse(String json) throws IOException {
        List<Address> addresses = new ArrayList<>();
        try {
            JSONObject answer = new JSONObject(json);
            String status = answer.optString("status");
            // No match is a normal outcome and gives an empty list, not an error.
            if ("ZERO_RESULTS".equals(status))
                return addresses;
            // Any other status other than OK, for example a refused or over-quota request, becomes
            // an IOException carrying the service's own error_message.
            if (!"OK".equals(status))
                throw new IOException(status + " " + answer.optString("error_message"));

            JSONArray results = answer.getJSONArray("results");
            for (int i = 0; i < results.length(); i++) {
                JSONObject result = results.getJSONObject(i);
                JSONArray components = result.optJSONArray("address_components");
                addresses.add(new Address(result.optString("formatted_address"),
                        component(components, "country"),
                        component(components, "locality"),
                        component(components, "postal_code"),
                        component(components, "route"),
                        component(components, "street_number")));
            }
        } catch (org.json.JSONException e) {
            // A malformed answer is rethrown as IOException, keeping the JSON error as its cause.
            throw new IOException(e.getMessage(), e);
        }
        return addresses;
    }

    /**
     * The long name of the first component of that type, "" when there is none.
     */
    private static String component(JSONArray components, String type) throws org.json.JSONException {
        // A missing address_components array leaves components null, and every lookup then yields
        // an empty string.
        for (int i = 0; components != null && i < components.length(); i++) {
            JSONObject component = components.getJSONObject(i);
            JSONArray types = component.optJSONArray("types");
            for (int j = 0; types != null && j < types.length(); j++) {
                if (type.equals(types.getString(j)))
                    return component.optString("long_name");
            }
        }
        return "";
    }
}
