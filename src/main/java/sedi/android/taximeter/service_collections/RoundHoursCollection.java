/*
 * Builds and queries the round-cost services measured in hours. The constructor wraps each
 * RoundHours tariff parameter in a RoundHours entry, keeping input order. GetSuitableInstance
 * picks the entry whose CheckMatches score for a given hour count is highest and non-zero.
 */
package sedi.android.taximeter.service_collections;

import java.util.Objects;

import sedi.android.taximeter.enums.GroupServiceType;
import sedi.android.taximeter.enums.ParameterMeasure;
import sedi.android.taximeter.enums.ServiceType;
import sedi.android.taximeter.parameters.RawTariffParameter;
import sedi.android.taximeter.service_type.ICostService;
import sedi.android.taximeter.service_type.RoundHours;
import sedi.android.utils.linq.IOrderBy;
import sedi.android.utils.linq.IWhere;
import sedi.android.utils.linq.QueryList;

public class RoundHoursCollection extends ServiceCollectionBase<RoundHours>
{
    /**
     * The only constructor needs a parameter list: a null one fails in Objects.requireNonNull
     * before any entry is added, and a list with no RoundHours parameters leaves the collection
     * empty.
     */
    public RoundHoursCollection(QueryList<RawTariffParameter> parameters)
    {
        super();
        Objects.requireNonNull(parameters, "parameters");
        for (RawTariffParameter rawParameter : parameters.Where(new IWhere<RawTariffParameter>() {
            @Override
            public boolean Condition(RawTariffParameter rawTariffParameter) {
                return rawTariffParameter.GetServiceType() == ServiceType.RoundHours;
            }
        }))
        {
            RoundHours serviceInstance = new RoundHours(rawParameter);
            add(serviceInstance);
        }
    }

    @Override
    public GroupServiceType GetGroupService() {
        return GroupServiceType.RoundCost;
    }

    @Override
    public ParameterMeasure GetParameterMeasure() {
        return ParameterMeasure.Hour;
    }

    @Override
    public Class GetServiceType() {
        return RoundHours.class;
    }

    /**
     * Copies the entries into a fresh list typed by the interface, so adding to or removing from
     * the result leaves this collection unchanged.
     */
    @Override
    public QueryList<ICostService> GetServices() {
        QueryList<ICostService> services = new QueryList<ICostService>();
        for (RoundHours serviceInstance : this)
        {
            services.add(serviceInstance);
        }
        return services;
    }

    /**
     * Entries scoring 0 are excluded, and with scores 1 and 3 the score-3 entry wins; the score is
     * computed again for ordering, so CheckMatches runs twice per entry.
     */
    public RoundHours GetSuitableInstance(final int currentHours)
    {
        return Where(new IWhere<RoundHours>() {
            @Override
            public boolean Condition(RoundHours instance) {
                return instance.CheckMatches(currentHours) != 0;
            }
        }).OrderByDescending(new IOrderBy<RoundHours>() {
            @Override
            public Comparable OrderBy(RoundHours instance) {
                return instance.CheckMatches(currentHours);
            }
        })
                .FirstOrDefault();
    }
}
