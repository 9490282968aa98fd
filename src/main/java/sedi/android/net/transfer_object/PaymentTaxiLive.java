package sedi.android.net.transfer_object;

/**
 * Класс для получения информации о платеже
 * 
 */
public class PaymentTaxiLive {

    /**
     * Amounts stay strings as received; no parsing or rounding happens here.
     */
    public String Saldo;
    public String PaymentSum;
    public boolean IsPositive;
    public String Date;
    public String Comment;
    public String BalanceBefore;
    public String PaymentSumSaldo;

    /**
     * Получить дату платежа
     * 
     * @return Дата платежа
     */
    public String getDate() {
        return Date;
    }

    /**
     * Получить комментарий к платежу
     * 
     * @return Комментарий платежа
     */
    public String getComment() {
        return Comment;
    }

    /**
     * Получить величину платежа
     * 
     * @return Величина платежа
     */
    public String getPaymentSum() {
        // Each amount getter appends " CHF" to the server text, e.g. "12.50" becomes "12.50 CHF".
        // A null field throws NullPointerException.
        return PaymentSum.concat(" CHF");
    }

    /**
     * Получить величину платежа по сальдо
     * 
     * @return Величина платежа
     */
    public String getPaymentSumSaldo() {
        return PaymentSumSaldo.concat(" CHF");
    }

    /**
     * Получить баланс до проведения платежа
     * 
     * @return Баланс до проведения платежа
     */
    public String getBalanceBefore() {
        return BalanceBefore.concat(" CHF");
    }

    /**
     * Получить баланс после проведения платежа
     * 
     * @return Баланс после проведения платежа
     */
    public String getSaldo() {
        return Saldo.concat(" CHF");
    }

    /**
     * Является ли операция зачислением средств
     * @return Операция зачисления средств или снятия
     */
    public PaymentsTaxiLive.Type isPositive() {
        // Maps the flag to Positive or Negative only; All is never returned for a single payment.
        return IsPositive ? PaymentsTaxiLive.Type.Positive : PaymentsTaxiLive.Type.Negative;
    }
}
