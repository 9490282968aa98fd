/*
 * Dismisses a dialog when a fling covers enough horizontal distance. The threshold is half the
 * display width, or 300 pixels if the size cannot be read.
 */
package sedi.driverclient;

import android.graphics.Point;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatDialog;

import sedi.android.utils.LogUtil;

public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener
{
	private final AppCompatDialog mDialog;
	private int mDeltaX;

	public MyGestureDetector(AppCompatDialog dialog)
	{
		mDialog = dialog;

		// A horizontal swipe longer than half the screen width dismisses the dialog
		try
		{
			WindowManager wm = dialog.getWindow().getWindowManager();
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			// For example, a display 1080 pixels wide gives a threshold of 540, so a fling must
			// travel more than 540 pixels across.
			mDeltaX = size.x / 2;
		}
		catch (Exception e)
		{
			LogUtil.log(e);
			mDeltaX = 300;
		}
	}

	@Override 
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
	{	
		if(e1 != null && e2 != null)
		{
			float diff = Math.abs(e1.getX() - e2.getX());
			if(mDialog != null && diff > mDeltaX)
			{
				mDialog.dismiss();
			}
		}

		// Returns the base class result, which is false, so dismissing does not mark the fling as
		// consumed.
		return super.onFling(e1, e2, velocityX, velocityY);
	}

	
}
