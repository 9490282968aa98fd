package sedi.android.taximeter;

/** Мобильный тариф */
public class MobileTariffInfo
{
    /// <summary>
    /// Конструктор
    /// </summary>
    public MobileTariffInfo()
    {
    }

    /// <summary>
    /// Тариф
    /// </summary>
    public String Tariff2;

    /// <summary>
    /// Идентификатор тарифа
    /// </summary>
    public int TariffId;

    /// <summary>
    /// Наименование тарифа
    /// </summary>
    public String TariffDescription;

    /// <summary>
    /// Специальные услуги
    /// </summary>
    public MobileSpecialService[] SpecialServices;

    /// <summary>
    /// Признак аренды
    /// </summary>
    public boolean Rent;

    /// <summary>
    /// Скидка
    /// </summary>
    public MobileDiscount Discount;

}
