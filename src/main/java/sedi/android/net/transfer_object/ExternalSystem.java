/*
 * Lists named external systems; MobileAuction keeps its external system as a plain string rather
 * than as this enum.
 */
package sedi.android.net.transfer_object;

public enum ExternalSystem
{
    WebMoney,
    Qiwi,
    QiwiWallet,
    RBT,
    NowTaxi,
    InTaxi,
    CityMobil,
    Intertos,
    Autopilot,
    WalletOne,
    Uniteller,
    Paypal,
    GetTaxi,
    YandexTaxi,
    RoboKassa,
    RbkMoney,
    FirstTestServer,
    SecondTestServer,
    SediServerSpb,
    SediServerMsk01,
    TaxiTodayServer,
    UpAndUp
}
