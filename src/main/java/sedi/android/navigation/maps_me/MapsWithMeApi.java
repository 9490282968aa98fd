/*
 * Turns points into a MAPS.ME link and opens it in that app's package only; isMapsWithMeInstalled
 * asks the package manager first, since startActivity throws ActivityNotFoundException when no
 * activity there takes the link.
 */
package sedi.android.navigation.maps_me;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Hands points to the MAPS.ME navigator through its documented link
 * "mapswithme://map?v=1&ll=lat,lon&n=name[&ll=..&n=..]&appname=title", opened by intent.
 */
public class MapsWithMeApi {
    private static final String PACKAGE_NAME = "com.mapswithme.maps.pro";
    private static final String SCHEME = "mapswithme";

    public static boolean isMapsWithMeInstalled(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(SCHEME + "://map")).setPackage(PACKAGE_NAME);
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    /**
     * Shows the points as pins. A null title shows this app's name over the map.
     */
    public static void showPointsOnMap(Context context, String title, MWMPoint... points) {
        Uri.Builder uri = new Uri.Builder().scheme(SCHEME).authority("map").appendQueryParameter("v", "1");
        for (MWMPoint point : points) {
            // Locale.US keeps a dot as decimal separator, so 55.75 gives "55.750000" rather than
            // "55,750000" in comma locales.
            uri.appendQueryParameter("ll", String.format(Locale.US, "%.6f,%.6f", point.getLat(), point.getLon()));
            // One n per ll, in the same order, pairs each name with its point; a null name goes as
            // empty.
            uri.appendQueryParameter("n", point.getName() == null ? "" : point.getName());
        }
        uri.appendQueryParameter("appname", TextUtils.isEmpty(title)
                ? context.getApplicationInfo().loadLabel(context.getPackageManager()).toString() : title);

        Intent intent = new Intent(Intent.ACTION_VIEW, uri.build()).setPackage(PACKAGE_NAME);
        // Only an activity context may start an activity without a new task.
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
