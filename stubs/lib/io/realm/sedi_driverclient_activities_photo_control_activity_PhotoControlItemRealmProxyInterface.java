// Stand-in for the accessor interface Realm's annotation processor generates for
// sedi.driverclient.activities.photo_control_activity.PhotoControlItem.
package io.realm;

/**
 * Declares a realmGet$ and realmSet$ accessor for each of eight fields, with matching value types.
 */
public interface sedi_driverclient_activities_photo_control_activity_PhotoControlItemRealmProxyInterface {
    long realmGet$dateTime();
    int realmGet$driverId();
    String realmGet$fileName();
    int realmGet$photocontrolId();
    String realmGet$status();
    String realmGet$type();
    String realmGet$typeDesc();
    boolean realmGet$uploaded();
    void realmSet$dateTime(long dateTime);
    void realmSet$driverId(int driverId);
    void realmSet$fileName(String fileName);
    void realmSet$photocontrolId(int photocontrolId);
    void realmSet$status(String status);
    void realmSet$type(String type);
    void realmSet$typeDesc(String typeDesc);
    void realmSet$uploaded(boolean uploaded);
}
