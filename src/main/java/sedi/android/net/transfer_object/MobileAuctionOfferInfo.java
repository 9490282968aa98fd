/*
 * One offer in an auction: the offered value and driver text; MobileAuction reads DriverInfo from
 * the first entry of its best offers.
 */
package sedi.android.net.transfer_object;

public class MobileAuctionOfferInfo {
    public double OfferedValue;
    public String DriverInfo;

    public MobileAuctionOfferInfo(double offeredValue, String driverInfo) {
        OfferedValue = offeredValue;
        DriverInfo = driverInfo;
    }

    public MobileAuctionOfferInfo() {
    }
}
