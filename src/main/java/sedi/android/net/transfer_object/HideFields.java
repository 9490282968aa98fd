package sedi.android.net.transfer_object;

/**
 * Поля для скрытия водителю
 */
public enum HideFields {

     // Подходящие номера машин
    SuitableCarNumbers,

    // ФИО клиента
    CustomerName,

    //Телефон клиента
    CustomerPhone,

    // Время к которому подана машина
    OrderTime,

    // Адрес подачи
    OrderAddress,

    // Маршрут заказа
    OrderRoute,

    // Описание к заказу от диспетчера
    OrderDescription,

    //Стоимость / ставка
    OrderCost,

    //Процент удержания с водителя
    PercentageWithholding,

   //Название тарифа, данное ему сервером
    TariffName,

    // Заказчик заказа - водитель или диспетчер
    OrderOwner,

    // Расстояние до подачи
    DistanceToOrder,

    // Безналичная оплата
    Cashless
}
