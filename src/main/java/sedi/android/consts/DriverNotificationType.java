package sedi.android.consts;

/**
 * Ordinals follow declaration order. Inserting or reordering constants shifts the ordinal of every
 * later one.
 */
public enum DriverNotificationType
{
    /// <summary>
    /// Новое общее сообщение
    /// </summary>
    Message,

    /// <summary>
    /// Общая Горящая заявка
    /// </summary>
    RushOrder,

    /// <summary>
    /// Общие Горящие заявки (группа)
    /// </summary>
    RushOrderGroup,

    /// <summary>
    /// Предварительный заказ на другой день
    /// </summary>
    PreliminaryAnotherDay,

    /// <summary>
    /// Предварительные заказы на другой день (группа)
    /// </summary>
    PreliminaryAnotherDayGroup,

    /// <summary>
    /// Абонементный предварительный заказ
    /// </summary>
    PreliminaryToday,

    /// <summary>
    /// Абонементные предварительные заказы
    /// </summary>
    PreliminaryTodayGroup,

    /// <summary>
    /// Предложение торгов по заявке
    /// </summary>
    Auction,

    /// <summary>
    /// Предзаказ, назначенные на него водители, независимо от времени
    /// </summary>
    PreliminaryYourCustomer,

    /// <summary>
    /// Горящий заказ назначенный на него. Независимо от наличия торгов
    /// </summary>
    RushYourCustomer,

    /// <summary>
    /// Горящий назначенный или предзаказ назначенный менее чем на 5 минут
    /// </summary>
    Assigned
}
