/*
 * Common base for the tariff service collections: each one is itself a QueryList of a single
 * service type and implements IServiceCollection, while subclasses supply the group and the
 * measure.
 */
package sedi.android.taximeter.service_collections;

import android.content.Context;

import sedi.android.taximeter.enums.GroupServiceType;
import sedi.android.taximeter.enums.ParameterMeasure;
import sedi.android.taximeter.service_type.ICostService;
import sedi.android.utils.linq.ISelect;
import sedi.android.utils.linq.QueryList;

public abstract class ServiceCollectionBase<TICostService extends ICostService>
        extends QueryList<TICostService> implements IServiceCollection
{
    @Override
    public abstract GroupServiceType GetGroupService();

    @Override
    public abstract ParameterMeasure GetParameterMeasure();

    /**
     * Maps each service to its GetDetails text in collection order, then copies the strings into
     * an array of the same size; an empty collection gives an empty array.
     */
    public String[] GetDetails(final Context context, final String currencyCode)
    {
        QueryList<String> selection = Select(new ISelect<TICostService, String>() {
            @Override
            public String Select(TICostService service) {
                return service.GetDetails(context, currencyCode);
            }
        });

        String[] details = new String[selection.size()];
        return selection.toArray(details);
    }
}
