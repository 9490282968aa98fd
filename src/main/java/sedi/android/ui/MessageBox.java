package sedi.android.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.util.Log;
import android.widget.EditText;

import androidx.annotation.StringRes;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import ru.taxioptimal.driver.R;


/**
 * Message dialogs for callers without a context: they are shown in the latest form passed to
 * setFormContext that is still open (a finished activity gives way to the one before it).
 * Buttons and callbacks work as in AlertMessage.
 */
public class MessageBox {
    private static final String TAG = "MessageBox";
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern("dd.MM.yyyy");

    private static final List<WeakReference<Context>> sFormContexts = new ArrayList<>();

    private MessageBox() {
    }

    public static synchronized void setFormContext(Context context) {
        sFormContexts.add(new WeakReference<>(context));
    }

    /**
     * The latest form still open, or null when there is none. Closed forms are dropped.
     */
    private static synchronized Context getFormContext() {
        for (int i = sFormContexts.size() - 1; i >= 0; i--) {
            Context context = sFormContexts.get(i).get();
            if (context != null && !(context instanceof Activity
                    && (((Activity) context).isFinishing() || ((Activity) context).isDestroyed())))
                return context;
            sFormContexts.remove(i);
        }
        return null;
    }

    public static void show(CharSequence message) {
        show(message, (String) null);
    }

    public static void show(CharSequence message, String title) {
        show(message, title, null, false);
    }

    public static void show(CharSequence message, @StringRes int titleResId) {
        Context context = getFormContext();
        show(message, context == null ? null : context.getString(titleResId));
    }

    public static void show(CharSequence message, String title, UserChoiseListener listener, boolean showCancel) {
        show(message, title, listener, showCancel, new int[]{R.string.Ok, R.string.Cancel});
    }

    public static void show(CharSequence message, String title, UserChoiseListener listener, boolean showCancel,
                            @StringRes int okResId, @StringRes int cancelResId) {
        show(message, title, listener, showCancel, new int[]{okResId, cancelResId});
    }

    public static void show(CharSequence message, String title, UserChoiseListener listener, boolean showCancel,
                            int[] buttonResIds) {
        Context context = getFormContext();
        if (context == null) {
            Log.w(TAG, "No form to show the message in: " + message);
            return;
        }
        show(context, message, title, listener, showCancel, buttonResIds);
    }

    public static void show(Context context, CharSequence message, String title, UserChoiseListener listener,
                            boolean showCancel, @StringRes int okResId) {
        show(context, message, title, listener, showCancel, new int[]{okResId, R.string.Cancel});
    }

    public static void show(Context context, CharSequence message, String title, UserChoiseListener listener,
                            boolean showCancel, int[] buttonResIds) {
        show(context, message, title, listener, showCancel, buttonResIds, false);
    }

    /**
     * With clickableLinks the links in the message (e.g. a Spanned made from HTML) open on tap.
     */
    public static void show(Context context, CharSequence message, String title, UserChoiseListener listener,
                            boolean showCancel, int[] buttonResIds, boolean clickableLinks) {
        AlertMessage.showDialog(context, message, title, showCancel, buttonResIds, listener, clickableLinks);
    }

    /**
     * Opens a date picker on the date written in the field ("dd.MM.yyyy"; today when the field
     * holds none) and writes the chosen date back in the same form.
     */
    public static void showDatePiker(Context context, EditText editText) {
        DateTime date;
        try {
            date = DATE_FORMAT.parseDateTime(editText.getText().toString());
        } catch (Exception e) {
            date = DateTime.now();
        }

        new DatePickerDialog(context,
                (view, year, month, dayOfMonth) ->
                        editText.setText(new DateTime(year, month + 1, dayOfMonth, 0, 0).toString(DATE_FORMAT)),
                date.getYear(), date.getMonthOfYear() - 1, date.getDayOfMonth())
                .show();
    }
}
