/*
 * Records one charge on a taximeter trip. The cost is worked out once, in the first constructor,
 * from the charge, an optional rate multiplier and an optional percentage discount, and is then
 * kept fixed. serialize writes only the three items' hashes, the driver status ordinal and the
 * cost. The byte constructor reads them back in that order and looks the items up again in the
 * given TariffWrapper's collections. The getters return the stored cost, or the details text,
 * which is empty for an absent item.
 */
package sedi.android.taximeter.v2;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.Vector;

import sedi.android.taximeter.TariffWrapper;
import sedi.android.taximeter.enums.TrackDriverStatus;
import sedi.android.taximeter.service_type.OneTimeCost;
import sedi.android.taximeter.service_type.RateAllowance;
import sedi.android.taximeter.service_type.ReturnTravelDiscount;
import sedi.tinytinarytormatter.BinaryConverter;
import sedi.tinytinarytormatter.ByteBufferWrapper;

public class OneTimeCostPoint implements OnTaximeterSerialize {
    private OneTimeCost m_oneTimeCost;
    private RateAllowance m_rateAllowance;
    private ReturnTravelDiscount m_returnTravelDiscount;
    private TrackDriverStatus m_driverStatus;
    public double m_cost;

    /**
     * создаём точку начисления отдельно стоимоти )
     *
     * @param oneTimeCost           единовеменное начисление
     * @param rateAllowance         надбавка к тарифу
     * @param returnTravelDiscount  скидка
     * @param driverStatus          статус таксиста
     */
    public OneTimeCostPoint(OneTimeCost oneTimeCost,
                            RateAllowance rateAllowance,
                            ReturnTravelDiscount returnTravelDiscount,
                            TrackDriverStatus driverStatus) {

        Objects.requireNonNull(oneTimeCost, "oneTimeCost");
        m_oneTimeCost = oneTimeCost;
        // Both constructors flag the charge as used, so a point rebuilt from bytes flags the same
        // tariff item.
        m_oneTimeCost.SetUsed(true);

        double tariffCost = m_oneTimeCost.GetCost();
        // With no allowance the factor 1.0 leaves the charge's own cost unchanged.
        double rateAllowanceCost = rateAllowance != null ? rateAllowance.GetCost() : 1.0;
        m_cost = tariffCost * rateAllowanceCost;

        m_rateAllowance = rateAllowance;
        m_driverStatus = driverStatus;

        if (returnTravelDiscount != null && returnTravelDiscount.GetCost() > 0) {
            // The discount is a percentage of the already multiplied cost: charge 100, allowance
            // 1.5 and discount 20 give 150 - 0.2 * 150 = 120. A discount of zero or less is
            // skipped.
            m_cost -= (returnTravelDiscount.GetCost() / 100) * m_cost;
        }

        m_returnTravelDiscount = returnTravelDiscount;
    }

    /**
     * создаём точку из двоичных данных
     *
     * @param wrapper   обёртка тарифа
     * @param data      двоичные данные
     */
    public OneTimeCostPoint(TariffWrapper wrapper, byte[] data) {

        ByteBufferWrapper buffer = new ByteBufferWrapper(data);

        // Fields must be read in serialize's order: three int hashes, the status ordinal, then the
        // double cost. A hash of 0 means no item was stored, so the lookup is skipped.
        int hash = buffer.getInt();

        if (hash != 0) {
            m_oneTimeCost = wrapper.getOneTimeCostCollection().FirstOrDefault(ot -> ot.getHash() == hash);
        }

        if (m_oneTimeCost != null)
            m_oneTimeCost.SetUsed(true);

        int rateHash = buffer.getInt();

        if (rateHash != 0) {
            m_rateAllowance = wrapper.getRateAllowanceCollection().FirstOrDefault(rt -> rt.getHash() == rateHash);
        }

        int discountHash = buffer.getInt();

        if (discountHash != 0) {
            m_returnTravelDiscount = wrapper.getReturnTravelDiscountCollection().FirstOrDefault(rtd -> rtd.getHash() == discountHash);
        }

        // The stored ordinal depends on the declaration order of TrackDriverStatus, so reordering
        // that enum changes what saved data means.
        m_driverStatus = TrackDriverStatus.values()[buffer.getInt()];
        // The cost is restored as stored, not recomputed from the tariff items found above.
        m_cost = buffer.getDouble();
    }

    public double GetCost() {
        return m_cost;
    }

    public TrackDriverStatus GetDriverStatus() {
        return m_driverStatus;
    }

    public String GetDetails(Context context, String currency) {

        return m_oneTimeCost != null ? m_oneTimeCost.GetDetails(context, currency) : "";
    }

    public String GetRateDetails(Context context) {

        return m_rateAllowance != null ? m_rateAllowance.GetDetails(context, null) : "";
    }

    public String GetDiscountDetails(Context context) {

        return m_returnTravelDiscount != null ? m_returnTravelDiscount.GetDetails(context) : "";
    }

    @Override
    public byte[] serialize() {

        Vector<byte[]> data = new Vector<>();
        // An absent item is written as hash 0, which the byte constructor reads as none.
        data.add(BinaryConverter.ToBinary(m_oneTimeCost != null ? m_oneTimeCost.getHash() : 0));
        data.add(BinaryConverter.ToBinary(m_rateAllowance != null ? m_rateAllowance.getHash() : 0));
        data.add(BinaryConverter.ToBinary(m_returnTravelDiscount != null ? m_returnTravelDiscount.getHash() : 0));
        // m_driverStatus must not be null here, since ordinal() is called on it.
        data.add(BinaryConverter.ToBinary(m_driverStatus.ordinal()));
        data.add(BinaryConverter.ToBinary(m_cost));

        data.trimToSize();

        int binalDataLength = 0;

        for (int i = 0; i < data.size(); i++)
            binalDataLength += data.get(i).length;

        // The buffer is sized to the exact sum of the parts, so array() returns it completely
        // filled.
        ByteBuffer buffer = ByteBuffer.allocate(binalDataLength);

        for (byte[] item : data)
            buffer.put(item);

        return buffer.array();
    }
}
