/*
 * Reports any uncaught thread exception as an error toast with code 9, then prints its stack
 * trace.
 */
package sedi.android.logs;

import sedi.android.ui.ToastHelper;

public class ApplicationUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		ToastHelper.showError(9, new Exception(ex));
		ex.printStackTrace();
	}

}
