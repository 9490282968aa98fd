/*
 * Builds and queries the round-cost services measured in kilometres. Tariff parameters of the
 * RoundDistance type become RoundDistance entries kept in ascending cost order. A distance is
 * matched by scoring every entry and returning the best-scoring one.
 */
package sedi.android.taximeter.service_collections;

import java.util.Objects;

import sedi.android.taximeter.enums.GroupServiceType;
import sedi.android.taximeter.enums.ParameterMeasure;
import sedi.android.taximeter.enums.ServiceType;
import sedi.android.taximeter.parameters.RawTariffParameter;
import sedi.android.taximeter.service_type.ICostService;
import sedi.android.taximeter.service_type.RoundDistance;
import sedi.android.utils.linq.QueryList;

public class RoundDistanceCollection extends ServiceCollectionBase<RoundDistance>
{
    @Override
    public Class GetServiceType() {
        return RoundDistance.class;
    }

    @Override
    public QueryList<ICostService> GetServices()
    {
        QueryList<ICostService> list = new QueryList<ICostService>();
        for (RoundDistance instance :
                this)
        {
            list.add(instance);
        }
        return list;
    }

    @Override
    public GroupServiceType GetGroupService() {
        return GroupServiceType.RoundCost;
    }

    @Override
    public ParameterMeasure GetParameterMeasure() {
        return ParameterMeasure.Km;
    }

    public RoundDistanceCollection()
    {
        super();
    }

    public RoundDistanceCollection(QueryList<RawTariffParameter> parameters)
    {
        Objects.requireNonNull(parameters, "parameters");
        // Only RoundDistance parameters are kept, sorted by GetCost, so the list ends up ascending
        // by cost; an input with none of them gives an empty collection.
        for (RawTariffParameter rawParameter :
                parameters
                .Where(x -> x.GetServiceType() == ServiceType.RoundDistance)
                .OrderBy(RawTariffParameter::GetCost))
        {
            RoundDistance service = new RoundDistance(rawParameter);
            add(service);
        }
    }

    public RoundDistance GetSuitableInstance(int distance)
    {
        // CheckMatches runs twice per entry: entries scoring 0 are dropped and the rest are ranked
        // highest first, so scores 0, 2 and 5 leave 2 and 5 and the score-5 entry is returned.
        return
                Where(x -> x.CheckMatches(distance) != 0)
                .OrderByDescending(x -> x.CheckMatches(distance))
                .FirstOrDefault();
    }
}
