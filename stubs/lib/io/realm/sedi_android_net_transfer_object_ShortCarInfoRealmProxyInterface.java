// Stand-in for the accessor interface Realm's annotation processor generates for
// sedi.android.net.transfer_object.ShortCarInfo.
package io.realm;

public interface sedi_android_net_transfer_object_ShortCarInfoRealmProxyInterface {
    int realmGet$CarID();
    String realmGet$CarNumber();
    void realmSet$CarID(int carID);
    void realmSet$CarNumber(String carNumber);
}
