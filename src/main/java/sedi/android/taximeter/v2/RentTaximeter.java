/*
 * Keeps the running price of an hourly rent. Each accepted GPS point from AddPoint becomes an
 * hour, waiting or one-time charge point, carrying the allowance in force at its time. Hour points
 * merge into groups, while the free hours left by the minimal rent cost are used up in point
 * order. GetCost sums the charges, GetTotalCost applies the discount and supplements, and
 * GetRoundedTotalCost rounds and caps the result. serialize writes the whole state, and the
 * byte-array constructor reads it back in the same order, resolving tariff lines by hash against
 * the rebuilt TariffWrapper.
 */
package sedi.android.taximeter.v2;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import org.joda.time.DateTime;
import org.joda.time.Seconds;

import ru.taxioptimal.driver.R;

import sedi.android.gps.MobileLocation;
import sedi.android.net.transfer_object.LatLong;
import sedi.android.net.transfer_object.MobileOrderInfo;
import sedi.android.net.transfer_object.RouteChangeType;
import sedi.android.orders.OrderManager;
import sedi.android.taximeter.MobileDiscount;
import sedi.android.taximeter.MobileSpecialService;
import sedi.android.taximeter.RouteInfo;
import sedi.android.taximeter.TariffWrapper;
import sedi.android.taximeter.enums.TrackDriverStatus;
import sedi.android.taximeter.service_type.HourTravel;
import sedi.android.taximeter.service_type.MinimalCostRent;
import sedi.android.taximeter.service_type.MinuteWaiting;
import sedi.android.taximeter.service_type.OneTimeCost;
import sedi.android.taximeter.service_type.RateAllowance;
import sedi.android.taximeter.service_type.RoundCost;
import sedi.android.taximeter.service_type.RoundHours;
import sedi.android.taximeter.service_type.SupplementToCost;
import sedi.android.utils.GeoTools;
import sedi.android.utils.Units;
import sedi.android.utils.Utils;
import sedi.android.utils.linq.QueryList;
import sedi.configuration.Prefs;
import sedi.driverclient.SeDiDriverClient;
import sedi.tinytinarytormatter.BinaryConverter;
import sedi.tinytinarytormatter.ByteBufferWrapper;

/**
 * Prices a rent by the hour from timed GPS points: hourly charges are grouped by tariff line and
 * allowance, the first hours are covered by the minimal rent cost, waiting near the customer and
 * one-time charges are taken as a trip takes them, and the tariff discount, supplements, special
 * services and rounding are applied on top. Distance is recorded but not charged, so neither
 * distance rounding nor the return discount (a share of a trip's way back) applies.
 */
public class RentTaximeter implements ITaximeter, OnTaximeterSerialize {
    /**
     * Source of every tariff line, special service and discount; restored lines are looked up in
     * it by hash.
     */
    private TariffWrapper m_tariffWrapper;
    /**
     * One group per distinct line and allowance pair, as HourTravelPoint.equals decides; a group
     * keeps its first point as the key.
     */
    private QueryList<GroupHourTravel> m_groupsHourTravel = new QueryList<>();
    /**
     * Listed in the details and saved; none of the cost methods here take them into account.
     */
    private QueryList<Double> mAdvancePayments = new QueryList<>();
    /**
     * Chosen at the first point with the client in the car and kept for the rest of the rent.
     */
    private MinimalCostRent m_selectedMinimalCostRent;
    /**
     * Allowance in force when the minimal cost was chosen; null is treated as a multiplier of 1.
     */
    private RateAllowance m_minimalCostRate;
    /**
     * Hours still covered by the minimal cost: set from its included hours, then reduced by each
     * hour point until 0.
     */
    private double m_freeHours;
    /**
     * Kilometres summed over segments between valid points; reported, never charged.
     */
    private double m_totalDistance;
    /**
     * Set by SetRoundDistance; every later AddPoint returns after ticking the counter.
     */
    private boolean m_isStopped;
    private String mCurrency;
    /**
     * Time of the last accepted point; the next point's interval is measured from it.
     */
    private DateTime m_lastPointTime;
    private DateTime mStartTime;
    /**
     * Last valid location and the start of the next distance segment; setLastPoint only ever
     * replaces it with a valid copy.
     */
    private LatLong lastAllowPoint;
    /**
     * Turns true at the first Work or WaitNextOrder point and is handed to every later waiting
     * point.
     */
    private boolean m_customerOnBoard;
    /**
     * Waiting line chosen at the first priced waiting point and reused for all later ones.
     */
    private MinuteWaiting m_selectedMinuteWaiting;
    private GroupMinuteWaitingPoint m_groupMinuteWaitingPoint;
    private QueryList<OneTimeCostPoint> m_oneTimeCostPoints = new QueryList<>();
    /**
     * Keyed by the conditions string followed by the measure, so one supplement per distinct
     * condition set is charged.
     */
    private HashMap<String, SupplementToCost> m_selectedSupplementToCosts = new HashMap<>();

    public RentTaximeter(TariffWrapper tariffWrapper) {
        // The currency code is read from preferences, used in detail text and saved.
        mCurrency = Prefs.getString("CURRENCY");
        m_tariffWrapper = tariffWrapper;
    }

    /**
     * Reads fields in exactly the order serialize() writes them. Each hour group is rebuilt from
     * its tariff line, allowance, rounding, total and free hours, which recomputes its cost.
     */
    RentTaximeter(byte[] data) {
        ByteBufferWrapper buffer = new ByteBufferWrapper(data);

        // Each string is an int byte count followed by that many bytes, decoded with the
        // platform's default charset.
        mCurrency = new String(buffer.getBytes(buffer.getInt()));
        String tariffRecord = new String(buffer.getBytes(buffer.getInt()));

        MobileSpecialService[] services = new MobileSpecialService[buffer.getInt()];
        for (int i = 0; i < services.length; i++)
            services[i] = new MobileSpecialService(buffer.getBytes(buffer.getInt()));

        // Percent is read before fixed, in the order serialize writes them, while MobileDiscount
        // takes fixed first.
        double percentDiscount = buffer.getDouble();
        double fixDiscount = buffer.getDouble();

        try {
            m_tariffWrapper = new TariffWrapper(tariffRecord, services, new MobileDiscount(fixDiscount, percentDiscount));
        } catch (Exception e) {
            e.printStackTrace();
        }

        int countGroups = buffer.getInt();
        for (int i = 0; i < countGroups; i++) {
            int hourTravelHash = buffer.getInt();
            int rateHash = buffer.getInt();
            int roundHoursHash = buffer.getInt();
            double totalHours = buffer.getDouble();
            double freeHours = buffer.getDouble();

            HourTravel hourTravel = m_tariffWrapper.getHourTravelCollection().FirstOrDefault(x -> x.getHash() == hourTravelHash);
            // A group whose line is not found in the tariff is dropped; its five values are
            // already read, so the buffer stays aligned.
            if (hourTravel == null)
                continue;

            // A hash of 0 means no allowance or rounding; one point carrying the group's total
            // hours replaces the group's original points.
            HourTravelPoint point = new HourTravelPoint(hourTravel,
                    rateHash != 0 ? m_tariffWrapper.getRateAllowanceCollection().FirstOrDefault(x -> x.getHash() == rateHash) : null,
                    roundHoursHash != 0 ? m_tariffWrapper.getRoundHoursCollection().FirstOrDefault(x -> x.getHash() == roundHoursHash) : null,
                    totalHours);
            // Free hours are restored on the point because they are not derived from the tariff.
            point.SetFreeHours(freeHours);
            m_groupsHourTravel.add(new GroupHourTravel(point));
        }

        int countAdvPay = buffer.getInt();
        for (int i = 0; i < countAdvPay; i++)
            mAdvancePayments.add(buffer.getDouble());

        // Hashes of 0 mean nothing was chosen and leave the field null.
        int minimalCostRentHash = buffer.getInt();
        if (minimalCostRentHash != 0)
            m_selectedMinimalCostRent = m_tariffWrapper.getMinimalCostRentCollection().FirstOrDefault(x -> x.getHash() == minimalCostRentHash);

        int minimalCostRateHash = buffer.getInt();
        if (minimalCostRateHash != 0)
            m_minimalCostRate = m_tariffWrapper.getRateAllowanceCollection().FirstOrDefault(x -> x.getHash() == minimalCostRateHash);

        // m_freeHours is the remaining pool, so later hour points keep consuming from where the
        // rent stopped.
        m_freeHours = buffer.getDouble();
        m_totalDistance = buffer.getDouble();
        m_isStopped = buffer.getBoolean();

        // Times are saved as epoch milliseconds, and 0 means unset.
        long lastPointTime = buffer.getLong();
        m_lastPointTime = lastPointTime > 0 ? new DateTime(lastPointTime) : null;
        long startTime = buffer.getLong();
        mStartTime = startTime > 0 ? new DateTime(startTime) : null;

        // The coordinates pass through setLastPoint, which keeps them only if LatLong finds them
        // valid; serialize writes 200 for both when there was no point.
        double latitude = buffer.getDouble();
        double longitude = buffer.getDouble();
        setLastPoint(new LatLong(latitude, longitude));

        m_customerOnBoard = buffer.getBoolean();
        int minuteWaitingHash = buffer.getInt();
        if (minuteWaitingHash != 0)
            m_selectedMinuteWaiting = m_tariffWrapper.getMinuteWaitingCollection().FirstOrDefault(x -> x.getHash() == minuteWaitingHash);
        // The waiting group is saved as its own byte block, with length 0 for none.
        int waitingLength = buffer.getInt();
        if (waitingLength != 0)
            m_groupMinuteWaitingPoint = new GroupMinuteWaitingPoint(m_tariffWrapper, buffer.getBytes(waitingLength));
        // Each one-time point is a length-prefixed block decoded against the same tariff.
        int countOneTimeCosts = buffer.getInt();
        for (int i = 0; i < countOneTimeCosts; i++)
            m_oneTimeCostPoints.add(new OneTimeCostPoint(m_tariffWrapper, buffer.getBytes(buffer.getInt())));
    }

    /**
     * Points older than the last accepted time, points after the stop and points with an invalid
     * location are dropped; an invalid point leaves the last time in place, so the next valid
     * point's interval covers the gap.
     */
    @Override
    public void AddPoint(DateTime d, MobileLocation location, TrackDriverStatus status, TaximeterWorkAnalyzer taximeterWork) {
        // Counted for every call, including points dropped below.
        if (taximeterWork != null)
            taximeterWork.tickPointCounter();

        if (m_isStopped)
            return;

        // Only a strictly older time is dropped; an equal time is accepted with a 0-minute
        // interval.
        if (m_lastPointTime != null && m_lastPointTime.getMillis() > d.getMillis()) {
            if (taximeterWork != null)
                taximeterWork.tickUncorrectTimeCounter();
            return;
        }

        if (location == null || !location.isValidLocation()) {
            if (taximeterWork != null)
                taximeterWork.tickUnvalidGpsStateCouner();
            return;
        }

        // Only Work and WaitNextOrder count as the client being in the car, both for matching and
        // for the minimal cost choice.
        boolean clientInCar = status == TrackDriverStatus.Work || status == TrackDriverStatus.WaitNextOrder;
        if (clientInCar)
            m_customerOnBoard = true;

        // Получаем надбавку к тарифу
        RateAllowance rate = m_tariffWrapper
                .getRateAllowanceCollection()
                .GetSuitableInstance(d, location.getLatLong(), null);

        // Each supplement is charged once; a later match with the same conditions replaces it.
        SupplementToCost supplementToCost = m_tariffWrapper
                .getSupplementToCostCollection()
                .GetSuitableInstance(d, location.getLatLong(), null);
        if (supplementToCost != null)
            m_selectedSupplementToCosts.put(supplementToCost.GetParameterConditions() + supplementToCost.GetParameterMeasure(), supplementToCost);

        // Whole seconds between the two times, made absolute, over 60: points 90 s apart give 1.5
        // minutes; the first point gives 0.
        double minutes = m_lastPointTime != null ? Math.abs(Seconds.secondsBetween(d, m_lastPointTime).getSeconds()) / 60. : 0;
        m_lastPointTime = new DateTime(d);

        // Distance from the last valid location; the first valid point adds 0 km.
        double dstKm = isValidLastPoint() ? GeoTools.calculateDistance(location.getLatLong(), lastAllowPoint, Units.Kilometers) : 0;
        m_totalDistance += dstKm;
        setLastPoint(location.getLatLong());

        // Минимальная стоимость аренды выбирается один раз, вместе с надбавкой на этот момент
        if (clientInCar && m_selectedMinimalCostRent == null) {
            // If no line suits, the choice is tried again at the next client-in-car point; a
            // restored meter keeps its saved choice.
            m_selectedMinimalCostRent = m_tariffWrapper.getMinimalCostRentCollection()
                    .GetSuitableInstance(d, location.getLatLong(), null);
            // With included hours of 2, the pool starts at 2 and covers the first two hours of
            // hour points.
            if (m_selectedMinimalCostRent != null && m_selectedMinimalCostRent.GetIncludedHours().IsEnabled())
                m_freeHours = m_selectedMinimalCostRent.GetIncludedHours().GetValue();
            // The allowance is stored even when null, which GetCost reads as a multiplier of 1.
            m_minimalCostRate = rate;
        }

        // Waiting near the customer, once the order's time has come, is charged as in a trip
        // and not by the hour.
        if (status == TrackDriverStatus.NearCustomer && Taximeter2.OrderTimeHasCome()) {
            // Checked before this point is added, so it sees paid minutes up to the previous
            // point.
            CheckWaitingEvent();
            if (m_selectedMinuteWaiting == null)
                m_selectedMinuteWaiting = m_tariffWrapper.getMinuteWaitingCollection().GetSuitableInstance(d, location.getLatLong(), null);
            if (m_selectedMinuteWaiting != null) {
                // The interval since the previous point is charged as waiting minutes under the
                // current allowance.
                MinuteWaitingPoint point = new MinuteWaitingPoint(m_selectedMinuteWaiting, rate, minutes);
                if (m_groupMinuteWaitingPoint == null)
                    m_groupMinuteWaitingPoint = new GroupMinuteWaitingPoint(point, m_customerOnBoard);
                else
                    m_groupMinuteWaitingPoint.Add(point, m_customerOnBoard);
            }
            // A waiting point gets no hour or one-time charge; time, distance and the last
            // location were already updated above.
            return;
        }

        // The rounding rule is picked by the interval in whole minutes; the cast truncates, so 1.9
        // minutes looks up 1.
        RoundHours roundHours = m_tariffWrapper.getRoundHoursCollection()
                .GetSuitableInstance((int) minutes);

        // Speed is truncated to whole km/h; no transfer point is passed, as in every lookup here.
        HourTravel hourTravel = m_tariffWrapper
                .getHourTravelCollection()
                .GetSuitableInstance(d, (int) location.getSpeed(), location.getLatLong(), clientInCar, null, dstKm, minutes);

        // The interval goes in as hours: 30 minutes becomes 0.5.
        if (hourTravel != null)
            AddHourTravelPoint(new HourTravelPoint(hourTravel, rate, roundHours, minutes / 60.));

        OneTimeCost oneTimeCost = m_tariffWrapper
                .getOneTimeCostCollection()
                .GetSuitableInstance(d, (int) location.getSpeed(), location.getLatLong(), clientInCar, null, dstKm, minutes);
        // Every point that finds a line adds a one-time entry carrying the allowance and status of
        // that moment.
        if (oneTimeCost != null)
            m_oneTimeCostPoints.add(new OneTimeCostPoint(oneTimeCost, rate, null, status));
    }

    /**
     * As a trip does: once more than a minute of waiting is paid, the server is told the order's
     * route changed, once per run.
     */
    private void CheckWaitingEvent() {
        // The flag lives in TaximeterService2 and is set before the route check, so later points
        // skip it; more than one paid minute is needed, not exactly one.
        if (m_groupMinuteWaitingPoint != null && !TaximeterService2.isWaitingEventWorking()
                && m_groupMinuteWaitingPoint.GetPaidMinutes() > 1) {
            TaximeterService2.setWaitingEventWorking(true);
            SeDiDriverClient.Instance.checkChangeRoute(null, RouteChangeType.Waiting);
        }
    }

    /**
     * Free hours are used up point by point; a point joins the group whose first point compares
     * equal to it (same line and allowance), otherwise it starts a new group.
     */
    private void AddHourTravelPoint(HourTravelPoint point) {
        // With 1.5 free hours left, a 2-hour point gets 1.5 free and the pool drops to 0; a
        // 0.5-hour point would take 0.5 and leave 1.
        if (m_freeHours > 0) {
            double freeHours = Math.min(point.GetElapsedHours(), m_freeHours);
            point.SetFreeHours(freeHours);
            m_freeHours -= freeHours;
        }

        // Linear search over the groups; the comparison uses each group's first point.
        GroupHourTravel group = m_groupsHourTravel.FirstOrDefault(g -> g.GetHourTravelPoint().equals(point));

        if (group != null)
            group.Add(point);
        else
            m_groupsHourTravel.add(new GroupHourTravel(point));
    }

    /**
     * Hourly, waiting and one-time charges plus the minimal rent cost scaled by the allowance fixed
     * when it was chosen, plus special services.
     */
    public double GetCost() {
        double cost = m_groupsHourTravel.Sum(GroupHourTravel::GetCost)
                + m_oneTimeCostPoints.Sum(OneTimeCostPoint::GetCost)
                + (m_groupMinuteWaitingPoint != null ? m_groupMinuteWaitingPoint.GetCost() : 0);

        // Example: a minimal cost of 250 under a 1.2 allowance adds 300; without an allowance it
        // adds 250.
        double minimalCost = m_selectedMinimalCostRent != null ? m_selectedMinimalCostRent.GetCost() : 0;
        double rate = m_minimalCostRate != null ? m_minimalCostRate.GetCost() : 1;
        cost += Utils.Round(minimalCost * rate, 0);

        // Each special service adds its Value once, whatever the time or distance.
        for (MobileSpecialService specialService : m_tariffWrapper.getSpecialServices())
            cost += specialService.Value;

        return cost;
    }

    /**
     * The fixed discount is taken off first, and the percentage applies to what remains; the
     * supplements are added after it. A negative result becomes 0.
     */
    private double GetTotalCost() {
        double cost = GetCost();

        MobileDiscount discount = m_tariffWrapper.getDiscount();
        if (discount != null) {
            cost = cost - discount.getFixed();
            cost = cost - discount.getPercent() / 100 * cost;
        }

        for (SupplementToCost supplement : m_selectedSupplementToCosts.values())
            cost += supplement.GetCost();

        return cost < 0 ? 0 : cost;
    }

    @Override
    public double GetRoundedCostByTarrif(double cost) {
        // The rounding line is picked by the cost truncated to an int; with none, the step is 1.
        RoundCost roundCost = m_tariffWrapper.getRoundCostCollection().GetSuitableInstance((int) cost);
        double round = roundCost != null ? roundCost.GetCost() : 1;

        // Example: cost 347 with step 10 gives 34.7, rounded to 35, times 10 is 350.
        return Utils.Round(cost / round, 0) * round;
    }

    /**
     * Rounded by the tariff's rounding rule and capped at the current order's maximum, if any.
     */
    @Override
    public double GetRoundedTotalCost() {
        double cost = GetRoundedCostByTarrif(GetTotalCost());

        MobileOrderInfo order = OrderManager.getInstance().getCurrentOrder();
        // No current order, or a maximum of 0, means no cap; with a maximum of 500, a rounded 620
        // becomes 500.
        double maxCost = order != null ? order.OrderMaxCost : 0;

        return maxCost > 0 && cost > maxCost ? maxCost : cost;
    }

    @Override
    public QueryList<String> GetTravelDetails(Context context, RouteInfo routeInfo) {
        QueryList<String> res = new QueryList<>();

        // One line per hour group: the line's details, the allowance, total hours, the free-hours
        // part and the group's cost.
        for (GroupHourTravel group : m_groupsHourTravel)
            res.add(String.format("%1$s%2$s%3$s ч %4$s= %5$s %6$s",
                    group.GetHoursTravelDetails(context, mCurrency),
                    group.GetRateDetails(context),
                    Taximeter2.getEuropeanNumberString(group.GetTotalHours()),
                    group.GetFreeHoursDetails(context),
                    Taximeter2.getEuropeanNumberString(group.GetCost()),
                    mCurrency));

        if (m_selectedMinimalCostRent != null) {
            res.add("");
            // The allowance part shows the minimal cost times the allowance, before the rounding
            // that GetCost applies.
            res.add(m_selectedMinimalCostRent.GetDetails(context, mCurrency) + (m_minimalCostRate != null
                    ? context.getString(R.string.taximeter_minimalcost_rate,
                    m_minimalCostRate.GetDetails(context, mCurrency),
                    Taximeter2.getEuropeanNumberString(m_selectedMinimalCostRent.GetCost() * m_minimalCostRate.GetCost()), mCurrency)
                    : ""));
        }

        if (m_groupMinuteWaitingPoint != null) {
            res.add("");
            res.add(context.getString(R.string.taximeter_minimalcost_get_waiting_details,
                    m_groupMinuteWaitingPoint.GetDetails(context, mCurrency),
                    m_groupMinuteWaitingPoint.GetTotalMinutes(),
                    m_groupMinuteWaitingPoint.GetFreeMinutesDetails(context),
                    Taximeter2.getEuropeanNumberString(m_groupMinuteWaitingPoint.GetCost()), mCurrency));
        }
        // One-time charges appear as one summed line, not one per point.
        if (m_oneTimeCostPoints.size() > 0)
            res.add(context.getString(R.string.taximeter_get_totalonetime_detail,
                    Taximeter2.getEuropeanNumberString(m_oneTimeCostPoints.Sum(OneTimeCostPoint::GetCost)), mCurrency));

        res.add("");
        for (MobileSpecialService ss : m_tariffWrapper.getSpecialServices())
            res.add(ss.Name);

        MobileDiscount discount = m_tariffWrapper.getDiscount();
        if (discount != null) {
            double fix = Math.abs(discount.getFixed());
            double percent = Math.abs(discount.getPercent());
            // The amount follows GetTotalCost using absolute values: with 1000 before discount,
            // fixed 100 and 10 percent, it shows 100 + 900 × 10 / 100 = 190.
            res.add(context.getString(R.string.taximeter_discount_detail,
                    Utils.toStringWithFormat(percent > 0 ? fix + (GetCost() - discount.getFixed()) * percent / 100 : fix), mCurrency));
        }

        for (SupplementToCost supplement : m_selectedSupplementToCosts.values())
            res.add(supplement.GetDetails(context, mCurrency));

        // Numbered from 1 with English formatting, so the decimal separator is a point.
        for (int i = 0; i < mAdvancePayments.size(); i++)
            res.add(String.format(Locale.ENGLISH, "%s %d: %.2f %s; ",
                    context.getString(R.string.advanced_payment), i + 1, mAdvancePayments.get(i), mCurrency));

        // The total line shows the rounded cost, the step and the unrounded cost; the order's
        // maximum cost is not applied here.
        double cost = GetTotalCost();
        RoundCost roundCost = m_tariffWrapper.getRoundCostCollection().GetSuitableInstance((int) cost);
        double round = roundCost != null ? roundCost.GetCost() : 1;
        res.add(context.getString(R.string.taximeter_get_totalcost_detail_2,
                Taximeter2.getEuropeanNumberString(GetRoundedCostByTarrif(cost)),
                Taximeter2.getEuropeanNumberString(round),
                Taximeter2.getEuropeanNumberString(cost),
                "",
                mCurrency));
        return res;
    }

    /**
     * A rent charges no distance, so there is nothing to round; the meter stops taking points.
     */
    @Override
    public void SetRoundDistance() {
        m_isStopped = true;
    }

    @Override
    public double GetTotalMinutes() {
        // Counts hour groups only; waiting minutes are not included.
        return m_groupsHourTravel.Sum(GroupHourTravel::GetTotalHours) * 60;
    }

    @Override
    public double GetTotalDistance() {
        return Utils.Round(m_totalDistance, 2);
    }

    @Override
    public void UpdateLastPointTime(DateTime fromTimestempCollector) {
        // Taken as is; the next point's interval starts here, and any earlier point is dropped.
        m_lastPointTime = fromTimestempCollector;
    }

    @Override
    public void setStartTime(DateTime startTime) {
        mStartTime = new DateTime(startTime);
    }

    @Override
    public DateTime getStartTime() {
        return mStartTime;
    }

    @Override
    public TariffWrapper getTariffWrapper() {
        return m_tariffWrapper;
    }

    @Override
    public void AddAdvancePayment(double payment) {
        mAdvancePayments.add(payment);
    }

    @Override
    public QueryList<Double> GetAdvancePayments() {
        return mAdvancePayments;
    }

    @Override
    public boolean isValidLastPoint() {
        return lastAllowPoint != null && lastAllowPoint.isValid();
    }

    @Override
    public void setLastPoint(LatLong point) {
        // An invalid or null point leaves the previous location in place.
        if (point != null && point.isValid())
            this.lastAllowPoint = new LatLong(point.Latitude, point.Longitude);
    }

    @Override
    public byte[] getSerialize() {
        return serialize();
    }

    /**
     * Layout: length-prefixed currency, tariff and services, the discount, the hour groups (count,
     * then three hashes and two doubles each), advance payments, the minimal cost and its rate as
     * hashes (0 for none), free hours, distance, the stop flag, two times, the last point (200
     * for none), then the on-board flag, the waiting line's hash, the waiting group (length, 0 for
     * none) and the one-time charges (count, then length-prefixed items).
     */
    @Override
    public byte[] serialize() {
        // Parts are collected first so the buffer can be allocated to their exact total size.
        Vector<byte[]> vector = new Vector<>();

        byte[] currencyByte = BinaryConverter.ToBinary(mCurrency);
        vector.add(BinaryConverter.ToBinary(currencyByte.length));
        vector.add(currencyByte);

        byte[] tariffByte = BinaryConverter.ToBinary(m_tariffWrapper.getStringRecordTariff());
        vector.add(BinaryConverter.ToBinary(tariffByte.length));
        vector.add(tariffByte);

        QueryList<MobileSpecialService> specialServices = m_tariffWrapper.getSpecialServices();
        vector.add(BinaryConverter.ToBinary(specialServices.size()));
        for (MobileSpecialService ss : specialServices) {
            byte[] ssBytes = ss.serialize();
            vector.add(BinaryConverter.ToBinary(ssBytes.length));
            vector.add(ssBytes);
        }

        MobileDiscount discount = m_tariffWrapper.getDiscount();
        // Percent before fixed, 0.0 each when there is no discount; the constructor reads them in
        // the same order.
        vector.add(BinaryConverter.ToBinary(discount != null ? discount.getPercent() : 0.0));
        vector.add(BinaryConverter.ToBinary(discount != null ? discount.getFixed() : 0.0));

        vector.add(BinaryConverter.ToBinary(m_groupsHourTravel.size()));
        // Only the first point's three hashes and the group's totals are written, so restoring
        // rebuilds each group from a single point.
        for (GroupHourTravel group : m_groupsHourTravel) {
            HourTravelPoint point = group.GetHourTravelPoint();
            vector.add(BinaryConverter.ToBinary(point.GetHourTravel().getHash()));
            vector.add(BinaryConverter.ToBinary(point.GetRateAllowance() != null ? point.GetRateAllowance().getHash() : 0));
            vector.add(BinaryConverter.ToBinary(point.GetRoundHours() != null ? point.GetRoundHours().getHash() : 0));
            vector.add(BinaryConverter.ToBinary(group.GetTotalHours()));
            vector.add(BinaryConverter.ToBinary(group.GetFreeHours()));
        }

        vector.add(BinaryConverter.ToBinary(mAdvancePayments.size()));
        for (Double d : mAdvancePayments)
            vector.add(BinaryConverter.ToBinary(d.doubleValue()));

        vector.add(BinaryConverter.ToBinary(m_selectedMinimalCostRent != null ? m_selectedMinimalCostRent.getHash() : 0));
        vector.add(BinaryConverter.ToBinary(m_minimalCostRate != null ? m_minimalCostRate.getHash() : 0));
        vector.add(BinaryConverter.ToBinary(m_freeHours));
        vector.add(BinaryConverter.ToBinary(m_totalDistance));
        vector.add(BinaryConverter.ToBinary(m_isStopped));

        // A null time is written as 0, which the constructor reads back as null.
        vector.add(BinaryConverter.ToBinary(m_lastPointTime != null ? m_lastPointTime.getMillis() : 0L));
        vector.add(BinaryConverter.ToBinary(mStartTime != null ? mStartTime.getMillis() : 0L));

        vector.add(BinaryConverter.ToBinary(lastAllowPoint != null ? lastAllowPoint.Latitude : 200d));
        vector.add(BinaryConverter.ToBinary(lastAllowPoint != null ? lastAllowPoint.Longitude : 200d));

        vector.add(BinaryConverter.ToBinary(m_customerOnBoard));
        vector.add(BinaryConverter.ToBinary(m_selectedMinuteWaiting != null ? m_selectedMinuteWaiting.getHash() : 0));
        // An empty block writes length 0, which the constructor reads as no waiting group.
        byte[] waiting = m_groupMinuteWaitingPoint != null ? m_groupMinuteWaitingPoint.serialize() : new byte[0];
        vector.add(BinaryConverter.ToBinary(waiting.length));
        vector.add(waiting);
        vector.add(BinaryConverter.ToBinary(m_oneTimeCostPoints.size()));
        for (OneTimeCostPoint point : m_oneTimeCostPoints) {
            byte[] bytes = point.serialize();
            vector.add(BinaryConverter.ToBinary(bytes.length));
            vector.add(bytes);
        }

        int sum = 0;
        for (byte[] part : vector)
            sum += part.length;

        ByteBuffer buff = ByteBuffer.allocate(sum);
        for (byte[] part : vector)
            buff.put(part);
        return buff.array();
    }
}
