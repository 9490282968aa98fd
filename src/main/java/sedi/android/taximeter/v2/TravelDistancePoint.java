/*
 * Records the distance charge in effect for part of a trip: the tariff distance item, an optional
 * rate allowance and return discount, the distance covered, and a settable free distance.
 * serialize writes it to a fixed binary layout, and the second constructor rebuilds it by
 * resolving the stored hash codes back to tariff objects through a TariffWrapper. equals and
 * hashCode compare only the distance item and the rate allowance, so two points that differ only
 * in distance count as equal.
 */
package sedi.android.taximeter.v2;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.Vector;

import sedi.android.taximeter.TariffWrapper;
import sedi.android.taximeter.service_type.RateAllowance;
import sedi.android.taximeter.service_type.ReturnTravelDiscount;
import sedi.android.taximeter.service_type.TravelDistance;
import sedi.tinytinarytormatter.BinaryConverter;
import sedi.tinytinarytormatter.ByteBufferWrapper;

public class TravelDistancePoint implements OnTaximeterSerialize
{
    /**
     * 7 * 32 / 8 = 28 bytes, the size of three 4-byte ints and two 8-byte doubles, which is the
     * layout serialize writes.
     */
    public static final int OBJ_SIZE = 7 * Integer.SIZE / 8;

    private TravelDistance m_travelDistance;
    private RateAllowance m_rateAllowance;
    private ReturnTravelDiscount m_returnTravelDiscount;
    private double m_elapsedDistance;
    private double m_freedDistance;

    /**
     * A distance item is required here; the rate allowance and return discount may be null, and
     * the free distance starts at 0.
     */
    public TravelDistancePoint(TravelDistance travelDistance, RateAllowance rateAllowance, ReturnTravelDiscount returnTravelDiscount,
                               double elapsedDistance)
    {
        Objects.requireNonNull(travelDistance, "travelDistance");

        m_travelDistance = travelDistance;
        m_rateAllowance = rateAllowance;
        m_elapsedDistance = elapsedDistance;
        m_returnTravelDiscount = returnTravelDiscount;
    }

    /**
     * Reads fields in the exact order serialize writes them: three hashes, then elapsed distance
     * and free distance. A stored hash of 0 stands for null and leaves that field unset; otherwise
     * the first tariff entry with the same getHash is taken.
     */
    public TravelDistancePoint(TariffWrapper tariffWrapper, byte[] binData)
    {
        ByteBufferWrapper byteBuffer = new ByteBufferWrapper(binData);

        int travelDistanceHashCode = byteBuffer.getInt();
        if(travelDistanceHashCode != 0)
            m_travelDistance = tariffWrapper.getTravelDistanceCollection().FirstOrDefault(e -> e.getHash() == travelDistanceHashCode);

        int allowanceHashCode = byteBuffer.getInt();
        if(allowanceHashCode != 0)
            m_rateAllowance = tariffWrapper.getRateAllowanceCollection().FirstOrDefault(e -> e.getHash() == allowanceHashCode);

        int returnDiscontHashCode = byteBuffer.getInt();
        if(returnDiscontHashCode != 0)
            m_returnTravelDiscount = tariffWrapper.getReturnTravelDiscountCollection().FirstOrDefault(e -> e.getHash() == returnDiscontHashCode);

        m_elapsedDistance = byteBuffer.getDouble();
        m_freedDistance = byteBuffer.getDouble();
    }

    public double GetElapsedDistance()
    {
        return m_elapsedDistance;
    }

    public double GetFreeDistance()
    {
        return m_freedDistance;
    }

    public void SetFreeDistance(double freeDistance)
    {
        m_freedDistance = freeDistance;
    }

    public double GetRate()
    {
        // Falls back to 1 when no rate allowance is attached.
        return m_rateAllowance != null ? m_rateAllowance.GetCost() : 1d;
    }

    public TravelDistance GetTravelDistance()
    {
        return m_travelDistance;
    }

    public double GetTravelDistanceCost()
    {
        return m_travelDistance.GetCost();
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TravelDistancePoint that = (TravelDistancePoint) o;
        // A missing distance item on this side makes the point unequal to anything but itself.
        if(m_travelDistance == null || !m_travelDistance.equals(that.m_travelDistance))
            return false;
        // The rate allowance counts as equal when both sides lack one and as unequal when only
        // this side lacks one; otherwise its own equals decides.
        if(m_rateAllowance == null && that.m_rateAllowance == null)
            return true;
        if(m_rateAllowance == null && that.m_rateAllowance != null)
            return false;
        return m_rateAllowance.equals(that.m_rateAllowance);
    }

    @Override
    public int hashCode()
    {
        // Uses the same two fields as equals and skips the rate step when no allowance is set, so
        // equal points hash alike.
        int result = m_travelDistance != null ? m_travelDistance.hashCode() : 0;
        if(m_rateAllowance != null)
            result = 31 * result + m_rateAllowance.hashCode();
        return result;
    }

    public String GetDetails(Context context, String locCurrency)
    {
        return m_travelDistance == null ? "" : m_travelDistance.GetDetails(context, locCurrency);
    }

    public String GetRateDetails(Context context)
    {
        // Passes a null currency to the allowance, unlike GetDetails, which forwards the caller's
        // currency.
        return m_rateAllowance != null ? m_rateAllowance.GetDetails(context, null) : "";
    }

    public ReturnTravelDiscount GetReturnTravelDiscount()
    {
        return m_returnTravelDiscount;
    }

    @Override
    public byte[] serialize()
    {
        Vector<byte[]> vector = new Vector<>();

        // Absent objects are written as hash 0, which the binary constructor reads back as null.
        vector.add(BinaryConverter.ToBinary(m_travelDistance != null ? m_travelDistance.getHash() : 0));
        vector.add(BinaryConverter.ToBinary(m_rateAllowance != null ? m_rateAllowance.getHash() : 0));
        vector.add(BinaryConverter.ToBinary(m_returnTravelDiscount != null ? m_returnTravelDiscount.getHash() : 0));
        vector.add(BinaryConverter.ToBinary(m_elapsedDistance));
        vector.add(BinaryConverter.ToBinary(m_freedDistance));

        vector.trimToSize();
        // Sums the lengths of the parts so the buffer is allocated at exactly the combined size
        // before they are copied in, in order.
        int allLength = 0;
        for(int counter = 0; counter < vector.size(); counter++)
            allLength += vector.get(counter).length;

        ByteBuffer buffer = ByteBuffer.allocate(allLength);
        for(byte[] element : vector)
            buffer.put(element);

        return buffer.array();
    }
}
