/*
 * Describes an order offer and maps it to a BourseOrderInfo through toBourserOrder. The raw
 * ProviderType string is parsed by getProviderType, which falls back to OrderProviderType.Default,
 * and the mapping passes on that parsed value. Most other fields go across unchanged through
 * matching setters.
 */
package sedi.android.net.transfer_object;

import org.joda.time.DateTime;

import sedi.android.bourse.BourseOrderInfo;
import sedi.android.bourse.OrderProviderType;
import sedi.android.consts.VoiceFileType;
import sedi.android.taximeter.MobileSpecialService;

/*
* Описывает предложение
* */

public class OfferOrder {

    public int OrderId;
    public String FullOrderId;
    public DateTime OrderTime;
    public String ExternalSystemName;
    public MobileSpecialService[] SpecialServices;
    public double Cost;
    public double Distance;
    public String TakeWithholding;
    public String StartAuctionWithholding;
    public boolean HideOffer;
    public boolean IsCashlessOrder;
    public boolean ShowDriverCostPart;
    public String HideFields;
    public DriverOrderPaymentType OrderPaymentType;

    public String OfferOrderMessage;
    public OrderType Type;
    public LatLong[] Route;
    public boolean IsBourseOrder;
    public boolean WasNotise;
    /**
     * Минимально допустимый процент для зеленого заказа
     */
    public int MinAllowedPercentForGreenOrder = -1;
    public int CouponDiscount;

    /**
     * Возможное значение бонуса для перевода на бонусный счет
     */

    public double BonusToBalance;

    public double CalculatedCost;

    public double AvailableBonus;

    public String ProviderType;

    public VoiceFileType[] VoiceFiles;

    /**
     * Creates a BourseOrderInfo from the id, full id, message, external system name and type, then
     * copies the remaining fields through setters. TakeFixedCost is set to true whatever this
     * offer holds. Route, VoiceFiles and SpecialServices are passed on as the same array
     * references.
     */
    public BourseOrderInfo toBourserOrder() {
        BourseOrderInfo b = new BourseOrderInfo(OrderId, FullOrderId, OfferOrderMessage, ExternalSystemName, Type);


        b.setOrderTime(OrderTime);
        b.setOrderGeopoint(Route);
        b.setRouteLenght(Distance);
        b.setTakeFixedCost(true);
        b.setTakeWithholding(TakeWithholding);
        b.setStartAuctionWithholding(StartAuctionWithholding);
        b.setCashlessOrder(IsCashlessOrder);
        b.setShowDriverCostPart(ShowDriverCostPart);
        b.setHideFields(HideFields);

        // Passes the parsed enum rather than the raw string, so an unset or unrecognized
        // ProviderType reaches the bourse order as OrderProviderType.Default.
        b.setProviderType(getProviderType());

        b.setCost(Cost);

        b.SetIsBourseOrder(IsBourseOrder);

        b.SetMinAllowedPercentForGreenOrder(MinAllowedPercentForGreenOrder);

        b.setCouponDiscount(CouponDiscount);

        b.setAvailableBonus(AvailableBonus);

        b.setBonusToBalance(BonusToBalance);

        b.setCalculatedCost(CalculatedCost);

        b.setOrderPaymentType(OrderPaymentType);

        b.setVoiceFiles(VoiceFiles);

        b.setSpecialServices(SpecialServices);

        return b;
    }


    /**
     * Тип поставщика заказа; при неизвестном значении - Default
     */
    public OrderProviderType getProviderType() {
        // Enum.valueOf throws NullPointerException when ProviderType is null and
        // IllegalArgumentException when it names no constant. Both are caught here, so a null
        // ProviderType, for example, yields Default instead of an exception.
        try {
            return OrderProviderType.valueOf(ProviderType);
        } catch (Exception e) {
            return OrderProviderType.Default;
        }
    }


}
