/*
 * Records one per-minute travel reading: the required minute tariff, an optional allowance, hour
 * rounding and return-travel discount, plus elapsed and free minutes. It serializes to a fixed
 * 32-byte block in which each tariff reference is replaced by its hash, with 0 meaning none. The
 * byte constructor resolves those hashes against the collections of the given TariffWrapper.
 * Equality and hashing use only the minute tariff and the allowance, so readings of different
 * length, rounding or discount compare equal.
 */
package sedi.android.taximeter.v2;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.Vector;

import sedi.android.taximeter.TariffWrapper;
import sedi.android.taximeter.service_type.MinuteTravel;
import sedi.android.taximeter.service_type.RateAllowance;
import sedi.android.taximeter.service_type.ReturnTravelDiscount;
import sedi.android.taximeter.service_type.RoundHours;
import sedi.tinytinarytormatter.BinaryConverter;
import sedi.tinytinarytormatter.ByteBufferWrapper;

public class MinuteTravelPoint implements OnTaximeterSerialize {
    private MinuteTravel m_minuteTravel; // передвижение в минутах
    private RateAllowance m_rateAllowance; // надбавка, если она присутствует
    private RoundHours m_roundHours; // округление с часа
    private ReturnTravelDiscount m_returnTravelDiscount; // на случай обратного пути к старту
    private double m_elapsedMinutes; // количество прошедших минут
    private double m_freeMinutes;    // количество бесплатных минут
    /**
     * Four int hashes at 4 bytes plus two doubles at 8 bytes: 16 + 16 = 32, the length of the
     * block serialize writes.
     */
    public static final int OBJ_SIZE = 32;

    /**
     * Free minutes start at 0 here; callers set them later through SetFreeMinutes.
     */
    public MinuteTravelPoint(MinuteTravel minuteTravel, RateAllowance rateAllowance, ReturnTravelDiscount returnTravelDiscount, RoundHours roundHours, double elapsedMinutes) {
        m_minuteTravel = Objects.requireNonNull(minuteTravel, "minuteTravel");
        m_rateAllowance = rateAllowance;
        m_elapsedMinutes = elapsedMinutes;
        m_roundHours = roundHours;
        m_returnTravelDiscount = returnTravelDiscount;
    }

    /**
     * Fields are read in the order serialize writes them. A zero hash leaves the reference null,
     * so unlike the other constructor this one can yield a point with no minute tariff, which
     * GetDetails and hashCode allow for.
     */
    public MinuteTravelPoint(TariffWrapper wrapper, byte[] bytes) {
        ByteBufferWrapper buffer = new ByteBufferWrapper(bytes);
        // настраиваем минутное передвижение
        int minuteTravelHash = buffer.getInt();
        if(minuteTravelHash != 0)
            m_minuteTravel = wrapper.getMinuteTravelCollection().FirstOrDefault(x -> x.getHash() == minuteTravelHash);

        // настраиваем надбавку
        int rateAllowanceHash = buffer.getInt();
        if(rateAllowanceHash != 0)
            m_rateAllowance = wrapper.getRateAllowanceCollection().FirstOrDefault(x -> x.getHash() == rateAllowanceHash);

        // настраиваем округление с часа
        int roundHoursHash = buffer.getInt();
        if(roundHoursHash != 0)
            m_roundHours = wrapper.getRoundHoursCollection().FirstOrDefault(x -> x.getHash() == roundHoursHash);

        // настраиваем обратное передвижение
        int returnTravelDiscountHash = buffer.getInt();
        if(returnTravelDiscountHash != 0)
            m_returnTravelDiscount = wrapper.getReturnTravelDiscountCollection().FirstOrDefault(x -> x.getHash() == returnTravelDiscountHash);

        m_elapsedMinutes = buffer.getDouble();
        m_freeMinutes = buffer.getDouble();
    }

    @Override
    public byte[] serialize() {
        Vector<byte[]> result = new Vector<>();
        result.add(BinaryConverter.ToBinary(m_minuteTravel != null ? m_minuteTravel.getHash() : 0));
        result.add(BinaryConverter.ToBinary(m_rateAllowance != null ? m_rateAllowance.getHash() : 0));
        result.add(BinaryConverter.ToBinary(m_roundHours != null ? m_roundHours.getHash() : 0));
        result.add(BinaryConverter.ToBinary(m_returnTravelDiscount != null ? m_returnTravelDiscount.getHash() : 0));
        result.add(BinaryConverter.ToBinary(m_elapsedMinutes));
        result.add(BinaryConverter.ToBinary(m_freeMinutes));
        result.trimToSize();
        int objSize = 0;
        // Sums the block lengths in the loop header to size the buffer exactly.
        for(int i = 0; i < result.size(); objSize += result.get(i++).length);
        ByteBuffer buffer = ByteBuffer.allocate(objSize);
        for(byte[] item: result)
            buffer.put(item);
        return buffer.array();
    }


    public ReturnTravelDiscount GetTravelDiscount() {
        return m_returnTravelDiscount;
    }


    public double GetElapsedMinutes() {
        return m_elapsedMinutes;
    }

    public double GetFreeMinutes() {
        return m_freeMinutes;
    }

    public RoundHours GetRoundHours() {
        return m_roundHours;
    }

    public void SetFreeMinutes(double freeMinutes) {
        m_freeMinutes = freeMinutes;
    }

    /**
     * With an allowance, its cost is returned unchanged as the multiplier.
     */
    public double GetRate() {
        if (m_rateAllowance == null)
            // без надбавки множитель равен единице
            return 1;
        return m_rateAllowance.GetCost();
    }

    /**
     * Expects a minute tariff; a point restored from a zero hash has none.
     */
    public double GetMinuteCost() {
        return m_minuteTravel.GetCost();
    }

    public MinuteTravel GetMinuteTravel() {
        return m_minuteTravel;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Objects.equals makes two points that both lack a minute tariff equal at this step.
        MinuteTravelPoint object = (MinuteTravelPoint) o;
        // проверяем минутное передвижение
        if(!Objects.equals(m_minuteTravel, object.m_minuteTravel))
            return false;

        // проверяем надбавку, так как в объекте она может быть null
        if(m_rateAllowance == null && object.m_rateAllowance == null)
            return true;
        else if(m_rateAllowance == null && object.m_rateAllowance != null)
            return false;
        else if(!m_rateAllowance.equals(object.m_rateAllowance))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // A null minute tariff hashes as 0, and the allowance is folded in with the factor 31 only
        // when present, in step with equals.
        int hashCode = m_minuteTravel != null ? m_minuteTravel.hashCode() : 0;
        if (m_rateAllowance != null)
            hashCode = 31 * hashCode + m_rateAllowance.hashCode();
        return hashCode;
    }

    /**
     * The null check covers points restored from bytes.
     */
    public String GetDetails(final Context context, final String finalCurrency) {
        if(m_minuteTravel == null)
            return "";
        return m_minuteTravel.GetDetails(context, finalCurrency);
    }

    /**
     * Passes null as the second argument, so no currency suffix is supplied.
     */
    public String GetRateAllowanceDetails(Context context) {
        if(m_rateAllowance != null)
            return m_rateAllowance.GetDetails(context, null);
        return "";
    }

    public ReturnTravelDiscount GetReturnTravelDiscount() {
        return m_returnTravelDiscount;
    }
}
