/*
 * Accumulates travelled and free distance from successive travel-distance points into one priced
 * group tagged with a driver status, and can write itself to bytes and back. The required first
 * point supplies the tariff step, the step price and the rate. Each Add adds a point's free and
 * elapsed distance and recomputes the cost from scratch over the whole group. Serialization writes
 * the first point's bytes, the status ordinal and four doubles, and the byte constructor reads
 * them in the same order.
 */
package sedi.android.taximeter.v2;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.Vector;

import ru.taxioptimal.driver.R;

import sedi.android.taximeter.TariffWrapper;
import sedi.android.taximeter.enums.TrackDriverStatus;
import sedi.android.utils.Utils;
import sedi.tinytinarytormatter.BinaryConverter;
import sedi.tinytinarytormatter.ByteBufferWrapper;

public class GroupTravelDistancePoint implements OnTaximeterSerialize {
    private TravelDistancePoint m_travelDistancePoint;
    private TrackDriverStatus m_driverStatus;
    private double m_discount;
    private double m_cost;
    private double m_freedDistance;
    private double m_totalDistance;

    public GroupTravelDistancePoint(TravelDistancePoint travelDistancePoint, TrackDriverStatus driverStatus) {
        m_travelDistancePoint = Objects.requireNonNull(travelDistancePoint, "travelDistancePoint");
        m_driverStatus = driverStatus;
        Add(travelDistancePoint);
    }

    /**
     * The first 28 bytes hold the embedded point. The status is restored by ordinal, so reordering
     * the TrackDriverStatus constants changes the meaning of stored data.
     */
    public GroupTravelDistancePoint(TariffWrapper wrapper, byte[] bytes) {
        ByteBufferWrapper buffer = new ByteBufferWrapper(bytes);
        m_travelDistancePoint = new TravelDistancePoint(wrapper, buffer.getBytes(28));
        m_driverStatus = TrackDriverStatus.values()[buffer.getInt()];
        m_discount = buffer.getDouble();
        m_cost = buffer.getDouble();
        m_freedDistance = buffer.getDouble();
        m_totalDistance = buffer.getDouble();
    }

    /**
     * Because the cost is rebuilt from the running totals, free distance from any point offsets
     * distance from every other point in the group.
     */
    public void Add(TravelDistancePoint travelDistancePoint) {
        m_freedDistance += travelDistancePoint.GetFreeDistance();
        m_totalDistance += travelDistancePoint.GetElapsedDistance();
        // Payable distance never drops below zero. When the step setting is enabled and not 1, it
        // is rounded up to a whole number of steps. It is then always priced at step price ÷ step
        // value: step 0.5, price 10 and payable 1.2 give ceil(2.4) = 3 steps, so 1.5 × 20 = 30,
        // times the rate.
        Double sumDistance = Math.max(m_totalDistance - m_freedDistance, 0); // не может быть отрицательным
        // округляем расстояние вверх до кратного шагу
        if(m_travelDistancePoint.GetTravelDistance().GetAmountParameter().IsEnabled() && m_travelDistancePoint.GetTravelDistance().GetAmountParameter().GetValue() != 1 && (sumDistance % m_travelDistancePoint.GetTravelDistance().GetAmountParameter().GetValue() != 0))
            // нет смысла округлять до одного шага
            sumDistance = Math.ceil(sumDistance / m_travelDistancePoint.GetTravelDistance().GetAmountParameter().GetValue()) * m_travelDistancePoint.GetTravelDistance().GetAmountParameter().GetValue();
        // т.к. в параметрах указана цена за шаг, нам необходимо рассчитать цену за единицу расстояния
        m_cost = sumDistance * (m_travelDistancePoint.GetTravelDistance().GetCost() /
                m_travelDistancePoint.GetTravelDistance().GetAmountParameter().GetValue()) * GetRate();
    }

    public double GetTotalDistance() {
        return Utils.Round(m_totalDistance, 2);
    }

    public double GetFreeDistance() {
        return Utils.Round(m_freedDistance, 2);
    }

    /**
     * The rate comes only from the first point; later points do not change the multiplier.
     */
    public double GetRate() {
        return m_travelDistancePoint.GetRate();

    }

    /**
     * NaN, which the division yields when the step value is 0 and the payable distance is 0, is
     * reported as 0; other costs are rounded to two places.
     */
    public double GetCost() {
        if (Double.isNaN(m_cost))
            return 0;
        return Utils.Round(m_cost, 2);
    }

    public TravelDistancePoint GetTravelDistancePoint() {
        return m_travelDistancePoint;
    }

    public String GetTravelDistanceDetails(Context context, String currencySuffix) {
        return m_travelDistancePoint.GetDetails(context, currencySuffix);
    }

    public String GetRateDetails(Context context) {
        return m_travelDistancePoint.GetRateDetails(context);
    }

    public String GetFreeDistanceDetails(Context context) {
        return GetFreeDistance() > 0 ? context.getString(R.string.taximeter_rent_free_hour_detail, GetFreeDistance()) : "";
    }

    public TrackDriverStatus GetDriverStatus() {
        return m_driverStatus;
    }

    public String GetDiscountDetails(Context context) {
        return m_travelDistancePoint.GetReturnTravelDiscount()!= null ? m_travelDistancePoint.GetReturnTravelDiscount().GetDetails(context) : "";
    }

    /**
     * Adds the rounding as a distance of its own, so the cost is recomputed with it.
     */
    public void RoundDistance(double distance) {
        Add(new TravelDistancePoint(m_travelDistancePoint.GetTravelDistance(), null, null, distance));
    }


    @Override
    public byte[] serialize() {
        Vector<byte[]> result = new Vector<>();
        result.add(m_travelDistancePoint.serialize());
        result.add(BinaryConverter.ToBinary(m_driverStatus.ordinal()));
        result.add(BinaryConverter.ToBinary(m_discount));
        result.add(BinaryConverter.ToBinary(m_cost));
        result.add(BinaryConverter.ToBinary(m_freedDistance));
        result.add(BinaryConverter.ToBinary(m_totalDistance));
        result.trimToSize();
        int objSize = 0;
        for(int i = 0; i < result.size(); i++)
            objSize += result.get(i).length;
        ByteBuffer buffer = ByteBuffer.allocate(objSize);
        for(byte[] item: result)
            buffer.put(item);
        return buffer.array();
    }
}
