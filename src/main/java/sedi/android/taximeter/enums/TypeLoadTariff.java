package sedi.android.taximeter.enums;

/**
 * Unknown is declared first, so its ordinal is 0.
 */
public enum TypeLoadTariff {
    Unknown, // не опр
    Load, // только загрузка
    LoadAndStart, // загрузка с немидленным запуском
    LoadAndWaiting; // загрузка с установкой местной переменной
}
