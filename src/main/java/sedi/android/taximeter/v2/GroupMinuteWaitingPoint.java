/*
 * Accumulates waiting minutes from successive waiting points into one billed group, and can turn
 * itself into bytes and back. The required first point fixes the per-minute price, the rate
 * multiplier and the starting free minutes. Every later Add contributes only its elapsed minutes
 * and recomputes the stored cost. Serialization writes the first point's bytes, then total
 * minutes, free minutes and cost, and the byte constructor reads them back in that order.
 */
package sedi.android.taximeter.v2;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.Vector;

import ru.taxioptimal.driver.R;

import sedi.android.taximeter.TariffWrapper;
import sedi.android.utils.Utils;
import sedi.tinytinarytormatter.BinaryConverter;
import sedi.tinytinarytormatter.ByteBufferWrapper;

// Класс, который группирует точки минутной тарификации по минутному ожиданию
public class GroupMinuteWaitingPoint implements OnTaximeterSerialize {
    private MinuteWaitingPoint m_minuteWaitingPoint; // обязательная точка минутного ожидания для группировки
    private double m_totalMinutes; // общее количество минут в группе
    private int m_freeMinutes; // количество бесплатных минут
    private double m_cost; // общая стоимость ожидания с учетом надбавки

    /**
     * Free minutes are taken from the point before Add runs, because Add may cap them and uses
     * them to compute the cost.
     */
    public GroupMinuteWaitingPoint(MinuteWaitingPoint minuteWaitingPoint, boolean needToDeleteFreeMinutes) {
        m_minuteWaitingPoint = Objects.requireNonNull(minuteWaitingPoint, "minuteWaitingPoint");
        m_freeMinutes = minuteWaitingPoint.GetFreeMinuteWaiting();
        Add(minuteWaitingPoint, needToDeleteFreeMinutes);
    }

    public GroupMinuteWaitingPoint(TariffWrapper wrapper, byte[] bytes) {
        ByteBufferWrapper buffer = new ByteBufferWrapper(bytes);
        m_minuteWaitingPoint = new MinuteWaitingPoint(wrapper, buffer.getBytes(MinuteWaitingPoint.OBJ_SIZE));
        m_totalMinutes = buffer.getDouble();
        m_freeMinutes = buffer.getInt();
        m_cost = buffer.getDouble();
    }

    /**
     * Cost is max(rounded total − free, 0) × price × rate, rounded to two places; for example free
     * 3, total 7, price 10 and rate 1.5 give 4 × 10 × 1.5 = 60.
     */
    public void Add(MinuteWaitingPoint point, boolean needToDeleteFreeMinutes) {
        m_totalMinutes += point.GetElapsedMinutes();
        // With the flag set, free minutes shrink to at most the total so far and can never grow
        // again. For example, free 5 with a first point of 2.7 minutes becomes 2 after the int
        // cast.
        if(needToDeleteFreeMinutes)
            m_freeMinutes = (int)Utils.Min(m_freeMinutes, m_totalMinutes);
        m_cost = Utils.Round(Utils.Max(GetTotalMinutes() - m_freeMinutes, 0.0) * m_minuteWaitingPoint.GetMinuteWaitingCost() * GetRate(), 2);
    }

    public double GetTotalMinutes() {
        return Utils.Round(m_totalMinutes, 2);
    }

    public double GetRate() {
        return m_minuteWaitingPoint.GetRate();
    }

    public double GetCost() {
        return m_cost;
    }

    public String GetDetails(Context context, String currencySuffix) {
        return m_minuteWaitingPoint.GetDetails(context, currencySuffix);
    }

    public String GetFreeMinutesDetails(Context context) {
        return m_freeMinutes > 0 ? context.getString(R.string.taximeter_minutefree_waiting_detail, m_freeMinutes) : "";
    }

    /**
     * Unlike the cost, this uses the unrounded total; free minutes above the total yield 0.
     */
    public double GetPaidMinutes() {
        return Utils.Max(m_totalMinutes - m_freeMinutes, 0.0);
    }

    @Override
    public byte[] serialize() {
        Vector<byte[]> result = new Vector<>();
        result.add(m_minuteWaitingPoint.serialize());
        result.add(BinaryConverter.ToBinary(m_totalMinutes));
        result.add(BinaryConverter.ToBinary(m_freeMinutes));
        result.add(BinaryConverter.ToBinary(m_cost));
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
