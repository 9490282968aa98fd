/*
 * Lists the kinds of profile photo; the trailing comma after the last constant is legal Java and
 * adds no constant.
 */
package sedi.android.http_server_client.tansfer_objects;

public enum ProfilePhotoType {
    DriverPhoto,
    DriverLicence,
    DriverLicenceBack,
    DriverTaxiLicence,
    CarRegistrationLicence,
    DriverTaxiLicenceBack
    ,
}
