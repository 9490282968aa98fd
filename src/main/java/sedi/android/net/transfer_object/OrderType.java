package sedi.android.net.transfer_object;

/**
 * Тип заказа
 * 
 */
public enum OrderType {

    /**
     * Сразу
     */
    Rush,
    /**
     * Предварительный
     */
    Preliminary,
    /**
     * Неизвестно
     */
    Unknown;

    /**
     * Возвращает представление типа заказа
     * 
     * @return String
     */
    @Override
    public String toString() {

        // Gives the constant name, the same as name(), e.g. "Preliminary".
        return (super.toString());
    }
}
