/*
 * Turns the elapsed and free minutes of MinuteTravelPoints under one driver status into a
 * per-minute charge, and stores itself as bytes. The first point fixes the tariff, the rounding
 * rule, the rate and the percent discount. Each Add adds the new point's minutes and may round
 * them to whole hours by a minute threshold. It then rounds up to a multiple of the amount value,
 * applies the rate and discount, and overwrites the cost. The byte-array constructor reads the
 * fields in exactly the order serialize writes them.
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

public class GroupMinuteTravelPoint implements OnTaximeterSerialize {
    private MinuteTravelPoint m_minuteTravelPoint = null;
    private double m_freeMinutes = 0;
    private double m_totalMinutes = 0;
    private TrackDriverStatus m_driverStatus;
    private double m_discount = 0;
    private double m_cost = 0;

    public GroupMinuteTravelPoint(MinuteTravelPoint minuteTravelPoint,
                                  TrackDriverStatus driverStatus) {
        Objects.requireNonNull(minuteTravelPoint, "minuteTravelPoint");

        m_minuteTravelPoint = minuteTravelPoint;
        m_driverStatus = driverStatus;

        // The travel discount cost is a percentage, or 0 when there is no discount.
        m_discount = m_minuteTravelPoint.GetTravelDiscount() != null
                ? m_minuteTravelPoint.GetTravelDiscount().GetCost() : 0;

        // The first point is counted here and must not be added again.
        Add(minuteTravelPoint);
    }

    /**
     * The layout is the nested point's bytes, an int status ordinal, and then doubles for free
     * minutes, total minutes, discount and cost. Because exactly 32 bytes are taken for the nested
     * point, its serialized form must be that long.
     */
    public GroupMinuteTravelPoint(TariffWrapper tariffWrapper, byte[] data) {
        ByteBufferWrapper buffer = new ByteBufferWrapper(data);
        m_minuteTravelPoint = new MinuteTravelPoint(tariffWrapper,
                buffer.getBytes(32));
        // The status is restored by ordinal, so reordering the TrackDriverStatus constants would
        // change what stored data maps to.
        m_driverStatus = TrackDriverStatus.values()[buffer.getInt()];
        m_freeMinutes = buffer.getDouble();
        m_totalMinutes = buffer.getDouble();
        m_discount = buffer.getDouble();
        // The cost is restored as stored and not recomputed, so no Add runs during
        // deserialization.
        m_cost = buffer.getDouble();
    }

    @Override
    public byte[] serialize() {
        Vector<byte[]> outData = new Vector<>();
        outData.add(m_minuteTravelPoint.serialize());
        outData.add(BinaryConverter.ToBinary(m_driverStatus.ordinal()));
        outData.add(BinaryConverter.ToBinary(m_freeMinutes));
        outData.add(BinaryConverter.ToBinary(m_totalMinutes));
        outData.add(BinaryConverter.ToBinary(m_discount));
        outData.add(BinaryConverter.ToBinary(m_cost));

        outData.trimToSize();

        // The part lengths are summed so the buffer is allocated at exactly the needed size and
        // its backing array is returned full.
        int allSize = 0;
        for (int index = 0; index < outData.size(); index++)
            allSize += outData.get(index).length;

        ByteBuffer outBuffer = ByteBuffer.allocate(allSize);
        for (byte[] bytes : outData) {
            outBuffer.put(bytes);
        }

        return outBuffer.array();
    }

    public void Add(MinuteTravelPoint minuteTravelPoint) {
        m_freeMinutes += minuteTravelPoint.GetFreeMinutes();
        m_totalMinutes += minuteTravelPoint.GetElapsedMinutes();

        // totalMilliseconds holds chargeable minutes: total minus free, never below zero.
        double totalMilliseconds = Math.max(m_totalMinutes - m_freeMinutes, 0.0);

        // The rounding cost, cast to int, is a minute threshold for rounding up to a full hour.
        // With threshold 15, 135 minutes (remainder 15) become 180, and 127 minutes (remainder 7)
        // become 120.
        if (m_minuteTravelPoint.GetRoundHours() != null && m_minuteTravelPoint.GetRoundHours().GetCost() > 0) {
            int roundHoursI = (int) m_minuteTravelPoint.GetRoundHours().GetCost();
            double totalHours = Math.floor(totalMilliseconds / 60.0);
            double totalMinutes = totalMilliseconds % 60.0;

            if (totalMinutes >= roundHoursI)
                totalHours++;

            totalMilliseconds = totalHours * 60;
        }

        // Rounds up to a multiple of the amount value only when it is enabled and not 1. With
        // amount 5, 23 minutes become ceil(4.6) × 5 = 25.
        if (m_minuteTravelPoint.GetMinuteTravel().GetAmountParameter().IsEnabled()) {
            if (m_minuteTravelPoint.GetMinuteTravel().GetAmountParameter().GetValue() != 1) {
                if (totalMilliseconds % m_minuteTravelPoint.GetMinuteTravel().GetAmountParameter().GetValue() != 0) {
                    totalMilliseconds = Math.ceil(totalMilliseconds / m_minuteTravelPoint.GetMinuteTravel().GetAmountParameter().GetValue())
                            * m_minuteTravelPoint.GetMinuteTravel().GetAmountParameter().GetValue();
                }
            }
        }

        // The price is divided by the amount value whether or not the amount is enabled. With 25
        // minutes and 50 per 5 minutes at rate 1, the cost is 25 × 10 = 250.
        double cost = totalMilliseconds
                * (m_minuteTravelPoint.GetMinuteTravel().GetCost() / m_minuteTravelPoint.GetMinuteTravel().GetAmountParameter().GetValue())
                * GetRate();

        // The discount is a percentage. A 10 turns 250 into 225.
        if (m_discount > 0)
            cost = cost - cost * (m_discount / 100.0);

        m_cost = Utils.Round(cost, 2);
    }

    /**
     * The rate is read from the first point on every call.
     */
    public double GetRate() {
        return m_minuteTravelPoint.GetRate();
    }

    public double GetTotalMinutes() {
        return Utils.Round(m_totalMinutes, 2);
    }

    public double GetCost() {
        return m_cost;
    }

    public double GetFreeMinutes() {
        return Utils.Round(m_freeMinutes, 2);
    }

    public MinuteTravelPoint GetMinuteTravelPoint() {
        return m_minuteTravelPoint;
    }

    public String GetFreeMinutesDetails(Context context) {
        return GetFreeMinutes() > 0
                ? context.getString(R.string.taximeter_rent_free_min_detail, GetFreeMinutes())
                : "";
    }

    public String GetMinuteTravelDetails(Context context, String city) {
        return m_minuteTravelPoint.GetDetails(context, city);
    }

    public String GetRateDetails(Context context) {
        return m_minuteTravelPoint.GetRateAllowanceDetails(context);
    }

    public TrackDriverStatus GetDriverStatus() {
        return m_driverStatus;
    }

    public String GetDiscountDetails(Context context) {
        // Uses the point's return travel discount for its text, which is a different getter from
        // the travel discount behind the cost.
        return m_minuteTravelPoint.GetReturnTravelDiscount() != null
                ? m_minuteTravelPoint.GetReturnTravelDiscount().GetDetails(context) : "";
    }

    public String GetRoundHoursDetails(Context context) {
        return m_minuteTravelPoint.GetRoundHours() != null
                ? m_minuteTravelPoint.GetRoundHours().GetDetails(context, null)
                : "";
    }
}
