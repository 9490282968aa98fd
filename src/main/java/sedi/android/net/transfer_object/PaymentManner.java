package sedi.android.net.transfer_object;

/**
 * Типы оплаты
 * 
 */
public enum PaymentManner {
    /**
     * Наличные деньги
     */
    Cash,
    /**
     * Средства с внутреннего счета
     */
    InternalCash,
    /**
     * Безналичный расчет
     */
    Cashless
}
