package sedi.android.taximeter;

/** Мобильная скидка */
public class MobileDiscount {
    
    /// <summary>
    /// Конструктор
    /// </summary>
    public MobileDiscount()
    {
    }
    
    /// <summary>
    /// Конструктор по скидкам
    /// </summary>
    /// <param name="fixedDiscount">Фиксированная скидка</param>
    /// <param name="percentDiscount">Процент скидки</param>
    public MobileDiscount(double fixedDiscount, double percentDiscount)
    {
        // Both values are stored as given, with no range check. The no-argument constructor leaves
        // them at 0.
        Fixed = fixedDiscount;
        Percent = percentDiscount;
    }
    
    public double getFixed() {
        return Fixed;
    }
    public double getPercent() {
        return Percent;
    }

    /// <summary>
    /// Скидка стоимости поездки
    /// </summary>
    public double Fixed;

    /// <summary>
    /// Процент скидки на стоимость поездки
    /// </summary>
    public double Percent;
}
