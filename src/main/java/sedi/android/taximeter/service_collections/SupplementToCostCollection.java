/*
 * Builds and queries the rate-allowance services of type SupplementToCost. The constructor loads
 * every SupplementToCost tariff parameter in input order. GetSuitableInstance narrows the entries
 * by their geo condition, refreshes a match count cached on each remaining entry, then returns the
 * entry with the highest non-zero count. That cache is state stored on the service objects
 * themselves, so the update must run before it is read.
 */
package sedi.android.taximeter.service_collections;

import org.joda.time.DateTime;

import sedi.android.error_journal.exceptions.NullReferenceException;
import sedi.android.net.transfer_object.LatLong;
import sedi.android.taximeter.enums.GroupServiceType;
import sedi.android.taximeter.enums.ParameterMeasure;
import sedi.android.taximeter.enums.ServiceType;
import sedi.android.taximeter.parameters.GeoPointParameter;
import sedi.android.taximeter.parameters.RawTariffParameter;
import sedi.android.taximeter.service_type.ICostService;
import sedi.android.taximeter.service_type.SupplementToCost;
import sedi.android.utils.linq.IOrderBy;
import sedi.android.utils.linq.IWhere;
import sedi.android.utils.linq.QueryList;

public class SupplementToCostCollection extends ServiceCollectionBase<SupplementToCost>
{
    @Override
    public Class GetServiceType() {
        return SupplementToCost.class;
    }

    @Override
    public ParameterMeasure GetParameterMeasure() {
        return ParameterMeasure.SupplementToCost;
    }

    @Override
    public QueryList<ICostService> GetServices() {
        QueryList<ICostService> services = new QueryList<ICostService>();
        for (SupplementToCost instance:
            this)
        {
            services.add(instance);
        }
        return services;
    }

    @Override
    public GroupServiceType GetGroupService() {
        return GroupServiceType.RateAllowance;
    }

    /**
     * Duplicates GetGroupService under a lower-case name and returns the same value.
     */
    public GroupServiceType getGroupServiceType() {
        return GroupServiceType.RateAllowance;
    }

    /**
     * Returns the same value as GetParameterMeasure, under a lower-case name.
     */
    public ParameterMeasure getParameterMeasure() {
        return ParameterMeasure.SupplementToCost;
    }

    public SupplementToCostCollection()
    {
        super();
    }

    public SupplementToCostCollection(QueryList<RawTariffParameter> parameters) throws NullReferenceException
    {
        super();

        // A null list raises the project's NullReferenceException, not the NullPointerException
        // from Objects.requireNonNull used by the other collections.
        if (parameters == null)
        {
            throw new NullReferenceException("parameters");
        }

        for (RawTariffParameter rawParameter: parameters.Where(new IWhere<RawTariffParameter>() {
            @Override
            public boolean Condition(RawTariffParameter parameter) {
                return parameter.GetServiceType() == ServiceType.SupplementToCost;
            }
        }))
        {
            SupplementToCost service = new SupplementToCost(rawParameter);
            add(service);
        }
    }

    /**
     * Get suitable modifier for current conditions
     *
     * @param date current date time
     * @param latLong current location
     * @param transferPoint transfer point
     * @return null if nothing suitable
     *
     */
    public SupplementToCost GetSuitableInstance(DateTime date, LatLong latLong, GeoPointParameter transferPoint)
    {
        QueryList<SupplementToCost> suitableModifiers;
        // Without a transfer point, only entries whose geo condition fits the no-transfer case are
        // kept; otherwise entries must fit the given point.
        if (transferPoint == null)
        {
            suitableModifiers = Where(x -> x.GetMutexGeoParameter().FitWithoutTransferPoint());
        }
        else
        {
            suitableModifiers = Where(x -> x.GetMutexGeoParameter().FitForTransferPoint(transferPoint));
        }

        // Recomputes the cached match count for each geo-matching entry from the date, location
        // and transfer point. Entries filtered out keep their earlier count but are not considered
        // below.
        for (SupplementToCost service : suitableModifiers)
        {
            service.UpdateCacheCountMatches(date, latLong, transferPoint);
        }

        // Drops entries whose refreshed count is 0 and returns the one with the largest count, so
        // counts 0, 1 and 4 select the count-4 entry.
        return suitableModifiers.Where(x -> x.GetCacheCountMatches() != 0)
                               .OrderByDescending(new IOrderBy<SupplementToCost>() {
                                                      @Override
                                                      public Comparable OrderBy(SupplementToCost supplementToCost) {
                                                          return supplementToCost.GetCacheCountMatches();
                                                      }
                                                  })
                               .FirstOrDefault();
    }
}
