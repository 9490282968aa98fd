package sedi.android.taximeter.service_type;

import android.content.Context;

import org.joda.time.DateTime;

import sedi.android.net.transfer_object.LatLong;
import sedi.android.taximeter.enums.GroupServiceType;
import sedi.android.taximeter.enums.ParameterMeasure;
import sedi.android.taximeter.parameters.DayOfWeekParameter;
import sedi.android.taximeter.parameters.GeoPointGroupParameter;
import sedi.android.taximeter.parameters.GeoPointParameter;
import sedi.android.taximeter.parameters.GeozoneParameter;
import sedi.android.taximeter.parameters.HolidayParameter;
import sedi.android.taximeter.parameters.MutexCalendarParameter;
import sedi.android.taximeter.parameters.MutexGeoParameter;
import sedi.android.taximeter.parameters.RawTariffParameter;
import sedi.android.taximeter.parameters.TimeRangeParameter;

/**
 * Tariff line that applies by date, time of day and place: the time range, the calendar condition
 * (holiday or day of week) and the geo condition (geo point, point group or geozone) are parsed
 * from the raw parameter. The collections pick the line with the highest match count.
 */
public abstract class RateBase implements ICostService, IServiceConditions {
    private RawTariffParameter mParameter;
    private double mCost;
    private TimeRangeParameter mTimeRange;
    private MutexCalendarParameter mMutexCalendarParameter;
    private MutexGeoParameter mMutexGeoParameter;
    /**
     * 0 when an enabled condition failed at the last update, otherwise 1 plus the number of
     * enabled conditions that matched, so a line without conditions still applies, ranked lowest.
     */
    protected int mCacheCountMatches;

    public RateBase() {
    }

    public RateBase(RawTariffParameter parameter) {
        mParameter = parameter;
        mCost = parameter.GetCost();
        mTimeRange = TimeRangeParameter.Parse(parameter);
        mMutexCalendarParameter = new MutexCalendarParameter(HolidayParameter.Parse(parameter), DayOfWeekParameter.Parse(parameter));
        mMutexGeoParameter = new MutexGeoParameter(GeoPointParameter.Parse(parameter), GeoPointGroupParameter.Parse(parameter), GeozoneParameter.Parse(parameter));
    }

    @Override
    public GroupServiceType GetGroupServiceType() {
        return GroupServiceType.RateAllowance;
    }

    @Override
    public abstract ParameterMeasure GetParameterMeasure();

    /**
     * The condition values as the tariff record lists them; the nth entry belongs to the nth name
     * of GetConditionsMeasure.
     */
    @Override
    public String GetParameterConditions() {
        return mParameter.GetParameterConditions();
    }

    @Override
    public String GetConditionsMeasure() {
        return mParameter.GetConditionsMeasure();
    }

    @Override
    public double GetCost() {
        return mCost;
    }

    @Override
    public void SetCost(double cost) {
        mCost = cost;
    }

    @Override
    public int getHash() {
        return mParameter.getHash();
    }

    @Override
    public TimeRangeParameter GetTimeRange() {
        return mTimeRange;
    }

    @Override
    public MutexCalendarParameter GetMutexCalendarParameter() {
        return mMutexCalendarParameter;
    }

    @Override
    public MutexGeoParameter GetMutexGeoParameter() {
        return mMutexGeoParameter;
    }

    public int GetCacheCountMatches() {
        return mCacheCountMatches;
    }

    public void UpdateCacheCountMatches(DateTime date, LatLong position, GeoPointParameter transferPoint) {
        mCacheCountMatches = CountMatches(date, position, transferPoint);
    }

    /**
     * Counts the matched time, calendar and geo conditions. A geo point or point group can only be
     * checked against a transfer point; without one it neither matches nor fails here (the
     * collection has already left out lines that need one).
     */
    protected int CountMatches(DateTime date, LatLong position, GeoPointParameter transferPoint) {
        int count = 1;

        if (mTimeRange.IsEnabled()) {
            if (!mTimeRange.IsInRange(date))
                return 0;
            count++;
        }

        if (mMutexCalendarParameter.IsEnabled()) {
            boolean calendarMatch = mMutexCalendarParameter.GetParameter() == mMutexCalendarParameter.GetDayOfWeekParameter()
                    ? mMutexCalendarParameter.GetDayOfWeekParameter().IsMatch(date)
                    : mMutexCalendarParameter.GetHolidayParameter().IsMatch(date);
            if (!calendarMatch)
                return 0;
            count++;
        }

        if (mMutexGeoParameter.IsEnabled()) {
            if (mMutexGeoParameter.GetParameter() == mMutexGeoParameter.GetGeozoneParameter()) {
                if (!mMutexGeoParameter.GetGeozoneParameter().IsMatch(position))
                    return 0;
                count++;
            } else if (transferPoint != null
                    && (mMutexGeoParameter.GetGeoPointParameter().IsMatch(transferPoint)
                    || mMutexGeoParameter.GetGeoPointGroupParameter().IsMatch(transferPoint))) {
                count++;
            }
        }

        return count;
    }

    /**
     * Details of the conditions under which this line applies; empty when it has none.
     */
    public String GetDetails(Context context) {
        return mTimeRange.GetDetails(context)
                + mMutexCalendarParameter.GetDetails(context)
                + mMutexGeoParameter.GetDetails(context);
    }

    @Override
    public String GetDetails(Context context, String currencyCode) {
        return GetDetails(context);
    }
}
