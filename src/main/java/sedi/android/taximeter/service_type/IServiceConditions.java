/*
 * Exposes a service's condition parameters: a mutex calendar parameter, a time range and a mutex
 * geo parameter, each through its own getter.
 */
package sedi.android.taximeter.service_type;

import sedi.android.taximeter.parameters.MutexCalendarParameter;
import sedi.android.taximeter.parameters.MutexGeoParameter;
import sedi.android.taximeter.parameters.TimeRangeParameter;

public interface IServiceConditions
{
    MutexCalendarParameter GetMutexCalendarParameter();

    TimeRangeParameter GetTimeRange();

    MutexGeoParameter GetMutexGeoParameter();
}
