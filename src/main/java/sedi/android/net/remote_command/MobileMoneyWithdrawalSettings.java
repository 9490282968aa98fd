/*
 * Four public double limits for money withdrawal, each 0.0 until assigned.
 */
package sedi.android.net.remote_command;

public class MobileMoneyWithdrawalSettings {
    public double MinAllowedRemain;
    public double MinAllowedSum;
    public double MinAllowedCommission;
    public double CommissionPercent;

}
