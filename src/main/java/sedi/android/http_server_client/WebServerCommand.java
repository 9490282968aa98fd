/*
 * Names the web server operations; HttpServerManager passes one constant per request or post to
 * tell WebServerConnector which operation to perform.
 */
package sedi.android.http_server_client;

public enum WebServerCommand
{
    GetPaymentsTaxiLive,
    SearchUsers,
    GetMessagesByDate,
    GetProfile,
    GetImage,
    SetProfile,
    Ping,
    SetImage,
    CheckPhoneNumber,
    ConfirmPhoneNumber,
    SetToken,
    GetCars,
    GetCarProperties,
    SetCarProperties,
    DeleteCar,
    AddCar,
    SaveGpsTrack,
    UpdateGpsData,

    GetMessagesByCount,

    GetGeocoderSettings,
    GetServiceGroups,
    GetCustomerPhoto,

    GetOrderVoiceFile,

    GetUserPublicOffers
}
