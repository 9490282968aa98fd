/*
 * Persists one auto-login record (car, driver name, licence, server name) as a single
 * TinyFormatter-serialized file under the app's files directory. Save overwrites it, Load reads it
 * back or returns null, and Clear deletes it. Each failure shows an error toast with its own
 * numeric code instead of being thrown.
 */
package sedi.android.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import sedi.android.net.transfer_object.ShortCarInfo;
import sedi.android.net.transfer_object.ShortNameInfo;
import sedi.android.ui.ToastHelper;
import sedi.driverclient.SeDiDriverClient;
import sedi.driverclient.realm_db.data.DeviceUserAccount;
import sedi.tinytinarytormatter.TinyFormatter;

public class AutoLoginInfo {
    public ShortCarInfo Car;
    public ShortNameInfo DriverName;
    public String Licence;
    public String ServerName;

    public AutoLoginInfo() {

    }

    public AutoLoginInfo(ShortCarInfo car, ShortNameInfo driverName, String serverName, String licence) {
        Car = car;
        DriverName = driverName;
        Licence = licence;
        ServerName = serverName;
    }

    private static String GetPathDir() {
        // Ends with a slash and callers add another, giving a doubled separator that java.io.File
        // collapses when it normalizes the path.
        return SeDiDriverClient.Instance.getFilesDir() + "/AutoLogin/";
    }

    public static void Save(AutoLoginInfo autoLoginInfo) {
        try {
            File path = new File(GetPathDir());
            if (!path.exists())
                path.mkdirs();

            File file = new File(String.format("%s/AutoLogin.al", GetPathDir()));
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(TinyFormatter.Serialize(autoLoginInfo));
            } finally {
                fos.close();
            }
        } catch (Exception ex) {
            ToastHelper.showError(131, ex);
        }
    }

    public static AutoLoginInfo Load() {
        try {
            File file = new File(String.format("%s/AutoLogin.al", GetPathDir()));
            // No file means no saved login: null is returned without a toast.
            if (!file.exists()) return null;
            FileInputStream fis = new FileInputStream(file);
            // The buffer is sized to the file's full length, so the whole record is deserialized
            // at once.
            byte[] data = new byte[(int) file.length()];
            try {
                fis.read(data);
            } finally {
                fis.close();
            }
            return (AutoLoginInfo) TinyFormatter.Deserialize(data, AutoLoginInfo.class);
        } catch (Exception ex) {
            ToastHelper.showError(130, ex);
            return null;
        }
    }

    public static void Clear() {
        try {
            File file = new File(String.format("%s/AutoLogin.al", GetPathDir()));
            // A missing file is no error; delete simply returns false, which is ignored.
            file.delete();
        } catch (Exception ex) {
            ToastHelper.showError(129, ex);
        }
    }

    public DeviceUserAccount toDeviceUserAccount() {
        // Requires DriverName to be set; a record without it throws NullPointerException here.
        return new DeviceUserAccount(DriverName.getId(), Licence, DriverName.getName(), "", ServerName, null);
    }
}
