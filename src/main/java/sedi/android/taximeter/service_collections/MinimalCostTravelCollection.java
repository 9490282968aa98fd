/*
 * Keeps the MinimalCostTravel tariffs built from raw tariff parameters and finds which of them
 * applies at a given time, place and transfer point. Construction keeps only MinimalCostTravel
 * parameters. The getters report the minimal-cost-travel group in money units, and GetServices
 * hands out the items as ICostService. GetSuitableInstance filters by transfer point, recomputes
 * the cached match counts of the remaining tariffs and returns the one with the highest non-zero
 * count.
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
import sedi.android.taximeter.service_type.MinimalCostTravel;
import sedi.android.utils.linq.IOrderBy;
import sedi.android.utils.linq.IWhere;
import sedi.android.utils.linq.QueryList;

public class MinimalCostTravelCollection extends ServiceCollectionBase<MinimalCostTravel>
{
    /**
     * No try block surrounds the item constructor, so any exception it throws stops construction
     * of the whole collection.
     */
    public MinimalCostTravelCollection(QueryList<RawTariffParameter> parameters)
    {
        Objects.requireNonNull(parameters, "parameters");

        for (RawTariffParameter minimalCostTravelParameter : parameters.Where(new IWhere<RawTariffParameter>()
        {
            @Override
            public boolean Condition(RawTariffParameter value)
            {
                return value.GetServiceType() == ServiceType.MinimalCostTravel;
            }
        }))
        {
            this.add(new MinimalCostTravel(minimalCostTravelParameter));
        }
    }

    /**
     * Тип группы, к которой относится тариф
     *
     * @return - тип группы, к которой относится тариф
     */
    @Override
    public GroupServiceType GetGroupService()
    {
        return GroupServiceType.MinimalCostTravel;
    }

    @Override
    public ParameterMeasure GetParameterMeasure()
    {
        return ParameterMeasure.MoneyUnit;
    }

    @Override
    public Class GetServiceType()
    {
        return MinimalCostTravel.class;
    }

    @Override
    public QueryList<ICostService> GetServices()
    {
        // Items are copied one by one into a fresh list typed as ICostService, so callers see them
        // through the common cost interface.
        QueryList<ICostService> services = new QueryList<ICostService>();

        for (MinimalCostTravel value : this)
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
    public MinimalCostTravel GetSuitableInstance(DateTime currentTime, LatLong currentLocation, GeoPointParameter currentTransferPoint)
    {
        QueryList<MinimalCostTravel> temp;

        // With no transfer point, only tariffs that fit without one are considered. A given point
        // restricts the candidates to those whose mutex geo parameter accepts it.
        if (currentTransferPoint == null)
        {
            temp = Where(value -> value.GetMutexGeoParameter().FitWithoutTransferPoint());
        }
        else
        {
            temp = Where(value -> value.GetMutexGeoParameter().FitForTransferPoint(currentTransferPoint));
        }

        // Обновляем счётчики
        for (MinimalCostTravel value : temp)
        {
            // This call changes state held by each candidate, and the filter and ordering below
            // depend on the value it leaves.
            value.UpdateCacheCountMatches(currentTime, currentLocation, currentTransferPoint);
        }

        // Из обновлённых счётчиков ищем наибольший, среди количества совпадений по геолокации и времени
        return temp.Where(new IWhere<MinimalCostTravel>()
        {
            @Override
            public boolean Condition(MinimalCostTravel value)
            {
                return value.GetCacheCountMatches() != 0;
            }
        }).OrderByDescending(new IOrderBy<MinimalCostTravel>()
        {
            @Override
            public Comparable OrderBy(MinimalCostTravel value)
            {
                return value.GetCacheCountMatches();
            }
        }).FirstOrDefault();
    }
}
