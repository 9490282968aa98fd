package sedi.android.net.transfer_object;

public enum DriverOrderPaymentType
{
    // Наличный
    Cash,

    // Безналичный на баланс
    CashlessToBalance,

    // Безналичный на карту
    CashlessToCard,

    // Безналичный без карты
    CashlessNoCard
}
