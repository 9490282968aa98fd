/*
 * Static theme helpers for a day mode and a night mode. init caches six colors through the stored
 * Context, and it must run first; until then, the color getters return 0. The color getters check
 * the NIGHT_MODE pref on each call. The page methods call SetNightTheme or SetDayTheme first,
 * which fill the shared static fields button_bg, text_bg and background, and then apply those
 * fields to views found by id. Font sizes are a pref offset added to a base of 15.
 */
package sedi.android.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ru.taxioptimal.driver.R;

import sedi.android.bourse.OrderProviderType;
import sedi.configuration.Prefs;
import sedi.driverclient.SeDiDriverClient;

public class ThemeSelector {
    private static int m_textDayColor;
    private static int m_textNightColor;
    private static int m_backgroundDayColor;
    private static int m_backgroundNightColor;
    private static int m_backgroundDayColorDark;
    private static int m_backgroundNightColorDark;
    /**
     * This is set only by init and used by getColor, so any color lookup before init has no
     * context.
     */
    private static Context mContext;
    /**
     * This is the base added to the FONT_SIZE and BUTTON_FONT_SIZE prefs. A pref of 3 gives a size
     * of 18.
     */
    private static int minTextSize = 15;

    private LinearLayout lLayout;
    private RelativeLayout rLayout;
    private Button button;
    private TextView textView;

    public static void init(Context context) {
        mContext = context;
        m_textDayColor = getColor(R.color.black);
        m_backgroundDayColor = getColor(R.color.white);
        m_backgroundDayColorDark = getColor(R.color.middle_gray);
        m_textNightColor = getColor(R.color.night_text);
        m_backgroundNightColor = getColor(R.color.night_background);
        m_backgroundNightColorDark = getColor(R.color.night_background_dark);
    }

    private static int getColor(int id) {
        return ContextCompat.getColor(mContext, id);
    }

    /**
     * This method and the two below read NIGHT_MODE on every call, so a pref change takes effect
     * without calling init again. If the read throws, the day color is returned.
     */
    public static int getTextColor() {
        try {
            return Prefs.getBool("NIGHT_MODE") ? m_textNightColor : m_textDayColor;
        } catch (Exception e) {
            e.printStackTrace();
            return m_textDayColor;
        }
    }

    public static int getBackgroundColor() {
        try {
            return Prefs.getBool("NIGHT_MODE") ? m_backgroundNightColor : m_backgroundDayColor;
        } catch (Exception e) {
            e.printStackTrace();
            return m_backgroundDayColor;
        }
    }

    public static int getDarkBackgroundColor() {
        try {
            return Prefs.getBool("NIGHT_MODE") ? m_backgroundNightColorDark : m_backgroundDayColorDark;
        } catch (Exception e) {
            e.printStackTrace();
            return m_backgroundDayColorDark;
        }
    }

    public static int getActiveButtonColor(Boolean mode) {
        return R.drawable.active_dark_button;
    }

    public static int getButtonColor(Boolean mode) {
        return mode ? R.drawable.button_dark : R.drawable.button_default;
    }

    /**
     * The base color is night_highlight at night and red by day. An order whose provider matches
     * DriverClient, ignoring case, gets a yellow instead. For example, "driverclient" in day mode
     * gives light_yellow. orderProvider must not be null.
     */
    public static int getActiveOrderHighlightColor(Context context, String orderProvider) {
        int colorResource;

        if (Prefs.getBool("NIGHT_MODE")) {
            colorResource = R.color.night_highlight;
        } else {
            colorResource = R.color.red;
        }

        if (orderProvider.equalsIgnoreCase(OrderProviderType.DriverClient.name()))
            colorResource = Prefs.getBool("NIGHT_MODE") ? R.color.dark_yellow : R.color.light_yellow;

        return ContextCompat.getColor(context, colorResource);
    }

    /**
     * This picks the same colors as getBackgroundColor, but an exception from Prefs reaches the
     * caller here.
     */
    public static int GetBourseListViewColor() {
        return Prefs.getBool("NIGHT_MODE") ? m_backgroundNightColor : m_backgroundDayColor;
    }

    /**
     * This returns the pref plus minTextSize, so BUTTON_FONT_SIZE 5 gives 20. If the read throws,
     * it returns the bare base of 15.
     */
    public static int getButtonTextSize() {
        try {
            return (Prefs.getInt("BUTTON_FONT_SIZE") + minTextSize);
        } catch (Exception e) {
            return minTextSize;
        }
    }

    public static int getTextSize() {
        try {
            return (Prefs.getInt("FONT_SIZE") + minTextSize);
        } catch (Exception e) {
            return minTextSize;
        }
    }

    /**
     * These are shared values written by SetNightTheme and SetDayTheme. Each page method sets them
     * before it reads them.
     */
    private static int button_bg;
    private static int active_button_bg;
    private static int text_bg;
    private static int background;
    /**
     * FlashingButton sets this to true, and nothing in this class sets it back to false.
     */
    public static boolean isFlashingMessage = false;

    private static void SetNightTheme() {
        button_bg = R.drawable.button_dark;
        active_button_bg = R.drawable.active_dark_button;
        text_bg = m_textNightColor;
        background = m_backgroundNightColor;
    }

    /**
     * The work is posted to the UI thread through SeDiDriverClient.Instance. The layout's
     * background is replaced with an animated drawable, and the cast works because that resource
     * becomes an AnimationDrawable. A null layout does nothing, and any exception is only printed.
     */
    public static void FlashingButton(final RelativeLayout flashingButton) {
        SeDiDriverClient.Instance.runOnUiThread(() -> {
            try {
                if (flashingButton != null) {
                    flashingButton.setBackgroundResource(R.drawable.blinks_blue_action);
                    AnimationDrawable a = (AnimationDrawable) flashingButton.getBackground();
                    isFlashingMessage = true;
                    a.start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Unlike SetNightTheme, this does not write active_button_bg, so that field keeps whatever was
     * last set.
     */
    private static void SetDayTheme() {
        button_bg = R.drawable.button_default;
        text_bg = m_textDayColor;
        background = m_backgroundDayColor;
    }

    /**
     * Every view lookup is null-checked, so this can run against whichever layout the activity
     * currently shows. The back arrow is white at night and black by day. The two buttons get
     * their text size from getButtonTextSize. The labels and the taximeter view read FONT_SIZE
     * directly, without a fallback.
     */
    public static void OrdersPage(SeDiDriverClient context, Boolean mode) {
        if (mode) {
            SetNightTheme();
        } else {
            SetDayTheme();
        }
        LinearLayout linearLaout = context.findViewById(R.id.ll_toolbar);
        if (linearLaout != null) linearLaout.setBackgroundColor(background);
        TextView tv = context.findViewById(R.id.tv_tittle);
        if (tv != null) tv.setTextColor(text_bg);
        ImageView img = context.findViewById(R.id.iv_tittle);
        if (img != null) if (mode) {
            img.setImageResource(R.drawable.ic_arrow_back_white_24dp);
        } else {
            img.setImageResource(R.drawable.ic_arrow_back_black_24dp);
        }
        RelativeLayout relativeLayout = context.findViewById(R.id.ordersLayout);
        if (relativeLayout != null) relativeLayout.setBackgroundColor(background);
        LinearLayout linearLayout = context.findViewById(R.id.listNavigation);
        if (linearLayout != null) linearLayout.setBackgroundColor(background);
        RelativeLayout bourseRelativeLayout = context.findViewById(R.id.rlBourseButton);
        if (bourseRelativeLayout != null) bourseRelativeLayout.setBackgroundResource(button_bg);
        RelativeLayout orderRelativeLayot = context.findViewById(R.id.rlOrderButton);
        if (orderRelativeLayot != null)
            orderRelativeLayot.setBackgroundResource(button_bg);
        RelativeLayout messageRelativeLayout = context.findViewById(R.id.rlMessageButton);
        if (messageRelativeLayout != null)
            messageRelativeLayout.setBackgroundResource(button_bg);
        RelativeLayout subscriptionRelativeLayout = context.findViewById(R.id.rlSubscriptionButton);
        if (subscriptionRelativeLayout != null)
            subscriptionRelativeLayout.setBackgroundResource(button_bg);
        if (!mode) button_bg = R.drawable.button_default;
        Button button = context.findViewById(R.id.formButton);
        if (button != null) {
            button.setBackgroundResource(button_bg);
            button.setTextColor(text_bg);
            button.setTextSize(getButtonTextSize());
        }

        LinearLayout taximeterButton = context.findViewById(R.id.llTaximeter);
        if (taximeterButton != null) taximeterButton.setBackgroundResource(button_bg);

        button = context.findViewById(R.id.btnMenu);
        if (button != null) {
            button.setBackgroundResource(button_bg);
            button.setTextColor(text_bg);
            button.setTextSize(getButtonTextSize());
        }

        // The taximeter view gets the button background on itself and on both of its children.
        TaximeterButtonView taximeterButtonView = context.findViewById(R.id.txbtn_view);
        if (taximeterButtonView != null)
            taximeterButtonView.updateTheme(button_bg, text_bg, minTextSize + Prefs.getInt("FONT_SIZE"));

        TextView textView = context.findViewById(R.id.tvBalance);
        if (textView != null) {
            textView.setTextColor(text_bg);
            textView.setTextSize(minTextSize + Prefs.getInt("FONT_SIZE"));
        }

        textView = context.findViewById(R.id.tvRating);
        if (textView != null) {
            textView.setTextColor(text_bg);
            textView.setTextSize(minTextSize + Prefs.getInt("FONT_SIZE"));
        }

        textView = context.findViewById(R.id.tvDriverId);
        if (textView != null) {
            textView.setTextColor(text_bg);
            textView.setTextSize(minTextSize + Prefs.getInt("FONT_SIZE"));
        }
    }

    public static void BoursePage(SeDiDriverClient context, Boolean mode) {
        if (mode) {
            SetNightTheme();
        } else {
            SetDayTheme();
        }
        RelativeLayout rl_boli_background = context.findViewById(R.id.boli_rlBackground);
        if (rl_boli_background != null) rl_boli_background.setBackgroundColor(background);
    }

    /**
     * Both views must be present under the given view, because their setters are called without a
     * null check.
     */
    public static void StatusListId(View context, Boolean mode) {
        if (mode) {
            SetNightTheme();
        } else {
            SetDayTheme();
        }
        LinearLayout statusListId = context.findViewById(R.id.statusListId);
        statusListId.setBackgroundColor(background);
        TextView statusCaption = context.findViewById(R.id.statusCaption);
        statusCaption.setTextColor(text_bg);
        statusCaption.setTextSize(Prefs.getInt("FONT_SIZE") + minTextSize);
    }

    /**
     * The given view must contain StatesListView.
     */
    public static void StatusBG(View context, Boolean mode) {
        if (mode) {
            SetNightTheme();
        } else {
            SetDayTheme();
        }
        ListView statesListView = context.findViewById(R.id.StatesListView);
        statesListView.setBackgroundColor(background);
    }

    /**
     * The color is parsed from a fixed hex string, and NIGHT_MODE picks which one.
     */
    public static int SubscriptionPrelimBackground() {
        return Color.parseColor(Prefs.getBool("NIGHT_MODE") ? "#252728" : "#F0FFFF");
    }

    public static int SubscriptionRushTurnedOnBackground() {
        return Color.parseColor(Prefs.getBool("NIGHT_MODE") ? "#116a00" : "#8FBC8F");
    }
}
