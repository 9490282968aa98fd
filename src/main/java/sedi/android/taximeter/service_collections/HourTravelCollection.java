/*
 * Builds a collection of HourTravel tariffs from raw tariff parameters and picks the one that best
 * matches a given moment of the trip. The constructor keeps only parameters whose service type is
 * HourTravel. GetServices exposes the same items as a fresh ICostService list, and the group and
 * measure getters place the collection in the main-cost group, measured in hours. Choosing a
 * tariff changes each candidate's state: its cached match count is recomputed first and only then
 * read to rank the candidates, so the counts must be refreshed before they are compared.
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
import sedi.android.taximeter.service_type.HourTravel;
import sedi.android.taximeter.service_type.ICostService;
import sedi.android.utils.linq.IOrderBy;
import sedi.android.utils.linq.IWhere;
import sedi.android.utils.linq.QueryList;

/**
 * Коллекция {@link HourTravel}
 */
public class HourTravelCollection extends ServiceCollectionBase<HourTravel>
{
    /**
     * Throws when a matching parameter cannot be turned into an HourTravel. Parameters of other
     * service types are ignored, so an empty list, or one with no HourTravel entries, yields an
     * empty collection.
     */
    public HourTravelCollection(QueryList<RawTariffParameter> parameters) throws Exception
    {
        Objects.requireNonNull(parameters, "parameters");

        for(RawTariffParameter hourTravelParameter: parameters.Where(new IWhere<RawTariffParameter>()
        {
            @Override
            public boolean Condition(RawTariffParameter value)
            {
                return value.GetServiceType() == ServiceType.HourTravel;
            }
        }))
        {
            try
            {
                this.add(new HourTravel(hourTravelParameter));
            }
            catch (Exception error)
            {
                throw error;
            }
        }
    }

    @Override
    public Class GetServiceType()
    {
        return HourTravel.class;
    }

    @Override
    public QueryList<ICostService> GetServices()
    {
        QueryList<ICostService> services = new QueryList<ICostService>();

        for (HourTravel value : this)
        {
            services.add(value);
        }

        return services;
    }

    /**
     * Тип группы, к которой относится тариф
     *
     * @return - тип группы, к которой относится тариф
     */
    @Override
    public GroupServiceType GetGroupService()
    {
        return GroupServiceType.MainCost;
    }

    @Override
    public ParameterMeasure GetParameterMeasure()
    {
        return ParameterMeasure.Hour;
    }

    /**
     * Получить подходящий тариф для расчёта стоимости
     * @return - экземпляр тарифа
     */
    public HourTravel GetSuitableInstance(DateTime currentTime, int realDistance, LatLong currentLossPoint, boolean IsTargetPeriod, GeoPointParameter currentTransferPoint, double timeBetweenDestinationPointsInMinutes, double avgSrcSpeed)
    {
        QueryList<HourTravel> temp;

        // A null transfer point selects tariffs that fit with no transfer point; otherwise only
        // tariffs whose mutex geo parameter fits that point remain.
        if (currentTransferPoint == null)
        {
            temp = Where(value -> value.GetMutexGeoParameter().FitWithoutTransferPoint());
        }
        else
        {
            temp = Where(value -> value.GetMutexGeoParameter().FitForTransferPoint(currentTransferPoint));
        }

        // Обновляем счётчики
        for (HourTravel value : temp)
        {
            // Only the geo-filtered candidates are refreshed. Items left out keep their previous
            // cached counts, which does not matter here because they are never read below.
            value.UpdateCacheCountMatches(currentTime, realDistance, currentLossPoint, IsTargetPeriod, currentTransferPoint, timeBetweenDestinationPointsInMinutes, avgSrcSpeed);
        }

        // Из обновлённых счётчиков ищем наибольший, среди количества совпадений по геолокации и времени
        return temp.Where(new IWhere<HourTravel>()
        {
            @Override
            public boolean Condition(HourTravel value)
            {
                return value.GetCacheCountMatches() != 0;
            }
        }).OrderByDescending(new IOrderBy<HourTravel>()
        {
            @Override
            public Comparable OrderBy(HourTravel value)
            {
                return value.GetCacheCountMatches();
            }
        }).FirstOrDefault();
    }
}
