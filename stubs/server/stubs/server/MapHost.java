// Stand-in for the parts of an Android device that the app's osmdroid map (MainMapActivity) needs
// and that Robolectric does not give: Robolectric shadows registered for the start command
// (AppRun) and every test through src/test/resources/robolectric.properties.
package stubs.server;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * What the map needs from the host, as shadows (robolectric.properties "shadows").
 */
public final class MapHost {
    private MapHost() {
    }

    /**
     * Robolectric's own shadow skips ZoomButtonsController's constructor, so the zoom controls the
     * framework builds there stay null and osmdroid's MapView fails on them in its constructor.
     * This shadow replaces it with nothing, so the framework's constructor runs as on a device.
     */
    @Implements(ZoomButtonsController.class)
    public static class FrameworkZoomButtonsController {
    }

    /**
     * The map tiles are never fetched here: osmdroid's downloader asks this check before each tile
     * and loads nothing while it says no network, so the map shows its markers on an empty
     * background. The app's own connections (the stand-in) don't go through it.
     */
    @Implements(className = "org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck")
    public static class NoTileNetwork {
        @Implementation
        protected boolean getNetworkAvailable() {
            return false;
        }
    }
}
