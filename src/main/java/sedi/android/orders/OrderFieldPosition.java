package sedi.android.orders;

/**
 * Fixed position numbers for order fields, all distinct from 1 to 13. SuitableCarNumbers is 1
 * although it is declared last, and 0 is unused.
 */
public class OrderFieldPosition
{
    public static final int CustomerName = 2; // имя заказчика
    public static final int CustomerPhone = 3; // телефон заказчика
    public static final int OrderTime = 4; // время подачи
    public static final int OrderAddress = 5; // адрес подачи
    public static final int OrderRoute = 6; // маршрут
    public static final int OrderDescription = 7; // описание заказа
    public static final int OrderCost = 8; // стоймость поездки
    public static final int OrderWithholding = 9; // оплата минус процент агрегатора
    public static final int TariffName = 10; // название тарифа
    public static final int OrderOwner = 11; // владелец заказа
    public static final int DistanceToOrder = 12; // расстояние до заказа (расчетное)
    public static final int Other = 13; // другое
    public static final int SuitableCarNumbers = 1; // номера подходящих машин
}
