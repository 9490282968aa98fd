/*
 * Field-only holder for the state of an order being executed; it has no behavior.
 */
package sedi.android.save_data_helpers;

import sedi.android.taximeter.RouteInfo;

public class ExecutingOrderData {
    public long StartTime;
    public int WaitingTotalSeconds;
    public boolean IsManualWaiting;
    public int OrderId;
    public RouteInfo RouteInfos;
}
