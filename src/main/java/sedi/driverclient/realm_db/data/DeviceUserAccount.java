/*
 * A driver account stored in Realm on the device: driver id, key, full name, server name, phone,
 * and a list of the driver's cars. The constructor copies the given cars into a RealmList. The car
 * queries and `getDriverCars` read that list.
 */
package sedi.driverclient.realm_db.data;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.List;

import sedi.android.net.transfer_object.ShortCarInfo;
import sedi.android.net.transfer_object.ShortNameInfo;

public class DeviceUserAccount extends RealmObject {

    private int driverId;

    private String driverKey;

    private String driverFullName;

    private String serverName;

    private RealmList<ShortCarInfo> driverCars;

    private String phone;

    public DeviceUserAccount() {
    }

    /**
     * Copies the elements of `driverCars` into a new RealmList by way of an array; a null list
     * becomes an empty RealmList, so `size()` can be called on it later.
     */
    public DeviceUserAccount(int driverId, String driverKey, String driverFullName, String phone, String serverName, List<ShortCarInfo> driverCars) {
        this.driverId = driverId;
        this.driverKey = driverKey;
        this.driverFullName = driverFullName;
        this.phone = phone;
        this.serverName = serverName;
        if (driverCars == null) {
            this.driverCars = new RealmList<ShortCarInfo>();
        }else {
            this.driverCars = new RealmList<ShortCarInfo>(driverCars.toArray(new ShortCarInfo[driverCars.size()]));
        }

    }

    public int getDriverId() {
        return driverId;
    }

    public void setDriverId(int driverId) {
        this.driverId = driverId;
    }

    public String getDriverKey() {
        return driverKey;
    }

    public String getDriverFullName() {
        return driverFullName;
    }

    /**
     * Returns a new array holding the list's elements, so resizing or reordering the array does
     * not change the stored list.
     */
    public ShortCarInfo[] getDriverCars() {
        return driverCars.toArray(new ShortCarInfo[driverCars.size()]);
    }

    public boolean isOneCar() {
        return driverCars.size() == 1;
    }

    /**
     * Returns true when the list is absent or has no elements.
     */
    public boolean isNoCars() {
        return driverCars == null || driverCars.size() <= 0;
    }


    /**
     * Argument order is id, full name, then key.
     */
    public ShortNameInfo getShortNameInfo() {
        return new ShortNameInfo(getDriverId(), getDriverFullName(), getDriverKey());
    }

    public String getPhone() {
        return phone;
    }
}
