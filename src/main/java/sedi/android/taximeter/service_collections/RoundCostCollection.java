/*
 * Collects the rounding rules built from raw tariff parameters and picks the rule that applies to
 * a given cost. The getters report the round-cost group in money units. Unlike the other tariff
 * selectors, choosing a rule uses only the current cost: there is no transfer point, time or
 * location, and no cached counter is updated.
 */
package sedi.android.taximeter.service_collections;

import java.util.Objects;

import sedi.android.taximeter.enums.GroupServiceType;
import sedi.android.taximeter.enums.ParameterMeasure;
import sedi.android.taximeter.enums.ServiceType;
import sedi.android.taximeter.parameters.RawTariffParameter;
import sedi.android.taximeter.service_type.ICostService;
import sedi.android.taximeter.service_type.RoundCost;
import sedi.android.utils.linq.IOrderBy;
import sedi.android.utils.linq.IWhere;
import sedi.android.utils.linq.QueryList;

public class RoundCostCollection extends ServiceCollectionBase<RoundCost>
{
    /**
     * Only parameters with service type RoundCost become rules, and an exception from the
     * constructor propagates.
     */
    public RoundCostCollection(QueryList<RawTariffParameter> parameters)
    {
        Objects.requireNonNull(parameters, "parameters");

        for (RawTariffParameter roundCostParameter : parameters.Where(new IWhere<RawTariffParameter>()
        {
            @Override
            public boolean Condition(RawTariffParameter value)
            {
                return value.GetServiceType() == ServiceType.RoundCost;
            }
        }))
        {
            this.add(new RoundCost(roundCostParameter));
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
        return GroupServiceType.RoundCost;
    }

    @Override
    public ParameterMeasure GetParameterMeasure()
    {
        return ParameterMeasure.MoneyUnit;
    }

    @Override
    public Class GetServiceType()
    {
        return RoundCost.class;
    }

    @Override
    public QueryList<ICostService> GetServices()
    {
        QueryList<ICostService> services = new QueryList<>();

        for (RoundCost cost : this)
        {
            services.add(cost);
        }

        return services;
    }

    /**
     * Получить подходящий тариф для расчёта стоимости
     *
     * @param currentCost - текущая стоимость
     * @return - экземпляр тарифа
     */
    public RoundCost GetSuitableInstance(int currentCost)
    {
        // CheckMatches is evaluated twice per rule, once to drop zero results and once as the sort
        // key, so the ranking relies on it giving the same value both times. For results 0, 10 and
        // 50, the rule giving 50 is returned.
        return Where(new IWhere<RoundCost>()
        {
            @Override
            public boolean Condition(RoundCost value)
            {
                return value.CheckMatches(currentCost) != 0;
            }
        }).OrderByDescending(new IOrderBy<RoundCost>()
        {
            @Override
            public Comparable OrderBy(RoundCost value)
            {
                return value.CheckMatches(currentCost);
            }
        }).FirstOrDefault();
    }
}
