/*
 * Singleton that shows the localized timeout alert when a throwable's message equals "timeout"
 * ignoring case; other throwables show nothing.
 */
package sedi.android.utils;

import android.content.Context;

import ru.taxioptimal.driver.R;

import sedi.android.ui.AlertMessage;

public class AlertException {
    private static final AlertException ourInstance = new AlertException();
    public static AlertException getInstance() {
        return ourInstance;
    }
    private AlertException() { }
    public void showAlertMessage(Context context, Throwable ex) {
        // A null message compares false here, so it is ignored.
        if("timeout".equalsIgnoreCase(ex.getMessage())) {
            AlertMessage.show(context, context.getResources().getString(R.string.err_timeout));
        }
    }
}
