/*
 * Driver rating data: average mark, number of marks and two color strings for the order-taking and
 * execution ratings, read through plain getters.
 */
package sedi.android.net.transfer_object;

public class DriverRating {
    public double Mark;
    public int MarkCount;
    public String OrderTakingRatingColor;
    public String ExecutionOrdersRatingColor;

    public String getExecutionOrdersRatingColor(){
        return ExecutionOrdersRatingColor;
    }

    public String getOrderTakingRatingColor(){
        return OrderTakingRatingColor;
    }

    public double getMark(){
        return Mark;
    }

    public int getMarkCount(){
        return MarkCount;
    }
}
