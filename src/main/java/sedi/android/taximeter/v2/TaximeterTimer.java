/*
 * Keeps a clock that starts at a given DateTime and moves one second forward on each tick of a
 * background Timer; getTime reads the clock and cancel stops the ticking.
 */
package sedi.android.taximeter.v2;

import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;

public class TaximeterTimer {

	private Timer mTaximeterTimer;
	private volatile DateTime mStartTime;

	public TaximeterTimer(DateTime startTime) {
		mTaximeterTimer = new Timer();
		mStartTime = new DateTime(startTime);
		mTaximeterTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mStartTime = mStartTime.plusSeconds(1);
			}
		}, 0, 1000);
	}

	public DateTime getTime() {
		return mStartTime;
	}

	public void cancel() {
		mTaximeterTimer.cancel();
	}
}
