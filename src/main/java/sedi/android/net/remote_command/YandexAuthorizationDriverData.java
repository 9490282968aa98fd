/*
 * Holds login credentials; when Phone is empty, getPhone returns Password minus its first two
 * characters, for example "xy12345" gives "12345", and a one-character password gives "".
 */
package sedi.android.net.remote_command;

import android.text.TextUtils;

public class YandexAuthorizationDriverData {
    public String Login;
    public String Password;
    public String Phone;

    public String getLogin() {
        return Login;
    }
    public String getPassword() {
        return Password;
    }
    public String getPhone() {
        if (TextUtils.isEmpty(Phone) && !TextUtils.isEmpty(Password)) {
            try {
                return Password.substring(2);
            } catch (Exception e) {
                return "";
            }
        }
        return Phone;
    }
}
