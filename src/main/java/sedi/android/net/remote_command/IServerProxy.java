package sedi.android.net.remote_command;

import org.joda.time.DateTime;

import sedi.android.consts.ClientStatus;
import sedi.android.messaging.UserRoleType;
import sedi.android.net.remote_command.ServiceDiagnostics.ServiceDiagnosticsItem;
import sedi.android.net.transfer_object.AuctionOfferResult;
import sedi.android.net.transfer_object.AuctionUnit;
import sedi.android.net.transfer_object.ClientStatusResult;
import sedi.android.net.transfer_object.DistrictM;
import sedi.android.net.transfer_object.GPSStatus;
import sedi.android.net.transfer_object.LatLong;
import sedi.android.net.transfer_object.MobileAuction;
import sedi.android.net.transfer_object.MobileAuthenticationInfo;
import sedi.android.net.transfer_object.MobileDriverRating;
import sedi.android.net.transfer_object.MobileOrderInfo;
import sedi.android.net.transfer_object.OfferOrder;
import sedi.android.net.transfer_object.OrderConfirmationResultInfo;
import sedi.android.net.transfer_object.OrderStatus;
import sedi.android.net.transfer_object.PaymentCardType;
import sedi.android.net.transfer_object.PaymentManner;
import sedi.android.net.transfer_object.PhotoControlRequestResult;
import sedi.android.net.transfer_object.PublicOfferShort;
import sedi.android.net.transfer_object.PublicOfferType;
import sedi.android.net.transfer_object.ReasonChangeCost;
import sedi.android.net.transfer_object.ReferencedCardShortInfo;
import sedi.android.net.transfer_object.RegistrationDataResult;
import sedi.android.net.transfer_object.RouteChangeType;
import sedi.android.net.transfer_object.ShortCarInfo;
import sedi.android.net.transfer_object.ShortNameInfo;
import sedi.android.objects.DriverBadge;
import sedi.android.objects.DriverOrderRegistration;
import sedi.android.objects.MobileAuthenticationData;
import sedi.android.subscription.MobileDriverSubscriptionForOrder;
import sedi.android.taximeter.MobileTariffInfo;
import sedi.configuration.MobileDriverFilter;
import sedi.driverclient.activities.payment_activity.QiwiWalletDetailedPaymentInfo;

/**
 * Lists the calls the client can make to the server. Most calls deliver their answer through an
 * IRemoteCallback, so they return at once and the callback later gets either an error or a typed
 * result. A few calls return their value directly instead, among them Ping, Authentication,
 * GetPhotoId, IssueQiwiBill, RequestPhotoControl, CallToCustomerUsePbx, RegisterNewOrder,
 * SendStatus and CheckDriverAndCorrectServer2. Callers must use the matching style for each call.
 */
public interface IServerProxy {
    /**
     * Returns a long for the given time and idle flag, synchronously rather than through a
     * callback.
     */
    long Ping(long time, boolean isIdle) throws Exception;
    void Authorization(String phone, String password, IRemoteCallback<ShortNameInfo> callback) throws Exception;
    boolean Authentication(int driverId) throws Exception;

    void AddDriverPurse(String phoneNumber, int bankId) throws Exception;
    void CancelAlarm(IRemoteCallback<ClientStatusResult> callback) throws Exception;
    void SendMessageForRoule(UserRoleType userRoleType, String message) throws Exception;
    void GetAllDriverOrders(IRemoteCallback<MobileOrderInfo[]> callback) throws Exception;
    void RefuseDriverOrder(int orderId, IRemoteCallback<Boolean> remoteCallback) throws Exception;
    /**
     * The callback is a raw IRemoteCallback with no result type, so any result has to be cast by
     * the receiver; the same holds for ConfirmOrderInWay, TakeBourseOrder, MakeOrderOffer and
     * several others.
     */
    void SetPhoto(byte[] bytes, IRemoteCallback callback) throws Exception;
    void ChangeMobileDriverSubscriptionForOrder(int orderId, MobileDriverSubscriptionForOrder state) throws Exception;
    /**
     * Takes many positional arguments of which several are numbers (cost, bonus, cardId); the
     * order here must match the implementation exactly, because swapping two doubles or two ints
     * still compiles.
     */
    void CompleteOrder(int orderId, double cost, ReasonChangeCost reason, String comment, PaymentManner paymentManner, double bonus, int cardId, boolean isOverLimit, IRemoteCallback<Boolean> remoteCallback) throws Exception;
    void CompleteOrderWithCard(int orderId, double cost, ReasonChangeCost reason, IRemoteCallback<Boolean> remoteCallback) throws Exception;
    void ConfirmOrderInWay(int orderId, IRemoteCallback remoteCallback) throws Exception;
    void ChangeOrderRouteEvent(int orderId, RouteChangeType RouteChangeType) throws Exception;
    void LoadAuctions(int groupId, IRemoteCallback<MobileAuction[]> remoteCallback) throws Exception;
    void TakeBourseOrder(int orderId, boolean bourseUrgentTakeMode, IRemoteCallback remoteCallback) throws Exception;
    /**
     * The order ids arrive as a boxed Integer array, unlike the int array taken by
     * GetDistrictsByIds.
     */
    void LoadBourseOrderOffers(int groupId, Integer[] orderId, IRemoteCallback<OfferOrder[]> remoteCallback) throws Exception;
    void MakeAuctionOfferNew(int auctionId, double cost, AuctionUnit unit, String comment, IRemoteCallback<AuctionOfferResult> remoteCallback) throws Exception;
    void RefuseOrderOffer(int offerId, IRemoteCallback<Boolean> remoteCallback) throws Exception;
    void GetDistrictsByIds(int[] int32s, IRemoteCallback<DistrictM[]> remoteCallback) throws Exception;
    /**
     * Here the callback comes first and the amount and comment follow; MakeOrderOffer,
     * SaveEventDurationCallDriverToCustomer and GetMobileDriverSubscriptionsForOrder also put the
     * callback first.
     */
    void GetQiwiPhoneForPaymentNew(IRemoteCallback<QiwiWalletDetailedPaymentInfo> remoteCallback, double amount, String comment) throws Exception;
    void TryCompleteOrderWithCard(int orderId, double cost, IRemoteCallback<Boolean> remoteCallback) throws Exception;
    String IssueQiwiBill(double sum, String phoneNumber) throws Exception;
    void CancelQiwiWalletBill(int paymentId, IRemoteCallback<Boolean> remoteCallback) throws Exception;
    void GetAvailableBonusForOrder(int orderId, IRemoteCallback<Double> remoteCallback) throws Exception;
    void MakeOrderOffer(IRemoteCallback remoteCallback, int offer, int orderId) throws Exception;
    int GetPhotoId(String carPlateNumber) throws Exception;
    void GetAuthenticationData(String pin, String deviceUuid, String comment, IRemoteCallback<MobileAuthenticationData> remoteCallback) throws Exception;
    void GetCarPhotoId(String comment, IRemoteCallback<Integer> remoteCallback) throws Exception;
    void RemoveDriverFromDevice() throws Exception;
    /**
     * Declares no checked exception, unlike most members; SendRegistrationData2, GetTariff2,
     * GetUserPublicOffers, SetUserPublicOfferRead and ConfirmExternalOrderNew are the same.
     */
    void GetPaymentCards(PaymentCardType[] paymentCards, IRemoteCallback<ReferencedCardShortInfo[]> remoteCallback);
    void GetFineSumRangeForRefusalOfOrder(int orderId, IRemoteCallback remoteCallback) throws Exception;
    /**
     * Registration exists in three variants: SendRegistrationData takes no chat objects,
     * SendRegistrationDataNew adds them and answers with a Boolean, and SendRegistrationData2 adds
     * them and answers with a RegistrationDataResult.
     */
    void SendRegistrationDataNew(String phoneNumber, int groupId, String objectsToChat, IRemoteCallback<Boolean> remoteCallback) throws Exception;
    void SendRegistrationData2(String phoneNumber, int groupId, String objectsToChat, IRemoteCallback<RegistrationDataResult> remoteCallback);
    PhotoControlRequestResult RequestPhotoControl() throws Exception;
    void GetTariff2(boolean b,  IRemoteCallback<MobileTariffInfo> remoteCallback);
    void GetBanks(IRemoteCallback<ShortNameInfo[]> remoteCallback) throws Exception;
    void GetDriverBadge(IRemoteCallback<DriverBadge> remoteCallback) throws Exception;
    void GetUserPublicOffers(PublicOfferType[] userPublicOffers, IRemoteCallback<PublicOfferShort[]> remoteCallback);
    void SetUserPublicOfferRead(int int32, IRemoteCallback<Boolean> remoteCallback);
    void GetDriverFilter(IRemoteCallback<MobileDriverFilter> remoteCallback) throws Exception;
    void GetCars(int groupId, String searchString, IRemoteCallback<ShortCarInfo[]> remoteCallback) throws Exception;
    /**
     * The start and stop times are Joda DateTime values, not Java time types.
     */
    void SaveEventDurationCallDriverToCustomer(IRemoteCallback remoteCallback, String customerPhone, int useCount, int carId, DateTime start, DateTime stop) throws Exception;
    void SendServiceDiagnosticsData(ServiceDiagnosticsItem[] items) throws Exception;
    void UpdateDriverState() throws Exception;
    void GetDriverCompanyInfo(IRemoteCallback<MobileDriverRating> remoteCallback) throws Exception;

    void SendRegistrationData(String phoneNumber, int groupId, IRemoteCallback<Boolean> remoteCallback) throws Exception;
    void SendReadReceiveOrder(int orderId, IRemoteCallback remoteCallback) throws Exception;
    /**
     * Has no callback and no return value, so the caller learns of a failure only through a thrown
     * exception.
     */
    void UpdateGpsData2(LatLong latLong, int weight, String carAreaName, GPSStatus gpsStatus, int gpsProviderId, int errorCode) throws Exception;
    boolean CallToCustomerUsePbx(String customerPhone) throws Exception;
    void SendMessageToCustomer(IRemoteCallback<Boolean> remoteCallback) throws Exception;
    /**
     * Takes raw bytes, unlike the typed calls around it.
     */
    void SendOldCommand(byte[] bytes) throws Exception;
    Boolean RegisterNewOrder(DriverOrderRegistration driverOrderRegistration) throws Exception;
    Boolean SendStatus(ClientStatus status) throws Exception;
    void SendSms(String phoneNumber, String text, IRemoteCallback<Boolean> remoteCallback) throws Exception;
    void WithdrawMoney(double sum) throws Exception;
    /**
     * The order id is a String here, while ConfirmOrder and the other order calls take an int.
     */
    void ConfirmExternalOrderNew(String orderId, int countMinutesBeforeArrival, IRemoteCallback<OrderConfirmationResultInfo> remoteCallback);
    void SetOrderStatus(int orderId, OrderStatus status, IRemoteCallback<Boolean> remoteCallback) throws Exception;
    void SaveDriverFilter(MobileDriverFilter mobileDriverFilter, IRemoteCallback remoteCallback) throws Exception;
    void ConfirmOrder(int orderId, int carId, IRemoteCallback<OrderConfirmationResultInfo> remoteCallback) throws Exception;
    void GetMobileDriverSubscriptionsForOrder(IRemoteCallback<MobileDriverSubscriptionForOrder[]> remoteCallback, int orderId) throws Exception;

    /**
     * Returns its authentication info directly rather than through a callback.
     */
    MobileAuthenticationInfo CheckDriverAndCorrectServer2(String value) throws Exception;
}
