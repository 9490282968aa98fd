/*
 * Common view of a tariff collection: its element class, its items as cost services, the group
 * they belong to and their unit of measure.
 */
package sedi.android.taximeter.service_collections;

import sedi.android.taximeter.enums.GroupServiceType;
import sedi.android.taximeter.enums.ParameterMeasure;
import sedi.android.taximeter.service_type.ICostService;
import sedi.android.utils.linq.QueryList;

public interface IServiceCollection
{
    Class GetServiceType();

    QueryList<ICostService> GetServices();

    GroupServiceType GetGroupService();

    ParameterMeasure GetParameterMeasure();
}
