/*
 * Manual check that gives an order three fixed coordinates and runs routing and costing through
 * AsyncJob. It logs total cost, total distance and 15 percent of the cost, and logs any failure.
 */
package sedi.android.bourse;

import android.content.Context;

import sedi.android.async.MyAsyncTask.AsyncJob;
import sedi.android.net.transfer_object.LatLong;
import sedi.android.taximeter.v2.ITaximeter;
import sedi.android.utils.LogUtil;

public class TenderTest
{

    public void distanceBetweenPointTest(Context context) {

        BourseOrderInfo bourseOrderInfo = new BourseOrderInfo();

        bourseOrderInfo.setOrderGeopoint(new LatLong[]
                {
                        new LatLong(55.752663,37.575808),
                        new LatLong(55.759067,37.584519),
                        new LatLong(55.761917,37.601790),
                });

        final TenderManager tenderManager = new TenderManager(bourseOrderInfo);

        new AsyncJob.Builder<ITaximeter>()
                .doWork(() -> tenderManager.calculateOrderCost(tenderManager.getRoadBetweenPoints(context)))
                .onSuccess(iTaximeter -> {
                    double totalDistance = iTaximeter.GetTotalDistance();
                    double totalCost = iTaximeter.GetRoundedTotalCost();
                    // The third figure is the total cost times 0.15.
                    LogUtil.log(LogUtil.INFO,"\nTotal cost: %.2f \n Total distance: %.2f \n Clear km/cost: %.2f",totalCost, totalDistance, totalCost * 0.15);
                })
                .onFailure(LogUtil::log).build().execute();
    }
}
