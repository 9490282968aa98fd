/*
 * Holds a phone number with a type string that getType maps to a PhoneType; the two known strings
 * map to their matching constants and any other string maps to other.
 */
package sedi.android.http_server_client.tansfer_objects;

public class Phone {
    private String Number;
    private String Type;

    public Phone(String number, String type) {
        Number = number;
        Type = type;
    }

    public String getNumber() {
        return Number;
    }

    public PhoneType getType() {
        // A switch on a null String throws, so Type must be set. Matching is exact and
        // case-sensitive.
        switch (Type) {
            case "driverdispatcherphone":
                return PhoneType.driverdispatcherphone;
            case "dispatcherphone":
                return PhoneType.dispatcherphone;
            default:
                return PhoneType.other;
        }
    }

    public enum PhoneType {
        driverdispatcherphone,
        dispatcherphone,
        other;
    }
}
