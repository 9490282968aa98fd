/*
 * Builds and queries the main-cost services measured in kilometres. Each TravelDistance tariff
 * parameter becomes a TravelDistance entry. GetSuitableInstance rejects an invalid location, then
 * filters the entries by their geo condition. It refreshes a match count cached on each remaining
 * entry from the trip state and returns the entry with the highest non-zero count.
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
import sedi.android.taximeter.service_type.TravelDistance;
import sedi.android.utils.linq.IOrderBy;
import sedi.android.utils.linq.IWhere;
import sedi.android.utils.linq.QueryList;

public class TravelDistanceCollection extends ServiceCollectionBase<TravelDistance>
{
    @Override
    public GroupServiceType GetGroupService() {
        return GroupServiceType.MainCost;
    }

    @Override
    public ParameterMeasure GetParameterMeasure() {
        return ParameterMeasure.Km;
    }

    @Override
    public Class GetServiceType() {
        return TravelDistance.class;
    }

    @Override
    public QueryList<ICostService> GetServices() {
        QueryList<ICostService> services = new QueryList<ICostService>();
        for (TravelDistance instance :
                this)
        {
            services.add(instance);
        }
        return services;
    }

    public TravelDistanceCollection(QueryList<RawTariffParameter> parameters) throws ParseException {
        // A null list fails here, before any entry is added.
        Objects.requireNonNull(parameters, "parameters");

        for (RawTariffParameter rawParameter : parameters.Where(new IWhere<RawTariffParameter>() {
            @Override
            public boolean Condition(RawTariffParameter parameter) {
                return parameter.GetServiceType() == ServiceType.TravelDistance;
            }
        }))
        {
            // A parameter whose TravelDistance construction throws is skipped after its stack
            // trace is printed, so one bad parameter does not stop the remaining ones from
            // loading.
            try {
                TravelDistance serviceInstance = new TravelDistance(rawParameter);
                add(serviceInstance);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public TravelDistance GetSuitableInstance(final DateTime date, final int kDistance, final LatLong latLong, final boolean hasWaitingTime,
                                              final GeoPointParameter transferPoint, final double currentLiquidationDistance, double currentLiquidationWithDistance)
    {
        // An invalid location returns no instance at once, before any cached count is touched.
        if (!latLong.isValid())
        {
            return null;
        }

        QueryList<TravelDistance> suitableModifiers;
        // Uses the same geo pre-filter as the supplement collection: with no transfer point it
        // keeps entries that fit that case, and otherwise entries must fit the given point.
        if (transferPoint == null)
        {
            suitableModifiers = Where(x -> x.GetMutexGeoParameter().FitWithoutTransferPoint());
        }
        else
        {
            suitableModifiers = Where(x -> x.GetMutexGeoParameter().FitForTransferPoint(transferPoint));
        }

        // Every trip value is passed to each remaining entry, which stores its own match count;
        // the ranking below reads only these stored counts, so this loop must come first.
        for (TravelDistance service : suitableModifiers)
        {
            service.UpdateCacheCountMatches(date, kDistance, latLong, hasWaitingTime, transferPoint,
                    currentLiquidationDistance, currentLiquidationWithDistance);
        }

        // Entries with count 0 are dropped and counts 2 and 3 pick the count-3 entry; when no
        // count is non-zero, FirstOrDefault gives its default instead.
        return suitableModifiers.Where(new IWhere<TravelDistance>() {
            @Override
            public boolean Condition(TravelDistance travelDistance) {
                return travelDistance.GetCacheCountMatches() != 0;
            }
        })
                                        .OrderByDescending(new IOrderBy<TravelDistance>() {
                                            @Override
                                            public Comparable OrderBy(TravelDistance travelDistance) {
                                                return travelDistance.GetCacheCountMatches();
                                            }
                                        })
                                        .FirstOrDefault();
    }
}
