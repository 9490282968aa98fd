/*
 * Collects the MinuteTravel tariffs from raw tariff parameters and selects the per-minute travel
 * tariff that fits the current point of the trip. Parameters are filtered by service type, and one
 * that fails to build is reported and dropped rather than stopping the whole collection. The
 * getters place the collection in the main-cost group, measured in minutes. Selection rejects an
 * invalid location at once, then filters by transfer point, refreshes the cached match counts and
 * returns the top-scoring tariff.
 */
package sedi.android.taximeter.service_collections;

import java.text.ParseException;
import java.util.Objects;

import org.joda.time.DateTime;

import sedi.android.net.transfer_object.LatLong;
import sedi.android.taximeter.enums.GroupServiceType;
import sedi.android.taximeter.enums.ParameterMeasure;
import sedi.android.taximeter.enums.ServiceType;
import sedi.android.taximeter.parameters.GeoPointParameter;
import sedi.android.taximeter.parameters.RawTariffParameter;
import sedi.android.taximeter.service_type.ICostService;
import sedi.android.taximeter.service_type.MinuteTravel;
import sedi.android.utils.linq.IOrderBy;
import sedi.android.utils.linq.IWhere;
import sedi.android.utils.linq.QueryList;

/**
 * Коллекция {@link MinuteTravel}
 */
public class MinuteTravelCollection extends ServiceCollectionBase<MinuteTravel>
{
    public MinuteTravelCollection(QueryList<RawTariffParameter> parameters) throws ParseException
    {
        Objects.requireNonNull(parameters, "parameters");

        for(RawTariffParameter minuteTravelParameter: parameters.Where(new IWhere<RawTariffParameter>()
        {
            @Override
            public boolean Condition(RawTariffParameter value)
            {
                return value.GetServiceType() == ServiceType.MinuteTravel;
            }
        }))
        {
            // An exception from the MinuteTravel constructor is printed and swallowed, so the loop
            // goes on and the collection holds only the items that were built without error.
            try
            {
                this.add(new MinuteTravel(minuteTravelParameter));
            }
            catch (Exception error)
            {
                error.printStackTrace();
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
        return ParameterMeasure.Min;
    }

    @Override
    public Class GetServiceType()
    {
        return MinuteTravel.class;
    }

    @Override
    public QueryList<ICostService> GetServices()
    {
        QueryList<ICostService> services = new QueryList<ICostService>();

        for (MinuteTravel value : this)
        {
            services.add(value);
        }

        return services;
    }

    /**
     * Получить подходящий тариф для расчёта стоимости
     *
     * @return - экземпляр тарифа
     */
    public MinuteTravel GetSuitableInstance(DateTime currentTime, int realDistance, LatLong currentLossPoint, boolean IsTargetPeriod, GeoPointParameter currentTransferPoint, double timeBetweenDestinationPointsInMinutes, double avgSrcSpeed)
    {
        // An invalid loss point returns null before any counter is touched, so the tariffs keep
        // their previous cached counts.
        if (!currentLossPoint.isValid())
        {
            return null;
        }

        QueryList<MinuteTravel> temp;

        if (currentTransferPoint == null)
        {
            temp = Where(value -> value.GetMutexGeoParameter().FitWithoutTransferPoint());
        }
        else
        {
            temp = Where(value -> value.GetMutexGeoParameter().FitForTransferPoint(currentTransferPoint));
        }

        // Обновляем счётчики
        for (MinuteTravel value : temp)
        {
            // All seven inputs are passed on unchanged to each candidate, which recomputes the
            // count that the ranking below reads.
            value.UpdateCacheCountMatches(currentTime, realDistance, currentLossPoint, IsTargetPeriod, currentTransferPoint, timeBetweenDestinationPointsInMinutes, avgSrcSpeed);
        }

        // Из обновлённых счётчиков ищем наибольший, среди количества совпадений по геолокации и времени
        return temp.Where(new IWhere<MinuteTravel>()
        {
            @Override
            public boolean Condition(MinuteTravel value)
            {
                // Tariffs with no match are dropped. Among counts 1, 4 and 4, a tariff with count
                // 4 is returned.
                return value.GetCacheCountMatches() != 0;
            }
        }).OrderByDescending(new IOrderBy<MinuteTravel>()
        {
            @Override
            public Comparable OrderBy(MinuteTravel value)
            {
                return value.GetCacheCountMatches();
            }
        }).FirstOrDefault();
    }
}
