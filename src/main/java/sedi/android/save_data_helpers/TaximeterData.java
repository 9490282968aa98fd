/*
 * Field-only snapshot of taximeter state for an order: rental flag, districts, route, last status,
 * a byte block, timer time and the waiting-event flag.
 */
package sedi.android.save_data_helpers;

import sedi.android.consts.ClientStatus;
import sedi.android.net.transfer_object.DistrictM;
import sedi.android.taximeter.RouteInfo;

public class TaximeterData {
    public int OrderId;
    public boolean Rent;
    public DistrictM[] Districts;

    public RouteInfo RouteInfos;

    public ClientStatus LastStatus;

    public byte[] TeximeterData;
    public long TimerTime;
    public boolean WaitingEventWorking;
}
