// Stand-in for the operator's dispatch server: the answers to the app's commands, computed from
// DispatchState.
package stubs.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;

import sedi.android.consts.ClientStatus;
import sedi.android.consts.SendingWay;
import sedi.android.geo_location.LocationProviderState;
import sedi.android.messaging.MessageStatus;
import sedi.android.messaging.UserRoleType;
import sedi.android.net.remote_command.RemoteCommand;
import sedi.android.net.remote_command.RemoteParameter;
import sedi.android.net.transfer_object.AuctionOfferResult;
import sedi.android.net.transfer_object.AuctionUnit;
import sedi.android.net.transfer_object.ClientStatusResult;
import sedi.android.net.transfer_object.DistrictM;
import sedi.android.net.transfer_object.GPSStatus;
import sedi.android.net.transfer_object.LatLong;
import sedi.android.net.transfer_object.MobileAuction;
import sedi.android.net.transfer_object.MobileOrderInfo;
import sedi.android.net.transfer_object.OfferOrder;
import sedi.android.net.transfer_object.OrderConfirmationResult;
import sedi.android.net.transfer_object.OrderConfirmationResultInfo;
import sedi.android.net.transfer_object.OrderStatus;
import sedi.android.net.transfer_object.OrderType;
import sedi.android.net.transfer_object.RegistrationDataResult;
import sedi.android.net.transfer_object.RouteChangeType;
import sedi.android.objects.DriverOrderRegistration;
import sedi.android.objects.MobileAuthenticationData;
// ---- subscriptions, driver filter
import sedi.android.subscription.MobileDriverSubscriptionForOrder;
import sedi.configuration.MobileDriverFilter;
import sedi.android.net.transfer_object.PaymentCardType;
import sedi.android.net.transfer_object.PublicOfferShort;
import sedi.android.net.transfer_object.PublicOfferType;
import sedi.android.net.transfer_object.ReferencedCardShortInfo;
import sedi.android.utils.PaymentManager;
import sedi.driverclient.activities.payment_activity.PaymentBillInfoForMobile;
import sedi.driverclient.activities.payment_activity.QiwiWalletDetailedPaymentInfo;

/**
 * One method per command the app sends (ServerProxy), named exactly like the command. Each takes
 * the connection and the request, reads the parameters by their wire names and returns the
 * reply's Result (null for none); an exception becomes the reply's Exception text. To answer a
 * new command, add a method here.
 */
public class CommandHandlers {
    private final DispatchState state;
    private final DispatchServer server;

    CommandHandlers(DispatchState state, DispatchServer server) {
        this.state = state;
        this.server = server;
    }

    /**
     * Keep-alive probe: returns the client's time so it can measure the round trip. With
     * checkAuthorization, a connection without a session is an error.
     */
    public Long Ping(DriverConnection connection, RemoteCommand command) throws Exception {
        Long millisecond = (Long) command.GetParameter("millisecond", Long.class);
        boolean checkAuthorization = (Boolean) command.GetParameter("checkAuthorization", boolean.class);
        if (checkAuthorization && state.getSession(connection.getDriverId()) == null)
            throw new IllegalStateException("Need licence key");
        return millisecond;
    }

    /** Who this phone is: the groups it drives for and on which server, or UserNotFound. */
    public Object CheckDriverAndCorrectServer2(DriverConnection connection, RemoteCommand command) throws Exception {
        String phone = (String) command.GetParameter("phoneNumber", String.class);
        return Payloads.authenticationInfo(state, state.findDriversByPhone(phone));
    }

    /**
     * Issues the login code for the phone ("sent by SMS": readable on the control side). An unknown
     * phone gets one only for a group that takes direct registration.
     */
    public Object SendRegistrationData2(DriverConnection connection, RemoteCommand command) throws Exception {
        String phone = (String) command.GetParameter("phoneNumber", String.class);
        int groupId = (Integer) command.GetParameter("groupId", int.class);
        List<DispatchState.Driver> drivers = state.findDriversByPhone(phone);
        if (drivers.isEmpty()) {
            DispatchState.Group group = state.getGroup(groupId);
            if (group == null || !group.directRegistration)
                throw new IllegalStateException("Phone number " + phone + " is not registered");
        }
        DispatchState.SmsCode code = state.issueSmsCode(phone, groupId);
        DispatchServer.log("   SMS code %s for %s", code.code, code.phone);
        connection.setCodePhone(phone); // for SendAuthKey
        RegistrationDataResult result = new RegistrationDataResult();
        result.SendingWay = SendingWay.BySms;
        return result;
    }

    /** Redeems the login code: the driver it was issued for (registered now if new). */
    public Object GetAuthenticationData(DriverConnection connection, RemoteCommand command) throws Exception {
        String key = (String) command.GetParameter("activationKey", String.class);
        DispatchState.SmsCode code = state.redeemSmsCode(key);
        if (code == null)
            throw new IllegalStateException("Incorrect activation key");
        DispatchState.Driver driver = null;
        for (DispatchState.Driver candidate : state.findDriversByPhone(code.phone))
            if (driver == null || candidate.groupId == code.groupId)
                driver = candidate;
        if (driver == null)
            driver = state.registerDriver(code.phone, code.groupId);
        MobileAuthenticationData data = new MobileAuthenticationData();
        data.DriverId = driver.id;
        data.DriverName = driver.name;
        data.LicenceKey = driver.licenceKey;
        data.DriverRegistrationUrl = driver.registrationUrl;
        return data;
    }

    public Object GetDriverInfo2(DriverConnection connection, RemoteCommand command) throws Exception {
        String licenceKey = (String) command.GetParameter("licenceKey", String.class);
        DispatchState.Driver driver = state.findDriverByLicence(licenceKey);
        if (driver == null)
            throw new IllegalStateException("Licence not found by key " + licenceKey);
        return Payloads.driverInfo(state, driver);
    }

    /**
     * Opens the driver's session on this connection when the licence, driver and car belong
     * together; then pushes Initialize and runs the requests that waited for the session.
     */
    public Boolean CheckSession2(DriverConnection connection, RemoteCommand command) throws Exception {
        String licenceKey = (String) command.GetParameter("licenceKey", String.class);
        int driverId = (Integer) command.GetParameter("driverId", int.class);
        int carId = (Integer) command.GetParameter("carId", int.class);
        DispatchState.Driver driver = state.findDriverByLicence(licenceKey);
        if (driver == null)
            throw new IllegalStateException("Need licence key");
        if (driver.id != driverId || !hasCar(driver, carId))
            return false;
        if ("RoleNotApproved".equals(driver.roleStatus)) {
            DispatchState.Group group = state.getGroup(driver.groupId);
            throw new IllegalStateException("Work is not allowed. Call the dispatcher " + group.dispatcherPhone + ";");
        }

        server.bind(connection, driver.id);
        state.openSession(driver.id, carId, (String) command.GetParameter("deviceId", String.class),
                (String) command.GetParameter("version", String.class), (String) command.GetParameter("brand", String.class));
        if (driver.status == null) {
            ClientStatus last = (ClientStatus) command.GetParameter("driverLastStatus", ClientStatus.class);
            state.setDriverStatus(driver.id, last != null ? last.name() : ClientStatus.Free.name());
        }
        connection.afterReply(() -> {
            try {
                connection.call("Initialize", new RemoteParameter("data", Payloads.initializationData(state, driver)));
                server.releaseHeld(connection);
            } catch (IOException ex) {
                DispatchServer.log("   Initialize not sent: %s", ex);
            }
        });
        return true;
    }

    /** The driver leaves the app (exit or change of user): the session on this connection ends. */
    public Object Exit(DriverConnection connection, RemoteCommand command) {
        state.closeSession(connection.getDriverId());
        connection.setDriverId(0);
        return null;
    }

    /** The driver is removed from the phone the session came from. */
    public Object RemoveDriverFromDevice(DriverConnection connection, RemoteCommand command) {
        DispatchState.Session session = state.getSession(connection.getDriverId());
        state.removeDevice(session.driverId, session.deviceId);
        return null;
    }

    /** The driver's status from the status menu (a ClientStatus name). */
    public Boolean SendStatus(DriverConnection connection, RemoteCommand command) throws Exception {
        String status = (String) command.GetParameter("status", String.class);
        try {
            ClientStatus.valueOf(status);
        } catch (IllegalArgumentException | NullPointerException ex) {
            return false;
        }
        state.setDriverStatus(connection.getDriverId(), status);
        return true;
    }

    public Object UpdateGpsData3(DriverConnection connection, RemoteCommand command) throws Exception {
        LatLong position = (LatLong) command.GetParameter("position", LatLong.class);
        GPSStatus gpsStatus = (GPSStatus) command.GetParameter("gpsStatus", GPSStatus.class);
        Long time = (Long) command.GetParameter("gpsDateMsUrc", Long.class);
        state.addGpsPoint(new DispatchState.GpsPoint(connection.getDriverId(), position.Latitude, position.Longitude,
                (Integer) command.GetParameter("speed", int.class), time != null ? time : 0L,
                gpsStatus != null ? gpsStatus.name() : null,
                (Integer) command.GetParameter("accuracy", int.class), (Integer) command.GetParameter("azimuth", int.class)));
        return null;
    }

    /**
     * defaultTariff true: the group's default tariff. false: the tariff of the driver's active
     * order, or the default one when there is no active order.
     */
    public Object GetTariff2(DriverConnection connection, RemoteCommand command) throws Exception {
        boolean defaultTariff = (Boolean) command.GetParameter("defaultTariff", boolean.class);
        DispatchState.Driver driver = state.getDriver(connection.getDriverId());
        DispatchState.Group group = state.getGroup(driver.groupId);
        DispatchState.Tariff tariff = null;
        DispatchState.Order active = state.getOrder(driver.activeOrderId);
        if (!defaultTariff && active != null)
            tariff = state.getTariff(active.tariffId);
        if (tariff == null)
            tariff = state.getTariff(group.defaultTariffId);
        if (tariff == null)
            throw new IllegalStateException("No tariff for group " + group.name);
        return Payloads.tariffInfo(tariff, !defaultTariff && active != null && active.tariffId == tariff.id ? active : null);
    }

    /** The driver has read the public offer (PublicOfferShort.Id); false for an unknown offer. */
    public Boolean SetUserPublicOfferRead(DriverConnection connection, RemoteCommand command) throws Exception {
        int offerId = (Integer) command.GetParameter("publicOfferId", int.class);
        for (DispatchState.PublicOffer offer : state.getPublicOffers()) {
            if (offer.id == offerId) {
                state.markOfferRead(connection.getDriverId(), offerId);
                return true;
            }
        }
        return false;
    }

    // ---- chat, calls to the customer, the SMS the server asks the driver to send

    /** Contact id the app gives the customer of the driver's order (OrderLayoutContextMenuFabric). */
    static final int CUSTOMER_CONTACT = 1;

    /**
     * The driver writes to a contact of the group, another driver of the group, or (contact 1)
     * the customer of one of the driver's orders; kept in their conversation.
     */
    public Object SendMessage(DriverConnection connection, RemoteCommand command) throws Exception {
        int recipientId = (Integer) command.GetParameter("recipientId", int.class);
        String text = (String) command.GetParameter("message", String.class);
        DispatchState.Driver driver = state.getDriver(connection.getDriverId());
        boolean known = recipientId == CUSTOMER_CONTACT ? !state.getDriverOrders(driver.id).isEmpty()
                : state.getDriver(recipientId) != null && state.getDriver(recipientId).groupId == driver.groupId;
        for (DispatchState.Contact contact : state.getContacts(driver.groupId))
            known |= contact.id == recipientId;
        if (!known)
            throw new IllegalArgumentException("No user " + recipientId);
        if (text == null || text.trim().isEmpty())
            throw new IllegalArgumentException("Empty message");
        return state.addDriverMessage(driver.id, recipientId, null, text).id;
    }

    /** The app's status (MessageStatus) of a message sent to it: Received on arrival, Read once shown. */
    public Object SendMessageStatus(DriverConnection connection, RemoteCommand command) throws Exception {
        int messageId = (Integer) command.GetParameter("messageId", int.class);
        MessageStatus status = (MessageStatus) command.GetParameter("status", MessageStatus.class);
        if (status == null || !state.setMessageStatus(connection.getDriverId(), messageId, status.name()))
            throw new IllegalArgumentException("No message " + messageId + " to driver " + connection.getDriverId());
        return null;
    }

    /** Removes a message of the conversation with the contact; messageId -1 removes them all. */
    public Integer RemoveMessage(DriverConnection connection, RemoteCommand command) throws Exception {
        int messageId = (Integer) command.GetParameter("messageId", int.class);
        int contactId = (Integer) command.GetParameter("contactId", int.class);
        return state.removeMessages(connection.getDriverId(), contactId, messageId);
    }

    /** A message to everyone of the driver's group holding the role; false when nobody does. */
    public Boolean SendMessageForRoule(DriverConnection connection, RemoteCommand command) throws Exception {
        UserRoleType role = (UserRoleType) command.GetParameter("roleType", UserRoleType.class);
        String text = (String) command.GetParameter("message", String.class);
        DispatchState.Driver driver = state.getDriver(connection.getDriverId());
        if (role == null || text == null || text.trim().isEmpty())
            return false;
        List<DispatchState.Contact> holders = state.getContactsWithRole(driver.groupId, role.name());
        for (DispatchState.Contact contact : holders)
            state.addDriverMessage(driver.id, contact.id, role.name(), text);
        return !holders.isEmpty();
    }

    /**
     * The driver agreed to the offer (OfferSendMessageToCustomer): the server's gateway sends the
     * customer of the offered order an SMS naming the driver and the car. False without an offer
     * or when the order is no longer the driver's or has no customer.
     */
    public Boolean SendMessageToCustomer(DriverConnection connection, RemoteCommand command) throws Exception {
        DispatchState.Driver driver = state.getDriver(connection.getDriverId());
        Integer orderId = state.takeCustomerMessageOffer(driver.id);
        DispatchState.Order order = orderId == null ? null : state.getOrder(orderId);
        if (order == null || order.driverId != driver.id || order.customers == null || order.customers.length == 0)
            return false;
        DispatchState.Session session = state.getSession(driver.id);
        DispatchState.Car car = session == null ? null : state.getCar(session.carId);
        state.addCustomerSms(driver.id, order, "Your driver " + driver.name + " is waiting for you"
                + (car != null ? ", car " + car.number : "") + ".", "MessageToCustomer", true);
        return true;
    }

    /**
     * The PBX rings the driver and connects the customer: true when the phone is a customer's of
     * one of the driver's orders and the group calls through the PBX.
     */
    public Boolean CallToCustomerUsePbx(DriverConnection connection, RemoteCommand command) throws Exception {
        String phone = (String) command.GetParameter("phone", String.class);
        DispatchState.Driver driver = state.getDriver(connection.getDriverId());
        DispatchState.Order order = state.findDriverOrderByCustomerPhone(driver.id, phone);
        if (order == null || !state.getGroup(driver.groupId).callToCustomerUsePbx)
            return false;
        state.addCall(driver.id, phone, order.id, true, 0, null, null);
        return true;
    }

    /** Which of the driver's orders the call being made concerns. */
    public Object NotifyCallOrder(DriverConnection connection, RemoteCommand command) throws Exception {
        int orderId = (Integer) command.GetParameter("orderId", int.class);
        DispatchState.Order order = state.getOrder(orderId);
        if (order == null || order.driverId != connection.getDriverId())
            throw new IllegalArgumentException("Order " + orderId + " is not yours");
        state.addCalledOrder(orderId);
        return null;
    }

    /** A call made through the phone's dialer has ended; false for another driver's order. */
    public Boolean SaveEventDurationCallDriverToCustomer(DriverConnection connection, RemoteCommand command) throws Exception {
        int orderId = (Integer) command.GetParameter("orderId", int.class);
        int duration = (Integer) command.GetParameter("duration", int.class);
        DispatchState.Order order = state.getOrder(orderId);
        if (orderId > 0 && (order == null || order.driverId != connection.getDriverId()) || duration < 0)
            return false;
        Object start = command.GetParameter("callStartTime", DateTime.class);
        Object end = command.GetParameter("callEndTime", DateTime.class);
        state.addCall(connection.getDriverId(), (String) command.GetParameter("phoneNumber", String.class), orderId, false,
                duration, start == null ? null : start.toString(), end == null ? null : end.toString());
        return true;
    }

    /**
     * The app's report on an SMS the server asked it to send (TrySendMessageByPhone): the result
     * is kept and returned.
     */
    public Boolean SendDeliveryReport(DriverConnection connection, RemoteCommand command) throws Exception {
        int messageId = (Integer) command.GetParameter("messageId", int.class);
        boolean result = (Boolean) command.GetParameter("result", boolean.class);
        DispatchState.CustomerSms sms = state.getCustomerSms(connection.getDriverId(), messageId);
        if (sms == null || sms.byServer)
            throw new IllegalArgumentException("No SMS request " + messageId);
        sms.delivered = result;
        return result;
    }

    // ---- subscriptions, badge, charter contract, partner program, driver filter, company info

    /** The driver's order subscriptions; a driver sees only their own. */
    public Object GetMobileDriverSubscriptionsForOrder(DriverConnection connection, RemoteCommand command) throws Exception {
        return Payloads.subscriptions(state, ownDriverId(connection, command));
    }

    /** Creates (SubscriptionId 0 or below) or changes one of the driver's subscriptions, by the state's rules. */
    public Object ChangeMobileDriverSubscriptionForOrder(DriverConnection connection, RemoteCommand command) throws Exception {
        int driverId = ownDriverId(connection, command);
        MobileDriverSubscriptionForOrder subscription = (MobileDriverSubscriptionForOrder)
                command.GetParameter("subscription", MobileDriverSubscriptionForOrder.class);
        state.saveSubscription(Payloads.subscription(driverId, subscription));
        return null;
    }

    /** The optimal-tariff toggle: refused while the driver's group has no optimal tariff. */
    public Object ChangeOptimalTariffSettings(DriverConnection connection, RemoteCommand command) throws Exception {
        state.setOptimalTariff(connection.getDriverId(), (Boolean) command.GetParameter("disallowOptimalTariff", boolean.class));
        return null;
    }

    /** The driver's order filter, or null when the group keeps none for the driver. */
    public Object GetDriverFilter(DriverConnection connection, RemoteCommand command) {
        return Payloads.driverFilter(state, state.getDriver(connection.getDriverId()));
    }

    /**
     * Keeps the filter (false when the driver may not edit theirs); its DisallowOptimalTariff is
     * the driver's optimal-tariff choice where the group has one.
     */
    public Boolean SaveDriverFilter(DriverConnection connection, RemoteCommand command) throws Exception {
        MobileDriverFilter filter = (MobileDriverFilter) command.GetParameter("filter", MobileDriverFilter.class);
        DispatchState.Driver driver = state.getDriver(connection.getDriverId());
        if (!state.saveDriverFilter(Payloads.driverFilter(driver.id, filter)))
            return false;
        if ("On".equals(driver.optimalTariff) || "Off".equals(driver.optimalTariff))
            state.setOptimalTariff(driver.id, filter.DisallowOptimalTariff);
        return true;
    }

    public Object GetDriverBadge(DriverConnection connection, RemoteCommand command) {
        return Payloads.badge(state, state.getDriver(connection.getDriverId()));
    }

    /** The badge's photo (JPEG bytes); an empty one is refused. */
    public Boolean SetPhoto(DriverConnection connection, RemoteCommand command) throws Exception {
        state.setBadgePhoto(connection.getDriverId(), (byte[]) command.GetParameter("photo", byte[].class));
        return true;
    }

    /** The charter contract of an order assigned to the driver; another's order is refused. */
    public Object GetCharterContract(DriverConnection connection, RemoteCommand command) throws Exception {
        int orderId = (Integer) command.GetParameter("orderId", int.class);
        DispatchState.Order order = state.getOrder(orderId);
        DispatchState.Driver driver = state.getDriver(connection.getDriverId());
        if (order == null || order.driverId != driver.id)
            throw new IllegalArgumentException("Order " + orderId + " is not assigned to you");
        DispatchState.Session session = state.getSession(driver.id);
        return Payloads.charterContract(state, order, driver, session != null ? session.carId : 0);
    }

    /** The driver's group (name, address, e-mail, phones) and the driver's rating in it. */
    public Object GetDriverCompanyInfo(DriverConnection connection, RemoteCommand command) {
        return Payloads.companyInfo(state, state.getDriver(connection.getDriverId()));
    }

    /** The driverId parameter, which must be the session's own driver. */
    private static int ownDriverId(DriverConnection connection, RemoteCommand command) throws Exception {
        int driverId = (Integer) command.GetParameter("driverId", int.class);
        if (driverId != connection.getDriverId())
            throw new IllegalArgumentException("Subscriptions of driver " + driverId + " are not yours");
        return driverId;
    }

    // ---- the driver's orders, statuses, refusal, completion and registration

    /** The driver's unfinished orders. */
    public Object GetAllDriverOrders(DriverConnection connection, RemoteCommand command) {
        List<DispatchState.Order> orders = state.getDriverOrders(connection.getDriverId());
        MobileOrderInfo[] result = new MobileOrderInfo[orders.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = Payloads.orderInfo(state, orders.get(i));
        return result;
    }

    /** The app asks for the driver's state: SetDriverState follows with the active order and status. */
    public Object UpdateDriverState(DriverConnection connection, RemoteCommand command) {
        pushDriverStateAfterReply(connection);
        return null;
    }

    /**
     * The driver's order moves to the status (InWay, NearCustomer, DriverWaitCustomer, Execute,
     * DoneNoClient); the driver's status follows it. Another driver's or a finished order is refused.
     */
    public Boolean SetOrderStatus(DriverConnection connection, RemoteCommand command) throws Exception {
        DispatchState.Order order = driverOrder(connection, command);
        OrderStatus status = (OrderStatus) command.GetParameter("status", OrderStatus.class);
        ClientStatus driverStatus;
        switch (status) {
            case InWay:
            case NearCustomer:
            case DriverWaitCustomer:
                driverStatus = ClientStatus.valueOf(status.name());
                break;
            case Execute:
                driverStatus = ClientStatus.Work;
                break;
            case DoneNoClient:
                driverStatus = ClientStatus.Free;
                break;
            default:
                return false;
        }
        DispatchState.Driver driver = state.getDriver(connection.getDriverId());
        state.setOrderStatus(order, status.name());
        if (driverStatus == ClientStatus.Free) {
            driver.activeOrderId = 0;
        } else {
            driver.activeOrderId = order.id;
        }
        state.setDriverStatus(driver.id, driverStatus.name());
        return true;
    }

    /** The driver confirms they are on the way: the order becomes active, InWay, and SetDriverState follows. */
    public Boolean ConfirmOrderInWay(DriverConnection connection, RemoteCommand command) throws Exception {
        DispatchState.Order order = driverOrder(connection, command);
        state.assignOrder(order, connection.getDriverId(), OrderStatus.InWay.name(), ClientStatus.InWay.name());
        order.read = true;
        pushDriverStateAfterReply(connection);
        return true;
    }

    /** The driver has seen the assignment. */
    public Boolean SendReadReceiveOrder(DriverConnection connection, RemoteCommand command) throws Exception {
        driverOrder(connection, command).read = true;
        return true;
    }

    /** The fine for refusing the order, with the group's currency; empty when there is none. */
    public String GetFineSumRangeForRefusalOfOrder(DriverConnection connection, RemoteCommand command) throws Exception {
        DispatchState.Order order = driverOrder(connection, command);
        if (order.refusalFine <= 0)
            return "";
        DispatchState.Group group = state.getGroup(order.groupId);
        return String.format(java.util.Locale.ROOT, "%.0f %s", order.refusalFine, group.currency).trim();
    }

    /** The driver refuses the order: the fine is charged and the order waits for a driver again. */
    public Boolean RefuseDriverOrder(DriverConnection connection, RemoteCommand command) throws Exception {
        DispatchState.Order order = driverOrder(connection, command);
        boolean active = state.getDriver(connection.getDriverId()).activeOrderId == order.id;
        boolean fined = order.refusalFine > 0;
        state.refuseOrder(order);
        if (active)
            pushDriverStateAfterReply(connection);
        if (fined)
            pushBalanceAfterReply(connection);
        return true;
    }

    /** The alarm ends: the driver is back in the status they had before it, on their active order. */
    public Object CancelAlarm(DriverConnection connection, RemoteCommand command) {
        DispatchState.Driver driver = state.getDriver(connection.getDriverId());
        state.setDriverStatus(driver.id, state.getStatusBeforeAlarm(driver.id));
        ClientStatusResult result = new ClientStatusResult();
        result.OrderId = driver.activeOrderId > 0 ? driver.activeOrderId : -1;
        result.ClientStatus = ClientStatus.valueOf(driver.status);
        return result;
    }

    /** The driver makes another of their orders the active one; SetDriverState follows. */
    public Object SetActiveOrderId(DriverConnection connection, RemoteCommand command) throws Exception {
        DispatchState.Order order = driverOrder(connection, command);
        state.assignOrder(order, connection.getDriverId(), OrderStatus.InWay.name(), ClientStatus.InWay.name());
        pushDriverStateAfterReply(connection);
        return null;
    }

    /** The app reports a route change on the order, as RouteChangeType's label (kept by its name). */
    public Object ChangeOrderRouteEvent(DriverConnection connection, RemoteCommand command) throws Exception {
        String reason = (String) command.GetParameter("reason", String.class);
        for (RouteChangeType type : RouteChangeType.values())
            if (type.toString().equals(reason))
                reason = type.name();
        driverOrder(connection, command).routeEvents.add(reason);
        return null;
    }

    /** The driver completes the order and took the cost (CompleteOrder in the app). */
    public Boolean CompleteOrderNew(DriverConnection connection, RemoteCommand command) throws Exception {
        DispatchState.Order order = driverOrder(connection, command);
        double cost = (Double) command.GetParameter("cost", double.class);
        if (cost <= 0)
            return false;
        state.completeOrder(order, cost, String.valueOf(command.GetParameter("manner", String.class)),
                String.valueOf(command.GetParameter("reason", String.class)));
        pushBalanceAfterReply(connection);
        return true;
    }

    /**
     * The driver asks the customer to pay the cost by card. The payment is the operator's billing:
     * the order waits until the dispatcher's side says paid or refused (SendOrderCardPaymentResult).
     */
    public Boolean TryCompleteOrderWithCard(DriverConnection connection, RemoteCommand command) throws Exception {
        DispatchState.Order order = driverOrder(connection, command);
        if (!order.canUseCard)
            throw new IllegalStateException("Order " + order.id + " can not be paid by card");
        order.paidCost = (Double) command.GetParameter("cost", double.class);
        order.cardPayment = "Requested";
        return true;
    }

    /** Completes a card order once the dispatcher's side has said it is paid; false otherwise. */
    public Boolean CompleteOrderWithCard(DriverConnection connection, RemoteCommand command) throws Exception {
        DispatchState.Order order = driverOrder(connection, command);
        if (!"Paid".equals(order.cardPayment))
            return false;
        state.completeOrder(order, (Double) command.GetParameter("cost", double.class), "InternalCash",
                String.valueOf(command.GetParameter("reason", String.class)));
        pushBalanceAfterReply(connection);
        return true;
    }

    /**
     * The driver registers an order for a customer at their place; it is theirs and active at
     * once, and reaches the app as an assignment.
     */
    public Boolean RegisterNewOrder(DriverConnection connection, RemoteCommand command) throws Exception {
        Object form = command.GetParameter("order", DriverOrderRegistration.class);
        LatLong location = (LatLong) Payloads.getField(form, "Location");
        OrderStatus status = (OrderStatus) Payloads.getField(form, "Status");
        if (location == null || !location.isValid())
            throw new IllegalArgumentException("The order has no place to start from");
        if (status != OrderStatus.InWay && status != OrderStatus.Execute)
            return false;
        DispatchState.Order order = state.registerOrder(state.getDriver(connection.getDriverId()),
                (String) Payloads.getField(form, "Name"), (String) Payloads.getField(form, "PhoneNumber"),
                location.Latitude, location.Longitude, status.name());
        order.read = true;
        connection.afterReply(() -> {
            try {
                server.transferOrder(order, null, false);
            } catch (IOException ex) {
                DispatchServer.log("   TransferOrderWithoutOffering not sent: %s", ex);
            }
        });
        return true;
    }

    /** The group's key for its web order form (the app's mobile dispatchers). */
    public String GetGroupApiKey(DriverConnection connection, RemoteCommand command) throws Exception {
        int groupId = (Integer) command.GetParameter("groupId", int.class);
        DispatchState.Group group = state.getGroup(groupId);
        if (group == null || state.getDriver(connection.getDriverId()).groupId != groupId)
            throw new IllegalStateException("Group " + groupId + " is not yours");
        if (group.apiKey == null)
            throw new IllegalStateException("Group " + group.name + " has no order form");
        return group.apiKey;
    }

    /** The request's orderId when the order is this driver's and not finished. */
    private DispatchState.Order driverOrder(DriverConnection connection, RemoteCommand command) throws Exception {
        int orderId = (Integer) command.GetParameter("orderId", int.class);
        DispatchState.Order order = state.getDriverOrder(connection.getDriverId(), orderId);
        if (order == null)
            throw new IllegalStateException("Order " + orderId + " is not yours");
        return order;
    }

    /** The commission or fine changed the balance: SendBalanceUpdate follows the reply. */
    private void pushBalanceAfterReply(DriverConnection connection) {
        int driverId = connection.getDriverId();
        connection.afterReply(() -> server.pushBalance(driverId));
    }

    private void pushDriverStateAfterReply(DriverConnection connection) {
        int driverId = connection.getDriverId();
        connection.afterReply(() -> {
            try {
                server.pushDriverState(driverId);
            } catch (IOException ex) {
                DispatchServer.log("   SetDriverState not sent: %s", ex);
            }
        });
    }

    // ---- top-up through QIWI, cancelling QIWI wallet bills

    /**
     * A bill to the QIWI wallet phoneNumber, paid at a QIWI terminal; returns its id. The outcome
     * of issuing comes after the reply as the old command IssueQiwiBill: "true" issued, or "phone"
     * when the phone is no wallet number (10 to 15 digits), and no bill is made.
     */
    public String IssueQiwiBill(DriverConnection connection, RemoteCommand command) throws Exception {
        double amount = (Double) command.GetParameter("amount", double.class);
        String phone = DispatchState.digits((String) command.GetParameter("phoneNumber", String.class));
        DispatchState.Driver driver = state.getDriver(connection.getDriverId());
        DispatchState.PaymentSystem system = paymentSystem(driver, PaymentManager.QIWI);
        if (amount < 1)
            throw new IllegalArgumentException("Wrong sum " + amount);
        DispatchState.Bill bill = phone.length() >= 10 && phone.length() <= 15
                ? state.addBill(Payloads.bill(state, driver, system, amount, phone)) : null;
        connection.afterReply(() -> {
            try {
                server.pushOldCommand(driver.id, "IssueQiwiBill", bill != null ? "true" : "phone");
            } catch (IOException ex) {
                DispatchServer.log("   IssueQiwiBill outcome not sent: %s", ex);
            }
        });
        return bill != null ? bill.id : "";
    }

    /**
     * The group's QIWI wallet to send amount to from phoneFrom, with a bill that waits for that
     * payment. While the driver has open wallet bills, those come back instead (ExistingBills) and
     * no new one is made. No wallet in the group: an empty answer.
     */
    public Object GetQiwiPhoneForPaymentNew(DriverConnection connection, RemoteCommand command) throws Exception {
        double amount = (Double) command.GetParameter("amount", double.class);
        String phone = DispatchState.digits((String) command.GetParameter("phoneFrom", String.class));
        DispatchState.Driver driver = state.getDriver(connection.getDriverId());
        DispatchState.Group group = state.getGroup(driver.groupId);
        QiwiWalletDetailedPaymentInfo info = new QiwiWalletDetailedPaymentInfo();
        if (group.qiwiWallet == null)
            return info;
        DispatchState.PaymentSystem system = paymentSystem(driver, PaymentManager.QIWI_WALLET);
        info.PhoneToSendPayment = group.qiwiWallet;
        List<PaymentBillInfoForMobile> open = new ArrayList<>();
        for (DispatchState.Bill bill : state.getBills())
            if (bill.driverId == driver.id && bill.serviceId.equals(PaymentManager.QIWI_WALLET) && state.isOpen(bill))
                open.add(Payloads.billInfo(state, bill));
        if (!open.isEmpty()) {
            info.ExistingBills = open.toArray(new PaymentBillInfoForMobile[0]);
            return info;
        }
        if (amount < 1)
            throw new IllegalArgumentException("Wrong sum " + amount);
        if (phone.length() < 10 || phone.length() > 15)
            throw new IllegalArgumentException("Phone " + phone + " is not a QIWI wallet");
        state.addBill(Payloads.bill(state, driver, system, amount, phone));
        info.PhonesToPayFrom = new String[]{phone};
        return info;
    }

    /** Cancels the driver's open QIWI wallet bill; false for any other bill. */
    public Boolean CancelQiwiWalletBill(DriverConnection connection, RemoteCommand command) throws Exception {
        int billId = (Integer) command.GetParameter("billId", int.class);
        DispatchState.Bill bill = state.getBill(String.valueOf(billId));
        return bill != null && bill.driverId == connection.getDriverId() && bill.serviceId.equals(PaymentManager.QIWI_WALLET)
                && state.closeBill(bill, "cancelled");
    }

    /** The payment system of the driver's group, enabled; otherwise the request is refused. */
    private DispatchState.PaymentSystem paymentSystem(DispatchState.Driver driver, String id) {
        for (DispatchState.PaymentSystem system : state.getPaymentSystems())
            if (system.id.equals(id) && system.enabled && (system.groupId == 0 || system.groupId == driver.groupId))
                return system;
        throw new IllegalStateException("Payment system " + id + " is not available");
    }

    // ---- withdrawal to a card

    /** The public offers of these types of the driver's group and brand, with whether the driver read them. */
    public Object GetUserPublicOffers(DriverConnection connection, RemoteCommand command) throws Exception {
        PublicOfferType[] types = (PublicOfferType[]) command.GetParameter("offerTypes", PublicOfferType[].class);
        DispatchState.Driver driver = state.getDriver(connection.getDriverId());
        DispatchState.Group group = state.getGroup(driver.groupId);
        List<PublicOfferShort> result = new ArrayList<>();
        for (DispatchState.PublicOffer offer : state.getPublicOffers()) {
            boolean own = offer.groupId != 0 ? offer.groupId == group.id : group.brandKey != null && group.brandKey.equals(offer.brandKey);
            if (own && types != null && Arrays.asList(types).contains(PublicOfferType.valueOf(offer.type))) {
                PublicOfferShort item = new PublicOfferShort();
                item.Id = offer.id;
                item.Link = group.webApiUrl + "/offer?id=" + offer.id;
                item.GroupId = offer.groupId;
                item.OfferType = PublicOfferType.valueOf(offer.type);
                item.WasRead = state.isOfferRead(driver.id, offer.id);
                result.add(item);
            }
        }
        return result.toArray(new PublicOfferShort[0]);
    }

    /** The driver's cards of these types (a PaymentAndWithdrawal card is either). */
    public Object GetPaymentCards(DriverConnection connection, RemoteCommand command) throws Exception {
        PaymentCardType[] types = (PaymentCardType[]) command.GetParameter("cardTypes", PaymentCardType[].class);
        List<ReferencedCardShortInfo> result = new ArrayList<>();
        for (DispatchState.PaymentCard card : state.getPaymentCards(connection.getDriverId())) {
            PaymentCardType type = PaymentCardType.valueOf(card.type);
            if (types != null && (Arrays.asList(types).contains(type) || type == PaymentCardType.PaymentAndWithdrawal)) {
                ReferencedCardShortInfo info = new ReferencedCardShortInfo();
                info.Id = card.id;
                info.Number = card.number;
                info.CardType = type;
                result.add(info);
            }
        }
        return result.toArray(new ReferencedCardShortInfo[0]);
    }

    /**
     * The bank's page where the driver enters a card for withdrawal. The bank binds it later: the
     * control side (POST /cards) says which card.
     */
    public String AddCardForWithdrawal(DriverConnection connection, RemoteCommand command) {
        DispatchState.Group group = withdrawalGroup(connection);
        state.requestCard(connection.getDriverId());
        return group.webApiUrl + "/card?driver=" + connection.getDriverId();
    }

    /** Removes the driver's card; false when it is not theirs. */
    public Boolean DeletePaymentCard(DriverConnection connection, RemoteCommand command) throws Exception {
        return state.removePaymentCard(connection.getDriverId(), (Integer) command.GetParameter("cardId", int.class));
    }

    /**
     * Withdraws sum to the driver's card: the group's withdrawal offer read, a card for
     * withdrawal, at least the minimal sum and no more than leaves the minimal remainder of the
     * balance (less the locked part). The balance drops by sum (the card gets it less the
     * commission) and the new balance is pushed.
     */
    public Object WithdrawMoney(DriverConnection connection, RemoteCommand command) throws Exception {
        double sum = (Double) command.GetParameter("sum", double.class);
        DispatchState.Group group = withdrawalGroup(connection);
        DispatchState.Withdrawal rules = group.withdrawal;
        DispatchState.Driver driver = state.getDriver(connection.getDriverId());
        for (DispatchState.PublicOffer offer : state.getPublicOffers())
            if (offer.groupId == group.id && offer.type.equals(PublicOfferType.GroupMoneyWithdrawal.name())
                    && !state.isOfferRead(driver.id, offer.id))
                throw new IllegalStateException("The withdrawal offer is not accepted");
        DispatchState.PaymentCard card = null;
        for (DispatchState.PaymentCard own : state.getPaymentCards(driver.id))
            if (!own.type.equals(PaymentCardType.Payment.name()))
                card = own;
        if (card == null)
            throw new IllegalStateException("No card for withdrawal");
        if (sum < rules.minAllowedSum)
            throw new IllegalArgumentException(String.format(Locale.US, "The sum is less than %.2f", rules.minAllowedSum));
        synchronized (state) {
            double most = driver.balance - driver.lockedBalance - rules.minAllowedRemain;
            if (sum > most)
                throw new IllegalArgumentException(String.format(Locale.US, "Not enough money: at most %.2f", Math.max(most, 0)));
            double commission = Math.max(sum * rules.commissionPercent / 100, rules.minAllowedCommission);
            state.addPayment(driver, "withdrawal", "Withdrawal", -sum,
                    String.format(Locale.US, "To card %s, commission %.2f", card.number, commission));
        }
        connection.afterReply(() -> server.pushBalance(driver.id));
        return null;
    }

    private DispatchState.Group withdrawalGroup(DriverConnection connection) {
        DispatchState.Group group = state.getGroup(state.getDriver(connection.getDriverId()).groupId);
        if (group.withdrawal == null)
            throw new IllegalStateException("Withdrawal is not available in " + group.name);
        return group;
    }

    // ---- the taximeter's geozones and the order's special services

    /** The geozones (DistrictM) with these ids that the server knows; unknown ids are left out. */
    public Object GetDistrictsByIds(DriverConnection connection, RemoteCommand command) throws Exception {
        int[] ids = (int[]) command.GetParameter("ids", int[].class);
        List<DispatchState.District> districts = state.getDistricts(ids != null ? ids : new int[0]);
        DistrictM[] result = new DistrictM[districts.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = Payloads.district(districts.get(i));
        return result;
    }

    /**
     * The driver's active order takes these special services (ServiceNames of its tariff) and no
     * others; a service the tariff does not offer, or no active order, is refused.
     */
    public Object SetSelectedSpecialServices(DriverConnection connection, RemoteCommand command) throws Exception {
        String[] names = (String[]) command.GetParameter("serviceNames", String[].class);
        DispatchState.Order order = state.getDriverOrder(connection.getDriverId(), state.getDriver(connection.getDriverId()).activeOrderId);
        if (order == null)
            throw new IllegalStateException("No active order");
        state.selectSpecialServices(order, Arrays.asList(names != null ? names : new String[0]));
        return null;
    }

    // ---- background work (track files, location providers, error journal, system events)

    /** The app wrote a point to its track file (success) or could not (false). */
    public Object WriteGpsTrackToFile(DriverConnection connection, RemoteCommand command) throws Exception {
        boolean success = (Boolean) command.GetParameter("success", boolean.class);
        state.addTrackReport(connection.getDriverId(), "write", success);
        return null;
    }

    /**
     * The app uploaded a track file (HTTP SaveGpsTrack) or failed to. A success the web API never
     * saw (no upload from the driver since the previous report) is refused and recorded as failed.
     */
    public Object SendGpsTrackToServer(DriverConnection connection, RemoteCommand command) throws Exception {
        boolean success = (Boolean) command.GetParameter("success", boolean.class);
        int driverId = connection.getDriverId();
        boolean uploaded = state.getTrackUploads(driverId) > state.getTrackReports(driverId, "send").size();
        state.addTrackReport(driverId, "send", success && uploaded);
        if (success && !uploaded)
            throw new IllegalStateException("No track file received from driver " + driverId);
        return null;
    }

    /** A location provider ("gps", "network") switched on or off on the driver's phone. */
    public Object ChangeLocationProviderState(DriverConnection connection, RemoteCommand command) throws Exception {
        String provider = (String) command.GetParameter("provider", String.class);
        String providerState = (String) command.GetParameter("state", String.class);
        state.setProviderState(connection.getDriverId(), provider, LocationProviderState.valueOf(providerState).name());
        return null;
    }

    /** An entry of the app's error journal: where it happened and the message with its stack. */
    public Object SaveError(DriverConnection connection, RemoteCommand command) throws Exception {
        String methodName = (String) command.GetParameter("methodName", String.class);
        String error = (String) command.GetParameter("error", String.class);
        if (error == null || error.isEmpty())
            throw new IllegalArgumentException("Empty error");
        state.addError(connection.getDriverId(), methodName, error);
        DispatchServer.log("   error in %s: %s", methodName, error.split("\n", 2)[0]);
        return null;
    }

    /**
     * A system event "EventName;driverId;field;...". An event that names another driver than the
     * session's is refused.
     */
    public Object SendSystemEvent(DriverConnection connection, RemoteCommand command) throws Exception {
        String[] fields = ((String) command.GetParameter("systemEvent", String.class)).split(";", -1);
        int driverId = connection.getDriverId();
        if (fields.length > 1 && !fields[1].equals(String.valueOf(driverId)))
            throw new IllegalArgumentException("Event of driver " + fields[1] + " on the session of driver " + driverId);
        state.addSystemEvent(driverId, fields[0], Arrays.asList(fields).subList(Math.min(2, fields.length), fields.length));
        return null;
    }

    private static boolean hasCar(DispatchState.Driver driver, int carId) {
        if (driver.carIds != null)
            for (int id : driver.carIds)
                if (id == carId)
                    return true;
        return false;
    }

    // ---- exchange orders and auctions

    /**
     * The driver's exchange (DispatchState.getExchange), at most maxBourseOrders; with orderIds only
     * those of them still on it (the ones the app lacks after SendShowOrderIds).
     */
    public OfferOrder[] LoadBourseOrderOffers(DriverConnection connection, RemoteCommand command) throws Exception {
        int max = (Integer) command.GetParameter("maxBourseOrders", int.class);
        Integer[] orderIds = (Integer[]) command.GetParameter("orderIds", Integer[].class);
        List<OfferOrder> result = new ArrayList<>();
        for (DispatchState.Order order : state.getExchange(connection.getDriverId(), false))
            if (result.size() < max && (orderIds == null || Arrays.asList(orderIds).contains(order.id)))
                result.add(Payloads.offerOrder(state, order));
        return result.toArray(new OfferOrder[0]);
    }

    /** The running auctions of the driver's group on orders nobody has yet, at most maxAuctions. */
    public MobileAuction[] LoadAuctions(DriverConnection connection, RemoteCommand command) throws Exception {
        int max = (Integer) command.GetParameter("maxAuctions", int.class);
        DispatchState.Driver driver = state.getDriver(connection.getDriverId());
        List<MobileAuction> result = new ArrayList<>();
        for (DispatchState.Auction auction : state.getAuctions()) {
            DispatchState.Order order = state.getOrder(auction.orderId);
            if (result.size() < max && auction.isOpen() && DispatchState.isOpen(order) && order.groupId == driver.groupId)
                result.add(Payloads.auction(state, auction, driver.id));
        }
        return result.toArray(new MobileAuction[0]);
    }

    /**
     * A bid, kept on the auction: Error when the auction is over or the unit is not its own,
     * DuplicateOffer when the driver bids his own value again, AcceptedAsTheBest when it beats every
     * bid so far, else Accepted.
     */
    public AuctionOfferResult MakeAuctionOfferNew(DriverConnection connection, RemoteCommand command) throws Exception {
        DispatchState.Auction auction = state.getAuction((Integer) command.GetParameter("auctionId", int.class));
        double value = (Double) command.GetParameter("totalCharge", double.class);
        AuctionUnit unit = (AuctionUnit) command.GetParameter("unit", AuctionUnit.class);
        if (auction == null || !auction.isOpen() || !DispatchState.isOpen(state.getOrder(auction.orderId))
                || unit != (auction.inPercents() ? AuctionUnit.Percents : AuctionUnit.FixedSum))
            return AuctionOfferResult.Error;
        int driverId = connection.getDriverId();
        for (DispatchState.Bid bid : auction.bids)
            if (bid.driverId == driverId && bid.value == value)
                return AuctionOfferResult.DuplicateOffer;
        DispatchState.Bid best = auction.best();
        state.addBid(auction, driverId, value, unit.name());
        // The auction with its new best bid goes to the group's drivers, as when it opened.
        connection.afterReply(() -> {
            try {
                ExchangePushes.auction(server, state, auction);
            } catch (IOException ex) {
                DispatchServer.log("   AddAuction not sent: %s", ex);
            }
        });
        return auction.best() != best ? AuctionOfferResult.AcceptedAsTheBest : AuctionOfferResult.Accepted;
    }

    /**
     * A percent offered for an order that takes offers, kept for the dispatcher; refused when the
     * order is gone or the percent is below its lowest one.
     */
    public Boolean MakeOrderOffer(DriverConnection connection, RemoteCommand command) throws Exception {
        int orderId = (Integer) command.GetParameter("orderId", int.class);
        int percent = (Integer) command.GetParameter("offeredValue", int.class);
        DispatchState.Order order = state.getOrder(orderId);
        if (!DispatchState.isOpen(order))
            throw new IllegalStateException("Order " + orderId + " is no longer on the exchange");
        if (order.minOfferPercent < 0 || percent < order.minOfferPercent || percent >= 100)
            throw new IllegalArgumentException("Order " + orderId + " takes no offer of " + percent + "%");
        state.addOrderOffer(connection.getDriverId(), orderId, percent);
        return true;
    }

    /** The driver takes an offered or listed order, saying in how many minutes he arrives. */
    public OrderConfirmationResultInfo ConfirmOrder(DriverConnection connection, RemoteCommand command) throws Exception {
        DispatchState.Order order = state.getOrder((Integer) command.GetParameter("orderId", int.class));
        return confirm(connection, order, (Integer) command.GetParameter("timeOfFilingCar", int.class), false);
    }

    /**
     * The same for an outside system's order, by its id there. The app only drops it from its list
     * on Ok: the outside system's answer (ResultConfirmExternalOrder) and the order itself
     * (TransferOrderWithoutOffering, SetDriverState) follow as pushes.
     */
    public OrderConfirmationResultInfo ConfirmExternalOrderNew(DriverConnection connection, RemoteCommand command) throws Exception {
        DispatchState.Order order = state.findExternalOrder((String) command.GetParameter("fullOrderId", String.class));
        return confirm(connection, order, (Integer) command.GetParameter("timeOfFilingCar", int.class), true);
    }

    /**
     * The driver takes an exchange order through its auction at the starting withholding. It
     * becomes his at once, which he learns by push; refused when another driver has it or it has
     * left the exchange.
     */
    public Boolean TakeBourseOrder(DriverConnection connection, RemoteCommand command) throws Exception {
        int orderId = (Integer) command.GetParameter("orderId", int.class);
        DispatchState.Order order = state.getOrder(orderId);
        DispatchState.Driver driver = state.getDriver(connection.getDriverId());
        if (order == null)
            throw new IllegalStateException("Order " + orderId + " not found");
        if (order.driverId == driver.id)
            return true;
        if (order.driverId != 0)
            throw new IllegalStateException("Order " + orderId + " was given to another driver");
        if (!order.bourse || !DispatchState.isOpen(order))
            throw new IllegalStateException("Order " + orderId + " is no longer on the exchange");
        state.takeOrder(order, driver, 0);
        connection.afterReply(() -> {
            try {
                ExchangePushes.assigned(server, order, driver);
                ExchangePushes.gone(server, state, order, driver.id);
            } catch (Exception ex) {
                DispatchServer.log("   order %d not pushed: %s", order.id, ex);
            }
        });
        return true;
    }

    /**
     * The driver turns an offer down (the app also sends this whenever an offer's form closes);
     * false when the order is no longer open, e.g. he has just taken it.
     */
    public Boolean RefuseOrderOffer(DriverConnection connection, RemoteCommand command) throws Exception {
        int orderId = (Integer) command.GetParameter("orderId", int.class);
        if (!DispatchState.isOpen(state.getOrder(orderId)))
            return false;
        state.refuseOffer(connection.getDriverId(), orderId);
        return true;
    }

    /** The driver hides an order from his exchange list; it is no longer listed for him. */
    public Object HideOrderFromList(DriverConnection connection, RemoteCommand command) throws Exception {
        state.hideOrder((Integer) command.GetParameter("driverId", int.class), (Integer) command.GetParameter("orderId", int.class));
        return null;
    }

    /** The display filter the driver put in force, kept as sent (names trimmed). */
    public Object SendDriverFilter(DriverConnection connection, RemoteCommand command) throws Exception {
        Map<String, String> filter = new LinkedHashMap<>();
        for (Map.Entry<String, String> parameter : DispatchServer.describe(command).entrySet())
            if (!parameter.getKey().equals("driverId"))
                filter.put(parameter.getKey().trim(), parameter.getValue());
        state.setDisplayFilter((Integer) command.GetParameter("driverId", int.class), filter);
        return null;
    }

    /**
     * Ok when the order is open or already the driver's (it becomes his; the other drivers of the
     * group are told it left the exchange); otherwise why not. The driver's current order and
     * status go back either way, as the app sets them from the reply.
     */
    private OrderConfirmationResultInfo confirm(DriverConnection connection, DispatchState.Order order, int minutes,
                                                boolean external) {
        DispatchState.Driver driver = state.getDriver(connection.getDriverId());
        OrderConfirmationResultInfo result = new OrderConfirmationResultInfo();
        if (order == null) {
            result.Result = OrderConfirmationResult.OrderNotFound;
        } else if (order.driverId != driver.id && order.driverId != 0) {
            result.Result = OrderConfirmationResult.OrderWasGivenToAnotherDriver;
        } else if (order.driverId != driver.id && !DispatchState.isOpen(order)) {
            result.Result = OrderConfirmationResult.OrderStatusInvalid;
        } else {
            if (order.driverId != driver.id) {
                state.takeOrder(order, driver, minutes);
                connection.afterReply(() -> {
                    try {
                        if (external) {
                            server.push(driver.id, "ResultConfirmExternalOrder", new RemoteParameter("orderId", order.id),
                                    new RemoteParameter("result", "Confirmed by " + order.externalSystem));
                            ExchangePushes.assigned(server, order, driver);
                        }
                        ExchangePushes.gone(server, state, order, driver.id);
                    } catch (Exception ex) {
                        DispatchServer.log("   order %d not pushed: %s", order.id, ex);
                    }
                });
            }
            result.Result = OrderConfirmationResult.Ok;
            result.OrderId = order.id;
            result.OrderType = OrderType.valueOf(order.type != null ? order.type : "Rush");
            result.OrderInfo = Payloads.orderInfo(state, order);
        }
        result.CurrentOrderId = driver.activeOrderId;
        result.NewStatus = ClientStatus.valueOf(driver.status != null ? driver.status : "Free");
        return result;
    }
}
