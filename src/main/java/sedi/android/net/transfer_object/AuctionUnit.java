package sedi.android.net.transfer_object;

public enum AuctionUnit
{
    // Единица не определна
    Undefined,

  // Фиксированная сумма
    FixedSum,

   // Проценты от стоимости
    Percents,

    // Минуты до заказа
    Minutes,

    // Километры до заказа
    Kilometers
}
