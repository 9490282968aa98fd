/*
 * Pairs a phone number with a bank id; the no-argument constructor leaves them null and 0.
 */
package sedi.android.net.remote_command;

public class MobileDriverPurseInfo {
    public String PhoneNumber;
    public int BankId;

    public MobileDriverPurseInfo() {
    }

    public MobileDriverPurseInfo(String phoneNumber, int bankId) {
        PhoneNumber = phoneNumber;
        BankId = bankId;
    }
}
