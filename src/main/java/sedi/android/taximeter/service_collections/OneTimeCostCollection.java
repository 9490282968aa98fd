/*
 * Holds the one-time charges built from raw tariff parameters and selects the charge that applies
 * at the current point of the trip and has not been used yet. Only OneTimeCost parameters are
 * turned into items, and a failure while building one propagates out of the constructor. The
 * getters place the collection in the main-cost group with the one-time-cost measure. Selection
 * checks the location, filters by transfer point, refreshes the cached match counts and ranks the
 * unused, matching charges.
 */
package sedi.android.taximeter.service_collections;

import java.util.Objects;

import org.joda.time.DateTime;

import sedi.android.net.transfer_object.LatLong;
import sedi.android.taximeter.enums.GroupServiceType;
import sedi.android.taximeter.enums.ParameterMeasure;
import sedi.android.taximeter.enums.ServiceType;
import sedi.android.taximeter.parameters.GeoPointParameter;
import sedi.android.taximeter.parameters.RawTariffParameter;
import sedi.android.taximeter.service_type.ICostService;
import sedi.android.taximeter.service_type.OneTimeCost;
import sedi.android.utils.linq.IOrderBy;
import sedi.android.utils.linq.IWhere;
import sedi.android.utils.linq.QueryList;

public class OneTimeCostCollection extends ServiceCollectionBase<OneTimeCost>
{
    public OneTimeCostCollection(QueryList<RawTariffParameter> parameters) throws Exception
    {
        Objects.requireNonNull(parameters, "parameters");

        for(RawTariffParameter value: parameters.Where(new IWhere<RawTariffParameter>()
        {
            @Override
            public boolean Condition(RawTariffParameter value)
            {
                return value.GetServiceType() == ServiceType.OneTimeCost;
            }
        }))
        {
            try
            {
                this.add(new OneTimeCost(value));
            }
            catch (Exception error)
            {
                throw error;
            }
        }
    }

    @Override
    public GroupServiceType GetGroupService()
    {
        return GroupServiceType.MainCost;
    }

    @Override
    public ParameterMeasure GetParameterMeasure()
    {
        return ParameterMeasure.OneTimeCost;
    }

    @Override
    public Class GetServiceType()
    {
        return OneTimeCost.class;
    }

    @Override
    public QueryList<ICostService> GetServices()
    {
        // Unlike selection, this list also includes charges that are already used.
        QueryList<ICostService> services = new QueryList<ICostService>();

        for (OneTimeCost value : this)
        {
            services.add(value);
        }

        return services;
    }

    public OneTimeCost GetSuitableInstance(DateTime currentTime, int currentDistance, LatLong currentLocation, boolean isTargetPeriod, GeoPointParameter currentTransferPoint, double timeBetweenDestinationPointsInMinutes, double avgSrcSpeed)
    {
        // An invalid location yields null, and no counter is updated.
        if (!currentLocation.isValid())
        {
            return null;
        }

        QueryList<OneTimeCost> temp;

        if (currentTransferPoint == null)
        {
            temp = Where(value -> value.GetMutexGeoParameter().FitWithoutTransferPoint());
        }
        else
        {
            temp = Where(value -> value.GetMutexGeoParameter().FitForTransferPoint(currentTransferPoint));
        }

        // Обновляем счётчики
        for (OneTimeCost value : temp)
        {
            // Counters are refreshed for used charges too; the used flag matters only in the
            // filter below.
            value.UpdateCacheCountMatches(currentTime, currentDistance, currentLocation, isTargetPeriod, currentTransferPoint, timeBetweenDestinationPointsInMinutes, avgSrcSpeed);
        }

        // Из обновлённых счётчиков ищем наибольший, среди количества совпадений по геолокации и времени
        return temp.Where(new IWhere<OneTimeCost>()
        {
            @Override
            public boolean Condition(OneTimeCost value)
            {
                // A charge is eligible only if it matched at least once and IsUsed is false, so an
                // applied charge is never returned again, even with the highest count. For counts
                // 3 (used) and 2 (unused), the unused one wins.
                return value.GetCacheCountMatches() != 0 && !value.IsUsed();
            }
        }).OrderByDescending(new IOrderBy<OneTimeCost>()
        {
            @Override
            public Comparable OrderBy(OneTimeCost value)
            {
                return value.GetCacheCountMatches();
            }
        }).FirstOrDefault();
    }
}
