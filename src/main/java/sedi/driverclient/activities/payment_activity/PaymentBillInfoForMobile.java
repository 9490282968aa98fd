package sedi.driverclient.activities.payment_activity;

/**
 * An unpaid QIWI wallet bill of the driver, as the server sends it with
 * QiwiWalletDetailedPaymentInfo. BillsCancelDialog lists these so the driver can cancel them.
 */
public class PaymentBillInfoForMobile {
    private int PaymentBillId;
    private String PaymentSystem;
    private double PaymentSum;
    private String PayeeName;
    private String PayeePurse;

    public int getPaymentBillId() {
        return PaymentBillId;
    }

    public String getPaymentSystem() {
        return PaymentSystem;
    }

    public double getPaymentSum() {
        return PaymentSum;
    }

    public String getPayeeName() {
        return PayeeName;
    }

    public String getPayeePurse() {
        return PayeePurse;
    }
}
