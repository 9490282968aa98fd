/*
 * Declares what a taximeter offers its callers: a start time, feeding location points with the
 * driver status and a work analyzer, and totals of distance and minutes. It also covers cost and
 * detail texts, advance payments, a byte form and a last job point.
 */
package sedi.android.taximeter.v2;

import android.content.Context;

import org.joda.time.DateTime;

import sedi.android.gps.MobileLocation;
import sedi.android.net.transfer_object.LatLong;
import sedi.android.taximeter.RouteInfo;
import sedi.android.taximeter.TariffWrapper;
import sedi.android.taximeter.enums.TrackDriverStatus;
import sedi.android.utils.linq.QueryList;

public interface ITaximeter {
    DateTime getStartTime();
    void setStartTime(DateTime dateTime);
    void UpdateLastPointTime(DateTime now);
    void AddPoint(DateTime now, MobileLocation location, TrackDriverStatus driverStatus, TaximeterWorkAnalyzer workAnalyzer);
    double GetTotalDistance();
    double GetTotalMinutes();
    TariffWrapper getTariffWrapper();
    void SetRoundDistance();
    QueryList<String> GetTravelDetails(Context context, RouteInfo routeInfo);
    double GetRoundedTotalCost();
    double GetRoundedCostByTarrif(double tarrif);
    void AddAdvancePayment(double payment);
    QueryList<Double> GetAdvancePayments();
    byte[] getSerialize();
    void setLastPoint(LatLong lastJobPoint);
    boolean isValidLastPoint();
}
