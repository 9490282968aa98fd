/*
 * Counts events reported during a taximeter run: points, invalid GPS states, non-GPS points,
 * incorrect times and nulls. It formats the five counts into one diagnostic line, and reset sets
 * all of them back to zero.
 */
package sedi.android.taximeter.v2;

import java.util.Locale;

public class TaximeterWorkAnalyzer {

	private int mPointCounter;
	private int mUnvalidGpsStateCouner;
	private int mNonGpsPointCounter;
	private int mUncorrectTimeCounter;
	private int mNullCounter;

	public void tickPointCounter() {
		mPointCounter++;
	}

	public void tickUnvalidGpsStateCouner() {
		mUnvalidGpsStateCouner++;
	}

	public void tickNonGpsPointCounter() {
		mNonGpsPointCounter++;
	}

	public void tickUncorrectTimeCounter() {
		mUncorrectTimeCounter++;
	}

	public void tickNullCounter() {
		mNullCounter++;
	}

	public void reset() {
		mUncorrectTimeCounter = 0;
		mNonGpsPointCounter = 0;
		mUnvalidGpsStateCouner = 0;
		mPointCounter = 0;
		mNullCounter = 0;
	}

	/**
	 * Counts appear in field order, e.g.
	 * "Points:12/UnvalidGpsState:0/NonGpsPointCounter:3/UncorrectTimeCounter:0/NullCounter:1"; the
	 * default Locale only affects how the digits are formatted.
	 */
	public String getAnalyzeInfo() {
		return String.format(Locale.getDefault(),
				"Points:%d/UnvalidGpsState:%d/NonGpsPointCounter:%d/UncorrectTimeCounter:%d/NullCounter:%d",
				mPointCounter, mUnvalidGpsStateCouner, mNonGpsPointCounter, mUncorrectTimeCounter, mNullCounter);
	}
}
