/*
 * Separate int codes for contacts and location permission requests, so the two can be told apart.
 */
package sedi.android.consts;

public class PermissionsCode
{
    public static final int REQUEST_CODE_PERMISSION_READ_CONTACTS = 0;
    public static final int REQUEST_CODE_PERMISSION_LOCATION = 1;
}
