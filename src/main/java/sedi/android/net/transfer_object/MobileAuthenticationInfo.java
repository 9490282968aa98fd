/*
 * Authentication response holding role, result, server names, message, group, nested
 * authentications and licence and contact details. Getters turn missing values into defaults:
 * server names and nested authentications become empty arrays, and the dispatcher phone and
 * licence key become empty strings. getEmail and getGroupSite take a fallback value that is stored
 * only while the field is null, so the first fallback passed wins.
 */
package sedi.android.net.transfer_object;

public class MobileAuthenticationInfo {
    public UserRoleStatus UserRoleStatus;
    public AuthenticationResult Result;
    public String[] ServerName;
    public String Message;
    public ShortNameInfo Group;
    public MobileAuthenticationInfo[] Authentications;
    public String GroupLicenceKey;
    private boolean NotEnoughDataToWork;
    private String DriverDispatcherPhone;
    private String LicenceKey;
    private String Email;
    private String GroupSite;

    public UserRoleStatus getUserRoleStatus() {
        return UserRoleStatus;
    }

    public AuthenticationResult getResult() {
        return Result;
    }

    public String[] getServerName() {
        // Returns a new empty array on each call without storing it, unlike getAuthentications
        // which stores its empty array.
        return ServerName == null ? new String[0] : ServerName;
    }

    public String getMessage() {
        return Message;
    }

    public ShortNameInfo getGroup() {
        return Group;
    }

    public MobileAuthenticationInfo[] getAuthentications() {
        if (Authentications == null)
            Authentications = new MobileAuthenticationInfo[0];
        return Authentications;
    }


    public String getGroupLicenceKey() {
        return GroupLicenceKey;
    }

    public boolean isNotEnoughDataToWork() {
        return NotEnoughDataToWork;
    }


    public String getDriverDispatcherPhone() {
        return DriverDispatcherPhone == null || DriverDispatcherPhone.isEmpty() ? "" : DriverDispatcherPhone;
    }

    public String getLicenseKey() {
        return LicenceKey == null || LicenceKey.isEmpty() ? "" : LicenceKey;
    }

    /**
     * With Email null, getEmail("a") stores and returns "a", and a later getEmail("b") still
     * returns "a".
     */
    public String getEmail(String val) {
        if (Email == null)
            Email = val;
        return Email;
    }

    public String getGroupSite(String val) {
        if (GroupSite == null)
            GroupSite = val;
        return GroupSite;
    }
}
