/*
 * Holds the return-travel discounts of a tariff and picks the one that best fits a trip point. The
 * constructor keeps only the raw entries whose derived service type is ReturnTravelDiscount and
 * wraps each one. GetSuitableInstance filters them by how their geo rule treats a transfer point,
 * refreshes each candidate's cached match count, and returns the candidate with the highest count.
 */
package sedi.android.taximeter.parameters;

import java.util.Objects;

import org.joda.time.DateTime;

import sedi.android.net.transfer_object.LatLong;
import sedi.android.taximeter.enums.GroupServiceType;
import sedi.android.taximeter.enums.ParameterMeasure;
import sedi.android.taximeter.enums.ServiceType;
import sedi.android.taximeter.service_collections.ServiceCollectionBase;
import sedi.android.taximeter.service_type.ICostService;
import sedi.android.taximeter.service_type.ReturnTravelDiscount;
import sedi.android.utils.linq.IOrderBy;
import sedi.android.utils.linq.IWhere;
import sedi.android.utils.linq.QueryList;

public class ReturnTravelDiscountCollection extends ServiceCollectionBase<ReturnTravelDiscount>
{
    /**
     * A null list throws NullPointerException with the message 'parameters'; an empty list, or one
     * without matching entries, leaves the collection empty.
     */
    public ReturnTravelDiscountCollection(QueryList<RawTariffParameter> parameters) throws Exception
    {
        Objects.requireNonNull(parameters, "parameters");

        QueryList<RawTariffParameter> query = parameters.Where(new IWhere<RawTariffParameter>()
        {
            @Override
            public boolean Condition(RawTariffParameter r)
            {
                return r.GetServiceType() == ServiceType.ReturnTravelDiscount;
            }
        });

        for (RawTariffParameter rawTariffParameter : query)
            this.add(new ReturnTravelDiscount(rawTariffParameter));
    }

    @Override
    public Class GetServiceType()
    {
        return ReturnTravelDiscount.class;
    }

    @Override
    public GroupServiceType GetGroupService()
    {
        // This group and the measure below are the pair that ToServiceType maps to
        // ReturnTravelDiscount.
        return GroupServiceType.RateAllowance;
    }

    @Override
    public ParameterMeasure GetParameterMeasure()
    {
        return ParameterMeasure.ReturnTravelDiscount;
    }

    /**
     * Builds a new list on each call, so adding to or removing from the result leaves this
     * collection unchanged.
     */
    @Override
    public QueryList<ICostService> GetServices()
    {
        QueryList<ICostService> services = new QueryList<>();

        for (ReturnTravelDiscount returnTravelDiscount : this)
            services.add(returnTravelDiscount);

        return services;
    }

    /**
     * UpdateCacheCountMatches stores counts on the discount objects themselves, so it must run
     * before the filter and sort that read GetCacheCountMatches. Candidates with zero matches are
     * dropped and the rest are sorted highest first. When no candidate is left, the result is
     * FirstOrDefault's value for an empty list.
     */
    public ReturnTravelDiscount GetSuitableInstance(final DateTime travelPointDateTime, final LatLong travelPointLatLong,
            final GeoPointParameter transferGeoPoint)
    {
        QueryList<ReturnTravelDiscount> returnTravelDiscounts = null;

        // Without a transfer point, only discounts whose geo rule fits that case are considered;
        // with one, each rule is checked against that point.
        if (transferGeoPoint == null)
            returnTravelDiscounts = Where(new IWhere<ReturnTravelDiscount>()
            {
                @Override
                public boolean Condition(ReturnTravelDiscount r)
                {
                    return r.GetMutexGeoParameter().FitWithoutTransferPoint();
                }
            });
        else
            returnTravelDiscounts = Where(new IWhere<ReturnTravelDiscount>()
            {
                @Override
                public boolean Condition(ReturnTravelDiscount r)
                {
                    return r.GetMutexGeoParameter().FitForTransferPoint(transferGeoPoint);
                }
            });

        for (ReturnTravelDiscount returnTravelDiscount : returnTravelDiscounts)
            returnTravelDiscount.UpdateCacheCountMatches(travelPointDateTime, travelPointLatLong, transferGeoPoint);

        returnTravelDiscounts = returnTravelDiscounts.Where(new IWhere<ReturnTravelDiscount>()
        {
            @Override
            public boolean Condition(ReturnTravelDiscount r)
            {
                return r.GetCacheCountMatches() != 0;
            }
        });

        returnTravelDiscounts = returnTravelDiscounts.OrderByDescending(new IOrderBy<ReturnTravelDiscount>()
        {
            @Override
            public Comparable OrderBy(ReturnTravelDiscount r)
            {
                return r.GetCacheCountMatches();
            }
        });

        return returnTravelDiscounts.FirstOrDefault();
    }
}
