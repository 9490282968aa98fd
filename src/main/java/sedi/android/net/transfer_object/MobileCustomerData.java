/*
 * Customer id, name and phones; getCustomerPhone splits the stored semicolon-separated string, so
 * "a;b" yields two entries, and a null string throws NullPointerException.
 */
package sedi.android.net.transfer_object;

public class MobileCustomerData {
    public int CustomerId;
    public String CustomerName;
    public String CustomerPhone;

    public int getCustomerId() {
        return CustomerId;
    }

    public String getCustomerName() {
        return CustomerName;
    }

    public String[] getCustomerPhone() {
        return CustomerPhone.split(";");
    }
}
