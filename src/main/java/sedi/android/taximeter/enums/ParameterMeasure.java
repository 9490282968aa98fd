package sedi.android.taximeter.enums;

/**
 * Unit in which a tariff parameter's value is expressed.
 */
public enum ParameterMeasure {
    MoneyUnit, //единица измерения - Руб
    Km,         //-Км
    Min,        //-Мин
    Rate,       //-единица
    OneTimeCost, //-Руб за услугу
    Hour,       //-Час
    ReturnTravelDiscount, //-Руб за услугу
    Day,        //-Сут
    SupplementToCost//доплата за стоимость заказа
}
