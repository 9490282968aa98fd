/*
 * Carries one service URI string, stored as given and returned by getServiceUri.
 */
package sedi.android.otto.Events;

public class OsmrUpdateUriEvent {
    private String mOsrmServiceUri;
    public OsmrUpdateUriEvent(String osrmServiceUri) {
        mOsrmServiceUri = osrmServiceUri;
    }

    public String getServiceUri() {
        return mOsrmServiceUri;
    }
}
