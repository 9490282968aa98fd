package sedi.driverclient.activities.payment_activity;

/**
 * Reply of GetQiwiPhoneForPaymentNew: the wallet to pay into, the phones the payment is accepted
 * from, and the driver's bills that are still open (these must be cancelled before a new payment).
 */
public class QiwiWalletDetailedPaymentInfo {
    public String PhoneToSendPayment;
    public String[] PhonesToPayFrom;
    public PaymentBillInfoForMobile[] ExistingBills;

    public boolean hasPhoneToSendPayment() {
        return PhoneToSendPayment != null && !PhoneToSendPayment.isEmpty();
    }

    public boolean hasExistingBills() {
        return ExistingBills != null && ExistingBills.length > 0;
    }
}
