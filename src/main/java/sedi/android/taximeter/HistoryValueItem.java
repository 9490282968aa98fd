/*
 * One history segment: a value added up over the span from mFrom to mTo under a single
 * RateAllowance; mTo stays null until setTo is called.
 */
package sedi.android.taximeter;

import org.joda.time.DateTime;

import sedi.android.taximeter.service_type.RateAllowance;

public class HistoryValueItem {

    private double mValue;
    private DateTime mFrom;
    private DateTime mTo;
    private RateAllowance mRateAllowance;

    public HistoryValueItem(DateTime from, RateAllowance rateAllowance) {
        mFrom = from;
        mRateAllowance = rateAllowance;
    }

    public RateAllowance getRateAllowance() {
        return mRateAllowance;
    }

    public DateTime getFrom() {
        return mFrom;
    }

    public DateTime getTo() {
        return mTo;
    }

    public void setTo(DateTime to) {
        mTo = to;
    }

    public double getValue() {
        return mValue;
    }

    public void setValue(double value) {
        mValue = value;
    }
}
