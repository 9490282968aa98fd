/*
 * Describes a payment provider entry from the server, with a NameId, a URL, an icon, flags and two
 * double amounts. It extends RealmObject so it can be stored in Realm, and it therefore keeps a
 * public no-argument constructor. The copy constructor builds a new instance from another one by
 * reading each getter.
 */
package sedi.android.http_server_client.tansfer_objects;

import io.realm.RealmObject;

public class PaymentSystem extends RealmObject {
    private NameId PaymentSystem;
    private String Url;
    private String Icon;

    private boolean Enabled;

    private double Customer;
    private double Employee;

    /**
     * Recurrent and Sbp are flags read by isRecurrent and isSbp; PaymentSystemResponse also keeps
     * separate lists under matching names.
     */
    private boolean Recurrent;
    private boolean Sbp;

    public PaymentSystem() {
    }

    /**
     * Fills all eight fields from paymentSystemWeb through its getters, so the argument must not
     * be null.
     */
    public PaymentSystem(PaymentSystem paymentSystemWeb) {

        this.PaymentSystem = paymentSystemWeb.getPaymentSystem();
        this.Enabled = paymentSystemWeb.isEnabled();
        this.Customer = paymentSystemWeb.getCustomer();
        this.Employee = paymentSystemWeb.getEmployee();
        this.Recurrent = paymentSystemWeb.isRecurrent();
        this.Sbp = paymentSystemWeb.isSbp();
        this.Url = paymentSystemWeb.getUrl();
        this.Icon = paymentSystemWeb.getIcon();
    }

    public NameId getPaymentSystem() {
        return PaymentSystem;
    }

    public boolean isEnabled() {
        return Enabled;
    }

    public double getCustomer() {
        return Customer;
    }

    public double getEmployee() {
        return Employee;
    }

    public boolean isRecurrent() {
        return Recurrent;
    }

    public boolean isSbp() {
        return Sbp;
    }

    public String getUrl() {
        return Url;
    }

    public String getIcon() {
        return Icon;
    }
}
