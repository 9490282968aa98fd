package sedi.android.net.transfer_object;

/**
 * Тип карты
 * 
 */
public enum PaymentCardType {
    /**
     * Платежная карта, с неё списываются средства
     */
    Payment,
    /**
     * Карта для зачисления средств, на неё проводится зачисление
     */
    Withdrawal,
    /**
     * Платежно-дебетовая
     */
    PaymentAndWithdrawal
}
