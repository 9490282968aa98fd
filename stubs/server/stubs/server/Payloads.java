// Stand-in for the operator's dispatch server: builds the app's transfer objects from
// DispatchState.
package stubs.server;

import java.lang.reflect.Field;
import java.util.List;

import sedi.android.bourse.OrderProviderType;
import sedi.android.consts.ClientStatus;
import sedi.android.net.EmployeeGroupType;
import sedi.android.net.remote_command.DriverClientInitializationData;
import sedi.android.net.remote_command.DriverOptimalTariffSettings;
import sedi.android.net.remote_command.MobileDriverInfo;
import sedi.android.net.remote_command.MobileMoneyWithdrawalSettings;
import sedi.driverclient.activities.payment_activity.PaymentBillInfoForMobile;
import sedi.android.net.transfer_object.AuthenticationResult;
import sedi.android.net.transfer_object.AuctionType;
import sedi.android.net.transfer_object.DistrictM;
import sedi.android.net.transfer_object.ImageInfo;
import sedi.android.net.transfer_object.LatLong;
import sedi.android.net.transfer_object.MobileAuthenticationInfo;
import sedi.android.net.transfer_object.MobileAuction;
import sedi.android.net.transfer_object.MobileAuctionOfferInfo;
import sedi.android.net.transfer_object.MobileCustomerData;
import sedi.android.net.transfer_object.MobileOrderInfo;
import sedi.android.net.transfer_object.OfferExternalOrder;
import sedi.android.net.transfer_object.OfferOrder;
import sedi.android.net.transfer_object.OrderStatus;
import sedi.android.net.transfer_object.OrderType;
import sedi.android.net.transfer_object.PhotoControlInfo;
import sedi.android.net.transfer_object.ShortCarInfo;
import sedi.android.net.transfer_object.ShortNameInfo;
import sedi.android.net.transfer_object.TaximeterMode;
import sedi.android.net.transfer_object.UserRoleStatus;
import sedi.android.taximeter.MobileSpecialService;
import sedi.android.taximeter.MobileTariffInfo;
// ---- subscriptions, badge, charter contract, driver filter, rating
import sedi.android.net.transfer_object.DriverRating;
import sedi.android.net.transfer_object.MobileCharterContract;
import sedi.android.net.transfer_object.MobileCharterContractItem;
import sedi.android.net.transfer_object.MobileDriverRating;
import sedi.android.objects.DriverBadge;
import sedi.android.orders.MobileOrderPaymentType;
import sedi.android.subscription.DriverSubscriptionForOrderSourceSystem;
import sedi.android.subscription.DriverSubscriptionForOrderType;
import sedi.android.subscription.MobileDriverSubscriptionForOrder;
import sedi.configuration.MobileDriverFilter;

/**
 * The app's transfer objects, filled from the server's state.
 */
final class Payloads {
    private Payloads() {
    }

    /** CheckDriverAndCorrectServer2: one entry per group the phone belongs to. */
    static MobileAuthenticationInfo authenticationInfo(DispatchState state, List<DispatchState.Driver> drivers) {
        if (drivers.isEmpty()) {
            MobileAuthenticationInfo info = new MobileAuthenticationInfo();
            info.Result = AuthenticationResult.UserNotFound;
            info.ServerName = new String[]{state.getServerName()};
            return info;
        }
        MobileAuthenticationInfo info = authenticationInfo(state, drivers.get(0));
        if (drivers.size() > 1) {
            info.Authentications = new MobileAuthenticationInfo[drivers.size()];
            for (int i = 0; i < drivers.size(); i++)
                info.Authentications[i] = authenticationInfo(state, drivers.get(i));
        }
        return info;
    }

    private static MobileAuthenticationInfo authenticationInfo(DispatchState state, DispatchState.Driver driver) {
        DispatchState.Group group = state.getGroup(driver.groupId);
        String server = serverOf(state, group);
        MobileAuthenticationInfo info = new MobileAuthenticationInfo();
        info.Result = server.equalsIgnoreCase(state.getServerName())
                ? AuthenticationResult.UserFoundOnServer : AuthenticationResult.UserFoundOnOtherServer;
        info.ServerName = new String[]{server};
        info.UserRoleStatus = UserRoleStatus.valueOf(driver.roleStatus != null ? driver.roleStatus : "RoleApproved");
        info.Group = new ShortNameInfo(group.id, group.name, group.licenceKey);
        info.GroupLicenceKey = group.licenceKey;
        // The driver's own licence key is given only after the SMS code (GetAuthenticationData).
        setField(info, "DriverDispatcherPhone", group.dispatcherPhone);
        setField(info, "Email", group.email);
        setField(info, "GroupSite", group.site);
        return info;
    }

    /** GetDriverInfo2. ServerDns is set only when the driver's group lives on another server. */
    static MobileDriverInfo driverInfo(DispatchState state, DispatchState.Driver driver) {
        DispatchState.Group group = state.getGroup(driver.groupId);
        MobileDriverInfo info = new MobileDriverInfo();
        info.DriverId = driver.id;
        info.Name = driver.name;
        info.PhoneNumber = driver.phone;
        info.DriverBonus = driver.bonus;
        info.LicenceKey = driver.licenceKey;
        info.GroupLicenceKey = group.licenceKey;
        info.Group = new ShortNameInfo(group.id, group.name, group.licenceKey);
        info.DriverRegistrationUrl = driver.registrationUrl;
        String server = serverOf(state, group);
        info.ServerDns = server.equalsIgnoreCase(state.getServerName()) ? null : server;
        int[] carIds = driver.carIds != null ? driver.carIds : new int[0];
        info.Cars = new ShortCarInfo[carIds.length];
        for (int i = 0; i < carIds.length; i++) {
            DispatchState.Car car = state.getCar(carIds[i]);
            info.Cars[i] = new ShortCarInfo(carIds[i], car != null ? car.number : null);
        }
        return info;
    }

    /** The Initialize push after a session check. */
    static DriverClientInitializationData initializationData(DispatchState state, DispatchState.Driver driver) {
        DispatchState.Group group = state.getGroup(driver.groupId);
        DriverClientInitializationData data = new DriverClientInitializationData();
        data.Balance = driver.balance;
        data.Credit = driver.credit;
        data.LockedBalance = driver.lockedBalance;
        data.Bonus = driver.bonus;
        data.Status = ClientStatus.valueOf(driver.status != null ? driver.status : "Free");
        data.ActiveOrderId = driver.activeOrderId;
        List<DispatchState.Order> orders = state.getDriverOrders(driver.id);
        data.DriverOrders = new MobileOrderInfo[orders.size()];
        for (int i = 0; i < orders.size(); i++)
            data.DriverOrders[i] = orderInfo(state, orders.get(i));
        data.GroupId = group.id;
        data.EmployeeGroupType = EmployeeGroupType.valueOf(group.employeeGroupType != null ? group.employeeGroupType : "TaxiDrivers");
        data.WorkPhones = new String[]{driver.phone};
        data.Currency = group.currency;
        data.SediWebServerApiUrl = group.webApiUrl;
        data.SeDiApiUrl = group.apiUrl;
        data.OsrmServiceUriForDrivers = group.osrmUri;
        data.GpsSendingIntervalWhenDriverIsFree = group.gpsIntervalSeconds;
        data.GpsFilterRagius = group.gpsFilterRadius;
        data.AllowableDistanceForChangeRoute = group.allowableDistanceForChangeRoute;
        data.DriverNeedIndicatesTimeOfFilingCar = group.timeOfFilingCar;
        data.OptimalTariffSettings = DriverOptimalTariffSettings.valueOf(driver.optimalTariff != null ? driver.optimalTariff : "Disabled");
        // ---- subscriptions, the partner program's line, the driver filter
        data.Subscriptions = subscriptions(state, driver.id);
        data.DriverFilter = driverFilter(state, driver);
        DispatchState.Company company = state.getCompany(group.id);
        data.MessageForPartnerProgram = company != null ? company.partnerProgramText : null;
        data.OptimalTariffInfo = company != null ? company.optimalTariffInfo : null;
        // Who registers orders, and whether the taximeter needs one
        data.IsMobileDispatcher = driver.mobileDispatcher;
        data.ForcedStartTaximeter = driver.forcedTaximeter;
        // ---- withdrawal to a card
        data.WithdrawalSettings = withdrawalSettings(group);
        return data;
    }

    static MobileOrderInfo orderInfo(DispatchState state, DispatchState.Order order) {
        DispatchState.Group group = state.getGroup(order.groupId);
        DispatchState.Tariff tariff = state.getTariff(order.tariffId);
        MobileOrderInfo info = new MobileOrderInfo();
        info.OrderId = order.id;
        info.StartTime = order.start();
        info.OfferOrderMessage = orderMessage(state, order);
        info.OrderCost = order.cost;
        info.CalculatedCost = order.cost;
        info.Distance = order.distance;
        info.Type = OrderType.valueOf(order.type != null ? order.type : "Rush");
        info.Status = OrderStatus.valueOf(order.status != null ? order.status : "New");
        info.Route = route(order);
        info.IsCashlessOrder = order.cashless;
        info.GroupId = order.groupId;
        info.OrderFromYourGroup = true;
        info.ProviderType = OrderProviderType.DriverGroup.name();
        info.TariffHashCode = tariff != null ? tariff.record.hashCode() : 0;
        // How the taximeter runs on it and whether a card is taken
        info.ControlTaximeter = TaximeterMode.valueOf(order.taximeter != null ? order.taximeter : "ManualTurnOn");
        info.CanUseCard = order.canUseCard;
        // The services the driver may add on the taximeter, those the order takes checked
        info.SpecialServices = specialServices(tariff, order);
        if (group != null) {
            info.DispatcherPhone = group.dispatcherPhone;
            info.DriverDispatcherPhone = group.dispatcherPhone;
            // ---- calls to the customer
            info.GroupAllowShowCustomerPhone = group.allowShowCustomerPhone;
            info.CallToCustomerUsePbx = group.callToCustomerUsePbx;
        }
        DispatchState.Customer[] customers = order.customers != null ? order.customers : new DispatchState.Customer[0];
        info.CustomerNamesAndPhones = new MobileCustomerData[customers.length];
        for (int i = 0; i < customers.length; i++) {
            MobileCustomerData customer = new MobileCustomerData();
            customer.CustomerId = customers[i].id;
            customer.CustomerName = customers[i].name;
            customer.CustomerPhone = customers[i].phone;
            info.CustomerNamesAndPhones[i] = customer;
        }
        return info;
    }

    static OfferOrder offerOrder(DispatchState state, DispatchState.Order order) {
        OfferOrder offer = new OfferOrder();
        offer.OrderId = order.id;
        offer.FullOrderId = String.valueOf(order.id);
        offer.OrderTime = order.start();
        offer.Cost = order.cost;
        offer.CalculatedCost = order.cost;
        offer.Distance = order.distance;
        offer.IsCashlessOrder = order.cashless;
        offer.OfferOrderMessage = orderMessage(state, order);
        offer.Type = OrderType.valueOf(order.type != null ? order.type : "Rush");
        offer.Route = route(order);
        // How it shows on the exchange
        offer.IsBourseOrder = order.bourse;
        offer.TakeWithholding = order.takeWithholding;
        offer.StartAuctionWithholding = order.auctionWithholding;
        offer.MinAllowedPercentForGreenOrder = order.minOfferPercent;
        offer.ProviderType = OrderProviderType.DriverGroup.name();
        return offer;
    }

    /**
     * The tariff with the special services the meter charges: those the order takes (the
     * taximeter adds every service it is given), none without an order.
     */
    static MobileTariffInfo tariffInfo(DispatchState.Tariff tariff, DispatchState.Order order) {
        MobileTariffInfo info = new MobileTariffInfo();
        info.TariffId = tariff.id;
        info.Tariff2 = tariff.record;
        info.TariffDescription = tariff.description;
        info.Rent = tariff.rent;
        List<MobileSpecialService> taken = new java.util.ArrayList<>();
        for (MobileSpecialService service : specialServices(tariff, order))
            if (service.Checked)
                taken.add(service);
        info.SpecialServices = taken.toArray(new MobileSpecialService[0]);
        return info;
    }

    // ---- the special services of an order's tariff

    /** Every special service of the tariff, checked when the order takes it (order may be null). */
    static MobileSpecialService[] specialServices(DispatchState.Tariff tariff, DispatchState.Order order) {
        DispatchState.SpecialService[] services = tariff != null && tariff.specialServices != null
                ? tariff.specialServices : new DispatchState.SpecialService[0];
        MobileSpecialService[] result = new MobileSpecialService[services.length];
        for (int i = 0; i < services.length; i++) {
            MobileSpecialService service = new MobileSpecialService();
            service.Name = services[i].name;
            service.ServiceName = services[i].serviceName;
            service.Value = services[i].value;
            service.IsPercentage = services[i].isPercentage;
            service.Checked = order != null && order.specialServices.contains(services[i].serviceName);
            result[i] = service;
        }
        return result;
    }

    /** GetDistrictsByIds: the geozone with its polygon. */
    static DistrictM district(DispatchState.District district) {
        DistrictM result = new DistrictM();
        result.DistrictId = district.id;
        result.Name = district.name;
        result.Points = new LatLong[district.points.length];
        for (int i = 0; i < district.points.length; i++)
            result.Points[i] = new LatLong(district.points[i][0], district.points[i][1]);
        return result;
    }

    /**
     * The order text in the app's "|"-separated layout (fields read by Utils.getTextByKey, 1-based):
     * 1 id, 2 comment, 3 customer phone, 4 start "dd.MM.yyyy HH:mm", 5 from, 6 to, 7 services,
     * 10 tariff.
     */
    static String orderMessage(DispatchState state, DispatchState.Order order) {
        DispatchState.Tariff tariff = state.getTariff(order.tariffId);
        String phone = order.customers != null && order.customers.length > 0 ? order.customers[0].phone : "";
        String[] fields = {
                String.valueOf(order.id), text(order.comment), text(phone), order.start().toString("dd.MM.yyyy HH:mm"),
                text(order.from), text(order.to), text(order.services), "", "",
                tariff != null ? text(tariff.description) : "", "", "", ""};
        return String.join("|", fields);
    }

    // ---- subscriptions, badge, charter contract, driver filter, company info

    static MobileDriverSubscriptionForOrder[] subscriptions(DispatchState state, int driverId) {
        List<DispatchState.Subscription> own = state.getSubscriptions(driverId);
        MobileDriverSubscriptionForOrder[] result = new MobileDriverSubscriptionForOrder[own.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = subscription(own.get(i));
        return result;
    }

    static MobileDriverSubscriptionForOrder subscription(DispatchState.Subscription s) {
        MobileDriverSubscriptionForOrder result = new MobileDriverSubscriptionForOrder();
        result.SubscriptionId = s.id;
        result.DriverId = s.driverId;
        result.Type = DriverSubscriptionForOrderType.valueOf(s.type);
        result.TurnedOn = s.turnedOn;
        result.OwnGroupOnly = s.ownGroupOnly;
        result.SourceSystem = DriverSubscriptionForOrderSourceSystem.valueOf(s.sourceSystem);
        result.AddressString = s.addressFrom;
        result.CoordinateToSearchFrom = s.from != null ? new LatLong(s.from[0], s.from[1]) : null;
        result.Radius = s.radius;
        result.AddressStringTo = s.addressTo;
        result.CoordinateToSearchTo = s.to != null ? new LatLong(s.to[0], s.to[1]) : null;
        result.DestinationPointRadius = s.destinationRadius;
        result.TimeFrom = s.timeFrom;
        result.TimeTo = s.timeTo;
        result.MinutesToOrder = s.minutesToOrder;
        result.MinCost = s.minCost;
        result.KmIncludedInMinCost = s.kmIncluded;
        result.KilometerCost = s.kmCost;
        result.MinuteCost = s.minuteCost;
        result.MaxPercentForOrder = s.maxPercent;
        return result;
    }

    /** ChangeMobileDriverSubscriptionForOrder: what the app sent, as the state keeps it. */
    static DispatchState.Subscription subscription(int driverId, MobileDriverSubscriptionForOrder s) {
        DispatchState.Subscription result = new DispatchState.Subscription();
        result.id = s.SubscriptionId;
        result.driverId = driverId;
        result.type = s.Type != null ? s.Type.name() : null;
        result.turnedOn = s.TurnedOn;
        result.ownGroupOnly = s.OwnGroupOnly;
        result.sourceSystem = s.SourceSystem != null ? s.SourceSystem.name() : "All";
        result.addressFrom = s.AddressString != null ? s.AddressString : "";
        result.from = s.CoordinateToSearchFrom != null ? new double[]{s.CoordinateToSearchFrom.Latitude, s.CoordinateToSearchFrom.Longitude} : null;
        result.radius = s.Radius;
        result.addressTo = s.AddressStringTo != null ? s.AddressStringTo : "";
        result.to = s.CoordinateToSearchTo != null ? new double[]{s.CoordinateToSearchTo.Latitude, s.CoordinateToSearchTo.Longitude} : null;
        result.destinationRadius = s.DestinationPointRadius;
        result.timeFrom = s.TimeFrom;
        result.timeTo = s.TimeTo;
        result.minutesToOrder = s.MinutesToOrder;
        result.minCost = s.MinCost;
        result.kmIncluded = s.KmIncludedInMinCost;
        result.kmCost = s.KilometerCost;
        result.minuteCost = s.MinuteCost;
        result.maxPercent = s.MaxPercentForOrder;
        return result;
    }

    /** The driver's filter; DisallowOptimalTariff is the driver's optimal-tariff choice. null = none. */
    static MobileDriverFilter driverFilter(DispatchState state, DispatchState.Driver driver) {
        DispatchState.DriverFilter filter = state.getDriverFilter(driver.id);
        if (filter == null)
            return null;
        MobileDriverFilter result = new MobileDriverFilter();
        result.DriverFilterId = filter.id;
        result.MakeDriverEditFilter = filter.editable;
        result.setMaxPercentForOrder(filter.maxPercent);
        result.MinimumSeatCount = filter.minimumSeatCount;
        result.GetOrderOnlyDriverGorup = filter.ownGroupOnly;
        result.PaymentType = MobileOrderPaymentType.valueOf(filter.paymentType);
        // an int on the wire: 0 where the filter sets no largest distance
        result.MaxDistanceToOrder = filter.maxDistanceToOrder != null ? filter.maxDistanceToOrder : 0;
        result.DisallowOptimalTariff = "Off".equals(driver.optimalTariff);
        int[] none = new int[3];
        int[] all = filter.costs.getOrDefault("All", none);
        result.AllTariffMinimumCost = all[0];
        result.AllTariffIncluded = all[1];
        result.MinimumKmCost = all[2];
        int[] city = filter.costs.getOrDefault("City", none);
        result.MinCostTariffCity = city[0];
        result.IncludedTariffCity = city[1];
        result.KmCostTariffCity = city[2];
        int[] intercity = filter.costs.getOrDefault("Intercity", none);
        result.MinCostTariffIntercity = intercity[0];
        result.IncludedTariffIntercity = intercity[1];
        result.KmCostTariffIntercity = intercity[2];
        int[] transfer = filter.costs.getOrDefault("Transfer", none);
        result.MinCostTariffTransfer = transfer[0];
        result.IncludedTariffTransfer = transfer[1];
        result.KmCostTariffTransfer = transfer[2];
        int[] rent = filter.costs.getOrDefault("Rent", none);
        result.MinCostTariffRent = rent[0];
        result.IncludedTariffRent = rent[1];
        result.KmCostTariffRent = rent[2];
        return result;
    }

    /** SaveDriverFilter: what the app sent, as the state keeps it. */
    static DispatchState.DriverFilter driverFilter(int driverId, MobileDriverFilter f) {
        DispatchState.DriverFilter result = new DispatchState.DriverFilter();
        result.driverId = driverId;
        result.maxPercent = f.getMaxPercentForOrder();
        result.minimumSeatCount = f.MinimumSeatCount;
        result.ownGroupOnly = f.GetOrderOnlyDriverGorup;
        result.paymentType = f.PaymentType != null ? f.PaymentType.name() : "All";
        result.maxDistanceToOrder = f.MaxDistanceToOrder;
        result.costs.put("All", new int[]{f.AllTariffMinimumCost, f.AllTariffIncluded, f.MinimumKmCost});
        result.costs.put("City", new int[]{f.MinCostTariffCity, f.IncludedTariffCity, f.KmCostTariffCity});
        result.costs.put("Intercity", new int[]{f.MinCostTariffIntercity, f.IncludedTariffIntercity, f.KmCostTariffIntercity});
        result.costs.put("Transfer", new int[]{f.MinCostTariffTransfer, f.IncludedTariffTransfer, f.KmCostTariffTransfer});
        result.costs.put("Rent", new int[]{f.MinCostTariffRent, f.IncludedTariffRent, f.KmCostTariffRent});
        return result;
    }

    /** GetDriverBadge: names from the profile (or the driver's name), the group and its control agency. */
    static DriverBadge badge(DispatchState state, DispatchState.Driver driver) {
        DispatchState.Group group = state.getGroup(driver.groupId);
        DispatchState.Company company = state.getCompany(group.id);
        DispatchState.Badge badge = state.getBadge(driver.id);
        String[] names = driver.name.split(" ", 2);
        String name = driver.profile != null ? driver.profile.name : names[0];
        String surname = driver.profile != null ? driver.profile.surname : names.length > 1 ? names[1] : "";
        return new DriverBadge(name, surname, badge.middleName,
                badge.photo != null ? java.util.Base64.getDecoder().decode(badge.photo) : null,
                group.name, String.join(", ", group.workPhones != null ? group.workPhones : new String[0]),
                company != null ? company.controlAgencyName : null, company != null ? company.controlAgencyAddress : null,
                company != null ? company.controlAgencyPhones : null);
    }

    /** GetCharterContract: the carrier, the driver and car, and the order's terms. */
    static MobileCharterContract charterContract(DispatchState state, DispatchState.Order order, DispatchState.Driver driver, int carId) {
        DispatchState.Group group = state.getGroup(order.groupId);
        DispatchState.Company company = state.getCompany(group.id);
        DispatchState.Car car = state.getCar(carId);
        String[][] items = {
                {"Carrier", company != null && company.legalName != null ? company.legalName : group.name},
                {"Carrier's address", company != null ? company.address : null},
                {"Driver", driver.name},
                {"Car", car != null ? car.number : null},
                {"From", order.from},
                {"To", order.to},
                {"Start", order.start().toString("dd.MM.yyyy HH:mm")},
                {"Cost", String.format(java.util.Locale.ROOT, "%.2f %s", order.cost, group.currency)},
                {"Cashless", String.valueOf(order.cashless)}};
        MobileCharterContract contract = new MobileCharterContract();
        contract.ContractItems = new MobileCharterContractItem[items.length];
        for (int i = 0; i < items.length; i++) {
            contract.ContractItems[i] = new MobileCharterContractItem();
            contract.ContractItems[i].Name = items[i][0];
            contract.ContractItems[i].Value = items[i][1];
        }
        return contract;
    }

    static DriverRating rating(DispatchState.Rating rating) {
        DriverRating result = new DriverRating();
        result.Mark = rating.mark;
        result.MarkCount = rating.markCount;
        result.OrderTakingRatingColor = rating.orderTakingColor;
        result.ExecutionOrdersRatingColor = rating.executionColor;
        return result;
    }

    /** GetDriverCompanyInfo: the driver's group and the driver's rating in it. */
    static MobileDriverRating companyInfo(DispatchState state, DispatchState.Driver driver) {
        DispatchState.Group group = state.getGroup(driver.groupId);
        DispatchState.Company company = state.getCompany(group.id);
        MobileDriverRating info = new MobileDriverRating();
        info.CompanyName = group.name;
        info.CompanyAddress = company != null ? company.address : "";
        info.CompanyEmail = group.email;
        info.DispatcherPhones = group.workPhones != null ? group.workPhones : new String[0];
        info.DriverManagerPhone = company != null ? company.managerPhone : "";
        info.DriverRating = rating(state.getRating(driver.id));
        return info;
    }

    // ---- bills, withdrawal settings

    /** A new top-up bill of the driver through the payment system, waiting for payment for a day. */
    static DispatchState.Bill bill(DispatchState state, DispatchState.Driver driver, DispatchState.PaymentSystem system, double sum,
                                   String payerPhone) {
        DispatchState.Bill bill = new DispatchState.Bill();
        bill.driverId = driver.id;
        bill.serviceId = system.id;
        bill.sum = (int) Math.round(sum);
        bill.currency = state.getGroup(driver.groupId).currency;
        bill.date = org.joda.time.DateTime.now().toString(DispatchState.LOCAL_TIME);
        bill.dateLife = org.joda.time.DateTime.now().plusDays(1).toString(DispatchState.LOCAL_TIME);
        bill.status = "invoiced";
        bill.payerPhone = payerPhone;
        bill.debtRecoveryUsed = driver.balance < 0;
        bill.comment = "Balance top-up via " + system.name;
        return bill;
    }

    /** An open QIWI wallet bill as GetQiwiPhoneForPaymentNew lists it: payee is the group and its wallet. */
    static PaymentBillInfoForMobile billInfo(DispatchState state, DispatchState.Bill bill) {
        DispatchState.Group group = state.getGroup(state.getDriver(bill.driverId).groupId);
        PaymentBillInfoForMobile info = new PaymentBillInfoForMobile();
        setField(info, "PaymentBillId", Integer.parseInt(bill.id));
        String system = bill.serviceId;
        for (DispatchState.PaymentSystem candidate : state.getPaymentSystems())
            if (candidate.id.equals(bill.serviceId))
                system = candidate.name;
        setField(info, "PaymentSystem", system);
        setField(info, "PaymentSum", (double) bill.sum);
        setField(info, "PayeeName", group.name);
        setField(info, "PayeePurse", group.qiwiWallet);
        return info;
    }

    static MobileMoneyWithdrawalSettings withdrawalSettings(DispatchState.Group group) {
        if (group.withdrawal == null)
            return null;
        MobileMoneyWithdrawalSettings settings = new MobileMoneyWithdrawalSettings();
        settings.MinAllowedRemain = group.withdrawal.minAllowedRemain;
        settings.MinAllowedSum = group.withdrawal.minAllowedSum;
        settings.MinAllowedCommission = group.withdrawal.minAllowedCommission;
        settings.CommissionPercent = group.withdrawal.commissionPercent;
        return settings;
    }

    private static LatLong[] route(DispatchState.Order order) {
        double[][] points = order.route != null ? order.route : new double[0][];
        LatLong[] route = new LatLong[points.length];
        for (int i = 0; i < points.length; i++)
            route[i] = new LatLong(points[i][0], points[i][1]);
        return route;
    }

    private static String serverOf(DispatchState state, DispatchState.Group group) {
        return group.server != null ? group.server : state.getServerName();
    }

    private static String text(String value) {
        return value == null ? "" : value.replace("|", "/");
    }

    // ---- the app's order registration form

    /** A field the app's class keeps private and only sends (DriverOrderRegistration). */
    static Object getField(Object source, String name) {
        try {
            Field field = source.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(source);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Fields the app's classes keep private and fill only from the wire. */
    private static void setField(Object target, String name, Object value) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    // ---- exchange orders and auctions

    /** SendOfferExternalOrders: an order of an outside system. */
    static OfferExternalOrder externalOffer(DispatchState state, DispatchState.Order order) {
        OfferExternalOrder offer = new OfferExternalOrder();
        offer.OrderId = order.id;
        offer.FullOrderId = order.externalId;
        offer.ExternalSystemName = order.externalSystem;
        offer.OrderTime = order.start();
        offer.Cost = order.cost;
        offer.Distance = order.distance;
        offer.IsCashless = order.cashless;
        offer.OfferOrderMessage = orderMessage(state, order);
        offer.Type = OrderType.valueOf(order.type != null ? order.type : "Rush");
        offer.Route = route(order);
        return offer;
    }

    /**
     * LoadAuctions, AddAuction: the auction as the driver sees it. The best bid in percent goes as
     * a fraction (the app shows it times 100).
     */
    static MobileAuction auction(DispatchState state, DispatchState.Auction auction, int driverId) {
        DispatchState.Order order = state.getOrder(auction.orderId);
        MobileAuction info = new MobileAuction();
        info.AuctionId = auction.id;
        info.OrderId = order.id;
        info.AuctionType_2 = AuctionType.valueOf(auction.type);
        info.Type = OrderType.valueOf(order.type != null ? order.type : "Rush");
        info.OrderTime = order.start();
        info.StartTime = order.start().toString("HH:mm");
        info.OfferOrderMessage = orderMessage(state, order);
        info.Address = order.from;
        info.Description = order.to;
        info.RoutePoints = route(order);
        info.Cost = order.cost;
        info.IsCashlessOrder = order.cashless;
        info.SecondsToFinish = auction.secondsLeft();
        info.RecommendedOfferedValue = auction.recommendedValue;
        info.MinCorrectionPercent = auction.minCorrectionPercent;
        info.MaxCorrectionPercent = auction.maxCorrectionPercent;
        info.ShowDriverCostPart = auction.driverCostPart;
        for (DispatchState.Bid bid : auction.bids)
            if (bid.driverId == driverId)
                info.TakingPart = true;
        DispatchState.Bid best = auction.best();
        if (best != null) {
            info.WasOfferFromDriver = best.driverId == driverId;
            info.OfferedValueToShow = auction.inPercents() ? best.value / 100 : best.value;
            DispatchState.Driver bidder = state.getDriver(best.driverId);
            info.BestOffers = new MobileAuctionOfferInfo[]{
                    new MobileAuctionOfferInfo(best.value, bidder != null ? bidder.name : "")};
        }
        return info;
    }

    // ---- photo control

    /** NeedPhotoControl: the control and the photos it asks for. */
    static PhotoControlInfo photoControlInfo(DispatchState.PhotoControl control) {
        ImageInfo[] images = new ImageInfo[control.images.length];
        for (int i = 0; i < images.length; i++)
            images[i] = new ImageInfo(control.images[i].type, control.images[i].description);
        PhotoControlInfo info = new PhotoControlInfo(control.message, images);
        info.PhotoControlId = control.id;
        info.RequestType = control.requestType;
        return info;
    }
}
