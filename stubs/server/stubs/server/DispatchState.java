// Stand-in for the operator's dispatch server: the state it works on (drivers, groups, cars,
// tariffs, orders, contacts, balances, bills, payments, profiles, issued SMS codes, sessions, what
// the app sent).
package stubs.server;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * All state of the stand-in dispatch server, in one place. The fixed part (groups, drivers, cars,
 * tariffs, orders, contacts) is loaded from a JSON data file (stubs/server/data.json); the
 * running part (issued SMS codes, sessions, statuses, GPS points, the commands the app sent) grows
 * while the server runs. Every accessor is synchronized on this object, so the TCP side, the
 * control side and any other front end (such as a web-API handler) can share one instance.
 */
public class DispatchState {
    /** How bills and payments keep their times (the web API's date format). */
    public static final String LOCAL_TIME = "yyyy-MM-dd'T'HH:mm:ss";

    // ------------------------------------------------------------------ data file model

    public static class Group {
        public int id;
        public String name;
        public String licenceKey;
        /** Dispatch server this group lives on; null = this server. */
        public String server;
        public String site;
        public String email;
        public String dispatcherPhone;
        public String[] workPhones;
        public String currency;
        public String employeeGroupType;
        /** Base URL of the operator's web API and of the new API (Initialize data). */
        public String webApiUrl;
        public String apiUrl;
        public String osrmUri;
        public int gpsIntervalSeconds;
        public int gpsFilterRadius;
        /** How far, km, from the route's start or end a driver may start or complete an order. */
        public double allowableDistanceForChangeRoute;
        public int defaultTariffId;
        /** Unknown phones may register themselves into this group. */
        public boolean directRegistration;
        /** The brand the group belongs to (the first key of the app's brand_group_key). */
        public String brandKey;
        /** Where the group works (GetServiceGroups): a circle around this point. */
        public double areaLatitude;
        public double areaLongitude;
        public double areaRadiusKm;
        /** GetGeocoderSettings: the first is the primary one. */
        public Geocoder[] geocoders;
        /** get_paycontacts: whom to ask about payments. */
        public String payEmail;
        public String payPhone;
        public String payCallTime;
        /** The car properties its drivers fill in (PropertySet id). */
        public int carPropertySetId;
        // ---- exchange orders and auctions
        /** Its drivers say in how many minutes they arrive when they take a rush order (Initialize). */
        public boolean timeOfFilingCar;
        // ---- calls to the customer
        /** Its drivers see the customer's phone in an order (MobileOrderInfo.GroupAllowShowCustomerPhone). */
        public boolean allowShowCustomerPhone;
        /** Calls to a customer go through the server's PBX (MobileOrderInfo.CallToCustomerUsePbx). */
        public boolean callToCustomerUsePbx;
        // ---- orders its drivers work
        /** GetGroupApiKey: the key of the group's web order form; null = none issued. */
        public String apiKey;
        /** Percent of a completed order's cost charged to its driver's balance. */
        public double commissionPercent;
        // ---- top-up and withdrawal
        /** The QIWI wallet its drivers top up into (GetQiwiPhoneForPaymentNew); null = none. */
        public String qiwiWallet;
        /** Withdrawal to a card (Initialize's WithdrawalSettings); null = its drivers can't withdraw. */
        public Withdrawal withdrawal;
    }

    /** Field names as the app's PrimaryGeocoder reads them. */
    public static class Geocoder {
        public String geocoderType;
        public String url;
        public String key;
    }

    public static class Driver {
        public int id;
        public String name;
        public String phone;
        public int groupId;
        public String licenceKey;
        /** UserRoleStatus name: New, WaitingApproval, RoleApproved, RoleNotApproved. */
        public String roleStatus;
        public int[] carIds;
        public double balance;
        public double credit;
        public double lockedBalance;
        public double bonus;
        /** ClientStatus name. */
        public String status;
        public int activeOrderId;
        /** Set for a driver who still has to fill in the registration form. */
        public String registrationUrl;
        /** DriverOptimalTariffSettings name: Disabled (none in the group), On or Off; null = Disabled. */
        public String optimalTariff;
        /** The profile of the web API (GetProfile/SetProfile); null = name and phone only. */
        public Profile profile;
        // ---- orders the driver works
        /** Initialize.IsMobileDispatcher: registers orders through the group's web order form. */
        public boolean mobileDispatcher;
        /** Initialize.ForcedStartTaximeter: without an order the taximeter starts only on a registered one. */
        public boolean forcedTaximeter;
    }

    public static class Profile {
        public String name;
        public String surname;
        public String email;
        public String mwst;
        public Address address = new Address();
        public String[] languages = new String[0];
        public String nativeLanguage;
    }

    public static class Address {
        public String countryName;
        public String city;
        public String street;
        public String houseNumber;
        public String postalCode;
    }

    public static class Car {
        public int id;
        public String number;
        /** Selected value id by property id (the group's PropertySet). */
        public Map<Integer, Integer> properties = new LinkedHashMap<>();
    }

    public static class PropertySet {
        public int id;
        public String name;
        public PropertyDefinition[] properties;
    }

    public static class PropertyDefinition {
        public int id;
        public String name;
        public boolean required;
        public PropertyValue[] values;
    }

    public static class PropertyValue {
        public int id;
        public String value;
    }

    public static class SpecialService {
        public String name;
        public String serviceName;
        public int value;
        public boolean isPercentage;
    }

    public static class Tariff {
        public int id;
        public int groupId;
        public String description;
        /** The tariff in the app's own record format ("group|cost|measure|conditions|names/..."). */
        public String record;
        public boolean rent;
        public SpecialService[] specialServices;
    }

    public static class Customer {
        public int id;
        public String name;
        public String phone;
        /** Photo bytes, Base64; null = none. */
        public String photo;
    }

    public static class Order {
        public int id;
        public int groupId;
        /** Driver the order is assigned to; 0 = not assigned. */
        public int driverId;
        /** OrderStatus name. */
        public String status;
        /** OrderType name: Rush or Preliminary. */
        public String type;
        /** Start time relative to the server start, in minutes (used when startTime is null). */
        public int startInMinutes;
        /** Start time, ISO-8601. */
        public String startTime;
        public String from;
        public String to;
        public String comment;
        public String services;
        public double cost;
        public double distance;
        public int tariffId;
        public boolean cashless;
        /** Route points as [latitude, longitude] pairs. */
        public double[][] route;
        public Customer[] customers;
        /** Recorded voice files by VoiceFileType name, Base64. */
        public Map<String, String> voiceFiles = new LinkedHashMap<>();
        // ---- the order on the exchange
        /** On its group's exchange (LoadBourseOrderOffers) while it is New and nobody's. */
        public boolean bourse;
        /** What the group keeps of it once taken, as drivers see it ("-10%"). */
        public String takeWithholding;
        /** What a driver bids when he takes it from the exchange through an auction (TakeBourseOrder). */
        public String auctionWithholding;
        /** The lowest percent a driver may offer for it (MakeOrderOffer); -1 = it takes no offers. */
        public int minOfferPercent = -1;
        /** An order of an outside system: the system's name and the order's id there. */
        public String externalSystem;
        public String externalId;
        /** The minutes to arrival the driver who took it gave (ConfirmOrder). */
        public int timeOfFilingCar;
        // ---- the order in its driver's hands
        /** Charged to a driver who refuses the order once it is theirs; 0 = no fine. */
        public double refusalFine;
        /** The customer may pay by card (MobileOrderInfo.CanUseCard). */
        public boolean canUseCard;
        /** TaximeterMode name (MobileOrderInfo.ControlTaximeter); null = ManualTurnOn. */
        public String taximeter;
        /** The driver has seen the assignment (SendReadReceiveOrder). */
        public boolean read;
        /** Card payment: Requested (TryCompleteOrderWithCard), then Paid or Refused as the dispatcher says. */
        public String cardPayment;
        /** The cost the driver completed the order for, its PaymentManner and ReasonChangeCost names. */
        public double paidCost;
        public String paymentManner;
        public String costChangeReason;
        /** RouteChangeType names the driver's app reported (ChangeOrderRouteEvent). */
        public List<String> routeEvents = new ArrayList<>();
        // ---- the taximeter on the order
        /** ServiceNames of the tariff's special services the order takes (SetSelectedSpecialServices). */
        public List<String> specialServices = new ArrayList<>();

        public DateTime start() {
            return startTime != null ? DateTime.parse(startTime) : DateTime.now().plusMinutes(startInMinutes);
        }
    }

    public static class Contact {
        public int id;
        public int groupId;
        public String name;
        // ---- messages to a role
        /** UserRoleType name (LocalDispatcher, GroupManager, AdminPMS): gets the messages to that role. */
        public String role;
    }

    public static class PaymentSystem {
        public String id;
        public String name;
        /** 0 = offered to every group. */
        public int groupId;
        public String url;
        public String icon;
        public boolean enabled;
        /** Commission paid by the customer and by the employee, percent. */
        public double customer;
        public double employee;
        /** Pays from a saved card (referenceCardID) at once. */
        public boolean recurrent;
        public boolean sbp;
    }

    /** A top-up of the driver's balance; status invoiced, paid or expired. */
    public static class Bill {
        public String id;
        public int driverId;
        public String serviceId;
        public String status;
        /** yyyy-MM-dd'T'HH:mm:ss, local time. */
        public String date;
        public String dateLife;
        public int sum;
        public String comment;
        public String payerPhone;
        public String payUrl;
        public boolean debtRecoveryUsed;
        public String currency;
    }

    /** A change of the driver's balance. */
    public static class Payment {
        public int driverId;
        /** yyyy-MM-dd'T'HH:mm:ss, local time; when null, minutesAgo counts back from the load. */
        public String date;
        public int minutesAgo;
        public String typeId;
        public String typeName;
        public double sum;
        public double balanceBefore;
        public String contractor;
        public String comment;
    }

    /** An offer the app shows (privacy policy, the group's offer to drivers). */
    public static class PublicOffer {
        public int id;
        /** PublicOfferType name. */
        public String type;
        /** 0 = brand-wide, for brandKey. */
        public int groupId;
        public String brandKey;
        public String title;
        public String text;
    }

    /** The data file as a whole. */
    public static class Data {
        /** Host name the app uses for this server (MobileAuthenticationInfo.ServerName). */
        public String serverName;
        public List<Group> groups = new ArrayList<>();
        public List<Driver> drivers = new ArrayList<>();
        public List<Car> cars = new ArrayList<>();
        public List<Tariff> tariffs = new ArrayList<>();
        public List<Order> orders = new ArrayList<>();
        public List<Contact> contacts = new ArrayList<>();
        /** Languages a profile offers (spoken ones, native ones). */
        public List<String> languages = new ArrayList<>();
        public List<String> nativeLanguages = new ArrayList<>();
        public List<PropertySet> carPropertySets = new ArrayList<>();
        public List<PaymentSystem> paymentSystems = new ArrayList<>();
        public List<Bill> bills = new ArrayList<>();
        public List<Payment> payments = new ArrayList<>();
        public List<PublicOffer> publicOffers = new ArrayList<>();
        // ---- auctions
        public List<Auction> auctions = new ArrayList<>();
        /** The addresses the geocoder knows. */
        public List<Place> places = new ArrayList<>();
        // ---- subscriptions, badges, company info, driver filters
        public List<Company> companies = new ArrayList<>();
        public List<Badge> badges = new ArrayList<>();
        public List<Rating> ratings = new ArrayList<>();
        public List<DriverFilter> driverFilters = new ArrayList<>();
        public List<Subscription> subscriptions = new ArrayList<>();
        /** The address cache (WebApiServer's GetAddress). */
        public List<CachedAddress> addresses = new ArrayList<>();
        // ---- photo controls, loyalty cards
        public List<PhotoControl> photoControls = new ArrayList<>();
        public List<LoyaltyCard> loyaltyCards = new ArrayList<>();
        // ---- withdrawal to a card
        public List<PaymentCard> paymentCards = new ArrayList<>();
        // ---- geozones the tariffs' lines name
        public List<District> districts = new ArrayList<>();
    }

    // ---- a geozone (GetDistrictsByIds)
    public static class District {
        public int id;
        public String name;
        /** The polygon's corners as [latitude, longitude] pairs. */
        public double[][] points;
    }

    // ------------------------------------------------------------------ running state records

    /** One command the app sent, with its parameters in readable form. */
    public static class Received {
        public final long time = System.currentTimeMillis();
        public final int driverId;
        public final String command;
        public final String commandId;
        public final Map<String, String> parameters;

        Received(int driverId, String command, String commandId, Map<String, String> parameters) {
            this.driverId = driverId;
            this.command = command;
            this.commandId = commandId;
            this.parameters = parameters;
        }
    }

    public static class SmsCode {
        public final String phone;
        public final String code;
        public final int groupId;
        public final long issued = System.currentTimeMillis();
        public boolean used;

        SmsCode(String phone, String code, int groupId) {
            this.phone = phone;
            this.code = code;
            this.groupId = groupId;
        }
    }

    public static class Session {
        public final int driverId;
        public final int carId;
        public final String deviceId;
        public final String version;
        public final String brand;
        public final long since = System.currentTimeMillis();

        Session(int driverId, int carId, String deviceId, String version, String brand) {
            this.driverId = driverId;
            this.carId = carId;
            this.deviceId = deviceId;
            this.version = version;
            this.brand = brand;
        }
    }

    public static class StatusChange {
        public final long time = System.currentTimeMillis();
        public final int driverId;
        public final String status;

        StatusChange(int driverId, String status) {
            this.driverId = driverId;
            this.status = status;
        }
    }

    public static class GpsPoint {
        public final int driverId;
        public final double latitude;
        public final double longitude;
        public final int speed;
        public final long timeUtcMs;
        public final String gpsStatus;
        public final int accuracyCm;
        public final int azimuth;

        public GpsPoint(int driverId, double latitude, double longitude, int speed, long timeUtcMs, String gpsStatus,
                        int accuracyCm, int azimuth) {
            this.driverId = driverId;
            this.latitude = latitude;
            this.longitude = longitude;
            this.speed = speed;
            this.timeUtcMs = timeUtcMs;
            this.gpsStatus = gpsStatus;
            this.accuracyCm = accuracyCm;
            this.azimuth = azimuth;
        }
    }

    /** A message sent to a driver from the dispatcher side. */
    public static class Message {
        public final int id;
        public final int driverId;
        public final String from;
        public final int fromId;
        public final String type;
        public final String text;
        public final long time = System.currentTimeMillis();

        Message(int id, int driverId, String from, int fromId, String type, String text) {
            this.id = id;
            this.driverId = driverId;
            this.from = from;
            this.fromId = fromId;
            this.type = type;
            this.text = text;
        }
    }

    /** A photo the app sent for a photo control (add_photo_to_photocontrol). */
    public static class PhotoUpload {
        public final long time = System.currentTimeMillis();
        public final int driverId;
        public final int carId;
        public final String type;
        public final int size;

        PhotoUpload(int driverId, int carId, String type, int size) {
            this.driverId = driverId;
            this.carId = carId;
            this.type = type;
            this.size = size;
        }
    }

    /** An invitation link made by get_hashbystring: its hash and the query it stands for. */
    public static class Invitation {
        public final String hash;
        public final int driverId;
        public final Map<String, String> parameters;

        Invitation(String hash, int driverId, Map<String, String> parameters) {
            this.hash = hash;
            this.driverId = driverId;
            this.parameters = parameters;
        }
    }

    // ------------------------------------------------------------------ state

    private final Data data;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, SmsCode> smsCodes = new LinkedHashMap<>();
    private final Map<Integer, Session> sessions = new LinkedHashMap<>();
    private final Map<Integer, Set<String>> devices = new LinkedHashMap<>();
    private final List<Received> received = new ArrayList<>();
    private final List<StatusChange> statusChanges = new ArrayList<>();
    private final List<GpsPoint> gpsPoints = new ArrayList<>();
    private final List<Message> messages = new ArrayList<>();
    private int nextMessageId = 1;
    /** Images the app uploaded (SetImage), by imageKey. */
    private final Map<String, byte[]> images = new LinkedHashMap<>();
    private final Map<Integer, String> firebaseTokens = new LinkedHashMap<>();
    /** A phone a driver asked to change to and must confirm with an SMS code. */
    private final Map<Integer, String> pendingPhones = new LinkedHashMap<>();
    private final List<PhotoUpload> photoUploads = new ArrayList<>();
    private final Map<String, Invitation> invitations = new LinkedHashMap<>();
    /** Offers drivers have read, as "driverId:offerId". */
    private final Set<String> readOffers = new HashSet<>();
    // ---- photo controls asked of drivers ("driverId:photoControlId") and since when
    private final Map<String, Long> openPhotoControls = new LinkedHashMap<>();

    public DispatchState(Data data) {
        this.data = data;
        for (Order order : data.orders) {
            // Relative start times are fixed once, when the data is loaded.
            if (order.startTime == null)
                order.startTime = order.start().toString();
        }
        for (Payment payment : data.payments) {
            if (payment.date == null)
                payment.date = DateTime.now().minusMinutes(payment.minutesAgo).toString(LOCAL_TIME);
        }
        // ---- preliminary subscriptions' relative windows are fixed once, like the orders' start times.
        for (Subscription subscription : data.subscriptions) {
            if (subscription.timeFrom == null && "Preliminary".equals(subscription.type)) {
                DateTime from = DateTime.now().plusMinutes(subscription.startInMinutes).withSecondOfMinute(0);
                subscription.timeFrom = from.toString(SUBSCRIPTION_TIME);
                subscription.timeTo = from.plusMinutes(subscription.durationMinutes).toString(SUBSCRIPTION_TIME);
            }
        }
    }

    public static DispatchState load(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return new DispatchState(new Gson().fromJson(reader, Data.class));
        }
    }

    /** stubs/server/data.json, seen from the repository root or from a module folder below it. */
    public static Path defaultDataFile() {
        Path path = Paths.get("stubs", "server", "data.json");
        return Files.exists(path) ? path : Paths.get("..").resolve(path);
    }

    // ------------------------------------------------------------------ fixed data

    public synchronized String getServerName() {
        return data.serverName;
    }

    public synchronized void setServerName(String serverName) {
        data.serverName = serverName;
    }

    public synchronized Group getGroup(int id) {
        for (Group group : data.groups)
            if (group.id == id)
                return group;
        return null;
    }

    public synchronized List<Group> getGroups() {
        return new ArrayList<>(data.groups);
    }

    public synchronized Driver getDriver(int id) {
        for (Driver driver : data.drivers)
            if (driver.id == id)
                return driver;
        return null;
    }

    public synchronized List<Driver> getDrivers() {
        return new ArrayList<>(data.drivers);
    }

    /** Drivers with this phone (one per group at most); digits are compared, other signs ignored. */
    public synchronized List<Driver> findDriversByPhone(String phone) {
        List<Driver> result = new ArrayList<>();
        String digits = digits(phone);
        for (Driver driver : data.drivers)
            if (!digits.isEmpty() && digits.equals(digits(driver.phone)))
                result.add(driver);
        return result;
    }

    public synchronized Driver findDriverByLicence(String licenceKey) {
        for (Driver driver : data.drivers)
            if (driver.licenceKey != null && driver.licenceKey.equals(licenceKey))
                return driver;
        return null;
    }

    /** A new driver of the group with this phone, without cars, waiting for approval. */
    public synchronized Driver registerDriver(String phone, int groupId) {
        Driver driver = new Driver();
        driver.id = 1;
        for (Driver other : data.drivers)
            driver.id = Math.max(driver.id, other.id + 1);
        driver.phone = digits(phone);
        driver.name = driver.phone;
        driver.groupId = groupId;
        driver.licenceKey = UUID.randomUUID().toString();
        driver.roleStatus = "New";
        driver.carIds = new int[0];
        driver.status = "Free";
        data.drivers.add(driver);
        return driver;
    }

    public synchronized Car getCar(int id) {
        for (Car car : data.cars)
            if (car.id == id)
                return car;
        return null;
    }

    public synchronized Tariff getTariff(int id) {
        for (Tariff tariff : data.tariffs)
            if (tariff.id == id)
                return tariff;
        return null;
    }

    public synchronized Order getOrder(int id) {
        for (Order order : data.orders)
            if (order.id == id)
                return order;
        return null;
    }

    public synchronized List<Order> getOrders() {
        return new ArrayList<>(data.orders);
    }

    /** Orders assigned to the driver that are not finished. */
    public synchronized List<Order> getDriverOrders(int driverId) {
        List<Order> result = new ArrayList<>();
        for (Order order : data.orders)
            if (order.driverId == driverId && !isFinished(order))
                result.add(order);
        return result;
    }

    /** Adds an order; an id of 0 gets the next free one. Returns the order. */
    public synchronized Order addOrder(Order order) {
        if (order.id == 0) {
            order.id = 1;
            for (Order other : data.orders)
                order.id = Math.max(order.id, other.id + 1);
        }
        if (order.startTime == null)
            order.startTime = order.start().toString();
        data.orders.add(order);
        return order;
    }

    public synchronized List<Contact> getContacts(int groupId) {
        List<Contact> result = new ArrayList<>();
        for (Contact contact : data.contacts)
            if (contact.groupId == groupId)
                result.add(contact);
        return result;
    }

    private static boolean isFinished(Order order) {
        return order.status != null && (order.status.startsWith("Done") || order.status.equals("Cancelled"));
    }

    // ------------------------------------------------------------------ SMS codes

    /** Issues a new 4-digit code for the phone; an earlier one can no longer be used. */
    public synchronized SmsCode issueSmsCode(String phone, int groupId) {
        String code = String.format("%04d", random.nextInt(10000));
        SmsCode smsCode = new SmsCode(digits(phone), code, groupId);
        smsCodes.put(smsCode.phone, smsCode);
        return smsCode;
    }

    /** The code last issued for the phone (used or not), or null. */
    public synchronized SmsCode getSmsCode(String phone) {
        return smsCodes.get(digits(phone));
    }

    public synchronized List<SmsCode> getSmsCodes() {
        return new ArrayList<>(smsCodes.values());
    }

    /** Uses up the unused issued code equal to code; null when there is none. */
    public synchronized SmsCode redeemSmsCode(String code) {
        for (SmsCode smsCode : smsCodes.values()) {
            if (!smsCode.used && smsCode.code.equals(code)) {
                smsCode.used = true;
                return smsCode;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ sessions, what the app sent

    public synchronized Session openSession(int driverId, int carId, String deviceId, String version, String brand) {
        Session session = new Session(driverId, carId, deviceId, version, brand);
        sessions.put(driverId, session);
        devices.computeIfAbsent(driverId, id -> new LinkedHashSet<>()).add(deviceId);
        return session;
    }

    /** The phones the driver has worked from (CheckSession2), until removed from one. */
    public synchronized Set<String> getDevices(int driverId) {
        return new LinkedHashSet<>(devices.getOrDefault(driverId, Collections.emptySet()));
    }

    /** The driver is removed from the phone: it is no longer theirs, nor pushed to. */
    public synchronized void removeDevice(int driverId, String deviceId) {
        Set<String> own = devices.get(driverId);
        if (own != null)
            own.remove(deviceId);
        firebaseTokens.remove(driverId);
    }

    public synchronized void closeSession(int driverId) {
        sessions.remove(driverId);
    }

    public synchronized Session getSession(int driverId) {
        return sessions.get(driverId);
    }

    public synchronized List<Session> getSessions() {
        return new ArrayList<>(sessions.values());
    }

    public synchronized void addReceived(int driverId, String command, String commandId, Map<String, String> parameters) {
        received.add(new Received(driverId, command, commandId, Collections.unmodifiableMap(parameters)));
    }

    /** What the app sent, oldest first; command null = all commands. */
    public synchronized List<Received> getReceived(String command) {
        List<Received> result = new ArrayList<>();
        for (Received item : received)
            if (command == null || item.command.equals(command))
                result.add(item);
        return result;
    }

    /** Sets the driver's status and records the change. */
    public synchronized void setDriverStatus(int driverId, String status) {
        Driver driver = getDriver(driverId);
        if (driver != null)
            driver.status = status;
        statusChanges.add(new StatusChange(driverId, status));
    }

    public synchronized List<StatusChange> getStatusChanges() {
        return new ArrayList<>(statusChanges);
    }

    public synchronized void addGpsPoint(GpsPoint point) {
        gpsPoints.add(point);
    }

    public synchronized List<GpsPoint> getGpsPoints() {
        return new ArrayList<>(gpsPoints);
    }

    public synchronized Message addMessage(int driverId, String from, int fromId, String type, String text) {
        Message message = new Message(nextMessageId++, driverId, from, fromId, type, text);
        messages.add(message);
        return message;
    }

    public synchronized List<Message> getMessages() {
        return new ArrayList<>(messages);
    }

    // ------------------------------------------------------------------ web API

    /** Points every group of this server at the web API and the new API at this base URL. */
    public synchronized void setWebApiUrl(String url) {
        for (Group group : data.groups) {
            if (group.server == null) {
                group.webApiUrl = url;
                group.apiUrl = url;
            }
        }
    }

    /** A new car with the next free id (not yet any driver's). */
    public synchronized Car addCar(String number) {
        Car car = new Car();
        car.id = 1;
        for (Car other : data.cars)
            car.id = Math.max(car.id, other.id + 1);
        car.number = number;
        data.cars.add(car);
        return car;
    }

    public synchronized List<String> getLanguages() {
        return new ArrayList<>(data.languages);
    }

    public synchronized List<String> getNativeLanguages() {
        return new ArrayList<>(data.nativeLanguages);
    }

    public synchronized PropertySet getCarPropertySet(int id) {
        for (PropertySet set : data.carPropertySets)
            if (set.id == id)
                return set;
        return null;
    }

    public synchronized List<PaymentSystem> getPaymentSystems() {
        return new ArrayList<>(data.paymentSystems);
    }

    public synchronized List<Bill> getBills() {
        return new ArrayList<>(data.bills);
    }

    /** Adds the bill under the next free numeric id. */
    public synchronized Bill addBill(Bill bill) {
        int id = 1;
        for (Bill other : data.bills)
            id = Math.max(id, Integer.parseInt(other.id) + 1);
        bill.id = String.valueOf(id);
        data.bills.add(bill);
        return bill;
    }

    public synchronized List<Payment> getPayments() {
        return new ArrayList<>(data.payments);
    }

    /** Changes the driver's balance by sum and records it. */
    public synchronized Payment addPayment(Driver driver, String typeId, String typeName, double sum, String comment) {
        Payment payment = new Payment();
        payment.driverId = driver.id;
        payment.date = DateTime.now().toString(LOCAL_TIME);
        payment.typeId = typeId;
        payment.typeName = typeName;
        payment.sum = sum;
        payment.balanceBefore = driver.balance;
        payment.comment = comment;
        driver.balance += sum;
        data.payments.add(payment);
        return payment;
    }

    public synchronized List<PublicOffer> getPublicOffers() {
        return new ArrayList<>(data.publicOffers);
    }

    public synchronized void markOfferRead(int driverId, int offerId) {
        readOffers.add(driverId + ":" + offerId);
    }

    public synchronized boolean isOfferRead(int driverId, int offerId) {
        return readOffers.contains(driverId + ":" + offerId);
    }

    public synchronized void setImage(String imageKey, byte[] image) {
        images.put(imageKey, image);
    }

    public synchronized byte[] getImage(String imageKey) {
        return images.get(imageKey);
    }

    public synchronized void setFirebaseToken(int driverId, String token) {
        firebaseTokens.put(driverId, token);
    }

    public synchronized String getFirebaseToken(int driverId) {
        return firebaseTokens.get(driverId);
    }

    public synchronized void setPendingPhone(int driverId, String phone) {
        pendingPhones.put(driverId, phone);
    }

    public synchronized String getPendingPhone(int driverId) {
        return pendingPhones.get(driverId);
    }

    public synchronized void addPhotoUpload(int driverId, int carId, String type, int size) {
        photoUploads.add(new PhotoUpload(driverId, carId, type, size));
    }

    public synchronized List<PhotoUpload> getPhotoUploads() {
        return new ArrayList<>(photoUploads);
    }

    public synchronized void addInvitation(String hash, int driverId, Map<String, String> parameters) {
        invitations.put(hash, new Invitation(hash, driverId, Collections.unmodifiableMap(parameters)));
    }

    public synchronized Invitation getInvitation(String hash) {
        return invitations.get(hash);
    }

    // ---- chat (conversations per contact, statuses, removal, messages to a role), calls to
    // the customer, the SMS the server asks the driver to send

    /** A message the driver wrote to a contact (SendMessage, or SendMessageForRoule to its role). */
    public static class DriverMessage {
        public final int id;
        public final int driverId;
        public final int contactId;
        /** The role it was written to; null for a message to the contact itself. */
        public final String role;
        public final String text;
        public final long time = System.currentTimeMillis();

        DriverMessage(int id, int driverId, int contactId, String role, String text) {
            this.id = id;
            this.driverId = driverId;
            this.contactId = contactId;
            this.role = role;
            this.text = text;
        }
    }

    /** A call the driver made to a customer or asked the PBX to make. */
    public static class Call {
        public final long time = System.currentTimeMillis();
        public final int driverId;
        public final String phone;
        /** The order it concerns; -1 when the app does not say. */
        public final int orderId;
        public final boolean pbx;
        /** For a call through the phone's dialer: seconds, and its start and end (ISO-8601). */
        public final int durationSeconds;
        public final String start;
        public final String end;

        Call(int driverId, String phone, int orderId, boolean pbx, int durationSeconds, String start, String end) {
            this.driverId = driverId;
            this.phone = phone;
            this.orderId = orderId;
            this.pbx = pbx;
            this.durationSeconds = durationSeconds;
            this.start = start;
            this.end = end;
        }
    }

    /**
     * An SMS to a customer: one the server asks the driver to send from the phone
     * (TrySendMessageByPhone; delivered says what the app reported), or one the server's gateway
     * sent when the driver agreed (SendMessageToCustomer; byServer).
     */
    public static class CustomerSms {
        public final int id;
        public final int driverId;
        public final int orderId;
        public final String phone;
        public final String text;
        public final String type;
        public final boolean byServer;
        /** null until the app reports. */
        public Boolean delivered;

        CustomerSms(int id, int driverId, int orderId, String phone, String text, String type, boolean byServer) {
            this.id = id;
            this.driverId = driverId;
            this.orderId = orderId;
            this.phone = phone;
            this.text = text;
            this.type = type;
            this.byServer = byServer;
        }
    }

    private static final List<String> MESSAGE_STATUSES = java.util.Arrays.asList("Unknown", "Received", "Read");

    private final List<DriverMessage> driverMessages = new ArrayList<>();
    /** What the driver's app reported for the messages sent to it (MessageStatus name), by id. */
    private final Map<Integer, String> messageStatuses = new LinkedHashMap<>();
    private final List<Call> calls = new ArrayList<>();
    /** The orders the driver said a call concerns (NotifyCallOrder), oldest first. */
    private final List<Integer> calledOrders = new ArrayList<>();
    private final List<CustomerSms> customerSms = new ArrayList<>();
    private int nextSmsId = 1;
    /** The order whose customer the server offered to message (OfferSendMessageToCustomer), by driver. */
    private final Map<Integer, Integer> customerMessageOffers = new LinkedHashMap<>();

    /** The driver writes to the contact (or, with a role, to the contact as one holding it). */
    public synchronized DriverMessage addDriverMessage(int driverId, int contactId, String role, String text) {
        DriverMessage message = new DriverMessage(nextMessageId++, driverId, contactId, role, text);
        driverMessages.add(message);
        return message;
    }

    public synchronized List<DriverMessage> getDriverMessages() {
        return new ArrayList<>(driverMessages);
    }

    /** The contacts of the group that hold the role. */
    public synchronized List<Contact> getContactsWithRole(int groupId, String role) {
        List<Contact> result = new ArrayList<>();
        for (Contact contact : getContacts(groupId))
            if (role.equals(contact.role))
                result.add(contact);
        return result;
    }

    /**
     * The app's status for a message sent to the driver. A status never goes back (a late
     * Received does not undo Read). False for a message the driver was not sent.
     */
    public synchronized boolean setMessageStatus(int driverId, int messageId, String status) {
        for (Message message : messages) {
            if (message.id == messageId && message.driverId == driverId) {
                String before = messageStatuses.getOrDefault(messageId, "Unknown");
                if (MESSAGE_STATUSES.indexOf(status) > MESSAGE_STATUSES.indexOf(before))
                    messageStatuses.put(messageId, status);
                return true;
            }
        }
        return false;
    }

    /** Unknown until the app reports. */
    public synchronized String getMessageStatus(int messageId) {
        return messageStatuses.getOrDefault(messageId, "Unknown");
    }

    /**
     * Removes a message of the conversation between the driver and the contact, either way;
     * messageId -1 removes the whole conversation. Returns how many were removed.
     */
    public synchronized int removeMessages(int driverId, int contactId, int messageId) {
        int before = messages.size() + driverMessages.size();
        messages.removeIf(m -> m.driverId == driverId && m.fromId == contactId && (messageId == -1 || m.id == messageId));
        driverMessages.removeIf(m -> m.driverId == driverId && m.contactId == contactId && (messageId == -1 || m.id == messageId));
        return before - messages.size() - driverMessages.size();
    }

    /** The driver's unfinished order whose customer has this phone (digits compared), or null. */
    public synchronized Order findDriverOrderByCustomerPhone(int driverId, String phone) {
        for (Order order : getDriverOrders(driverId))
            if (order.customers != null)
                for (Customer customer : order.customers)
                    if (!digits(phone).isEmpty() && digits(phone).equals(digits(customer.phone)))
                        return order;
        return null;
    }

    public synchronized void addCall(int driverId, String phone, int orderId, boolean pbx, int durationSeconds, String start, String end) {
        calls.add(new Call(driverId, phone, orderId, pbx, durationSeconds, start, end));
    }

    public synchronized List<Call> getCalls() {
        return new ArrayList<>(calls);
    }

    public synchronized void addCalledOrder(int orderId) {
        calledOrders.add(orderId);
    }

    public synchronized List<Integer> getCalledOrders() {
        return new ArrayList<>(calledOrders);
    }

    /** An SMS to the first customer of the order, with the next id. */
    public synchronized CustomerSms addCustomerSms(int driverId, Order order, String text, String type, boolean byServer) {
        CustomerSms sms = new CustomerSms(nextSmsId++, driverId, order.id, order.customers[0].phone, text, type, byServer);
        customerSms.add(sms);
        return sms;
    }

    public synchronized CustomerSms getCustomerSms(int driverId, int id) {
        for (CustomerSms sms : customerSms)
            if (sms.id == id && sms.driverId == driverId)
                return sms;
        return null;
    }

    public synchronized List<CustomerSms> getCustomerSmsList() {
        return new ArrayList<>(customerSms);
    }

    public synchronized void offerCustomerMessage(int driverId, int orderId) {
        customerMessageOffers.put(driverId, orderId);
    }

    /** The order of the offer made to the driver, which is used up; null when there is none. */
    public synchronized Integer takeCustomerMessageOffer(int driverId) {
        return customerMessageOffers.remove(driverId);
    }

    // ---- photo controls and loyalty cards

    /** A photo control the dispatcher asks a driver of its group to pass (NeedPhotoControl). */
    public static class PhotoControl {
        public int id;
        public int groupId;
        /** PhotoControlInfo.RequestType: Mandatory or Optional. */
        public String requestType;
        public String message;
        public PhotoRequest[] images = new PhotoRequest[0];
    }

    /** One photo a control asks for: its type (sent back with the photo) and what to shoot. */
    public static class PhotoRequest {
        public String type;
        public String description;
    }

    /** A card of the brand's loyalty service, kept for a device (its serial) in a group. */
    public static class LoyaltyCard {
        public int groupId;
        public String device;
        public String code;
        public String head;
        public String body;
    }

    public synchronized PhotoControl getPhotoControl(int id) {
        for (PhotoControl control : data.photoControls)
            if (control.id == id)
                return control;
        return null;
    }

    /** Asks the driver to pass the control; it must be one of the driver's group. */
    public synchronized PhotoControl openPhotoControl(int driverId, int id) {
        PhotoControl control = getPhotoControl(id);
        Driver driver = getDriver(driverId);
        if (control == null || driver == null || control.groupId != driver.groupId)
            throw new IllegalArgumentException("No photo control " + id + " for driver " + driverId);
        openPhotoControls.put(driverId + ":" + id, System.currentTimeMillis());
        return control;
    }

    /** Withdraws the control from the driver; false when it was not asked of the driver. */
    public synchronized boolean closePhotoControl(int driverId, int id) {
        return openPhotoControls.remove(driverId + ":" + id) != null;
    }

    /** The control is asked of the driver and every photo it asks for has come since. */
    public synchronized boolean isPhotoControlPassed(int driverId, int id) {
        Long since = openPhotoControls.get(driverId + ":" + id);
        if (since == null)
            return false;
        for (PhotoRequest request : getPhotoControl(id).images) {
            boolean sent = false;
            for (PhotoUpload upload : photoUploads)
                sent |= upload.driverId == driverId && upload.type.equals(request.type) && upload.time >= since;
            if (!sent)
                return false;
        }
        return true;
    }

    /** The card of the device in the group of the driver who has this phone, or null. */
    public synchronized LoyaltyCard findLoyaltyCard(String phone, String device) {
        for (LoyaltyCard card : data.loyaltyCards)
            for (Driver driver : findDriversByPhone(phone))
                if (driver.groupId == card.groupId && card.device.equals(device))
                    return card;
        return null;
    }

    // ---- subscriptions, badge, charter contract, partner program, driver filter, company info

    /** How subscriptions keep their preliminary windows (the app's own format). */
    public static final String SUBSCRIPTION_TIME = "dd.MM.yyyy HH:mm";

    /** What a group tells its drivers about itself (one per group). */
    public static class Company {
        public int groupId;
        public String legalName;
        public String address;
        public String managerPhone;
        /** The partner program's line on the orders page (Initialize); null = no program. */
        public String partnerProgramText;
        /** What the optimal tariff is (Initialize). */
        public String optimalTariffInfo;
        /** The agency that licenses its drivers (the badge). */
        public String controlAgencyName;
        public String controlAgencyAddress;
        public String controlAgencyPhones;
        /** Extra links of the app's menu (get_driver_app_menu_items); url is relative to the API. */
        public MenuItem[] menuItems = new MenuItem[0];
    }

    public static class MenuItem {
        public String name;
        public String url;
        public String icon;
    }

    /** The badge's own part; names come from the profile, the rest from the group. */
    public static class Badge {
        public int driverId;
        public String middleName;
        /** JPEG bytes, Base64 (SetPhoto); null = none. */
        public String photo;
    }

    public static class Rating {
        public int driverId;
        public double mark;
        public int markCount;
        /** Hex colours without '#'; null hides the line. */
        public String orderTakingColor;
        public String executionColor;
    }

    /** The order filter a driver keeps on the server (MobileDriverFilter). */
    public static class DriverFilter {
        public int driverId;
        public int id;
        /** The driver may edit it (MakeDriverEditFilter). */
        public boolean editable;
        /** The largest withholding, percent. */
        public int maxPercent;
        public int minimumSeatCount;
        public boolean ownGroupOnly;
        /** MobileOrderPaymentType name: All, Cash or Cashless. */
        public String paymentType = "All";
        /** From the driver's last GPS point to the order's start, km; null = any. */
        public Integer maxDistanceToOrder;
        /** By TariffType name (All, City, Intercity, Transfer, Rent): [minimal cost, km included, cost of a further km]. */
        public Map<String, int[]> costs = new LinkedHashMap<>();
    }

    /** An order subscription ("robot") of a driver (MobileDriverSubscriptionForOrder). */
    public static class Subscription {
        public int id;
        public int driverId;
        /** DriverSubscriptionForOrderType name: Rush or Preliminary. */
        public String type;
        public boolean turnedOn;
        public boolean ownGroupOnly;
        /** DriverSubscriptionForOrderSourceSystem name: All or Sedi. */
        public String sourceSystem = "All";
        /** Where orders start ("" = where the driver is) and within what radius, km. */
        public String addressFrom = "";
        public double[] from;
        public Double radius;
        /** Where they go ("" = anywhere) and within what radius, km. */
        public String addressTo = "";
        public double[] to;
        public Double destinationRadius;
        /** Preliminary: the window (SUBSCRIPTION_TIME), or startInMinutes/durationMinutes from the load. */
        public String timeFrom;
        public String timeTo;
        public int startInMinutes;
        public int durationMinutes;
        /** Rush: orders that start within this many minutes. */
        public int minutesToOrder;
        public int minCost;
        public int kmIncluded;
        public int kmCost;
        public int minuteCost;
        /** The largest withholding, a fraction (0.15 = 15 %). */
        public double maxPercent;
    }

    public synchronized Company getCompany(int groupId) {
        for (Company company : data.companies)
            if (company.groupId == groupId)
                return company;
        return null;
    }

    /** The group whose API key (GetGroupApiKey) this is, or null. */
    public synchronized Group findGroupByApiKey(String apiKey) {
        for (Group group : data.groups)
            if (group.apiKey != null && group.apiKey.equals(apiKey))
                return group;
        return null;
    }

    /** The driver's badge data; a new one when the data file has none. */
    public synchronized Badge getBadge(int driverId) {
        for (Badge badge : data.badges)
            if (badge.driverId == driverId)
                return badge;
        Badge badge = new Badge();
        badge.driverId = driverId;
        data.badges.add(badge);
        return badge;
    }

    public synchronized void setBadgePhoto(int driverId, byte[] photo) {
        if (photo == null || photo.length == 0)
            throw new IllegalArgumentException("The photo is empty");
        getBadge(driverId).photo = java.util.Base64.getEncoder().encodeToString(photo);
    }

    /** The driver's rating; a new empty one when the data file has none. */
    public synchronized Rating getRating(int driverId) {
        for (Rating rating : data.ratings)
            if (rating.driverId == driverId)
                return rating;
        Rating rating = new Rating();
        rating.driverId = driverId;
        data.ratings.add(rating);
        return rating;
    }

    /**
     * The driver's choice about the optimal tariff (ChangeOptimalTariffSettings, the filter's
     * DisallowOptimalTariff): Off or On; refused while the group has none (Disabled).
     */
    public synchronized void setOptimalTariff(int driverId, boolean disallow) {
        Driver driver = getDriver(driverId);
        if (driver.optimalTariff == null || driver.optimalTariff.equals("Disabled"))
            throw new IllegalStateException("The optimal tariff is not used in your group");
        driver.optimalTariff = disallow ? "Off" : "On";
    }

    public synchronized DriverFilter getDriverFilter(int driverId) {
        for (DriverFilter filter : data.driverFilters)
            if (filter.driverId == driverId)
                return filter;
        return null;
    }

    /** Replaces the driver's filter when the driver may edit it; false otherwise. */
    public synchronized boolean saveDriverFilter(DriverFilter filter) {
        DriverFilter old = getDriverFilter(filter.driverId);
        if (old == null || !old.editable)
            return false;
        filter.id = old.id;
        filter.editable = true;
        data.driverFilters.set(data.driverFilters.indexOf(old), filter);
        return true;
    }

    /**
     * Whether the driver's filter lets the order be offered to them: own group only, the payment
     * type, the largest distance from the driver's last GPS point to the order's start (no point,
     * no check), and the cost: at least the All group's minimal cost plus each kilometre beyond
     * the included ones at its kilometre cost. A driver without a filter takes every order. The
     * other fields (withholding percent, seats, the other tariff groups) have nothing in the
     * stand-in's orders to be compared with.
     */
    public synchronized boolean passesDriverFilter(int driverId, Order order) {
        DriverFilter filter = getDriverFilter(driverId);
        if (filter == null)
            return true;
        if (filter.ownGroupOnly && getDriver(driverId).groupId != order.groupId)
            return false;
        if (("Cash".equals(filter.paymentType) && order.cashless) || ("Cashless".equals(filter.paymentType) && !order.cashless))
            return false;
        GpsPoint last = null;
        for (GpsPoint point : gpsPoints)
            if (point.driverId == driverId)
                last = point;
        // (200, 200) is the app's "no position": no known position, as with no point at all.
        if (last != null && last.latitude == 200 && last.longitude == 200)
            last = null;
        if (filter.maxDistanceToOrder != null && filter.maxDistanceToOrder > 0 && last != null && order.route != null
                && order.route.length > 0
                && kilometres(last.latitude, last.longitude, order.route[0][0], order.route[0][1]) > filter.maxDistanceToOrder)
            return false;
        int[] all = filter.costs.get("All");
        return all == null || order.cost >= all[0] + Math.max(0, order.distance - all[1]) * all[2];
    }

    private static double kilometres(double latitude1, double longitude1, double latitude2, double longitude2) {
        double dLat = Math.toRadians(latitude2 - latitude1);
        double dLon = Math.toRadians(longitude2 - longitude1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(latitude1)) * Math.cos(Math.toRadians(latitude2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The driver's subscriptions, rush first. */
    public synchronized List<Subscription> getSubscriptions(int driverId) {
        List<Subscription> result = new ArrayList<>();
        for (Subscription subscription : data.subscriptions)
            if (subscription.driverId == driverId)
                result.add(subscription);
        result.sort(java.util.Comparator.comparing((Subscription subscription) -> !"Rush".equals(subscription.type)));
        return result;
    }

    /**
     * Creates (id 0 or below) or replaces one of the driver's subscriptions. A driver keeps one
     * rush subscription; its minutes and radius must be above 0. A preliminary one must start
     * before it ends, have a radius above 0 and, when on, not cross another one that is on.
     * Returns the subscription with its id.
     */
    public synchronized Subscription saveSubscription(Subscription subscription) {
        Subscription old = null;
        if (subscription.id > 0) {
            for (Subscription existing : data.subscriptions)
                if (existing.id == subscription.id && existing.driverId == subscription.driverId)
                    old = existing;
            if (old == null)
                throw new IllegalArgumentException("No subscription " + subscription.id);
        }
        if (subscription.radius == null || subscription.radius <= 0)
            throw new IllegalArgumentException("The radius must be above 0");
        if ("Rush".equals(subscription.type)) {
            if (subscription.minutesToOrder <= 0)
                throw new IllegalArgumentException("The minutes to the order must be above 0");
            for (Subscription other : getSubscriptions(subscription.driverId))
                if (other != old && "Rush".equals(other.type))
                    throw new IllegalArgumentException("The driver already has a rush subscription");
        } else if ("Preliminary".equals(subscription.type)) {
            DateTime from = subscriptionTime(subscription.timeFrom);
            DateTime to = subscriptionTime(subscription.timeTo);
            if (!from.isBefore(to))
                throw new IllegalArgumentException("The subscription ends before it starts");
            for (Subscription other : getSubscriptions(subscription.driverId))
                if (subscription.turnedOn && other != old && other.turnedOn && "Preliminary".equals(other.type)
                        && from.isBefore(subscriptionTime(other.timeTo)) && subscriptionTime(other.timeFrom).isBefore(to))
                    throw new IllegalArgumentException("The subscription crosses subscription " + other.id
                            + " (" + other.timeFrom + " - " + other.timeTo + ")");
        } else {
            throw new IllegalArgumentException("Unknown subscription type " + subscription.type);
        }
        if (old != null) {
            data.subscriptions.set(data.subscriptions.indexOf(old), subscription);
        } else {
            subscription.id = 1;
            for (Subscription other : data.subscriptions)
                subscription.id = Math.max(subscription.id, other.id + 1);
            data.subscriptions.add(subscription);
        }
        return subscription;
    }

    private static DateTime subscriptionTime(String time) {
        try {
            return org.joda.time.format.DateTimeFormat.forPattern(SUBSCRIPTION_TIME).parseDateTime(time);
        } catch (IllegalArgumentException | NullPointerException ex) {
            throw new IllegalArgumentException("Wrong time " + time);
        }
    }

    // ---- the new API's host name and the address cache new preliminary subscriptions are checked in

    /** Names the new API (SeDiApiUrl) of every group of this server by a bare host name, as the operator does. */
    public synchronized void setApiHost(String host) {
        for (Group group : data.groups)
            if (group.server == null)
                group.apiUrl = host;
    }

    /** An address the operator's address cache knows (GetAddress), with its place. */
    public static class CachedAddress {
        public String country;
        public int cityId;
        public String city;
        public String street;
        public String house;
        public double latitude;
        public double longitude;
    }

    /** The cached addresses whose city, street and house hold every word of the search text, case ignored. */
    public synchronized List<CachedAddress> findAddresses(String searchText) {
        List<CachedAddress> result = new ArrayList<>();
        for (CachedAddress address : data.addresses) {
            String text = (address.city + ", " + address.street + ", " + address.house).toLowerCase(java.util.Locale.ROOT);
            boolean found = true;
            for (String word : searchText.toLowerCase(java.util.Locale.ROOT).trim().split("[\\s,]+"))
                found &= text.contains(word);
            if (found)
                result.add(address);
        }
        return result;
    }

    // ---- the driver's orders, their statuses, completion and registration

    /** A status an order went through, in the order it happened. */
    public static class OrderStatusChange {
        public final long time = System.currentTimeMillis();
        public final int orderId;
        public final int driverId;
        public final String status;

        OrderStatusChange(int orderId, int driverId, String status) {
            this.orderId = orderId;
            this.driverId = driverId;
            this.status = status;
        }
    }

    private final List<OrderStatusChange> orderStatusChanges = new ArrayList<>();

    /** The driver's unfinished order with this id, or null when it is not (or no longer) theirs. */
    public synchronized Order getDriverOrder(int driverId, int orderId) {
        Order order = getOrder(orderId);
        return order != null && order.driverId == driverId && !isFinished(order) ? order : null;
    }

    /** Sets the order's status (an OrderStatus name) and records it. */
    public synchronized void setOrderStatus(Order order, String status) {
        order.status = status;
        orderStatusChanges.add(new OrderStatusChange(order.id, order.driverId, status));
    }

    public synchronized List<OrderStatusChange> getOrderStatusChanges() {
        return new ArrayList<>(orderStatusChanges);
    }

    /** The order becomes the driver's active one, with the driver's status (a ClientStatus name). */
    public synchronized void assignOrder(Order order, int driverId, String orderStatus, String driverStatus) {
        if (order.driverId != 0 && order.driverId != driverId)
            unassignOrder(order);
        order.driverId = driverId;
        order.read = false;
        setOrderStatus(order, orderStatus);
        getDriver(driverId).activeOrderId = order.id;
        setDriverStatus(driverId, driverStatus);
    }

    /** The order leaves its driver (refused, or given to another) and waits for a driver again. */
    public synchronized void unassignOrder(Order order) {
        Driver driver = getDriver(order.driverId);
        if (driver != null && driver.activeOrderId == order.id) {
            driver.activeOrderId = 0;
            setDriverStatus(driver.id, "Free");
        }
        order.driverId = 0;
        order.cardPayment = null;
        setOrderStatus(order, "New");
    }

    /** The driver refuses the order: the fine the order names is charged, and the order is free again. */
    public synchronized void refuseOrder(Order order) {
        Driver driver = getDriver(order.driverId);
        if (order.refusalFine > 0)
            addPayment(driver, "fine", "Refusal fine", -order.refusalFine, "Order " + order.id);
        unassignOrder(order);
    }

    /** The driver completes the order for cost: done, the group's commission charged, the driver free. */
    public synchronized void completeOrder(Order order, double cost, String manner, String reason) {
        Driver driver = getDriver(order.driverId);
        order.paidCost = cost;
        order.paymentManner = manner;
        order.costChangeReason = reason;
        setOrderStatus(order, "DoneOk");
        Group group = getGroup(order.groupId);
        if (group != null && group.commissionPercent > 0)
            addPayment(driver, "commission", "Commission", -Math.round(cost * group.commissionPercent) / 100.0, "Order " + order.id);
        if (driver.activeOrderId == order.id)
            driver.activeOrderId = 0;
        setDriverStatus(driver.id, "Free");
    }

    /** The status the driver had before the alarm they are in now (Free when none). */
    public synchronized String getStatusBeforeAlarm(int driverId) {
        boolean alarm = false;
        for (int i = statusChanges.size() - 1; i >= 0; i--) {
            StatusChange change = statusChanges.get(i);
            if (change.driverId != driverId)
                continue;
            if (change.status.equals("Alarm"))
                alarm = true;
            else if (alarm)
                return change.status;
            else
                return "Free";
        }
        return "Free";
    }

    /**
     * An order the driver registered for a customer at a place: theirs at once, active, with the
     * group's default tariff and the given OrderStatus name.
     */
    public synchronized Order registerOrder(Driver driver, String customerName, String customerPhone,
                                            double latitude, double longitude, String orderStatus) {
        Order order = new Order();
        order.groupId = driver.groupId;
        order.type = "Rush";
        order.startTime = DateTime.now().toString();
        order.from = String.format(java.util.Locale.ROOT, "%.6f, %.6f", latitude, longitude);
        order.comment = "";
        order.services = "";
        Group group = getGroup(driver.groupId);
        order.tariffId = group != null ? group.defaultTariffId : 0;
        order.route = new double[][]{{latitude, longitude}};
        Customer customer = new Customer();
        customer.name = customerName;
        customer.phone = customerPhone;
        order.customers = new Customer[]{customer};
        addOrder(order);
        assignOrder(order, driver.id, orderStatus, orderStatus.equals("Execute") ? "Work" : orderStatus);
        return order;
    }

    // ---- balance, bills, cards for withdrawal

    /** What a group's drivers may withdraw to a card (MobileMoneyWithdrawalSettings). */
    public static class Withdrawal {
        public double minAllowedRemain;
        public double minAllowedSum;
        public double minAllowedCommission;
        public double commissionPercent;
    }

    /** A driver's bank card; type is a PaymentCardType name. */
    public static class PaymentCard {
        public int id;
        public int driverId;
        public String number;
        public String type;
    }

    /** Drivers who asked to add a card (AddCardForWithdrawal) that the bank has not bound yet. */
    private final Set<Integer> cardRequests = new HashSet<>();

    public synchronized Bill getBill(String id) {
        for (Bill bill : data.bills)
            if (bill.id.equals(id))
                return bill;
        return null;
    }

    /** Invoiced and not past its DateLife. */
    public synchronized boolean isOpen(Bill bill) {
        return bill.status.equals("invoiced")
                && org.joda.time.LocalDateTime.now().isBefore(org.joda.time.LocalDateTime.parse(bill.dateLife));
    }

    /**
     * Closes an open bill with the status (paid, rejected, cancelled); a paid one tops up the
     * driver's balance by its sum. False when the bill is not open.
     */
    public synchronized boolean closeBill(Bill bill, String status) {
        if (!isOpen(bill))
            return false;
        bill.status = status;
        if (status.equals("paid"))
            addPayment(getDriver(bill.driverId), "bill", "Balance top-up", bill.sum, "Bill " + bill.id);
        return true;
    }

    public synchronized List<PaymentCard> getPaymentCards(int driverId) {
        List<PaymentCard> result = new ArrayList<>();
        for (PaymentCard card : data.paymentCards)
            if (card.driverId == driverId)
                result.add(card);
        return result;
    }

    /** The driver asked the bank to bind a card. */
    public synchronized void requestCard(int driverId) {
        cardRequests.add(driverId);
    }

    /** The bank binds the card the driver asked for; null when the driver asked for none. */
    public synchronized PaymentCard bindCard(int driverId, String number, String type) {
        if (!cardRequests.remove(driverId))
            return null;
        PaymentCard card = new PaymentCard();
        card.id = 1;
        for (PaymentCard other : data.paymentCards)
            card.id = Math.max(card.id, other.id + 1);
        card.driverId = driverId;
        card.number = number;
        card.type = type;
        data.paymentCards.add(card);
        return card;
    }

    public synchronized boolean removePaymentCard(int driverId, int cardId) {
        return data.paymentCards.removeIf(card -> card.id == cardId && card.driverId == driverId);
    }

    // ---- geozones, the order's special services

    /** The known geozones among ids, in the order asked. */
    public synchronized List<District> getDistricts(int[] ids) {
        List<District> result = new ArrayList<>();
        for (int id : ids)
            for (District district : data.districts)
                if (district.id == id)
                    result.add(district);
        return result;
    }

    /** The order takes these special services of its tariff (ServiceNames), and no others. */
    public synchronized void selectSpecialServices(Order order, List<String> serviceNames) {
        Tariff tariff = getTariff(order.tariffId);
        List<String> names = new ArrayList<>();
        for (String serviceName : serviceNames) {
            SpecialService service = null;
            if (tariff != null && tariff.specialServices != null)
                for (SpecialService offered : tariff.specialServices)
                    if (offered.serviceName.equalsIgnoreCase(serviceName))
                        service = offered;
            if (service == null)
                throw new IllegalArgumentException("Order " + order.id + " has no service " + serviceName);
            names.add(service.name);
        }
        order.specialServices = new ArrayList<>(serviceNames);
        order.services = String.join(", ", names);
    }

    static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("\\D", "");
    }

    // ------------------------------------------------------------------ exchange orders and auctions

    /**
     * An auction for an order. BiddingUp: drivers bid what the group keeps, in percent (higher is
     * better), or with driverCostPart their own part of the cost (lower is better). BiddingDown: the
     * customer's tender, drivers offer a price (lower is better).
     */
    public static class Auction {
        public int id;
        public int orderId;
        /** AuctionType name. */
        public String type;
        /** How long it runs from when it opens (the data file's load, or POST /auctions). */
        public int seconds;
        public double recommendedValue;
        public int minCorrectionPercent;
        public int maxCorrectionPercent;
        public boolean driverCostPart;
        public long openedAt = System.currentTimeMillis();
        /** Ended by the dispatcher: awarded to winnerId, or withdrawn (0). */
        public boolean closed;
        public int winnerId;
        public List<Bid> bids = new ArrayList<>();

        public int secondsLeft() {
            return (int) Math.max(0, seconds - (System.currentTimeMillis() - openedAt) / 1000);
        }

        public boolean isOpen() {
            return !closed && secondsLeft() > 0;
        }

        /** Bids in percent: the higher the better; sums: the lower the better. */
        public boolean inPercents() {
            return "BiddingUp".equals(type) && !driverCostPart;
        }

        public Bid best() {
            Bid best = null;
            for (Bid bid : bids)
                if (best == null || (inPercents() ? bid.value > best.value : bid.value < best.value))
                    best = bid;
            return best;
        }
    }

    public static class Bid {
        public final long time = System.currentTimeMillis();
        public final int driverId;
        public final double value;
        /** AuctionUnit name. */
        public final String unit;

        Bid(int driverId, double value, String unit) {
            this.driverId = driverId;
            this.value = value;
            this.unit = unit;
        }
    }

    /** A driver's act on an order: an offer refused, a row hidden, or a percent offered (value). */
    public static class DriverOrder {
        public final long time = System.currentTimeMillis();
        public final int driverId;
        public final int orderId;
        public final int value;

        DriverOrder(int driverId, int orderId, int value) {
            this.driverId = driverId;
            this.orderId = orderId;
            this.value = value;
        }
    }

    private final List<DriverOrder> refusals = new ArrayList<>();
    private final List<DriverOrder> hiddenOrders = new ArrayList<>();
    private final List<DriverOrder> orderOffers = new ArrayList<>();
    /** The display filter each driver last sent (SendDriverFilter), by parameter name. */
    private final Map<Integer, Map<String, String>> displayFilters = new LinkedHashMap<>();

    /** New and nobody's: it can still be taken. */
    public static boolean isOpen(Order order) {
        return order != null && order.driverId == 0 && "New".equals(order.status);
    }

    /**
     * What the driver's exchange lists: the open orders on his group's exchange that he has not
     * hidden; external (true) or the group's own (false).
     */
    public synchronized List<Order> getExchange(int driverId, boolean external) {
        List<Order> result = new ArrayList<>();
        Driver driver = getDriver(driverId);
        for (Order order : data.orders)
            if (driver != null && order.groupId == driver.groupId && order.bourse && isOpen(order)
                    && (order.externalSystem != null) == external && !isHidden(driverId, order.id))
                result.add(order);
        return result;
    }

    public synchronized Order findExternalOrder(String externalId) {
        for (Order order : data.orders)
            if (order.externalSystem != null && order.externalId != null && order.externalId.equals(externalId))
                return order;
        return null;
    }

    /** Puts the order on its group's exchange or takes it off. */
    public synchronized void setOnExchange(Order order, boolean bourse) {
        order.bourse = bourse;
    }

    /**
     * The driver takes the order from the exchange. A rush order becomes his active one and he is
     * on his way to it (assignOrder); a preliminary one waits for its time.
     */
    public synchronized void takeOrder(Order order, Driver driver, int timeOfFilingCar) {
        order.timeOfFilingCar = timeOfFilingCar;
        if ("Rush".equals(order.type)) {
            assignOrder(order, driver.id, "InWay", "InWay");
        } else {
            order.driverId = driver.id;
            setOrderStatus(order, "WaitExecute");
        }
    }

    /** Kept once per driver and order (the app may send it twice as the form closes). */
    public synchronized void refuseOffer(int driverId, int orderId) {
        for (DriverOrder refusal : refusals)
            if (refusal.driverId == driverId && refusal.orderId == orderId)
                return;
        refusals.add(new DriverOrder(driverId, orderId, 0));
    }

    public synchronized List<DriverOrder> getRefusals() {
        return new ArrayList<>(refusals);
    }

    public synchronized void hideOrder(int driverId, int orderId) {
        if (!isHidden(driverId, orderId))
            hiddenOrders.add(new DriverOrder(driverId, orderId, 0));
    }

    public synchronized boolean isHidden(int driverId, int orderId) {
        for (DriverOrder hidden : hiddenOrders)
            if (hidden.driverId == driverId && hidden.orderId == orderId)
                return true;
        return false;
    }

    public synchronized List<DriverOrder> getHiddenOrders() {
        return new ArrayList<>(hiddenOrders);
    }

    public synchronized void addOrderOffer(int driverId, int orderId, int percent) {
        orderOffers.add(new DriverOrder(driverId, orderId, percent));
    }

    public synchronized List<DriverOrder> getOrderOffers() {
        return new ArrayList<>(orderOffers);
    }

    public synchronized void setDisplayFilter(int driverId, Map<String, String> filter) {
        displayFilters.put(driverId, filter);
    }

    public synchronized Map<Integer, Map<String, String>> getDisplayFilters() {
        return new LinkedHashMap<>(displayFilters);
    }

    public synchronized List<Auction> getAuctions() {
        return new ArrayList<>(data.auctions);
    }

    public synchronized Auction getAuction(int id) {
        for (Auction auction : data.auctions)
            if (auction.id == id)
                return auction;
        return null;
    }

    /** Opens the auction now under the next free id when it has none. */
    public synchronized Auction openAuction(Auction auction) {
        if (auction.id == 0) {
            auction.id = 1;
            for (Auction other : data.auctions)
                auction.id = Math.max(auction.id, other.id + 1);
        }
        auction.openedAt = System.currentTimeMillis();
        data.auctions.add(auction);
        return auction;
    }

    public synchronized Bid addBid(Auction auction, int driverId, double value, String unit) {
        Bid bid = new Bid(driverId, value, unit);
        auction.bids.add(bid);
        return bid;
    }

    public synchronized void closeAuction(Auction auction, int winnerId) {
        auction.closed = true;
        auction.winnerId = winnerId;
    }

    // ---- road routes and geocoding

    /** An address the stand-in's geocoder finds (Google-style address components). */
    public static class Place {
        public String formattedAddress;
        public String country;
        public String locality;
        public String postalCode;
        public String route;
        public String streetNumber;
        public double latitude;
        public double longitude;
    }

    /** A route the stand-in's router answered: the points asked about, the ways it gave. */
    public static class Route {
        public final long time = System.currentTimeMillis();
        /** [latitude, longitude] pairs, in the order asked. */
        public final List<double[]> points;
        /** Metres and seconds of each way given, the fastest first. */
        public final List<Double> distances;
        public final List<Double> durations;

        Route(List<double[]> points, List<Double> distances, List<Double> durations) {
            this.points = points;
            this.distances = distances;
            this.durations = durations;
        }
    }

    private final List<Route> routes = new ArrayList<>();

    /**
     * The addresses of this stand-in in the data file (osrmUri, the geocoders' url) are written
     * with the web API's default origin; they move to the one it listens on.
     */
    public synchronized void moveStandInUrls(String from, String to) {
        for (Group group : data.groups) {
            if (group.osrmUri != null && group.osrmUri.startsWith(from))
                group.osrmUri = to + group.osrmUri.substring(from.length());
            for (Geocoder geocoder : group.geocoders != null ? group.geocoders : new Geocoder[0])
                if (geocoder.url != null && geocoder.url.startsWith(from))
                    geocoder.url = to + geocoder.url.substring(from.length());
        }
    }

    /** The router's map: the areas the groups work in. */
    public synchronized boolean mapCovers(double latitude, double longitude) {
        for (Group group : data.groups) {
            double dLat = Math.toRadians(latitude - group.areaLatitude);
            double dLon = Math.toRadians(longitude - group.areaLongitude);
            double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(latitude))
                    * Math.cos(Math.toRadians(group.areaLatitude)) * Math.pow(Math.sin(dLon / 2), 2);
            if (6371 * 2 * Math.asin(Math.sqrt(a)) <= group.areaRadiusKm)
                return true;
        }
        return false;
    }

    public synchronized void setOsrmUri(int groupId, String uri) {
        getGroup(groupId).osrmUri = uri;
    }

    public synchronized void addRoute(List<double[]> points, List<Double> distances, List<Double> durations) {
        routes.add(new Route(points, distances, durations));
    }

    /** The routes answered, oldest first. */
    public synchronized List<Route> getRoutes() {
        return new ArrayList<>(routes);
    }

    /** Whether the key is that of a group's Google-type geocoder. */
    public synchronized boolean isGeocoderKey(String type, String key) {
        for (Group group : data.groups)
            for (Geocoder geocoder : group.geocoders != null ? group.geocoders : new Geocoder[0])
                if (type.equalsIgnoreCase(geocoder.geocoderType) && geocoder.key != null && geocoder.key.equals(key))
                    return true;
        return false;
    }

    /** The places whose address holds every word of the text (case ignored). */
    public synchronized List<Place> findPlaces(String text) {
        List<Place> result = new ArrayList<>();
        String[] words = text.toLowerCase(java.util.Locale.ROOT).split("[^\\p{L}\\p{N}]+");
        for (Place place : data.places) {
            String address = place.formattedAddress.toLowerCase(java.util.Locale.ROOT);
            boolean all = true;
            for (String word : words)
                all &= address.contains(word);
            if (all)
                result.add(place);
        }
        return result;
    }

    // ---- background work (track files, location providers, error journal, system events)

    /** A track-file step the app reported: "write" (WriteGpsTrackToFile) or "send" (SendGpsTrackToServer). */
    public static class TrackReport {
        public final long time = System.currentTimeMillis();
        public final int driverId;
        public final String step;
        public final boolean success;

        TrackReport(int driverId, String step, boolean success) {
            this.driverId = driverId;
            this.step = step;
            this.success = success;
        }
    }

    /** An entry of the app's error journal (SaveError). */
    public static class ErrorReport {
        public final long time = System.currentTimeMillis();
        public final int driverId;
        public final String methodName;
        public final String error;

        ErrorReport(int driverId, String methodName, String error) {
            this.driverId = driverId;
            this.methodName = methodName;
            this.error = error;
        }
    }

    /** A system event (SendSystemEvent): its name and the fields after the driver id. */
    public static class SystemEvent {
        public final long time = System.currentTimeMillis();
        public final int driverId;
        public final String name;
        public final List<String> fields;

        SystemEvent(int driverId, String name, List<String> fields) {
            this.driverId = driverId;
            this.name = name;
            this.fields = fields;
        }
    }

    private final List<TrackReport> trackReports = new ArrayList<>();
    private final Map<Integer, Map<String, String>> providerStates = new LinkedHashMap<>();
    private final List<ErrorReport> errors = new ArrayList<>();
    private final List<SystemEvent> systemEvents = new ArrayList<>();

    public synchronized void addTrackReport(int driverId, String step, boolean success) {
        trackReports.add(new TrackReport(driverId, step, success));
    }

    /** The driver's reports of one step, oldest first; step null = both. */
    public synchronized List<TrackReport> getTrackReports(int driverId, String step) {
        List<TrackReport> result = new ArrayList<>();
        for (TrackReport report : trackReports)
            if (report.driverId == driverId && (step == null || report.step.equals(step)))
                result.add(report);
        return result;
    }

    /** How many track files the driver uploaded over the web API (SaveGpsTrack). */
    public synchronized int getTrackUploads(int driverId) {
        int count = 0;
        for (Received item : received)
            if (item.driverId == driverId && item.command.equals("SaveGpsTrack"))
                count++;
        return count;
    }

    public synchronized void setProviderState(int driverId, String provider, String providerState) {
        providerStates.computeIfAbsent(driverId, id -> new LinkedHashMap<>()).put(provider, providerState);
    }

    /** The last state the driver's phone reported per location provider. */
    public synchronized Map<String, String> getProviderStates(int driverId) {
        return new LinkedHashMap<>(providerStates.getOrDefault(driverId, Collections.emptyMap()));
    }

    public synchronized void addError(int driverId, String methodName, String error) {
        errors.add(new ErrorReport(driverId, methodName, error));
    }

    public synchronized List<ErrorReport> getErrors() {
        return new ArrayList<>(errors);
    }

    public synchronized void addSystemEvent(int driverId, String name, List<String> fields) {
        systemEvents.add(new SystemEvent(driverId, name, Collections.unmodifiableList(new ArrayList<>(fields))));
    }

    /** The system events, oldest first; name null = all. */
    public synchronized List<SystemEvent> getSystemEvents(String name) {
        List<SystemEvent> result = new ArrayList<>();
        for (SystemEvent event : systemEvents)
            if (name == null || event.name.equals(name))
                result.add(event);
        return result;
    }
}
