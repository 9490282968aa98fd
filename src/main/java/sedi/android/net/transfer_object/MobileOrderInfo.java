package sedi.android.net.transfer_object;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;

import ru.taxioptimal.driver.R;

import sedi.android.consts.VoiceFileType;
import sedi.android.orders.CostChangePermission;
import sedi.android.orders.OrderManager;
import sedi.android.taximeter.MobileSpecialService;
import sedi.android.utils.DialContact;

/**
 * Информация о заказе, полученная с сервера
 * 
 */
public class MobileOrderInfo {

    /**
     * максимальное значение заказа
     */
    public double OrderMaxCost;

    /**
     * Свободный бонус
     */

    public double AvailableBonus;

    /**
     * Возможное значение бонуса для перевода на бонусный счет
     */

    public double BonusToBalance;

    /**
     * уникальный номер заказа
     */
    public int OrderId;
    /**
     * время подачи
     */
    public DateTime StartTime;

    /**
     * текст заказа
     */
    public String OfferOrderMessage;
    /**
     * стоимость заказа
     */
    public double OrderCost;

    /**
     * Raw calculated cost from the server; getCost returns OrderCost instead.
     */
    public double getCalculatedCost() {
        return CalculatedCost;
    }

    /**
     * Расчетная стоимость
     */
    public double CalculatedCost;
    /**
     * Может ли изменить цену водитель
     */
    public CostChangePermission CostChangePermission;
    /**
     * Режим управления таксометром
     */
    public TaximeterMode ControlTaximeter;
    /**
     * Тип заказа
     */
    public OrderType Type;
    /**
     * Хэш-код тарифа
     */
    public int TariffHashCode;
    /**
     * Массив отрезков пути
     */
    public LatLong[] Route;
    /**
     * Нужно ли уведомлять водителя о входящем заказе
     */
    public boolean NotifyDriverOfOrderAssigned;
    /**
     * Искать ли следующий заказ
     */
    public boolean GetSearchNextOrderFlag;
    /**
     * Телефон диспетчера
     */
    public String DispatcherPhone;
    /**
     * Телефон диспетчера для драйвера, от какой группы пришел
     */

    public String DriverDispatcherPhone;

    /**
     * Ссылки на приложения для скачивания
     */

    public String CustomerAndroidAppUrl;
    public String CustomerIOSAppUrl;

    /**
     * Заказ из вашей группы
     */
    public boolean OrderFromYourGroup;
    /**
     * Заказ предварительный назначен
     */
    public boolean OrderAppointed;
    /**
     * Заказ можно оплатить картой
     */
    public boolean CanUseCard;
    /**
     * Скидка
     */
    public int CouponDiscount;
    /**
     * Статус заказа на сервере (используется только при получении информации о заказе)
     */
    public OrderStatus Status;
    /**
     * Массив данных о заказчиках (Имя и телефон)
     */
    public MobileCustomerData[] CustomerNamesAndPhones;
    /**
     * Система-источник, из которой создан заказ
     */
    public ExternalSystem SourceSystem;
    /**
     * Безналичный заказ
     */
    public boolean IsCashlessOrder;
    /**
     * Использовать для звонка через ПБХ сервер или телефон
     */
    public boolean CallToCustomerUsePbx;

    /**
     * ID группы
     */
    public int GroupId;

    /**
     * Разрешено ли показывать телефон заказчика
     */
    public boolean GroupAllowShowCustomerPhone;

    /**
     * Список опций для заказа, доступных водителю
     */
    public MobileSpecialService[] SpecialServices;
    /**
     * Запрет на изменение опций заказа водителем
     */
    public boolean ForbidToChangeSpecialServices;

    public double Distance;

    /**
     * Phone of the phone agent; getPhones offers it only when it is non-empty.
     */
    public String PhoneAgentPhone;

    public String ProviderType;
    public VoiceFileType[] VoiceFiles;

    /**
     * Returns the raw provider text with no parsing; OfferOrder.getProviderType maps unknown
     * values to Default instead.
     */
    public String getProviderType() {
        return ProviderType;
    }

    public double getCashlessSurcharge() {
        return CashlessSurcharge;
    }

    public double getBonusToBalance() {
        return BonusToBalance;
    }

    public void setBonusToBalance(double bonusToBalance) {
        BonusToBalance = bonusToBalance;
    }

    public double getAvailableBonus() {
        return AvailableBonus;
    }

    public void setAvailableBonus(double availableBonus) {
        AvailableBonus = availableBonus;
    }

    public double CashlessSurcharge;

    /**
     * Leaves every field at its Java default: numbers 0, flags false, references null.
     */
    public MobileOrderInfo() {

    }

    /**
     * Debug text. Arrays go through Arrays.toString, so a null array prints as "null" rather than
     * throwing.
     */
    @Override public String toString() {
        return "MobileOrderInfo{" +
                "OrderMaxCost=" + OrderMaxCost +
                ", OrderId=" + OrderId +
                ", StartTime=" + StartTime +
                ", OfferOrderMessage='" + OfferOrderMessage + '\'' +
                ", OrderCost=" + OrderCost +
                ", CostChangePermission=" + CostChangePermission +
                ", ControlTaximeter=" + ControlTaximeter +
                ", Type=" + Type +
                ", TariffHashCode=" + TariffHashCode +
                ", Route=" + Arrays.toString(Route) +
                ", NotifyDriverOfOrderAssigned=" + NotifyDriverOfOrderAssigned +
                ", GetSearchNextOrderFlag=" + GetSearchNextOrderFlag +
                ", GroupAllowShowCustomerPhone=" + GroupAllowShowCustomerPhone +
                ", DispatcherPhone='" + DispatcherPhone + '\'' +
                ", DriverDispatcherPhone='" + DriverDispatcherPhone + '\'' +
                ", CustomerAndroidAppUrl='" + CustomerAndroidAppUrl + '\'' +
                ", CustomerIOSAppUrl='" + CustomerIOSAppUrl + '\'' +
                ", OrderFromYourGroup=" + OrderFromYourGroup +
                ", OrderAppointed=" + OrderAppointed +
                ", CanUseCard=" + CanUseCard +
                ", CouponDiscount=" + CouponDiscount +
                ", Status=" + Status +
                ", SourceSystem=" + SourceSystem +
                ", IsCashlessOrder=" + IsCashlessOrder +
                ", CallToCustomerUsePbx=" + CallToCustomerUsePbx +
                ", GroupId=" + GroupId +
                ", CalculatedCost=" + CalculatedCost +
                ", CashlessSurcharge=" + CashlessSurcharge +
                ", CustomerNamesAndPhones=" + Arrays.toString(CustomerNamesAndPhones) +
                ", SpecialServices=" + Arrays.toString(SpecialServices) +
                ", ForbidToChangeSpecialServices=" + ForbidToChangeSpecialServices +
                ", Distance=" + Distance +
                ", AvailableBonus=" + AvailableBonus +
                ", BonusToBalance=" + BonusToBalance +
                ", ProviderType='" + ProviderType + '\'' +
                ", VoiceFiles=" + Arrays.toString(VoiceFiles) +
                '}';
    }

    /**
     * Конструктор, создающий копию объекта MobileOrderInfo
     * 
     * @param info объект типа MobileOrderInfo
     */
    public MobileOrderInfo(MobileOrderInfo info) {
        // Copies only the fields assigned below; any other field of the new object keeps its
        // default. Arrays and other references are shared with the source, not cloned, so changing
        // an element of Route, CustomerNamesAndPhones, SpecialServices or VoiceFiles in one object
        // shows in both.
        OrderId = info.OrderId;
        OfferOrderMessage = info.OfferOrderMessage;
        StartTime = info.StartTime;
        OrderCost = info.OrderCost;
        CostChangePermission = info.CostChangePermission;
        ControlTaximeter = info.ControlTaximeter;
        Type = info.Type;
        TariffHashCode = info.TariffHashCode;
        Route = info.Route;
        NotifyDriverOfOrderAssigned = info.NotifyDriverOfOrderAssigned;
        GetSearchNextOrderFlag = info.GetSearchNextOrderFlag();
        DispatcherPhone = info.DispatcherPhone;
        DriverDispatcherPhone = info.DriverDispatcherPhone;
        CustomerAndroidAppUrl = info.CustomerAndroidAppUrl;
        CustomerIOSAppUrl = info.CustomerIOSAppUrl;
        OrderFromYourGroup = info.OrderFromYourGroup;
        OrderAppointed = info.OrderAppointed;
        CanUseCard = info.CanUseCard;
        CouponDiscount = info.CouponDiscount;
        Status = info.Status;
        CustomerNamesAndPhones = info.CustomerNamesAndPhones;
        SourceSystem = info.SourceSystem;
        IsCashlessOrder = info.IsCashlessOrder;
        CallToCustomerUsePbx = info.CallToCustomerUsePbx;
        GroupId = info.GroupId;
        GroupAllowShowCustomerPhone = info.GroupAllowShowCustomerPhone;
        SpecialServices = info.SpecialServices;
        ForbidToChangeSpecialServices = info.ForbidToChangeSpecialServices;
        Distance = info.Distance;
        VoiceFiles = info.VoiceFiles;
    }

    public void setControlTaximeter(TaximeterMode controlTaximeter) {
        ControlTaximeter = controlTaximeter;
    }

    /**
     * Возвращает id заказа
     *
     * @return int
     */
    public int getOrderId() {
        return OrderId;
    }

    /**
     * Возвращает текст заказа
     *
     * @return String
     */
    public String GetOrderText() {
        return OfferOrderMessage;
    }

    /**
     * Возвращает стоимость заказа
     *
     * @return double
     */
    public double getCost() {
        return OrderCost;
    }

    /**
     * Возвращает режим управления таксометром
     *
     * @return TaximeterMode
     */
    public TaximeterMode getControlTaximeter() {
        return ControlTaximeter;
    }

    /**
     * Возвращает хэш-код тарифа
     *
     * @return int
     */
    public int GetTariffHashCode() {
        return TariffHashCode;
    }

    /**
     * Возвращает массив отрезков маршрута
     *
     * @return LatLong[]
     */
    public LatLong[] GetRoute() {
        return Route;
    }

    /**
     * Возвращает истину, если необходимо искать следующий заказ
     *
     * @return boolean
     */
    public boolean GetSearchNextOrderFlag() {
        // The field and this getter share one name; Java tells them apart by the call parentheses.
        return GetSearchNextOrderFlag;
    }

    /**
     * Устанавливает необходимость поиска следующего заказа для водителя
     *
     * @param value The value.
     */
    public void SetSearchNextOrderFlag(boolean value) {
        this.GetSearchNextOrderFlag = value;
    }

    /**
     * Устанавливает флаг-нужно ли уведомлять водителя о входящем заказе
     *
     * @param value The value.
     */
    public void setNotifyDriverOfOrderAssigned(boolean value) {
        NotifyDriverOfOrderAssigned = value;
    }

    /**
     * Возвращает флаг, нужно ли уведомлять водителя о заказе.
     *
     * @return boolean
     */
    public boolean getNotifyDriverOfOrderAssigned() {
        return NotifyDriverOfOrderAssigned;
    }

    /**
     * Возвращает скидку в заказе. (ну, или ее процент)
     *
     * @return int
     */
    public int getCouponDiscount() {
        return CouponDiscount;
    }

    /**
     * Возвращает флаг-безналичный ли заказ
     *
     * @return boolean
     */
    public boolean isCashlessOrder() {
        return IsCashlessOrder;
    }

    public DateTime getStartTime() {
        return StartTime;
    }

    /**
     * Возвращает тип заказа
     *
     * @return OrderType
     */
    public OrderType getType() {
        return Type;
    }

    /**
     * Устанавливает статус заказа (используется только при получении информации о заказе)
     *
     * @param status статус заказа
     */
    public void setStatus(OrderStatus status) {
        this.Status = status;
    }

    /**
     * Возвращает статус заказа на сервере (используется только при получении информации о заказе)
     *
     * @return статус заказа
     */
    public OrderStatus getStatus() {
        return Status;
    }

    /**
     * Builds the call menu in a fixed order: customer, WhatsApp, operator, driver operator, phone
     * agent. Each label is the localized string upper-cased with the default locale. The list is
     * never null; it is empty when no phone applies.
     */
    public List<DialContact> getPhones(Context context) {
        List<DialContact> doialContactList = new ArrayList<DialContact>();

        // Customer and WhatsApp entries carry no number (null). They appear only when
        // hasCustomerPhone is true, meaning the group allows it and at least one customer is
        // present.
        if (this.hasCustomerPhone()) {
            doialContactList
                    .add(new DialContact(context.getString(R.string.CallToCustomer).toUpperCase(), null, DialContact.Type.Customer));

            doialContactList.add(new DialContact(context.getString(R.string.CallToCustomerByWhatsApp).toUpperCase(), null, DialContact.Type.WhatsApp));
        }

        // The operator entry is skipped when it would duplicate the driver operator entry. For
        // example, DispatcherPhone "A" with DriverDispatcherPhone "A" gives only the driver
        // operator entry, "A" with "B" gives both, and "A" with an empty one gives only the
        // operator.
        if (!TextUtils.isEmpty(this.DispatcherPhone)) {
            if (TextUtils.isEmpty(this.DriverDispatcherPhone)
                    || (!TextUtils.isEmpty(this.DriverDispatcherPhone) && !this.DriverDispatcherPhone.equals(this.DispatcherPhone))) {
                doialContactList.add(new DialContact(context.getString(R.string.CallToOperator).toUpperCase(), this.DispatcherPhone, DialContact.Type.Dispatcher));
            }
        }

        // Added whenever DriverDispatcherPhone is non-empty, independent of DispatcherPhone.
        if (!TextUtils.isEmpty(this.DriverDispatcherPhone)) {
            doialContactList
                    .add(new DialContact(context.getString(R.string.CallToDriverOperator).toUpperCase(), this.DriverDispatcherPhone, DialContact.Type.DriverDispatcher));
        }

        if (!TextUtils.isEmpty(this.PhoneAgentPhone)) {
            if (TextUtils.isEmpty(this.DriverDispatcherPhone)
                    || (!TextUtils.isEmpty(this.DriverDispatcherPhone) && !this.DriverDispatcherPhone.equals(this.DispatcherPhone))) {
                doialContactList
                        .add(new DialContact(context.getString(R.string.CallToPhoneAgent).toUpperCase(), this.PhoneAgentPhone, DialContact.Type.PhoneAgent));
            }
        }

        return doialContactList;
    }

    /**
     * Использовать для звонка ПБХ сервер (true) или звонить напрямую (false)
     * 
     * @return флаг использования
     */
    public boolean isUsePbxForDial() {
        return CallToCustomerUsePbx;
    }

    /**
     * Возвращает ID группы
     * 
     * @return идентификатор группы
     */
    public int getGroupId() {
        return GroupId;
    }

    /**
     * Returns null, not an empty list, when there is no customer data. Unlike hasCustomerPhone, it
     * ignores GroupAllowShowCustomerPhone.
     */
    public List<String> getCustomerPhones() {
        if (CustomerNamesAndPhones == null || CustomerNamesAndPhones.length < 1) {
            return null;
        }

        List<String> customerPhones = new ArrayList<String>();

        for (int i = 0; i < CustomerNamesAndPhones.length; i++) {
            // Appends each customer's phones in array order; a null element in the array throws
            // NullPointerException.
            customerPhones.addAll(Arrays.asList(CustomerNamesAndPhones[i].getCustomerPhone()));
        }

        return customerPhones;
    }

    /**
     * True when either dispatcher phone is non-empty; TextUtils.isEmpty treats null and "" alike.
     */
    public boolean hasDispatchersPhone() {
        return !TextUtils.isEmpty(this.DispatcherPhone) || !TextUtils.isEmpty(this.DriverDispatcherPhone);
    }

    public boolean hasPhoneAgentPhone() {
        return !TextUtils.isEmpty(this.PhoneAgentPhone);
    }

    /**
     * True only when the agent phone is the sole contact: no visible customer phone and no
     * dispatcher phone.
     */
    public boolean isHasOnlyPhoneAgentPhone() {
        return this.hasPhoneAgentPhone() && !this.hasCustomerPhone() && !this.hasDispatchersPhone();
    }

    public boolean hasCustomerPhone() {
        // The group permission is checked first, so a hidden phone reads as absent even when
        // customer data exists.
        if (!this.GroupAllowShowCustomerPhone) {
            return false;
        }

        return this.CustomerNamesAndPhones != null && this.CustomerNamesAndPhones.length > 0;
    }

    public boolean isForbidToChangeSpecialServices() {
        // An order with no services (null or empty array) counts as forbidden to change, whatever
        // the flag says.
        boolean hasServices = this.SpecialServices != null && this.SpecialServices.length > 0;
        return ForbidToChangeSpecialServices || !hasServices;
    }

    public MobileSpecialService[] getSpecialServices() {
        return SpecialServices;
    }

    /**
     * Takes an int, so a fractional cost cannot be set here; the value widens to double.
     */
    public void setCost(int cost) {
        this.OrderCost = cost;
    }

    public void setSpecialServices(MobileSpecialService[] specialServices) {
        this.SpecialServices = specialServices;
    }

    public double getDistance() {
        return Distance;
    }

    public boolean isMakeActive() {
        // A Rush order counts as active regardless of its status, even a null one.
        if (this.Type == OrderType.Rush) {
            return true;
        }

        OrderStatus orderStatus = this.getStatus();

        // Otherwise only these six in-progress statuses make the order active; a null status or
        // any other status gives false.
        return orderStatus == null ? false
                : orderStatus.equals(OrderStatus.InWay) || orderStatus.equals(OrderStatus.DriverWaitCustomer) || orderStatus.equals(OrderStatus.Execute)
                || orderStatus.equals(OrderStatus.NearCustomer) || orderStatus.equals(OrderStatus.WaitExecute) || orderStatus.equals(OrderStatus.WaitTaxi);
    }

    /** Отображать ли диалог подтверждения выезда на предлагаемый заказ */
    public boolean isMakeConfirmExecute() {
        // Constant-first equals keeps a null Status at false. The dialog is not shown when
        // OrderManager already holds this order as the current one.
        return OrderStatus.WaitConfirmInWayFromDriver.equals(Status) && OrderManager.getInstance().getCurrentOrderId() != OrderId;
    }

    public VoiceFileType[] getVoiceFiles() {
        // Never returns null: a missing array becomes a new empty one, so callers can iterate
        // without a check.
        return VoiceFiles == null ? new VoiceFileType[0] : VoiceFiles;
    }
}
