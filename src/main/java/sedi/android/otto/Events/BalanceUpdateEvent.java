/*
 * Holds four account amounts, balance, credit, locked and bonus, set once in the constructor with
 * no setters.
 */
package sedi.android.otto.Events;

public final class BalanceUpdateEvent {
    private double mBalance;
    private double mCredit;
    private double mLocked;
    private double mBonus;

    /**
     * Values are stored unchecked and unrounded, in argument order.
     */
    public BalanceUpdateEvent(double balance, double credit, double locked, double bonus) {
        mBalance = balance;
        mCredit = credit;
        mLocked = locked;
        mBonus = bonus;
    }

    public double getBalance() {
        return mBalance;
    }

    public double getCredit() {
        return mCredit;
    }

    public double getLocked() {
        return mLocked;
    }

    public double getBonus() {
        return mBonus;
    }
}
