package sedi.android.simple_tariff2;

import java.io.Serializable;

/**
 * One price block of the simple tariff. All amounts are whole money units, and the block is
 * serialized together with its tariff.
 */
public class SimpleTarif2Block implements Serializable{

    //стоимость за все проеханное время(стоимость минимального тарифа)
    public int MinimalCost;

    //включено минут в минимальный тариф
    public int IncludedMinutes;

    //включено километров в минимальный тариф
    public int IncludedKilometers;

    //стоимость проеханной минуты
    public int PricePerMinute;

    //стоимость простоя в минуту
    public int PriceOfWaiting;

    //бесплатно минут ожидания
    public int FreeMinutesOfWaiting = 0;

    //за километр
    public int PricePerKilometer;

    public SimpleTarif2Block() {
    }

    /**
     * The kilometer price comes before the waiting price in the argument list.
     * FreeMinutesOfWaiting is not set here and keeps 0.
     */
    public SimpleTarif2Block(int minimalCost,int includedMinutes,int includedKilometers, int pricePerMinute,int pricePerKilometer,int priceOfWaiting) {
        MinimalCost = minimalCost;
        IncludedKilometers = includedKilometers;
        IncludedMinutes = includedMinutes;
        PricePerMinute = pricePerMinute;
        PriceOfWaiting = priceOfWaiting;
        PricePerKilometer = pricePerKilometer;
    }

}
