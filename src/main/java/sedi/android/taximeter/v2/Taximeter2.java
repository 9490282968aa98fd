/*
 * A trip meter that turns a stream of timed GPS points into a fare under one tariff, and that can
 * write its whole state to bytes and read it back. AddPoint is the entry point: each accepted
 * point selects the matching tariff rules and adds priced points either to per-rule groups (minute
 * travel, distance, one-time costs) or, while the driver waits near the customer, to a single
 * waiting group. GetCost sums those groups with the minimal cost and the return discount.
 * GetTotalCost then applies the client discount and supplements, and the rounding methods snap the
 * result to the tariff step and cap it at the order maximum. The detail methods turn the same
 * state into display lines. serialize writes fields in exactly the order the byte-array
 * constructor reads them, so the two must change together.
 */
package sedi.android.taximeter.v2;

import android.content.Context;
import android.text.TextUtils;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;

import ru.taxioptimal.driver.R;

import sedi.android.gps.MobileLocation;
import sedi.android.net.remote_command.ServerProxy;
import sedi.android.net.transfer_object.LatLong;
import sedi.android.net.transfer_object.MobileOrderInfo;
import sedi.android.net.transfer_object.OrderType;
import sedi.android.net.transfer_object.RouteChangeType;
import sedi.android.orders.OrderManager;
import sedi.android.taximeter.MobileDiscount;
import sedi.android.taximeter.MobileSpecialService;
import sedi.android.taximeter.RouteInfo;
import sedi.android.taximeter.TariffWrapper;
import sedi.android.taximeter.enums.ParameterMeasure;
import sedi.android.taximeter.enums.TrackDriverStatus;
import sedi.android.taximeter.geo_tools.DistrictHelper;
import sedi.android.taximeter.parameters.GeoPointParameter;
import sedi.android.taximeter.service_type.MinimalCostTravel;
import sedi.android.taximeter.service_type.MinuteTravel;
import sedi.android.taximeter.service_type.MinuteWaiting;
import sedi.android.taximeter.service_type.OneTimeCost;
import sedi.android.taximeter.service_type.RateAllowance;
import sedi.android.taximeter.service_type.ReturnTravelDiscount;
import sedi.android.taximeter.service_type.RoundCost;
import sedi.android.taximeter.service_type.RoundDistance;
import sedi.android.taximeter.service_type.RoundHours;
import sedi.android.taximeter.service_type.SupplementToCost;
import sedi.android.taximeter.service_type.TravelDistance;
import sedi.android.ui.ToastHelper;
import sedi.android.utils.GeoTools;
import sedi.android.utils.LogUtil;
import sedi.android.utils.Units;
import sedi.android.utils.Utils;
import sedi.android.utils.linq.QueryList;
import sedi.configuration.Prefs;
import sedi.driverclient.SeDiDriverClient;
import sedi.tinytinarytormatter.BinaryConverter;
import sedi.tinytinarytormatter.ByteBufferWrapper;

/**
 * Holds mutable state fed by AddPoint and read by the cost and detail methods. No synchronization
 * is shown, so calls are expected to come from one thread at a time.
 */
public class Taximeter2 implements ITaximeter, OnTaximeterSerialize {
    /**
     * Source of every rule collection, rounding table, special service and discount. Every pricing
     * path dereferences it, so it must be set before points are added.
     */
    private TariffWrapper m_tariffWrapper;
    /**
     * Groups of minute-travel points. A new point joins the first group whose representative point
     * is equal to it by MinuteTravelPoint.equals; otherwise it starts a new group.
     */
    private QueryList<GroupMinuteTravelPoint> m_groupsMinuteTravel = new QueryList<>();
    private QueryList<GroupTravelDistancePoint> m_groupsTravelDistancePoint = new QueryList<>();
    private QueryList<OneTimeCostPoint> m_groupsOneTimeCostPoint = new QueryList<>();
    /**
     * Advance payments in the order they were added. They are listed in the details and
     * serialized, but GetCost does not subtract them.
     */
    private QueryList<Double> mAdvancePayments = new QueryList<>();
    /**
     * At most one supplement per key, the key being its parameter conditions concatenated with its
     * measure. A later match with the same key replaces the earlier one.
     */
    private HashMap<String, SupplementToCost> m_selectedSupplementToCosts = new HashMap<>();
    private GeoPointParameter m_geoPointParameter;
    /**
     * Last point counted for distance. dstKm is measured from here, and it only moves when a
     * distance rule matched, so skipped points add their distance to the next counted one.
     */
    private LatLong lastAllowPoint;
    /**
     * Distance in meters within which a point counts as reaching the return point.
     */
    private final int ReturnTravelPointRadius = 150;
    /**
     * Latches to true in DefineReturnTravel. Nothing in this class clears it except restoring from
     * bytes.
     */
    private boolean m_returnTravelBegins;
    /**
     * Set true by the first Work or WaitNextOrder point and passed to each waiting point. Only the
     * byte-array constructor can set it back to false.
     */
    private boolean m_customerOnBoard;
    /**
     * Static, so every instance shares it, and each constructor overwrites it for all of them.
     */
    private static int gpsFilterRadius = 60;
    private boolean isTaximeterStoped;
    /**
     * Recomputed by every GetCost call, reset to 0 and then set from the return discount, so its
     * value reflects the last cost calculation.
     */
    private int m_returnTravelDiscountValue;
    /**
     * Remaining free minutes from the minimal-cost rule. It is consumed point by point in
     * AddMinuteTravelPoint and never goes below zero.
     */
    private double m_freeMinutes;
    /**
     * Remaining free distance from the minimal-cost rule, consumed the same way by
     * AddTravelDistancePoint.
     */
    private double m_freeDistance;
    private GroupMinuteWaitingPoint m_groupMinuteWaitingPoint;
    /**
     * Cached waiting rule. Once found it is reused for the rest of the trip.
     */
    private MinuteWaiting m_selectedMinuteWaiting;
    /**
     * Chosen once, at the first Work or WaitNextOrder point, together with m_minimalCostRate taken
     * at that same point.
     */
    private MinimalCostTravel m_selectedMinimalCostTravel;
    private RateAllowance m_minimalCostRate;
    private ReturnTravelDiscount m_returnTravelDiscount;
    private String mCurrency;
    /**
     * Time of the last point that passed validation. It drives the out-of-order check and the
     * interval in minutes between points.
     */
    private DateTime m_lastPointTime;
    private DateTime mStartTime;
    /**
     * Intermediate route point, taken when the order has exactly three route points. Reaching it
     * starts return travel.
     */
    private LatLong m_returnTravelPoint;

    /**
     * Builds a fresh meter. A waybillId of -1 or lower skips loading the return point from the
     * order.
     */
    public Taximeter2(TariffWrapper tariffWrapper, int waybillId) {
        mCurrency = Prefs.getString("CURRENCY");
        m_tariffWrapper = tariffWrapper;

        // Writes the shared static radius, affecting all existing instances.
        gpsFilterRadius = Prefs.getInt("GPS_FILTER_RADIUS");

        if (waybillId > -1) {
            UpdateTravelPoint(waybillId);
        }
    }

    /**
     * Restores a meter from serialize output. Each read must mirror the write order exactly, since
     * fields carry no tags and a single mismatch shifts every later read.
     */
    Taximeter2(byte[] data) {
        ByteBufferWrapper byteBufferWrapper = new ByteBufferWrapper(data);

        // Two booleans, then two ints, then two doubles, matching the first six writes in
        // serialize.
        m_returnTravelBegins = byteBufferWrapper.getBoolean();
        m_customerOnBoard = byteBufferWrapper.getBoolean();
        gpsFilterRadius = byteBufferWrapper.getInt();
        m_returnTravelDiscountValue = byteBufferWrapper.getInt();
        m_freeMinutes = byteBufferWrapper.getDouble();
        m_freeDistance = byteBufferWrapper.getDouble();

        // Strings are stored as a length prefix followed by that many bytes and decoded with the
        // platform default charset.
        int lenthCurrency = byteBufferWrapper.getInt();
        mCurrency = new String(byteBufferWrapper.getBytes(lenthCurrency));

        int lenTariff = byteBufferWrapper.getInt();
        String tariffRecord = new String(byteBufferWrapper.getBytes(lenTariff));

        // Special services are a count followed by length-prefixed records. They are rebuilt
        // before the tariff because TariffWrapper takes them as an argument.
        int countSpecServs = byteBufferWrapper.getInt();

        MobileSpecialService[] services = new MobileSpecialService[countSpecServs];

        for (int i = 0; i < countSpecServs; i++) {
            int lhServ = byteBufferWrapper.getInt();
            services[i] = new MobileSpecialService(byteBufferWrapper.getBytes(lhServ));
        }

        // Percent is written before fixed, while MobileDiscount takes fixed first, so the
        // arguments are swapped here on purpose to match.
        double percentDiscount = byteBufferWrapper.getDouble();
        double fixDiscount = byteBufferWrapper.getDouble();

        MobileDiscount discount = new MobileDiscount(fixDiscount, percentDiscount);

        // If the tariff record cannot be parsed, the exception is printed and reading goes on with
        // m_tariffWrapper left unset.
        try {
            m_tariffWrapper = new TariffWrapper(tariffRecord, services, discount);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each group is a count followed by length-prefixed records. Groups get the tariff so
        // their rules can be resolved again.
        int countMinuteTravel = byteBufferWrapper.getInt();
        for (int i = 0; i < countMinuteTravel; i++) {
            int lentPoint = byteBufferWrapper.getInt();
            this.m_groupsMinuteTravel.add(new GroupMinuteTravelPoint(m_tariffWrapper, byteBufferWrapper.getBytes(lentPoint)));
        }

        int countTravelDist = byteBufferWrapper.getInt();
        for (int i = 0; i < countTravelDist; i++) {
            int lentPoint = byteBufferWrapper.getInt();
            this.m_groupsTravelDistancePoint.add(new GroupTravelDistancePoint(m_tariffWrapper, byteBufferWrapper.getBytes(lentPoint)));
        }

        int countOneTimeCostPoint = byteBufferWrapper.getInt();
        for (int i = 0; i < countOneTimeCostPoint; i++) {
            int lentPoint = byteBufferWrapper.getInt();
            this.m_groupsOneTimeCostPoint.add(new OneTimeCostPoint(m_tariffWrapper, byteBufferWrapper.getBytes(lentPoint)));
        }

        // Advance payments are plain doubles with no length prefix per entry.
        int countAdvPay = byteBufferWrapper.getInt();
        for (int i = 0; i < countAdvPay; i++) {
            mAdvancePayments.add(byteBufferWrapper.getDouble());
        }

        // A length of 0 marks an absent waiting group; otherwise that many bytes hold it.
        int lentMinWaitingPoint = byteBufferWrapper.getInt();
        if (lentMinWaitingPoint != 0)
            this.m_groupMinuteWaitingPoint = new GroupMinuteWaitingPoint(m_tariffWrapper, byteBufferWrapper.getBytes(lentMinWaitingPoint));

        // Selected rules are stored as their hash and matched back against the tariff's
        // collections, with 0 meaning none. If no rule has that hash, the field stays null.
        int m_selectedMinuteWaitingHashCode = byteBufferWrapper.getInt();
        if(m_selectedMinuteWaitingHashCode != 0)
            this.m_selectedMinuteWaiting = m_tariffWrapper.getMinuteWaitingCollection().FirstOrDefault(i -> i.getHash() == m_selectedMinuteWaitingHashCode);

        int m_selectedMinimalCostTravelHashCode = byteBufferWrapper.getInt();
        if(m_selectedMinimalCostTravelHashCode != 0)
            this.m_selectedMinimalCostTravel = m_tariffWrapper.getMinimalCostTravelCollection().FirstOrDefault(i -> i.getHash() == m_selectedMinimalCostTravelHashCode);

        int m_minimalCostRateHashCode = byteBufferWrapper.getInt();
        if(m_minimalCostRateHashCode != 0)
            this.m_minimalCostRate = m_tariffWrapper.getRateAllowanceCollection().FirstOrDefault(i -> i.getHash() == m_minimalCostRateHashCode);

        int m_returnTravelDiscountHashCode = byteBufferWrapper.getInt();
        if(m_returnTravelDiscountHashCode != 0)
            this.m_returnTravelDiscount = m_tariffWrapper.getReturnTravelDiscountCollection().FirstOrDefault(i -> i.getHash() == m_returnTravelDiscountHashCode);

        // Times are epoch milliseconds. 0 or any non-positive value restores as null.
        long lpt = byteBufferWrapper.getLong();
        this.m_lastPointTime = lpt > 0 ? new DateTime(lpt) : null;

        long st = byteBufferWrapper.getLong();
        this.mStartTime = st > 0 ? new DateTime(st) : null;

        // The point is restored unless it was written as absent (200).
        double returnLat = byteBufferWrapper.getDouble();
        double returnLon = byteBufferWrapper.getDouble();
        if(returnLat != 200 && returnLon != 200)
            this.m_returnTravelPoint = new LatLong(returnLat, returnLon);

        // The last point goes through setLastPoint, so it is kept only if LatLong.isValid accepts
        // the stored coordinates.
        double lastLat = byteBufferWrapper.getDouble();
        double lastLon = byteBufferWrapper.getDouble();
        this.setLastPoint(new LatLong(lastLat, lastLon));
    }

    /**
     * Rounds the total to the tariff's cost step, chosen by the cost truncated to int, with a step
     * of 1 when none matches. With step 10 and cost 437, the quotient 43.7 goes to Utils.Round
     * with zero digits and is then scaled back by 10.
     */
    public double GetRoundedTotalCostWithoutFix() {
        double cost = GetTotalCost();

        RoundCost roundCost = m_tariffWrapper.getRoundCostCollection().GetSuitableInstance((int) cost);
        double round = 1;
        if (roundCost != null) round = roundCost.GetCost();

        return Utils.Round(cost / round, 0) * round;
    }

    @Override
    public double GetRoundedTotalCost() {
        // Same rounded total, capped at the current order's OrderMaxCost. A max of 0, or no
        // current order, means no cap: a rounded 1200 with max 1000 gives 1000, and with max 0
        // stays 1200.
        double roundedTotalCostWithoutFix = GetRoundedTotalCostWithoutFix();

        MobileOrderInfo order = OrderManager.getInstance().getCurrentOrder();
        double maxCost = order != null ? order.OrderMaxCost : 0;

        if (roundedTotalCostWithoutFix > maxCost && maxCost > 0) {
            return maxCost;
        }

        return roundedTotalCostWithoutFix;
    }

    @Override
    public double GetRoundedCostByTarrif(double cost) {
        // Applies the tariff rounding rule to any given cost, the same way as
        // GetRoundedTotalCostWithoutFix.
        RoundCost roundCost = m_tariffWrapper.getRoundCostCollection().GetSuitableInstance((int) cost);
        double round = 1;
        if (roundCost != null) round = roundCost.GetCost();

        return Utils.Round(cost / round, 0) * round;
    }

    @Override
    public void setStartTime(DateTime startTime) {
        mStartTime = new DateTime(startTime);
    }

    @Override
    public DateTime getStartTime() {
        return mStartTime;
    }

    /**
     * Loads the return point from the order's route. Only a route of exactly three points yields
     * one, its middle point; a missing order is logged and leaves it null.
     */
    private void UpdateTravelPoint(int waybillId) {
        MobileOrderInfo orderInfo = OrderManager.getInstance().getOrderById(waybillId);
        if (orderInfo == null) {
            LogUtil.log(new Exception("Order not found!"));
            return;
        }

        if (orderInfo.GetRoute().length == 3) {
            m_returnTravelPoint = orderInfo.GetRoute()[1];
        }
    }

    /**
     * Checks the point against the return point. Nothing happens once return travel has begun or
     * when there is no return point.
     */
    private void DefineReturnTravel(LatLong point) {
        if (!m_returnTravelBegins && m_returnTravelPoint != null) {
            double distance = GeoTools.calculateDistance(point,
                    m_returnTravelPoint,
                    Units.Meters);

            // More than 150 meters away leaves the flag unchanged, so a later point can still
            // trigger it.
            if (distance > ReturnTravelPointRadius)
                return;

            m_returnTravelBegins = true;
        }
    }

    /**
     * Makes sure every tariff geozone is known locally. On the first unknown id it requests all
     * the tariff's ids in one asynchronous call and stops looping, so at most one request goes out
     * per call.
     */
    private void CheckGeozones() {
        for (int id : m_tariffWrapper.getGeozoneIds())
            if (DistrictHelper.GetDistrictById(id) == null) {
                try {
                    // The callback fills the district cache when a list arrives and shows a toast
                    // otherwise. Until it completes, later points may issue the request again.
                    ServerProxy.GetInstance().GetDistrictsByIds(m_tariffWrapper.getGeozoneIds(), (err, list) -> {
                        if (list != null) {
                            DistrictHelper.FillDistricts(list);
                        } else {
                            ToastHelper.showLong("error GetDistrictsByIds");
                        }
                    });
                } catch (Exception e) {}
                return;
            }
    }

    /**
     * Processes one track point. It counts it, rejects it if its time is earlier than the previous
     * point or its location is invalid, and then prices it either as waiting near the customer or
     * as travel. taximeterWork may be null, in which case counting is skipped.
     */
    @Override
    public void AddPoint(DateTime d, MobileLocation location, TrackDriverStatus status, TaximeterWorkAnalyzer taximeterWork) {
        if (taximeterWork != null)
            taximeterWork.tickPointCounter();

        if (m_lastPointTime != null) {
            // Only strictly earlier timestamps are rejected. A point with the same millisecond
            // passes and yields an interval of 0 minutes.
            if (m_lastPointTime.getMillis() > d.getMillis()) {
                if (taximeterWork != null)
                    taximeterWork.tickUncorrectTimeCounter();
                return;
            }
        }

        //Получаем геозоны
        CheckGeozones();

        // This check runs after the geozone check, so invalid points can still trigger a district
        // request. They do not advance m_lastPointTime, so the next valid point's interval spans
        // the gap.
        if (location == null || !location.isValidLocation()) {
            if (taximeterWork != null)
                taximeterWork.tickUnvalidGpsStateCouner();
            return;
        }

        if (status == TrackDriverStatus.Work || status == TrackDriverStatus.WaitNextOrder) {
            m_customerOnBoard = true;
        }

        // Speed is truncated to an int before it is used in rule matching.
        int speed = (int) location.getSpeed();

        // Проверяем, находится ли клиент на возврате
        DefineReturnTravel(location.getLatLong());

        // Получаем надбавку к тарифу
        RateAllowance rate = m_tariffWrapper
                .getRateAllowanceCollection()
                .GetSuitableInstance(d, location.getLatLong(), null);

        // Определяем интервал времени исходя из предыдущей точки
        double minutes = 0;
        // Minutes are whole seconds between this point and the previous one, divided by 60: 90
        // seconds gives 1.5. The first point gets 0.
        if (m_lastPointTime != null) {
            minutes = Math.abs(Seconds.secondsBetween(d, m_lastPointTime).getSeconds()) / 60.;
        }

        // The time advances before pricing, so a point that matches no rule still resets the
        // interval for the next one.
        m_lastPointTime = new DateTime(d);
        // Добавляем стоимость доп услуг
        SupplementToCost supplementToCost = m_tariffWrapper
                .getSupplementToCostCollection()
                .GetSuitableInstance(d, location.getLatLong(), null);

        if (supplementToCost != null) {
            // Supplements with the same conditions and measure overwrite each other, so each kind
            // is counted once in GetTotalCost.
            this.m_selectedSupplementToCosts.put(supplementToCost.GetParameterConditions() + supplementToCost.GetParameterMeasure(), supplementToCost);
        }

        // Проверяем, находится ли клиент на возврате
        DefineReturnTravel(location.getLatLong());

        // Получаем минимальную стоимость
        if (status == TrackDriverStatus.Work || status == TrackDriverStatus.WaitNextOrder)
            if (m_selectedMinimalCostTravel == null) {
                // Runs only while no minimal-cost rule is selected, so the first customer-on-board
                // point fixes both the rule and its rate for the trip.
                SetSelectedMinimalCostTravel(m_tariffWrapper.getMinimalCostTravelCollection()
                        .GetSuitableInstance(d, location.getLatLong(), m_geoPointParameter));

                this.m_minimalCostRate = rate;
            }

        // Waiting is priced only near the customer once the order time has come. Near the customer
        // before a preliminary order's start, the point is priced as travel by the else branch.
        if (status == TrackDriverStatus.NearCustomer && OrderTimeHasCome()) {
            CheckWaitigEvent();

            // Получаем стоимость ожидания
            MinuteWaiting mWaiting = GetMinuteWaiting(d, location.getLatLong());

            // A point is added only when a waiting rule exists. It carries the rate allowance and
            // the interval in minutes.
            if (mWaiting != null) {
                AddMinuteWaitingPoint(new MinuteWaitingPoint(mWaiting, rate, minutes));
            }
        } else {
            // расстояние от последней учтённой точки
            LatLong newLastAllowPoint = location.getLatLong();
            // Distance in kilometers from the last counted point, 0 if there is none yet or it is
            // invalid.
            double dstKm =
                    lastAllowPoint != null && lastAllowPoint.isValid() ? GeoTools
                            .calculateDistance(newLastAllowPoint,
                                    lastAllowPoint,
                                    Units.Kilometers) : 0;

            // Получаем правило округления часов
            RoundHours roundHours = m_tariffWrapper.getRoundHoursCollection()
                    .GetSuitableInstance((int) minutes);

            // Добавляем стоимость минутного трафика
            MinuteTravel mTravel = m_tariffWrapper
                    .getMinuteTravelCollection()
                    .GetSuitableInstance(d,
                            speed,
                            location.getLatLong(),
                            status == TrackDriverStatus.Work || status == TrackDriverStatus.WaitNextOrder,
                            m_geoPointParameter,
                            dstKm,
                            minutes);
            // A minute point is recorded only when a rule matches. The rule match receives the
            // customer-on-board flag, the distance and the interval.
            if (mTravel != null)
                AddMinuteTravelPoint(new MinuteTravelPoint(
                        mTravel, rate, null, roundHours, minutes), status);

            // Добавляем стоимость пройденной дистанции
            TravelDistance travelDistance = m_tariffWrapper
                    .getTravelDistanceCollection()
                    .GetSuitableInstance(d,
                            speed,
                            location.getLatLong(),
                            status == TrackDriverStatus.Work || status == TrackDriverStatus.WaitNextOrder,
                            m_geoPointParameter,
                            dstKm,
                            minutes);
            // The last counted point moves only here, when a distance rule matched, so dstKm for
            // later points is measured from the last point that was actually charged for distance.
            if (travelDistance != null) {
                AddTravelDistancePoint(new TravelDistancePoint(travelDistance,
                                rate, null, dstKm), status);
                // устанавливаем текущую точку как последнюю для последующего расчета
                setLastPoint(new LatLong(location.getLatLong().Latitude, location.getLatLong().Longitude));
            }

            // добавляем точку дисконта возврата
            if (m_returnTravelBegins) {
                // Re-evaluated at each travel point after return travel begins, using
                // lastAllowPoint, which may just have been updated above. A null result clears any
                // earlier discount.
                this.m_returnTravelDiscount = m_tariffWrapper
                        .getReturnTravelDiscountCollection()
                        .GetSuitableInstance(d, lastAllowPoint, m_geoPointParameter);
            }

            // Добавляем стоимость разовых услуг
            OneTimeCost oneTimeCost = m_tariffWrapper
                    .getOneTimeCostCollection()
                    .GetSuitableInstance(d,
                            speed,
                            location.getLatLong(),
                            status == TrackDriverStatus.Work || status == TrackDriverStatus.WaitNextOrder,
                            m_geoPointParameter,
                            dstKm,
                            minutes);
            // One-time costs are not grouped, so each matching point adds its own entry.
            if (oneTimeCost != null)
                AddOneTimeCostPoint(new OneTimeCostPoint(oneTimeCost, rate, null, status));
        }
    }

    /**
     * Replaces the last point time. That moves the reference for the out-of-order check and the
     * next interval; passing null disables the check for the next point.
     */
    @Override
    public void UpdateLastPointTime(DateTime fromTimestempCollector) {
        m_lastPointTime = fromTimestempCollector;
    }

    /**
     * True for any non-preliminary order or when there is no current order. For a preliminary
     * order it is true once its start time is not after the local time now.
     */
    static boolean OrderTimeHasCome() {
        MobileOrderInfo currentOrder = OrderManager.getInstance().getCurrentOrder();
        if (currentOrder != null && currentOrder.getType() == OrderType.Preliminary) {
            return !currentOrder.getStartTime().toLocalDateTime().isAfter(LocalDateTime.now());
        }
        return true;
    }

    private void CheckWaitigEvent() {
        // Raises the waiting route-change event once, when more than one paid waiting minute has
        // built up and the service flag is not already set. The flag is static on
        // TaximeterService2, so it is shared across meters.
        if (m_groupMinuteWaitingPoint != null && !TaximeterService2.isWaitingEventWorking()
                && m_groupMinuteWaitingPoint.GetPaidMinutes() > 1) {
            TaximeterService2.setWaitingEventWorking(true);
            SeDiDriverClient.Instance.checkChangeRoute(null, RouteChangeType.Waiting);
        }
    }

    /**
     * Stores the rule and resets the free minute and distance budgets from its included values,
     * using 0 when a value is missing or disabled. A null rule leaves the budgets as they were.
     */
    private void SetSelectedMinimalCostTravel(MinimalCostTravel value) {
        m_selectedMinimalCostTravel = value;
        if (m_selectedMinimalCostTravel == null) return;
        m_freeDistance = m_selectedMinimalCostTravel.GetIncludedDistance() != null
                && m_selectedMinimalCostTravel.GetIncludedDistance().IsEnabled() ?
                m_selectedMinimalCostTravel.GetIncludedDistance().GetValue() : 0;
        m_freeMinutes = m_selectedMinimalCostTravel.GetIncludedMinutes() != null
                && m_selectedMinimalCostTravel.GetIncludedMinutes().IsEnabled() ?
                m_selectedMinimalCostTravel.GetIncludedMinutes().GetValue() : 0;
    }

    /**
     * Spends the free-minute budget on this point before grouping. With 5 free minutes and points
     * of 3 and then 4 minutes, the first is fully free (2 left) and the second gets 2 free (0
     * left).
     */
    private void AddMinuteTravelPoint(MinuteTravelPoint point, TrackDriverStatus status) {
        if (point == null)
            return;

        if (m_freeMinutes > 0) {
            double minutes = GetTrackPointFreeValue(point.GetElapsedMinutes(), m_freeMinutes);
            point.SetFreeMinutes(minutes);
            m_freeMinutes -= minutes;
        }

        // Grouping uses equality with each group's representative point. The group's driver status
        // is fixed by the point that created it.
        GroupMinuteTravelPoint mTravel = m_groupsMinuteTravel
                .FirstOrDefault(mtp -> mtp.GetMinuteTravelPoint()
                        .equals(point));

        if (mTravel != null)
            mTravel.Add(point);
        else
            m_groupsMinuteTravel.add(new GroupMinuteTravelPoint(point, status));
    }

    /**
     * Spends the free-distance budget on this point, the same way as minutes: free 2 km and a
     * point of 3 km gives 2 km free and leaves 0.
     */
    private void AddTravelDistancePoint(TravelDistancePoint point, TrackDriverStatus status) {
        if (point == null)
            return;

        if (m_freeDistance > 0) {
            double distance = GetTrackPointFreeValue(point.GetElapsedDistance(), m_freeDistance);
            point.SetFreeDistance(distance);
            m_freeDistance -= distance;
        }

        GroupTravelDistancePoint mTravel = m_groupsTravelDistancePoint
                .FirstOrDefault(mtd -> mtd.GetTravelDistancePoint()
                        .equals(point));

        if (mTravel != null)
            mTravel.Add(point);
        else
            m_groupsTravelDistancePoint.add(new GroupTravelDistancePoint(point, status));
    }

    /**
     * All waiting points go into one group, created on the first point. Each point is tagged with
     * the current customer-on-board flag.
     */
    private void AddMinuteWaitingPoint(MinuteWaitingPoint point) {
        if (point == null)
            return;

        if (this.m_groupMinuteWaitingPoint == null)
            this.m_groupMinuteWaitingPoint = new GroupMinuteWaitingPoint(point, m_customerOnBoard);
        else
            this.m_groupMinuteWaitingPoint.Add(point, m_customerOnBoard);
    }

    private void AddOneTimeCostPoint(OneTimeCostPoint point) {
        if (point == null)
            return;

        m_groupsOneTimeCostPoint.add(point);
    }

    /**
     * Looks up the waiting rule only while none is cached. A null result is retried at the next
     * waiting point.
     */
    private MinuteWaiting GetMinuteWaiting(DateTime d, LatLong location) {
        if (m_selectedMinuteWaiting == null)
            m_selectedMinuteWaiting = m_tariffWrapper
                    .getMinuteWaitingCollection()
                    .GetSuitableInstance(d, location, null);

        return m_selectedMinuteWaiting;
    }

    /**
     * Treats Work and WaitNextOrder as one status and InWay and NearCustomer as another; any other
     * status must match exactly.
     */
    private boolean IsFitDriverStatus(TrackDriverStatus currentStatus,
                                      TrackDriverStatus status) {
        if (status == TrackDriverStatus.Work
                || status == TrackDriverStatus.WaitNextOrder)
            return currentStatus == TrackDriverStatus.WaitNextOrder
                    || currentStatus == TrackDriverStatus.Work;
        else if (status == TrackDriverStatus.InWay || status == TrackDriverStatus.NearCustomer) {
            return currentStatus == TrackDriverStatus.InWay
                    || currentStatus == TrackDriverStatus.NearCustomer;
        }
        return currentStatus == status;
    }

    /**
     * Builds detail lines for one measure. newCustomer selects the Work group statuses; otherwise
     * it selects InWay. An unknown measure yields an empty list.
     */
    private QueryList<String> GetMainCostDetais(Context context,
                                                boolean newCustomer,
                                                ParameterMeasure pm) {

        QueryList<String> res = new QueryList<>();

        TrackDriverStatus status = newCustomer ? TrackDriverStatus.Work : TrackDriverStatus.InWay;

        // Minute and distance groups with a zero total are skipped. One-time costs are listed
        // regardless of amount.
        if (pm == ParameterMeasure.Min) {
            res.addAll(m_groupsMinuteTravel.Where(mtp -> IsFitDriverStatus(mtp.GetDriverStatus(), status) && mtp.GetTotalMinutes() > 0)
                    .Select(mtp -> context.getString(R.string.taximeter_maincost_detail_by_min,
                            mtp.GetMinuteTravelDetails(context, this.mCurrency),
                            mtp.GetRateDetails(context),
                            mtp.GetTotalMinutes(),
                            mtp.GetFreeMinutesDetails(context),
                            getEuropeanNumberString(mtp.GetCost()),
                            this.mCurrency)));
        } else if (pm == ParameterMeasure.Km) {
            res.addAll(m_groupsTravelDistancePoint.Where(mtp -> IsFitDriverStatus(mtp.GetDriverStatus(), status) && mtp.GetTotalDistance() > 0)
                    .Select(mtp -> context.getString(R.string.taximeter_maincost_detail_by_km,
                            mtp.GetTravelDistanceDetails(context, this.mCurrency),
                            mtp.GetRateDetails(context),
                            mtp.GetTotalDistance(),
                            mtp.GetFreeDistanceDetails(context),
                            getEuropeanNumberString(mtp.GetCost()),
                            this.mCurrency)));
        } else if (pm == ParameterMeasure.OneTimeCost) {
            res.addAll(m_groupsOneTimeCostPoint.Where(mtp -> IsFitDriverStatus(mtp.GetDriverStatus(), status))
                    .Select(mtp -> context.getString(R.string.taximeter_maincost_detail_by_onetime,
                            mtp.GetDetails(context, this.mCurrency),
                            mtp.GetRateDetails(context),
                            getEuropeanNumberString(mtp.GetCost()),
                            this.mCurrency)));
        }

        return res;
    }

    /**
     * Empty text when no waiting has been recorded, which GetTravelDetails uses to skip the
     * section.
     */
    private String GetWaitingDetais(Context context) {
        if (this.m_groupMinuteWaitingPoint == null)
            return "";

        return context.getString(R.string.taximeter_minimalcost_get_waiting_details,
                this.m_groupMinuteWaitingPoint.GetDetails(context, this.mCurrency),
                this.m_groupMinuteWaitingPoint.GetTotalMinutes(),
                this.m_groupMinuteWaitingPoint.GetFreeMinutesDetails(context),
                getEuropeanNumberString(this.m_groupMinuteWaitingPoint.GetCost()),
                this.mCurrency);
    }

    /**
     * Empty text when no minimal-cost rule was selected. The rate part shows the minimal cost
     * multiplied by the rate's factor, for example 300 × 1.2 = 360.
     */
    private String GetMinimalCostDetails(Context context) {
        if (m_selectedMinimalCostTravel == null)
            return "";

        String rate = m_minimalCostRate != null ? context.getString(
                R.string.taximeter_minimalcost_rate,
                m_minimalCostRate.GetDetails(context, this.mCurrency),
                getEuropeanNumberString(m_selectedMinimalCostTravel.GetCost()
                        * m_minimalCostRate.GetCost()), this.mCurrency) : "";

        return String.format("%1$s%2$s",
                m_selectedMinimalCostTravel.GetDetails(context, this.mCurrency), rate);
    }

    /**
     * Builds the receipt lines in a fixed order: pre-customer costs, minimal cost, waiting,
     * customer costs, special services, discount, supplements, totals, advance payments, and the
     * range or excess against the order maximum. Empty strings act as blank separator lines.
     */
    @Override
    public QueryList<String> GetTravelDetails(Context context, RouteInfo routeInfo) {
        // Currency text for this receipt is read from Prefs here, separately from the stored
        // mCurrency used by the helper methods.
        String cost = Prefs.getString("CURRENCY");
        QueryList<String> res = new QueryList<>();

        // Детали по стоимости формируемой до начала работы с клиентом
        res.addAll(GetMainCostDetais(context, false, ParameterMeasure.Min));
        // Pre-customer lines cover InWay and NearCustomer groups for minutes, distance and
        // one-time costs.
        res.addAll(GetMainCostDetais(context, false, ParameterMeasure.Km));
        res.addAll(GetMainCostDetais(context, false, ParameterMeasure.OneTimeCost));

        // Детали по минимальной стоимости
        String minimalCostDetails = GetMinimalCostDetails(context);

        if (!TextUtils.isEmpty(minimalCostDetails)) {
            res.add("");
            res.add(minimalCostDetails);
        }

        // Детали ожидания
        String waitingDetails = GetWaitingDetais(context);

        if (!TextUtils.isEmpty(waitingDetails)) {
            res.add("");
            res.add(waitingDetails);
        }

        // Customer-on-board lines follow, covering Work and WaitNextOrder groups.
        res.add("");

        // Детали по стоимости формируемой после нажатия кнопки с клиентом
        res.addAll(GetMainCostDetais(context, true, ParameterMeasure.Min));
        res.addAll(GetMainCostDetais(context, true, ParameterMeasure.Km));
        res.addAll(GetMainCostDetais(context, true, ParameterMeasure.OneTimeCost));

        res.add("");
        // Детали по доп. услугам
        if (this.m_tariffWrapper.getSpecialServices() != null && !this.m_tariffWrapper.getSpecialServices().isEmpty()) {
            // Only service names are listed here; their values are added into GetCost.
            for (MobileSpecialService ss : this.m_tariffWrapper
                    .getSpecialServices())
                res.add(ss.Name);
            res.add("");
        }

        // Детали по скидкам
        if (this.m_tariffWrapper.getDiscount() != null) {
            MobileDiscount discount = this.m_tariffWrapper.getDiscount();
            double fix = Math.abs(discount.getFixed());
            double prsnt = Math.abs(discount.getPercent());
            // GetCost also recomputes the return discount value as a side effect.
            double totalCost = GetCost();

            // Signs are dropped. Without a percentage only the fixed part is shown. Example: fixed
            // 50 and 10% of a cost of 400 shows 50 + 35 = 85, as GetTotalCost takes it off.
            double cst = !(prsnt > 0) ? fix : (fix + (totalCost - discount.getFixed()) * (prsnt / 100));
            String disc = "";

            // If formatting fails, the error is logged and an empty discount line is still added.
            try {
                disc = context.getString(R.string.taximeter_discount_detail,
                        Utils.toStringWithFormat(cst), cost);

            } catch (Exception e) {
                LogUtil.log(LogUtil.ERROR, e.getMessage());
            }
            res.add(disc);
            res.add("");
        }

        // Each supplement picked during the trip adds its own line.
        for (SupplementToCost sc : this.m_selectedSupplementToCosts.values())
            res.add(sc.GetDetails(context, cost));

        res.add(GetTotalCostDetails(context));
        res.add(GetTotalDistanceDetails(context, routeInfo));
        res.add(GetTotalMinutesDetails(context, routeInfo));
        res.add(GetTotalOneTimeCostDetails(context));
        // Payments are numbered from 1 and formatted with two decimals in English locale, for
        // example "… 1: 150.00 …; ".
        if (mAdvancePayments != null && mAdvancePayments.size() > 0) {
            String advanceStr = "";
            for (int i = 0; i < mAdvancePayments.size(); i++) {
                advanceStr += String.format(Locale.ENGLISH, "%s %d: %.2f %s; ",
                        context.getString(R.string.advanced_payment), i + 1, mAdvancePayments.get(i), cost);
            }
            res.add(advanceStr);
        }

        // Range and excess lines appear only when the current order has a positive OrderMaxCost.
        if (OrderManager.getInstance().getCurrentOrder() != null
                && OrderManager.getInstance().getCurrentOrder().OrderMaxCost > 0) {
            // The range line shows OrderCost to OrderMaxCost when the unrounded-by-cap total is
            // positive and below the maximum. A total exactly equal to the maximum shows neither
            // line.
            if (GetRoundedTotalCostWithoutFix() < OrderManager.getInstance().getCurrentOrder().OrderMaxCost
                    && GetRoundedTotalCostWithoutFix() > 0) {
                res.add("\t"
                        + context.getResources().getString(
                        R.string.range)
                        + "\t"
                        + Utils
                        .toStringWithFormat(OrderManager
                                .getInstance()
                                .getCurrentOrder().OrderCost)
                        + cost
                        + " - "
                        + Utils.toStringWithFormat(OrderManager
                        .getInstance().getCurrentOrder().OrderMaxCost)
                        + cost);
            }
            // Above the maximum, only the capped amount is shown, matching what
            // GetRoundedTotalCost returns.
            if (GetRoundedTotalCostWithoutFix() > OrderManager.getInstance()
                    .getCurrentOrder().OrderMaxCost) {
                res.add("\t"
                        + context.getResources().getString(
                        R.string.excess)
                        + "\t"
                        + Utils.toStringWithFormat(OrderManager
                        .getInstance().getCurrentOrder().OrderMaxCost)
                        + cost);
            }
        }
        return res;
    }

    /**
     * Formats the rounded total, the step, the unrounded total and any return discount.
     */
    private String GetTotalCostDetails(Context context) {

        // GetTotalCost must run before the discount check below, because it recomputes
        // m_returnTravelDiscountValue through GetCost.
        double cost = GetTotalCost();

        String returnDiscount = "";

        if (m_returnTravelDiscount != null && m_returnTravelDiscountValue > 0)
            returnDiscount = context.getString(R.string.taximeter_get_totalcost_detail_1,
                    m_returnTravelDiscount.GetCost(), m_returnTravelDiscountValue, this.mCurrency);

        // Uses the same step choice and rounding as GetRoundedTotalCostWithoutFix, without the
        // maximum-cost cap.
        RoundCost roundCost = m_tariffWrapper.getRoundCostCollection().GetSuitableInstance((int) cost);
        double round = 1;
        if (roundCost != null) round = roundCost.GetCost();

        return context.getString(R.string.taximeter_get_totalcost_detail_2,
                getEuropeanNumberString(Utils.Round(cost / round, 0) * round),
                getEuropeanNumberString(round),
                getEuropeanNumberString(cost),
                returnDiscount,
                this.mCurrency);
    }

    /**
     * Applies the client discount and the supplements to GetCost and floors the result at 0.
     */
    private double GetTotalCost() {
        double cost = GetCost();

        if (this.m_tariffWrapper.getDiscount() != null) {
            MobileDiscount discount = this.m_tariffWrapper.getDiscount();
            // The fixed part comes off first and the percent applies to what remains. For cost
            // 400, fixed 50 and 10%: 350, then 315, and a supplement of 20 makes 335.
            cost = cost - discount.getFixed();
            cost=cost- discount.getPercent() / 100*cost;
        }

        for (SupplementToCost sc : this.m_selectedSupplementToCosts.values())
            cost += sc.GetCost();

        if (cost < 0)
            return 0;

        return cost;
    }

    private void stopTaximetr() {
        this.isTaximeterStoped = true;
    }

    /**
     * Sums all groups, adds the minimal cost scaled by its rate, applies the return discount and
     * adds the special services. It also writes m_returnTravelDiscountValue.
     */
    public double GetCost() {
        // стоимость маршрута
        double cost = m_groupsMinuteTravel.Sum(GroupMinuteTravelPoint::GetCost) +
                m_groupsTravelDistancePoint.Sum(GroupTravelDistancePoint::GetCost) +
                m_groupsOneTimeCostPoint.Sum(OneTimeCostPoint::GetCost);

        cost += m_groupMinuteWaitingPoint != null
                ? m_groupMinuteWaitingPoint.GetCost()
                : 0;

        // Without a rate the factor is 1. The rounded product is added on top of the metered cost
        // rather than replacing it.
        double minimalCost = m_selectedMinimalCostTravel != null ? m_selectedMinimalCostTravel.GetCost() : 0;
        double rate = m_minimalCostRate != null ? m_minimalCostRate.GetCost() : 1;

        minimalCost *= rate;

        cost += Utils.Round(minimalCost, 0);

        // Reset first so that a missing discount, or a cost not more than 1 above the minimum,
        // leaves 0.
        m_returnTravelDiscountValue = 0;

        if (m_returnTravelDiscount != null
                && (cost - minimalCost) > 1) {
            double dictcount = m_returnTravelDiscount.GetCost();

            // Discounts in the range (0, 100] give cost × discount / 200, truncated to int. For
            // cost 1000 and discount 20 that is 100; if the minimum is 300, the cost becomes 900.
            if (dictcount > 0 && dictcount <= 100)
                m_returnTravelDiscountValue = (int) (dictcount * cost / 200);

            // The discount never takes the cost below the minimal cost. With cost 400, minimum 350
            // and a value of 80, the value becomes 50 and the cost 350.
            if ((cost - m_returnTravelDiscountValue) < minimalCost) {
                m_returnTravelDiscountValue = (int) (cost - minimalCost);
                cost = minimalCost;
            } else
                cost = cost - Utils.Round(m_returnTravelDiscountValue, 2);
        }

        // Special service values are added after the return discount, so the discount does not
        // reduce them.
        if (this.m_tariffWrapper.getSpecialServices() != null)
            for (MobileSpecialService specialService : this.m_tariffWrapper
                    .getSpecialServices())
                cost += specialService.Value;

        return cost;
    }

    /**
     * Rounds the total distance up to the tariff's distance step and adds the difference to the
     * last distance group. With 12.3 km and a step of 1, it adds 0.7 km.
     */
    @Override
    public void SetRoundDistance() {
        // Marks the meter as stopped before any early return.
        this.isTaximeterStoped = true;
        if (this.m_groupsTravelDistancePoint.size() == 0)
            return;

        double distance = m_groupsTravelDistancePoint
                .Sum(GroupTravelDistancePoint::GetTotalDistance);

        RoundDistance roundDistance = m_tariffWrapper
                .getRoundDistanceCollection()
                .GetSuitableInstance((int) distance);

        if (roundDistance == null)
            return;

        double round = roundDistance.GetCost();

        // ceil on the quotient may land just under the distance because of floating-point error;
        // one extra step corrects that.
        double ddistance = Math.ceil(distance / round) * round;

        if (ddistance < distance)
            ddistance += round;

        ddistance -= distance;
        // Nothing is added when the distance already sits on a step.
        if (ddistance > 0)
            m_groupsTravelDistancePoint.get(
                    m_groupsTravelDistancePoint.size() - 1).RoundDistance(
                    ddistance);
    }

    @Override
    public byte[] getSerialize() {
        return this.serialize();
    }

    /**
     * Shows the displayed distance, which comes from routeInfo when given and from the summed
     * groups otherwise. The cost is always taken from the groups.
     */
    private String GetTotalDistanceDetails(Context context, RouteInfo routeInfo) {
        double distance;
        if (routeInfo == null) {
            distance = m_groupsTravelDistancePoint
                    .Sum(GroupTravelDistancePoint::GetTotalDistance);
        } else {
            distance = routeInfo.getElapsedDistance();
        }
        double cost = m_groupsTravelDistancePoint.Sum(GroupTravelDistancePoint::GetCost);

        double freeDistance = m_selectedMinimalCostTravel != null
                && m_selectedMinimalCostTravel.GetIncludedDistance() != null
                && m_selectedMinimalCostTravel.GetIncludedDistance().IsEnabled() ?
                m_selectedMinimalCostTravel.GetIncludedDistance().GetValue() : 0;

        // The free part shows the included distance and what exceeds it, never negative: 8 km with
        // 5 free shows 3.
        String freeDistanceDetails = freeDistance > 0
                ? context.getString(R.string.taximeter_get_totaldistance_detail_1, freeDistance,
                Utils.Max(0.0, distance - freeDistance))
                : "";

        return context.getString(R.string.taximeter_get_totaldistance_detail_2, distance,
                freeDistanceDetails,
                getEuropeanNumberString(cost),
                this.mCurrency);
    }

    /**
     * Same layout as the distance details, for minutes. The elapsed minutes come from routeInfo
     * when it is given.
     */
    private String GetTotalMinutesDetails(Context context, RouteInfo routeInfo) {

        double minutes;
        if (routeInfo == null) {
            minutes = m_groupsMinuteTravel
                    .Sum(GroupMinuteTravelPoint::GetTotalMinutes);
        } else {
            minutes = routeInfo.getElapsedMinutes();
        }

        double cost = m_groupsMinuteTravel.Sum(GroupMinuteTravelPoint::GetCost);

        int freeMinutes = m_selectedMinimalCostTravel != null
                && m_selectedMinimalCostTravel.GetIncludedMinutes() != null
                && m_selectedMinimalCostTravel.GetIncludedMinutes().IsEnabled() ? m_selectedMinimalCostTravel
                .GetIncludedMinutes().GetValue() : 0;

        // Excess minutes are shown as max(0, minutes minus free), for example 12 with 10 free
        // shows 2.
        String freeDistanceDetails = freeMinutes > 0 ? context.getString(
                R.string.taximeter_get_totalminute_detail_1, freeMinutes,
                Utils.Max(0.0, minutes - freeMinutes)) : "";

        return context.getString(R.string.taximeter_get_totalminute_detail_2,
                minutes, freeDistanceDetails,
                getEuropeanNumberString(cost),
                this.mCurrency);
    }

    @Override
    public double GetTotalMinutes() {
        if (m_groupsMinuteTravel == null)
            return 0;

        return m_groupsMinuteTravel.Sum(GroupMinuteTravelPoint::GetTotalMinutes);
    }

    @Override
    public double GetTotalDistance() {
        if (m_groupsTravelDistancePoint == null)
            return 0;

        return m_groupsTravelDistancePoint.Sum(GroupTravelDistancePoint::GetTotalDistance);
    }

    /**
     * Appends to the list; amounts are not validated.
     */
    @Override
    public void AddAdvancePayment(double payment) {
        mAdvancePayments.add(payment);
    }

    /**
     * Returns the live list, so changes made by the caller change this meter's state and
     * serialized output.
     */
    @Override
    public QueryList<Double> GetAdvancePayments() {
        return mAdvancePayments;
    }

    /**
     * Empty text when one-time costs total zero or less, so the line stays blank.
     */
    private String GetTotalOneTimeCostDetails(Context context) {
        double cost = m_groupsOneTimeCostPoint.Sum(OneTimeCostPoint::GetCost);

        if (cost <= 0)
            return "";

        return context
                .getString(R.string.taximeter_get_totalonetime_detail,
                        getEuropeanNumberString(cost), this.mCurrency);
    }

    @Override
    public TariffWrapper getTariffWrapper() {
        return m_tariffWrapper;
    }

    @Override
    public boolean isValidLastPoint() {
        return lastAllowPoint != null && lastAllowPoint.isValid();
    }

    /**
     * Stores a copy of valid coordinates. A null or invalid point keeps the previous one.
     */
    @Override
    public void setLastPoint(LatLong point) {
        if(point != null && point.isValid())
            this.lastAllowPoint = new LatLong(point.Latitude, point.Longitude);
    }

    public static String getEuropeanNumberString(double number) {
        return Utils.toStringWithFormat(number);
    }

    /**
     * Writes the state as a flat sequence of chunks in the exact order the byte-array constructor
     * reads them. Absent values use markers: 0 lengths and hashes, 0 millis, and 200 for
     * coordinates.
     */
    @Override
    public byte[] serialize() {
        Vector<byte[]> vector = new Vector<>();
        vector.add(BinaryConverter.ToBinary(m_returnTravelBegins));
        vector.add(BinaryConverter.ToBinary(m_customerOnBoard));
        vector.add(BinaryConverter.ToBinary(gpsFilterRadius));
        vector.add(BinaryConverter.ToBinary(m_returnTravelDiscountValue));
        vector.add(BinaryConverter.ToBinary(m_freeMinutes));
        vector.add(BinaryConverter.ToBinary(m_freeDistance));

        // Strings and nested records are prefixed with their byte length so the reader knows how
        // much to take.
        byte[] currencyByte = BinaryConverter.ToBinary(mCurrency);
        vector.add(BinaryConverter.ToBinary(currencyByte.length));
        vector.add(currencyByte);

        byte[] tariffByte = BinaryConverter.ToBinary(m_tariffWrapper.getStringRecordTariff());
        vector.add(BinaryConverter.ToBinary(tariffByte.length));
        vector.add(tariffByte);

        // A missing service list is written as a count of 0.
        QueryList<MobileSpecialService> specialServices = m_tariffWrapper.getSpecialServices();
        if (specialServices == null) specialServices = new QueryList<>();
        vector.add(BinaryConverter.ToBinary(specialServices.size()));
        for (MobileSpecialService ss : specialServices) {
            byte[] ssBytes = ss.serialize();
            vector.add(BinaryConverter.ToBinary(ssBytes.length));
            vector.add(ssBytes);
        }

        // Without a discount, both values are written as 0.0, which restores as a discount of
        // zero.
        MobileDiscount discount = m_tariffWrapper.getDiscount();
        vector.add(BinaryConverter.ToBinary(discount != null ? discount.getPercent() : 0.0));
        vector.add(BinaryConverter.ToBinary(discount != null ? discount.getFixed() : 0.0));

        // Each group list is written as its count, then each record as a length and bytes.
        vector.add(BinaryConverter.ToBinary(m_groupsMinuteTravel.size()));
        for (GroupMinuteTravelPoint mtPoint : m_groupsMinuteTravel) {
            byte[] buf = mtPoint.serialize();
            vector.add(BinaryConverter.ToBinary(buf.length));
            vector.add(buf);
        }

        vector.add(BinaryConverter.ToBinary(m_groupsTravelDistancePoint.size()));
        for (GroupTravelDistancePoint mdPoint : m_groupsTravelDistancePoint) {
            byte[] buf = mdPoint.serialize();
            vector.add(BinaryConverter.ToBinary(buf.length));
            vector.add(buf);
        }

        vector.add(BinaryConverter.ToBinary(m_groupsOneTimeCostPoint.size()));
        for (OneTimeCostPoint otPoint : m_groupsOneTimeCostPoint) {
            byte[] buf = otPoint.serialize();
            vector.add(BinaryConverter.ToBinary(buf.length));
            vector.add(buf);
        }

        // Each payment is a bare double after the count.
        vector.add(BinaryConverter.ToBinary(mAdvancePayments.size()));
        for (Double d : mAdvancePayments)
            vector.add(BinaryConverter.ToBinary(d.doubleValue()));

        // A length of 0 stands for no waiting group.
        if (m_groupMinuteWaitingPoint != null) {
            byte[] buf = m_groupMinuteWaitingPoint.serialize();
            vector.add(BinaryConverter.ToBinary(buf.length));
            vector.add(buf);
        } else {
            vector.add(BinaryConverter.ToBinary(0));
        }

        // Rules are identified by hash so they can be matched back against the tariff collections
        // on restore.
        vector.add(BinaryConverter.ToBinary(m_selectedMinuteWaiting != null ? m_selectedMinuteWaiting.getHash() : 0));

        vector.add(BinaryConverter.ToBinary(m_selectedMinimalCostTravel != null ? m_selectedMinimalCostTravel.getHash() : 0));

        vector.add(BinaryConverter.ToBinary(m_minimalCostRate != null ? m_minimalCostRate.getHash() : 0));

        vector.add(BinaryConverter.ToBinary(m_returnTravelDiscount != null ? m_returnTravelDiscount.getHash() : 0));

        // Null times are written as 0, which the reader treats as absent.
        vector.add(BinaryConverter.ToBinary(m_lastPointTime != null ? m_lastPointTime.getMillis() : 0L));

        vector.add(BinaryConverter.ToBinary(mStartTime != null ? mStartTime.getMillis() : 0L));

        vector.add(BinaryConverter.ToBinary(m_returnTravelPoint != null ? m_returnTravelPoint.Latitude : 200d));
        vector.add(BinaryConverter.ToBinary(m_returnTravelPoint != null ? m_returnTravelPoint.Longitude : 200d));
        vector.add(BinaryConverter.ToBinary(lastAllowPoint != null ? lastAllowPoint.Latitude : 200d));
        vector.add(BinaryConverter.ToBinary(lastAllowPoint != null ? lastAllowPoint.Longitude : 200d));

        // Total size is summed from the chunks so the buffer is allocated once at its exact
        // length. The chunks are then copied in order.
        vector.trimToSize();

        int sum = 0;
        for (int i = 0; i < vector.size(); i++) {
            sum += vector.get(i).length;
        }
        ByteBuffer buff = ByteBuffer.allocate(sum);
        for (byte[] vectorElement : vector) {
            buff.put(vectorElement);
        }
        return buff.array();
    }

    /**
     * Returns the part of a point covered by the remaining free amount, min(point, free), with any
     * remainder below 0.001 treated as none.
     */
    private double GetTrackPointFreeValue(double pointValue, double groupFreeValue) {
        if (groupFreeValue < 0.001) {
            return 0;
        }

        // Free 5 and a point of 3 gives 3; free 2 and a point of 3 gives 2.
        if (groupFreeValue >= pointValue) {
            return pointValue;
        }

        return groupFreeValue;
    }
}
