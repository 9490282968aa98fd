package sedi.android.taximeter.v2;

import static org.junit.Assert.assertEquals;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sedi.android.gps.MobileLocation;
import sedi.android.net.transfer_object.LatLong;
import sedi.android.simple_tariff2.SimpleTariff2;
import sedi.android.simple_tariff2.SimpleTariff2Converter;
import sedi.android.simple_tariff2.TariffTime;
import sedi.android.taximeter.MobileDiscount;
import sedi.android.taximeter.TariffWrapper;
import sedi.android.taximeter.enums.TrackDriverStatus;

/**
 * Fare rules of the tariff line types, each priced by the meter TaximeterService2 creates for it
 * (Taximeter2, or RentTaximeter for a rent) from a tariff record as the server sends it; the
 * simple lines are made by SimpleTariff2Converter. Points are one a minute at noon unless stated.
 */
@RunWith(RobolectricTestRunner.class)
public class FareRulesTest {
    private static final DateTime NOON = new DateTime(2024, 5, 15, 12, 0);
    private static final LatLong PLACE = new LatLong(55.75, 37.62);

    @After
    public void tearDown() {
        TaximeterService2.setWaitingEventWorking(false);
    }

    /** Day tariff 8:00-22:00 made by the app's simple-tariff converter. */
    private static String simpleTariff(int minimalCost, int includedMinutes, int pricePerMinute,
                                       int priceOfWaiting, int freeMinutesOfWaiting, int rounding) {
        SimpleTariff2 tariff = new SimpleTariff2(rounding);
        tariff.StartDayTariffTime = new TariffTime((byte) 8, (byte) 0);
        tariff.StartNightTariffTime = new TariffTime((byte) 22, (byte) 0);
        tariff.WeekdaysCityDayTariff.MinimalCost = minimalCost;
        tariff.WeekdaysCityDayTariff.IncludedMinutes = includedMinutes;
        tariff.WeekdaysCityDayTariff.PricePerMinute = pricePerMinute;
        tariff.WeekdaysCityDayTariff.PriceOfWaiting = priceOfWaiting;
        tariff.WeekdaysCityDayTariff.FreeMinutesOfWaiting = freeMinutesOfWaiting;
        return SimpleTariff2Converter.Convert(tariff);
    }

    private static TariffWrapper wrapper(String record) throws Exception {
        return new TariffWrapper(record, null, new MobileDiscount(0, 0));
    }

    private static void drive(ITaximeter meter, TrackDriverStatus status, int fromMinute, int toMinute, int stepMinutes) {
        for (int minute = fromMinute; minute <= toMinute; minute += stepMinutes)
            meter.AddPoint(NOON.plusMinutes(minute), new MobileLocation(PLACE, NOON.plusMinutes(minute)), status, null);
    }

    @Test
    public void perMinuteChargesOnlyWithClientInCarRoundedUpToTheStep() throws Exception {
        // 10 per 5 minutes; the 4 minutes on the way to the client are not charged
        Taximeter2 meter = new Taximeter2(wrapper("MainCost|10|Min|5|Amount/"), -1);

        drive(meter, TrackDriverStatus.InWay, 0, 4, 1);
        drive(meter, TrackDriverStatus.Work, 5, 11, 1);

        // 7 minutes with the client, rounded up to 10 = 2 steps
        assertEquals(20, meter.GetCost(), 0.001);
    }

    @Test
    public void oneTimeCostIsChargedOnce() throws Exception {
        Taximeter2 meter = new Taximeter2(wrapper("MainCost|100|OneTimeCost||/"), -1);

        drive(meter, TrackDriverStatus.Work, 0, 3, 1);

        assertEquals(100, meter.GetCost(), 0.001);
    }

    @Test
    public void waitingIsChargedAfterTheFreeMinutes() throws Exception {
        // keeps the meter from asking the main screen for a route change on paid waiting
        TaximeterService2.setWaitingEventWorking(true);
        Taximeter2 meter = new Taximeter2(wrapper(simpleTariff(0, 0, 0, 5, 3, 0)), -1);

        drive(meter, TrackDriverStatus.NearCustomer, 0, 10, 1);

        // (10 - 3) minutes * 5
        assertEquals(35, meter.GetCost(), 0.001);
    }

    @Test
    public void minimalCostIncludesItsFreeMinutes() throws Exception {
        Taximeter2 meter = new Taximeter2(wrapper(simpleTariff(100, 5, 10, 0, 0, 0)), -1);

        drive(meter, TrackDriverStatus.Work, 0, 8, 1);

        // 100 + (8 - 5) minutes * 10
        assertEquals(130, meter.GetCost(), 0.001);
    }

    @Test
    public void rateAllowanceMultipliesMinimalAndMinuteCost() throws Exception {
        Taximeter2 meter = new Taximeter2(wrapper(simpleTariff(100, 0, 10, 0, 0, 0) + "RateAllowance|1.5|Rate||/"), -1);

        drive(meter, TrackDriverStatus.Work, 0, 4, 1);

        // 100 * 1.5 + 4 minutes * 10 * 1.5
        assertEquals(210, meter.GetCost(), 0.001);
    }

    @Test
    public void returnDiscountInItsHoursWinsOverTheGeneralOne() throws Exception {
        TariffWrapper tariff = wrapper("RateAllowance|10|ReturnTravelDiscount||/"
                + "RateAllowance|30|ReturnTravelDiscount|10:00-14:00|TimeRange/");

        assertEquals(30, tariff.getReturnTravelDiscountCollection().GetSuitableInstance(NOON, PLACE, null).GetCost(), 0.001);
        assertEquals(10, tariff.getReturnTravelDiscountCollection().GetSuitableInstance(NOON.plusHours(4), PLACE, null).GetCost(), 0.001);
    }

    @Test
    public void totalIsRoundedByTheMatchingRoundingLine() throws Exception {
        // step 10 for any cost, step 50 for costs from 100 to 1000
        Taximeter2 meter = new Taximeter2(wrapper(simpleTariff(0, 0, 7, 0, 0, 10) + "RoundCost|50|MoneyUnit|100-1000|CostRange/"), -1);

        drive(meter, TrackDriverStatus.Work, 0, 3, 1);

        assertEquals(20, meter.GetRoundedTotalCost(), 0.001);
        assertEquals(450, meter.GetRoundedCostByTarrif(437), 0.001);
    }

    @Test
    public void distanceIsRoundedUpWhenTheMeterStops() throws Exception {
        Taximeter2 meter = new Taximeter2(wrapper("MainCost|20|Km||/RoundCost|1|Km||/"), -1);

        // three points 0.01 degree of latitude (about 1.1 km) apart
        for (int i = 0; i < 3; i++) {
            LatLong position = new LatLong(PLACE.Latitude + i * 0.01, PLACE.Longitude);
            meter.AddPoint(NOON.plusMinutes(i * 2), new MobileLocation(position, NOON.plusMinutes(i * 2)), TrackDriverStatus.Work, null);
        }
        meter.SetRoundDistance();

        // about 2.2 km rounded up to 3 km * 20 (the step is added to the total shown to 2 decimals)
        assertEquals(60, meter.GetCost(), 0.1);
    }

    @Test
    public void rentChargesRoundedHoursAfterTheMinimalRentAndSurvivesRestore() throws Exception {
        // 500 includes 2 hours, then 200 an hour; less than 40 minutes over an hour are not charged
        RentTaximeter meter = new RentTaximeter(wrapper("MinimalCostRent|500|MoneyUnit|2|Hours/"
                + "MainCost|200|Hour||/RoundCost|40|Hour||/"));

        drive(meter, TrackDriverStatus.Work, 0, 210, 30);

        // 3.5 hours - 2 free = 1 h 30 min, rounded to 1 hour: 500 + 200
        assertEquals(700, meter.GetRoundedTotalCost(), 0.001);
        assertEquals(700, new RentTaximeter(meter.getSerialize()).GetRoundedTotalCost(), 0.001);
    }
}
