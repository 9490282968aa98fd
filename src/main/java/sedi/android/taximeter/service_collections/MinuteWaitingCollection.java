/*
 * Groups the MinuteWaiting tariffs built from raw tariff parameters and picks the waiting tariff
 * that applies now. The constructor keeps parameters whose service type is MinuteWaiting, and the
 * getters report the waiting group, measured in minutes. GetSuitableInstance narrows the items by
 * transfer point, refreshes each candidate's cached match count and returns the highest non-zero
 * one. A no-argument overload feeds it the present time, the device's current location and no
 * transfer point.
 */
package sedi.android.taximeter.service_collections;

import java.util.Objects;

import org.joda.time.DateTime;

import sedi.android.geo_location.LocationService;
import sedi.android.net.transfer_object.LatLong;
import sedi.android.taximeter.enums.GroupServiceType;
import sedi.android.taximeter.enums.ParameterMeasure;
import sedi.android.taximeter.enums.ServiceType;
import sedi.android.taximeter.parameters.GeoPointParameter;
import sedi.android.taximeter.parameters.RawTariffParameter;
import sedi.android.taximeter.service_type.ICostService;
import sedi.android.taximeter.service_type.MinuteWaiting;
import sedi.android.utils.linq.IOrderBy;
import sedi.android.utils.linq.IWhere;
import sedi.android.utils.linq.QueryList;

/**
 * Коллекция {@link MinuteWaiting}
 */
public class MinuteWaitingCollection extends ServiceCollectionBase<MinuteWaiting>
{
    /**
     * Items are created in the order the filtered parameters arrive, and an exception from the
     * constructor propagates to the caller.
     */
    public MinuteWaitingCollection(QueryList<RawTariffParameter> parameters)
    {
        Objects.requireNonNull(parameters, "parameters");

        for (RawTariffParameter minuteWaitingParameter : parameters.Where(new IWhere<RawTariffParameter>()
        {
            @Override
            public boolean Condition(RawTariffParameter value)
            {
                return value.GetServiceType() == ServiceType.MinuteWaiting;
            }
        }))
        {
            this.add(new MinuteWaiting(minuteWaitingParameter));
        }
    }

    @Override
    public GroupServiceType GetGroupService()
    {
        return GroupServiceType.Waiting;
    }

    @Override
    public ParameterMeasure GetParameterMeasure()
    {
        return ParameterMeasure.Min;
    }

    @Override
    public Class GetServiceType()
    {
        return MinuteWaiting.class;
    }

    @Override
    public QueryList<ICostService> GetServices()
    {
        QueryList<ICostService> services = new QueryList<ICostService>();

        for (MinuteWaiting value : this)
        {
            services.add(value);
        }

        return services;
    }

    public MinuteWaiting GetSuitableInstance(DateTime currentTime, LatLong currentLocation, GeoPointParameter currentTransferPoint)
    {
        QueryList<MinuteWaiting> temp;

        if (currentTransferPoint == null)
        {
            temp = Where(value -> value.GetMutexGeoParameter().FitWithoutTransferPoint());
        }
        else
        {
            temp = Where(value -> value.GetMutexGeoParameter().FitForTransferPoint(currentTransferPoint));
        }

        // Обновляем счётчики
        for (MinuteWaiting value : temp)
        {
            // Counts must be refreshed here, before the filter and ordering read them; otherwise
            // stale values from a previous query would decide the result.
            value.UpdateCacheCountMatches(currentTime, currentLocation, currentTransferPoint);
        }

        // Из обновлённых счётчиков ищем наибольший, среди количества совпадений по геолокации и времени
        return temp.Where(new IWhere<MinuteWaiting>()
        {
            @Override
            public boolean Condition(MinuteWaiting value)
            {
                // Zero means the tariff matched nothing, so it is excluded. If every candidate is
                // zero, the ranked list is empty and FirstOrDefault supplies the result.
                return value.GetCacheCountMatches() != 0;
            }
        }).OrderByDescending(new IOrderBy<MinuteWaiting>()
        {
            @Override
            public Comparable OrderBy(MinuteWaiting value)
            {
                return value.GetCacheCountMatches();
            }
        }).FirstOrDefault();
    }

    public MinuteWaiting GetSuitableInstance()
    {
        // Reads the clock and LocationService at call time, so two calls can pick different
        // tariffs. Passing null takes the no-transfer-point branch.
        return GetSuitableInstance(DateTime.now(), LocationService.me().getLocation().getLatLong(), null);
    }
}
