package sedi.android.simple_tariff2;

import java.io.Serializable;

/**
 * Holds four blocks: weekday or weekend, day or night. The converter reads and writes only
 * WeekdaysCityDayTariff.
 */
public class SimpleTariff2 implements Serializable {

    //время начала дневного тарифа
    public TariffTime StartDayTariffTime;

    //время начала ночного тарифа
    public TariffTime StartNightTariffTime;

    //Добавляем информацию об округлении цены(если округление 0 то цену учета по центам)
    public int RoundingCost = 0;

    //описываем дневной тариф в будние дни
    public SimpleTarif2Block WeekdaysCityDayTariff;

    //описываем ночной тариф в будние дни
    public SimpleTarif2Block WeekdaysCityNightTariff;

    //описываем дневной тариф в выходные дни
    public SimpleTarif2Block WeekendCityDayTariff;

    //описываем ночной тариф в выходные дни
    public SimpleTarif2Block WeekendCityNightTariff;

    /**
     * All four blocks start non-null with zero values. The start times stay null until they are
     * assigned.
     */
    public SimpleTariff2(int roundingCost) {
        RoundingCost = roundingCost;
        WeekdaysCityDayTariff = new SimpleTarif2Block();
        WeekdaysCityNightTariff = new SimpleTarif2Block();
        WeekendCityDayTariff = new SimpleTarif2Block();
        WeekendCityNightTariff = new SimpleTarif2Block();
    }

    public SimpleTarif2Block GetSimpleTariff( ) {
            // Always the weekday day block, whatever the current time or day.
            return WeekdaysCityDayTariff;

    }
}
