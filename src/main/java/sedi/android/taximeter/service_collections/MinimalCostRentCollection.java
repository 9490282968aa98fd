/*
 * Holds the MinimalCostRent tariffs taken from raw tariff parameters and selects the one that best
 * matches the current time, location and transfer point. The constructor filters parameters by
 * service type. GetServices copies the items into a new ICostService list, and the group and
 * measure getters report the minimal-cost-rent group measured in money units. Selection first
 * narrows the items by transfer point, then refreshes each candidate's cached match count, then
 * ranks the candidates by that count.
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
import sedi.android.taximeter.service_type.MinimalCostRent;
import sedi.android.utils.linq.IOrderBy;
import sedi.android.utils.linq.IWhere;
import sedi.android.utils.linq.QueryList;

public class MinimalCostRentCollection extends ServiceCollectionBase<MinimalCostRent>
{
    /**
     * Each parameter with service type MinimalCostRent becomes one item, in the order the filtered
     * list yields them; other parameters are skipped.
     */
    public MinimalCostRentCollection(QueryList<RawTariffParameter> parameters)
    {
        Objects.requireNonNull(parameters, "parameters");

        for (RawTariffParameter minimalCostRentParameter : parameters.Where(new IWhere<RawTariffParameter>()
        {
            @Override
            public boolean Condition(RawTariffParameter value)
            {
                return value.GetServiceType() == ServiceType.MinimalCostRent;
            }
        }))
        {
            this.add(new MinimalCostRent(minimalCostRentParameter));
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
        return GroupServiceType.MinimalCostRent;
    }

    @Override
    public ParameterMeasure GetParameterMeasure()
    {
        return ParameterMeasure.MoneyUnit;
    }

    @Override
    public Class GetServiceType()
    {
        return MinimalCostRent.class;
    }

    @Override
    public QueryList<ICostService> GetServices()
    {
        // A new list is built on each call, so adding to it or removing from it does not change
        // this collection.
        QueryList<ICostService> services = new QueryList<ICostService>();

        for (MinimalCostRent value : this)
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
    public MinimalCostRent GetSuitableInstance(DateTime currentTime, LatLong currentLocation, GeoPointParameter currentTransferPoint)
    {
        QueryList<MinimalCostRent> temp;

        if (currentTransferPoint == null)
        {
            temp = Where(value -> value.GetMutexGeoParameter().FitWithoutTransferPoint());
        }
        else
        {
            temp = Where(value -> value.GetMutexGeoParameter().FitForTransferPoint(currentTransferPoint));
        }

        // Обновляем счётчики
        for (MinimalCostRent value : temp)
        {
            // Refreshing must come before the ranking below, which reads GetCacheCountMatches;
            // skipping it would rank the candidates on counts left over from an earlier call.
            value.UpdateCacheCountMatches(currentTime, currentLocation, currentTransferPoint);
        }

        // Из обновлённых счётчиков ищем наибольший, среди количества совпадений по геолокации и времени
        return temp.Where(new IWhere<MinimalCostRent>()
        {
            @Override
            public boolean Condition(MinimalCostRent value)
            {
                // A count of zero means no match, so such a tariff can never be chosen. For counts
                // 0, 2 and 5, the tariff with 5 is returned.
                return value.GetCacheCountMatches() != 0;
            }
        }).OrderByDescending(new IOrderBy<MinimalCostRent>()
        {
            @Override
            public Comparable OrderBy(MinimalCostRent value)
            {
                return value.GetCacheCountMatches();
            }
        }).FirstOrDefault();
    }
}
