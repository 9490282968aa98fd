/*
 * Records one waiting reading: a required minute-waiting tariff, an optional allowance and the
 * elapsed minutes. Its byte form holds only the two tariff hashes, with 0 meaning none, and these
 * are resolved again through the TariffWrapper collections. Elapsed minutes are not part of it, so
 * a restored point reports 0. Missing tariff entries fall back to neutral values: no free minutes,
 * price 0, rate 1 and empty details.
 */
package sedi.android.taximeter.v2;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.Vector;

import sedi.android.taximeter.TariffWrapper;
import sedi.android.taximeter.service_type.MinuteWaiting;
import sedi.android.taximeter.service_type.RateAllowance;
import sedi.tinytinarytormatter.BinaryConverter;
import sedi.tinytinarytormatter.ByteBufferWrapper;

public class MinuteWaitingPoint implements OnTaximeterSerialize {
    private MinuteWaiting m_minuteWaiting; // минутное ожидание
    private RateAllowance m_rateAllowance; // надбавка, если она присутствует
    private double m_elapsedMinutes; // количество прошедших минут
    /**
     * Two int hashes of 4 bytes each.
     */
    public static final int OBJ_SIZE = 8;

    public MinuteWaitingPoint(MinuteWaiting minuteWaiting, RateAllowance rateAllowance, double elapsedMinutes) {
        m_minuteWaiting = Objects.requireNonNull(minuteWaiting, "minuteWaiting");
        m_rateAllowance = rateAllowance;
        m_elapsedMinutes = elapsedMinutes;
    }

    public MinuteWaitingPoint(TariffWrapper wrapper, byte[] bytes) {
        ByteBufferWrapper buffer = new ByteBufferWrapper(bytes);
        // настраиваем минутное ожидание
        int minuteWaitingHash = buffer.getInt();
        if(minuteWaitingHash != 0) {
            m_minuteWaiting = wrapper.getMinuteWaitingCollection().FirstOrDefault(x -> x.getHash() == minuteWaitingHash);
        }
        // настраиваем надбавку
        int rateAllowanceHash = buffer.getInt();
        if(rateAllowanceHash != 0)
            m_rateAllowance = wrapper.getRateAllowanceCollection().FirstOrDefault(x -> x.getHash() == rateAllowanceHash);
    }

    public double GetElapsedMinutes() {
        return m_elapsedMinutes;
    }

    /**
     * Free minutes count only when the waiting tariff exists and its free-minute setting is
     * enabled; otherwise this returns 0.
     */
    public int GetFreeMinuteWaiting() {
        return m_minuteWaiting != null && m_minuteWaiting.GetFreeMinutes().IsEnabled() ? m_minuteWaiting.GetFreeMinutes().GetValue(): 0;
    }

    public double GetRate() {
        return m_rateAllowance != null ? m_rateAllowance.GetCost() : 1;
    }

    /**
     * A price of 0 makes GroupMinuteWaitingPoint compute a cost of 0 for a group started from a
     * point without a tariff.
     */
    public double GetMinuteWaitingCost() {
        return m_minuteWaiting != null ? m_minuteWaiting.GetCost() : 0;
    }

    public String GetDetails(Context context, String currencySuffix) {
        return m_minuteWaiting != null ? m_minuteWaiting.GetDetails(context, currencySuffix) : "";
    }

    @Override
    public byte[] serialize() {
        Vector<byte[]> result = new Vector<>();
        result.add(BinaryConverter.ToBinary(m_minuteWaiting != null ? m_minuteWaiting.getHash() : 0));
        result.add(BinaryConverter.ToBinary(m_rateAllowance != null ? m_rateAllowance.getHash() : 0));
        result.trimToSize();
        int objSize = 0;
        // Sums the two block lengths in the loop header.
        for(int i = 0; i < result.size(); objSize += result.get(i++).length);
        ByteBuffer buffer = ByteBuffer.allocate(objSize);
        for(byte[] item: result)
            buffer.put(item);
        return buffer.array();
    }
}
