package sedi.android.net.transfer_object;

/**
 * Класс для получения информации о платежах
 * 
 */
public class PaymentsTaxiLive {

    /**
     * All is not produced by PaymentTaxiLive.isPositive, which yields only Positive or Negative.
     */
    public enum Type {
        All, Positive, Negative
    }

    /**
     * Totals are kept as preformatted strings; the getters only add the currency suffix.
     */
    public String Saldo;
    public String BalanceBefore;
    public String TotalPaymentSumPositive;
    public String TotalPaymentSumNegative;
    public String TotalPaymentSumSaldoPositive;
    public String TotalPaymentSumSaldoNegative;
    public PaymentTaxiLive[] Payments;

    /**
     * Получить баланс до начала проведения платежей
     * 
     * @return Баланс до начала проведения платежей
     */
    public String getBalanceBefore() {
        // Every total getter appends " CHF", e.g. "100" gives "100 CHF", and throws
        // NullPointerException if its field is null.
        return BalanceBefore.concat(" CHF");
    }

    /**
     * Получить сальдо платежей
     * 
     * @return Сальдо платежей
     */
    public String getSaldo() {
        return Saldo.concat(" CHF");
    }

    /**
     * Получить сумму произведенных зачислений
     * 
     * @return Сумма зачислений
     */
    public String getTotalPaymentSumPositive() {
        return TotalPaymentSumPositive.concat(" CHF");
    }

    /**
     * Получить сумму произведенных списаний
     * 
     * @return Сумма произведенных списаний
     */
    public String getTotalPaymentSumNegative() {
        return TotalPaymentSumNegative.concat(" CHF");
    }

    /**
     * Получить сумму зачислений по сальдо
     * 
     * @return Сумма зачислений по сальдо
     */
    public String getTotalPaymentSumSaldoPositive() {
        return TotalPaymentSumSaldoPositive.concat(" CHF");
    }

    /**
     * Получить сумму списаний по сальдо
     * 
     * @return Сумма списаний по сальдо
     */
    public String getTotalPaymentSumSaldoNegative() {
        return TotalPaymentSumSaldoNegative.concat(" CHF");
    }

    /**
     * Получить массив проведенных платежей
     * 
     * @return Массив платежей
     */
    public PaymentTaxiLive[] getPayments() {
        // Returns the array itself, which is null if never assigned.
        return Payments;
    }

}
