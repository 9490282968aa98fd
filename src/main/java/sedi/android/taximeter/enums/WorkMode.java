package sedi.android.taximeter.enums;

/**
 * Here Unknown is declared last, so its ordinal is 2.
 */
public enum WorkMode {
    ExecutionOrder,// выполнение заказа
    ManualStarting,// ручной пуск(без привязки к заказу
    Unknown;

}
