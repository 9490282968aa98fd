/*
 * Auction data for one order, turned by toBourseOrder into a BourseOrderInfo for display in the
 * order list. toBourseOrder copies the auction fields, picks an up or down auction type, formats a
 * starting withholding label and a best-offer title, then sets address, times, route and cost,
 * creates the auction timer and sets the cashless flag. The title reads string resources through
 * SeDiDriverClient.Instance, so that instance must be set before the call. getBestOfferDriverInfo
 * supplies the first best offer's driver text for the title.
 */
package sedi.android.net.transfer_object;

import android.text.TextUtils;

import org.joda.time.DateTime;

import ru.taxioptimal.driver.R;

import sedi.android.bourse.BourseOrderInfo;
import sedi.android.bourse.BourseOrderType;
import sedi.configuration.Prefs;
import sedi.driverclient.SeDiDriverClient;

public class MobileAuction {
    public int OrderId;
    public int AuctionId;
    public OrderType Type; // Тип заказа
    public String ExternalSystem;
    public AuctionType AuctionType_2; // BiddingUp - торги на повышение, BiddingDown - торги на понижение
    public boolean WasOfferFromDriver;
    public boolean TakingPart;
    public String OfferOrderMessage; // Строка, которую стоит показывать, как основную на кнопке "Предложить"
    public double RecommendedOfferedValue; // Значение для показа при старте аукциона
    public String Description; // Адрес назначения
    public int SecondsToFinish;
    public LatLong[] RoutePoints; //точки маршрута
    public String Address; // Адрес,  к которому приедет авто
    public String StartTime; // Время, к которому приедет авто
    public double Cost;
    public boolean IsCashlessOrder; // Признак безнала
    public MobileAuctionOfferInfo[] BestOffers;
    public int MaxCorrectionPercent;
    public int MinCorrectionPercent;
    public double OfferedValueToShow;
    public DriverWithholdingWithInterval[] DriverWithholdingsWithInterval;
    public boolean ShowDriverCostPart;
    public DateTime OrderTime;

    public BourseOrderInfo toBourseOrder() {
        // Currency text comes from the stored "CURRENCY" preference and is used only in labels.
        String corrency = Prefs.getString("CURRENCY");
        BourseOrderInfo b = new BourseOrderInfo(OrderId, null, OfferOrderMessage, null, BourseOrderType.BourseOrder, Type);
        // AuctionType_2 must be non-null here; any value other than BiddingUp becomes a down
        // auction.
        b.SetBourseOrderType(AuctionType_2.equals(AuctionType.BiddingUp) ? BourseOrderType.UpAuction : BourseOrderType.DownAuction);
        b.SetAuctionId(AuctionId);
        b.SetSecondsToAuctionFinish(SecondsToFinish);
        b.SetExternalOrderType(ExternalSystem);
        b.SetYourOffer(WasOfferFromDriver);
        b.SetTakingPart(TakingPart);

        b.setRecommendedOfferedValue(RecommendedOfferedValue);
        b.SetOfferOrderMessage(OfferOrderMessage);
        b.setOfferedValueToShow(OfferedValueToShow);
        b.setMaxCorrectionPercent(MaxCorrectionPercent);
        b.setMinCorrectionPercent(MinCorrectionPercent);
        b.setDriverWithholdingWithIntervals(DriverWithholdingsWithInterval);
        // In cost-part mode the label is the value with the currency; otherwise it is a negative
        // percent. With RecommendedOfferedValue 15 and ShowDriverCostPart false the label is
        // "-15%"; with 150 and true it is "150" plus the currency.
        String currency = ShowDriverCostPart ? corrency : "%";
        String additionalValue = ShowDriverCostPart ? "" : "-";
        b.setStartAuctionWithholding(String.format("%s%.0f%s", additionalValue, RecommendedOfferedValue, currency));
        b.setShowDriverCostPart(ShowDriverCostPart);
        // A best-offer title with a number is built only when OfferedValueToShow is above zero;
        // otherwise the plain best-rate text is used.
        if (OfferedValueToShow > 0) {
            if (ShowDriverCostPart) {
                // Whole-number bet, then the currency followed by the literal "(-0%)", then the
                // driver info in parentheses; a best bet of 200 gives the best-rate text, "200",
                // the currency, "(-0%)" and "(driver info)".
                String bestOfferAuctionTitle = String.format(
                        SeDiDriverClient.Instance.getBaseContext().getResources().getString(R.string.best_rate) + "%.0f%s(%s)",
                        b.getBestAuctionBet(),
                        corrency + "(-0%)",
                        getBestOfferDriverInfo());
                b.SetOrderProperties(bestOfferAuctionTitle);
            } else {
                // One decimal; up auctions show the bet as a percent, down auctions with the
                // currency, e.g. 12.5 in an up auction gives "12.5%" before the driver info.
                String bestOfferAuctionTitle = String.format(
                        SeDiDriverClient.Instance.getBaseContext().getResources().getString(R.string.best_rate) + "%.1f%s(%s)",
                        b.getBestAuctionBet(),
                        AuctionType_2.equals(AuctionType.BiddingUp) ? "%" : corrency,
                        getBestOfferDriverInfo());
                b.SetOrderProperties(bestOfferAuctionTitle);
            }
        } else {
            String bestRateWithoutPrice = SeDiDriverClient.Instance.getBaseContext().getResources().getString(R.string.best_rate_without_price);
            b.SetOrderProperties(bestRateWithoutPrice);
        }


        // Pickup and destination joined by an arrow; a null part appears as "null".
        b.setCustomerAddress(Address + " -> " + Description);
        b.SetStartDate(StartTime);
        b.setOrderTime(OrderTime);
        b.setOrderGeopoint(RoutePoints);
        b.setCost(Cost);
        b.CreateAuctionTimer();
        b.setCashlessOrder(IsCashlessOrder);

        return b;
    }

    /**
     * Returns an empty string when there are no best offers or the first offer's DriverInfo is
     * null or empty; only the first offer is read.
     */
    public String getBestOfferDriverInfo(){
        String bestOfferDriverInfo = "";
        if(BestOffers != null && BestOffers.length > 0) {
            bestOfferDriverInfo = BestOffers[0].DriverInfo;
            if(TextUtils.isEmpty(bestOfferDriverInfo))
                bestOfferDriverInfo = "";
        }
        return bestOfferDriverInfo;
    }
}
