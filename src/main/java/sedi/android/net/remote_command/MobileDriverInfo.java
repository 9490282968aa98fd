/*
 * Carries one driver's account data as public fields with getters. The data includes name, phone,
 * cars, licence keys, group, server address and an error text. It can nest further
 * MobileDriverInfo entries, and it converts itself into a DeviceUserAccount for local storage.
 */
package sedi.android.net.remote_command;

import java.util.Arrays;

import sedi.android.net.transfer_object.ShortCarInfo;
import sedi.android.net.transfer_object.ShortNameInfo;
import sedi.driverclient.realm_db.data.DeviceUserAccount;

public class MobileDriverInfo {

    public String Name;
    public String PhoneNumber;
    public double DriverBonus;
    public int DriverId;
    public ShortCarInfo[] Cars;
    public String ServerDns;
    /**
     * Nested entries of the same type; the class does not limit how deep they go.
     */
    public MobileDriverInfo[] MobileDriverInfos;
    public String Error;
    public String LicenceKey;
    public String GroupLicenceKey;
    public ShortNameInfo Group;

    public String DriverRegistrationUrl;

    public int getDriverId() {
        return DriverId;
    }

    public String getName() {
        return Name;
    }

    /**
     * Compares the stored address ignoring case against three fixed names and returns a fixed
     * replacement for each; any other value, null included, is returned as stored. The first check
     * maps a name to itself, which only normalises its spelling. Only one branch can apply, so a
     * name whose replacement is itself one of the matched names is not mapped a second time.
     */
    public String getServerDns() {
        
        // Some known server addresses are replaced by their current ones
        if (ServerDns != null && ServerDns.equalsIgnoreCase("host-a.example"))
            return "host-a.example";
        else if (ServerDns != null && ServerDns.equalsIgnoreCase("host-b.example"))
            return "host-c.example";
        else if (ServerDns != null && ServerDns.equalsIgnoreCase("host-c.example"))
            return "host-d.example";
        else
            return ServerDns;

    }

    public String getError() {
        return Error;
    }

    public MobileDriverInfo[] getMobileDriverInfos() {
        return MobileDriverInfos;
    }

    public void setMobileDriverInfos(MobileDriverInfo[] mobileDriverInfos) {
        MobileDriverInfos = mobileDriverInfos;
    }

    public String getLicenceKey() {
        return LicenceKey;
    }

    public String getGroupLicenceKey() {
        return GroupLicenceKey;
    }

    public ShortNameInfo getGroup() {
        return Group;
    }

    /**
     * The licence keys come from the arguments, not from the LicenceKey and GroupLicenceKey
     * fields.
     */
    public DeviceUserAccount toDeviceUserAccount(String groupLicenceKey, String driverLicenceKey){
        // Null cars are replaced with an empty array so that Arrays.asList gets an array; this
        // also changes the field itself, so later reads see the empty array instead of null.
        if(Cars == null){
            Cars = new ShortCarInfo[0];
        }

        // Arrays.asList returns a fixed-size list backed by Cars, so the account and this object
        // share that array.
        return new DeviceUserAccount(DriverId, driverLicenceKey, Name, PhoneNumber, groupLicenceKey, Arrays.asList(Cars));
    }

    public void setName(String name) { this.Name = name; }

    public String getDriverRegistrationUrl() {
        return DriverRegistrationUrl;
    }
}
