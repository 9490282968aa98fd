/*
 * A fixed set of named offer field keys, with no values or behaviour attached in this code.
 */
package sedi.android.orders;

public enum OfferKeyName
{
    OrderId,
    RushOrder,
    OrderTime,
    CustomerName,
    CustomerPhone,
    CompanyName,
    SuitableCarNumbers,
    OrderAddress,
    NearestPoint,
    OrderRoute,
    OrderRouteWithNearestPoints,
    OrderDescription,
    OrderOwner,
    OrderCost,
    OrderWithholding,
    PercentageWithholding,
    OrderFromSite,
    RouteDistance,
    PersonalOrder,
    DispatcherPhone,
    Properties,
    DistanceToOrder,
}
