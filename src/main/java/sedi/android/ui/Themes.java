/*
 * A theme helper that keeps its own snapshot of state. init stores the context, copies the
 * NIGHT_MODE and font-size prefs through updateModeState and updateSizes, and resolves the day and
 * night colors. The getters read only these cached fields, so a pref change shows up only after
 * updateModeState or updateSizes is called again. The flashing animations are posted to a handler
 * on the main looper.
 */
package sedi.android.ui;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.core.content.ContextCompat;

import ru.taxioptimal.driver.R;

import sedi.configuration.Prefs;

public class Themes {
    private static final int MINIMAL_FONT_SIZE = 15;

    private static Context sContext;
    /**
     * This is bound to the main looper when the class loads, so the posted animation runs on the
     * UI thread whatever thread calls it.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());

    private static boolean sIsNightMode;
    private static int sFontSize;
    private static int sButtonFontSize;

    private static int sDayTextColor;
    private static int sDayBackgroundColor;

    private static int sNightTextColor;
    private static int sNightBackgroundColor;

    /**
     * The prefs are read before the colors are. Any color getter called before init returns 0.
     */
    public static void init(Context context) {
        sContext = context;

        updateModeState();
        updateSizes();

        sDayTextColor = getColor(R.color.black);
        sDayBackgroundColor = getColor(R.color.white);

        sNightTextColor = getColor(R.color.night_text);
        sNightBackgroundColor = getColor(R.color.night_background);
    }

    //**********************************************************************************************
    // Mode
    //**********************************************************************************************
    public static void updateModeState() {
        // This copies the pref once. Call it after NIGHT_MODE changes so the getters follow the
        // change.
        sIsNightMode = Prefs.getBool("NIGHT_MODE");
    }

    public static int getTextColor() {
        return sIsNightMode ? sNightTextColor : sDayTextColor;
    }

    public static int getBackgroundColor() {
        return sIsNightMode ? sNightBackgroundColor : sDayBackgroundColor;
    }

    public static int getDefaultButtonDrawableResId() {
        return sIsNightMode ? R.drawable.button_dark : R.drawable.button_default;
    }

    public static int getActiveButtonDrawableResId() {
        return R.drawable.active_dark_button;
    }

    public static void startFlashingAnimation(View v) {
        startFlashingAnimation(v, false);
    }

    /**
     * A null view is ignored. Because the work is posted, it may run after this method returns.
     * isBtn picks the red button animation, and false picks the blue one. The view's current
     * background is replaced.
     */
    public static void startFlashingAnimation(View v, boolean isBtn) {
        if (v == null)
            return;

        mHandler.post(() -> {
            v.setBackgroundResource(isBtn ? R.drawable.blinks_red_button : R.drawable.blinks_blue_action);

            AnimationDrawable ad = (AnimationDrawable) v.getBackground();
            ad.start();
        });
    }

    //**********************************************************************************************
    // Sizes
    //**********************************************************************************************
    public static void updateSizes() {
        sFontSize = Prefs.getInt("FONT_SIZE");
        sButtonFontSize = Prefs.getInt("BUTTON_FONT_SIZE");
    }

    /**
     * This adds the cached pref to the base, so FONT_SIZE 4 gives 19.
     */
    public static int getFontSize() {
        return (MINIMAL_FONT_SIZE + sFontSize);
    }

    public static int getButtonFontSize() {
        return (MINIMAL_FONT_SIZE + sButtonFontSize);
    }

    //**********************************************************************************************
    // Utils
    //**********************************************************************************************
    private static int getColor(int id) {
        return ContextCompat.getColor(sContext, id);
    }
}
