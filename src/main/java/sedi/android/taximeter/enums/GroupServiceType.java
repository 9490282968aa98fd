package sedi.android.taximeter.enums;

/**
 * Groups services by their role in the cost calculation.
 */
public enum GroupServiceType {
    MinimalCostTravel, // минимальная цена поездки
    MainCost,// основные тарифы
    Waiting,// тарифы за ожидание
    RateAllowance, // кэф. на тариф
    RoundCost,// округление стоимости
    MinimalCostRent // минимальная цена аренды
}
