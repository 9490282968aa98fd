/*
 * Keeps the RateAllowance tariffs derived from raw tariff parameters and chooses the allowance
 * that fits the current time, location and transfer point. The constructor filters parameters by
 * service type, and the getters report the rate-allowance group with the rate measure. Choosing an
 * allowance narrows the items by transfer point, recomputes each remaining item's cached match
 * count, drops zero counts and returns the item with the largest count.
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
import sedi.android.taximeter.service_type.RateAllowance;
import sedi.android.utils.linq.IOrderBy;
import sedi.android.utils.linq.IWhere;
import sedi.android.utils.linq.QueryList;

public class RateAllowanceCollection extends ServiceCollectionBase<RateAllowance>
{
    /**
     * Each RateAllowance parameter yields one item. An empty or unrelated parameter list leaves
     * the collection empty, and selection then returns what FirstOrDefault gives for no items.
     */
    public RateAllowanceCollection(QueryList<RawTariffParameter> parameters)
    {
        Objects.requireNonNull(parameters, "parameters");

        for (RawTariffParameter rateAllowanceParameter : parameters.Where(new IWhere<RawTariffParameter>()
        {
            @Override
            public boolean Condition(RawTariffParameter value)
            {
                return value.GetServiceType() == ServiceType.RateAllowance;
            }
        }))
        {
            this.add(new RateAllowance(rateAllowanceParameter));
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
        return GroupServiceType.RateAllowance;
    }

    @Override
    public ParameterMeasure GetParameterMeasure()
    {
        return ParameterMeasure.Rate;
    }

    @Override
    public Class GetServiceType()
    {
        return RateAllowance.class;
    }

    @Override
    public QueryList<ICostService> GetServices()
    {
        QueryList<ICostService> services = new QueryList<ICostService>();

        for (RateAllowance value : this)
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
    public RateAllowance GetSuitableInstance(DateTime currentTime, LatLong currentLocation, GeoPointParameter currentTransferPoint)
    {
        QueryList<RateAllowance> temp;

        // Without a transfer point, only allowances that fit with none are candidates; with one,
        // only those whose mutex geo parameter fits it.
        if (currentTransferPoint == null)
        {
            temp = Where(value -> value.GetMutexGeoParameter().FitWithoutTransferPoint());
        }
        else
        {
            temp = Where(value -> value.GetMutexGeoParameter().FitForTransferPoint(currentTransferPoint));
        }

        // Обновляем счётчики
        for (RateAllowance value : temp)
        {
            // Updating must come before ranking, because the ranking reads the count this call
            // stores on each allowance.
            value.UpdateCacheCountMatches(currentTime, currentLocation, currentTransferPoint);
        }

        // Из обновлённых счётчиков ищем наибольший, среди количества совпадений по геолокации и времени
        return temp.Where(new IWhere<RateAllowance>()
        {
            @Override
            public boolean Condition(RateAllowance value)
            {
                return value.GetCacheCountMatches() != 0;
            }
        }).OrderByDescending(new IOrderBy<RateAllowance>()
        {
            @Override
            public Comparable OrderBy(RateAllowance value)
            {
                // Descending order puts the largest count first. With counts 2, 6 and 1, the
                // allowance scoring 6 is returned.
                return value.GetCacheCountMatches();
            }
        }).FirstOrDefault();
    }
}
