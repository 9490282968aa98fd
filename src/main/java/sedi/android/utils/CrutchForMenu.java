package sedi.android.utils;

/**
 * Holds one menu state flag for the whole application.
 */
public class CrutchForMenu {
    private static final CrutchForMenu sInstance = new CrutchForMenu();

    private boolean mState;

    private CrutchForMenu() {
    }

    public static CrutchForMenu getInstance() {
        return sInstance;
    }

    public void setState(boolean state) {
        mState = state;
    }
}
