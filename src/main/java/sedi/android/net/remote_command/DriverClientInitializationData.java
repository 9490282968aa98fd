/*
 * A plain data holder with only public fields and no behaviour. It groups the driver's money
 * figures, order subscriptions and orders, filter, withdrawal purse and settings, GPS and route
 * limits, service URLs and status flags into one object.
 */
package sedi.android.net.remote_command;

import sedi.android.consts.ClientStatus;
import sedi.android.net.EmployeeGroupType;
import sedi.android.net.transfer_object.MobileOrderInfo;
import sedi.android.subscription.MobileDriverSubscriptionForOrder;
import sedi.configuration.MobileDriverFilter;

/**
 * There is no constructor, so every field starts at its Java default (0, false or null) until
 * something assigns it; readers should expect null arrays and strings.
 */
public class DriverClientInitializationData {

    public double Credit;
    public double Balance;
    public double LockedBalance;
    public MobileDriverSubscriptionForOrder[] Subscriptions;
    public MobileDriverFilter DriverFilter;
    public String MessageForPartnerProgram;
    public int ActiveOrderId;
    public MobileOrderInfo[] DriverOrders;
    public EmployeeGroupType EmployeeGroupType;
    public double Bonus;
    public MobileDriverPurseInfo PurseForWithdrawal;
    public MobileMoneyWithdrawalSettings WithdrawalSettings;
    public String[] WorkPhones;
    public boolean IsMobileDispatcher;
    public boolean DriverNeedIndicatesTimeOfFilingCar;
    public String Currency;
    public DriverOptimalTariffSettings OptimalTariffSettings;
    public double AllowableDistanceForChangeRoute;
    public String OsrmServiceUriForDrivers;
    public int GpsFilterRagius;
    public int GpsSendingIntervalWhenDriverIsFree;
    public int GroupId;
    public String OptimalTariffInfo;
    public boolean ForcedStartTaximeter;
    public ClientStatus Status;
    public String SediWebServerApiUrl;
    public String SeDiApiUrl;
    public boolean NotCheckDoneNoClientDistance;
    public boolean ForbidSetStatusBusy;
}
