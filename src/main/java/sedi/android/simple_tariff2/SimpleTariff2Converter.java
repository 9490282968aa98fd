/*
 * Converts tariffs both ways between SimpleTariff2 and the taximeter's raw parameter records.
 * Convert(SimpleTariff2) turns the weekday day block into minimal-cost, main-cost and waiting
 * parameters, plus an optional rounding parameter, and serialises them with
 * RawTariffParameter.GetStringRecordTariff. Every parameter carries a ";"-joined value string and
 * a parallel ";"-joined name string, so the positions in the two must match.
 * Convert(TariffWrapper) reads the day and night boundaries from the first minimal-cost entry's
 * time range. It then fills the weekday day block from the entries whose range starts at the
 * day-start hour and whose day-of-week parameter is disabled. Both directions pass false for the
 * weekend flag, so the Saturday/Sunday branches are not reached from the public methods.
 */
package sedi.android.simple_tariff2;

import java.util.Arrays;
import java.util.List;

import sedi.android.taximeter.TariffWrapper;
import sedi.android.taximeter.enums.DayOfWeek;
import sedi.android.taximeter.enums.GroupServiceType;
import sedi.android.taximeter.enums.ParameterMeasure;
import sedi.android.taximeter.parameters.DayOfWeekParameter;
import sedi.android.taximeter.parameters.MinutesParameter;
import sedi.android.taximeter.parameters.RawTariffParameter;
import sedi.android.taximeter.parameters.TimeRangeParameter;
import sedi.android.taximeter.service_type.MinimalCostTravel;
import sedi.android.taximeter.service_type.MinuteTravel;
import sedi.android.taximeter.service_type.MinuteWaiting;
import sedi.android.taximeter.service_type.TravelDistance;
import sedi.android.utils.Utils;
import sedi.android.utils.linq.IWhere;
import sedi.android.utils.linq.QueryList;

public class SimpleTariff2Converter {
    public static String Convert(SimpleTariff2 baseTariff) {
        return RawTariffParameter.GetStringRecordTariff(GetParameters(baseTariff));
    }

    //region Create
    private static List<RawTariffParameter> GetParameters(SimpleTariff2 baseTariff) {
        // TariffTime prints hours and minutes without padding, so a day start of 7:00 and a night
        // start of 22:30 give "7:0-22:30". This same string is the TimeRange value in every
        // generated parameter.
        String dayNightSeparator = baseTariff.StartDayTariffTime + "-" + baseTariff.StartNightTariffTime;

        // Only WeekdaysCityDayTariff is read; the other three blocks have no effect on the output.
        QueryList<RawTariffParameter> baseTariffParameters = new QueryList<>();
        baseTariffParameters.addAll(Arrays.asList(GetMinimalCostParameters(baseTariff.WeekdaysCityDayTariff,dayNightSeparator,false)));
        baseTariffParameters.addAll(Arrays.asList(GetMainCostParameters(baseTariff.WeekdaysCityDayTariff,dayNightSeparator,false)));
        baseTariffParameters.addAll(Arrays.asList(GetWaitingParameters(baseTariff.WeekdaysCityDayTariff,dayNightSeparator,false)));

        // Rounding is emitted only for a positive value, with empty value and name strings. The
        // default of 0 omits it.
        if (baseTariff.RoundingCost > 0) {
            baseTariffParameters.add(new RawTariffParameter(
                    GroupServiceType.RoundCost,
                    ParameterMeasure.MoneyUnit,
                    baseTariff.RoundingCost,
                    "",
                    ""
            ));
        }
        return baseTariffParameters;
    }

    /**
     * Included minutes and kilometres are added only when positive, and the time range is always
     * added last. For example, 10 included minutes, 0 km and "7:0-22:30" give values
     * "10;7:0-22:30" and names "<minutes name>;TimeRange". This entry is always produced, even
     * when MinimalCost is 0.
     */
    private static RawTariffParameter[] GetMinimalCostParameters(SimpleTarif2Block tariff2Block, String dayNightSeparator, boolean isWeekendTariff) {
        QueryList<String> values = new QueryList<>();
        QueryList<String> names = new QueryList<>();
        if (tariff2Block.IncludedMinutes > 0) {
            values.add(Integer.toString(tariff2Block.IncludedMinutes));
            names.add(MinutesParameter.PARAMETER_NAME);
        }
        if (tariff2Block.IncludedKilometers > 0) {
            values.add(Integer.toString(tariff2Block.IncludedKilometers));
            names.add("TravelDistance");
        }
        values.add(dayNightSeparator);
        names.add("TimeRange");

        String strValue = Utils.join(values, ";");
        String strNames = Utils.join(names, ";");

        // A weekday block yields one parameter. A weekend block yields two that differ only in the
        // appended Saturday or Sunday day-of-week value and its name.
        if (!isWeekendTariff)
            return new RawTariffParameter[]{
                    new RawTariffParameter(
                            GroupServiceType.MinimalCostTravel,
                            ParameterMeasure.MoneyUnit,
                            tariff2Block.MinimalCost,
                            strValue,
                            strNames
                    )
            };

        return new RawTariffParameter[]{
                new RawTariffParameter(
                        GroupServiceType.MinimalCostTravel,
                        ParameterMeasure.MoneyUnit,
                        tariff2Block.MinimalCost,
                        strValue + ";" + DayOfWeek.Saturday,
                        strNames + ";" + DayOfWeekParameter.PARAMETER_NAME
                ),
                new RawTariffParameter(
                        GroupServiceType.MinimalCostTravel,
                        ParameterMeasure.MoneyUnit,
                        tariff2Block.MinimalCost,
                        strValue + ";" + DayOfWeek.Sunday,
                        strNames + ";" + DayOfWeekParameter.PARAMETER_NAME
                )
        };
    }

    /**
     * Per-minute and per-kilometre entries are added only for positive prices, so the result can
     * be empty. Each price gives one entry on weekdays and two (Saturday and Sunday) on weekends.
     */
    private static RawTariffParameter[] GetMainCostParameters(SimpleTarif2Block tariff2Block, String dayNightSeparator, boolean isWeekendTariff) {
        QueryList<RawTariffParameter> mainCostParameters = new QueryList<>();
        if (tariff2Block.PricePerMinute > 0) {
            if (!isWeekendTariff) {
                mainCostParameters.add(new RawTariffParameter(
                        GroupServiceType.MainCost,
                        ParameterMeasure.Min,
                        tariff2Block.PricePerMinute,
                        dayNightSeparator,
                        "TimeRange"
                ));
            } else {
                mainCostParameters.add(new RawTariffParameter(
                        GroupServiceType.MainCost,
                        ParameterMeasure.Min,
                        tariff2Block.PricePerMinute,
                        dayNightSeparator + ";" + DayOfWeek.Saturday,
                        "TimeRange;" + DayOfWeekParameter.PARAMETER_NAME
                ));
                mainCostParameters.add(new RawTariffParameter(
                        GroupServiceType.MainCost,
                        ParameterMeasure.Min,
                        tariff2Block.PricePerMinute,
                        dayNightSeparator + ";" + DayOfWeek.Sunday,
                        "TimeRange;" + DayOfWeekParameter.PARAMETER_NAME
                ));
            }
        }

        if (tariff2Block.PricePerKilometer > 0) {
            if (!isWeekendTariff) {
                mainCostParameters.add(new RawTariffParameter(
                        GroupServiceType.MainCost,
                        ParameterMeasure.Km,
                        tariff2Block.PricePerKilometer,
                        dayNightSeparator,
                        "TimeRange"
                ));
            } else {
                mainCostParameters.add(new RawTariffParameter(
                        GroupServiceType.MainCost,
                        ParameterMeasure.Km,
                        tariff2Block.PricePerKilometer,
                        dayNightSeparator + ";" + DayOfWeek.Saturday,
                        "TimeRange;" + DayOfWeekParameter.PARAMETER_NAME
                ));
                mainCostParameters.add(new RawTariffParameter(
                        GroupServiceType.MainCost,
                        ParameterMeasure.Km,
                        tariff2Block.PricePerKilometer,
                        dayNightSeparator + ";" + DayOfWeek.Sunday,
                        "TimeRange;" + DayOfWeekParameter.PARAMETER_NAME
                ));
            }
        }

        return mainCostParameters.toArray(new RawTariffParameter[mainCostParameters.size()]);
    }

    /**
     * The waiting entry is always produced, even at price 0. Free minutes come before the time
     * range; for example, 3 free minutes give "3;7:0-22:30". The flag is a boxed Boolean, so
     * passing null throws NullPointerException when it is unboxed.
     */
    private static RawTariffParameter[] GetWaitingParameters(SimpleTarif2Block tariff2Block, String dayNightSeparator, Boolean isWeekendTariff) {
        if (!isWeekendTariff)
            return new RawTariffParameter[]{
                    new RawTariffParameter(
                            GroupServiceType.Waiting,
                            ParameterMeasure.Min,
                            tariff2Block.PriceOfWaiting,
                            tariff2Block.FreeMinutesOfWaiting + ";" + dayNightSeparator,
                            MinutesParameter.PARAMETER_NAME + ";TimeRange"
                    )
            };

        return new RawTariffParameter[]{
                new RawTariffParameter(
                        GroupServiceType.Waiting,
                        ParameterMeasure.Min,
                        tariff2Block.PriceOfWaiting,
                        tariff2Block.FreeMinutesOfWaiting + ";" + dayNightSeparator + ";" + DayOfWeek.Saturday,
                        MinutesParameter.PARAMETER_NAME + ";TimeRange;" + DayOfWeekParameter.PARAMETER_NAME
                ),
                new RawTariffParameter(
                        GroupServiceType.Waiting,
                        ParameterMeasure.Min,
                        tariff2Block.PriceOfWaiting,
                        tariff2Block.FreeMinutesOfWaiting + ";" + dayNightSeparator + ";" + DayOfWeek.Sunday,
                        MinutesParameter.PARAMETER_NAME + ";TimeRange;" + DayOfWeekParameter.PARAMETER_NAME
                )
        };


    }
    //endregion


    //region Parse
    public static SimpleTariff2 Convert(TariffWrapper wrapper) {

        //region парсим время суток
        TimeRangeParameter minTravelRange = wrapper.getMinimalCostTravelCollection().FirstOrDefault().GetTimeRange();
        // Rounding starts at 0 and changes only if the wrapper has a round-cost entry. Of the
        // range's two instants, the earlier becomes the day start and the later the night start: a
        // range from 22:00 back to 06:00, where "from" has the larger millis, gives day 6:0 and
        // night 22:0. With equal millis, both take the "to" time. Hours and minutes are narrowed
        // to byte.
        SimpleTariff2 resultTariff = new SimpleTariff2(0);

        //время начала действия дневного тарифа
        resultTariff.StartDayTariffTime = (minTravelRange.GetFromDate().getMillis() < minTravelRange.GetToDate().getMillis()) ?
                new TariffTime((byte) minTravelRange.GetFromDate().getHourOfDay(), (byte) minTravelRange.GetFromDate().getMinuteOfHour()) :
                new TariffTime((byte) minTravelRange.GetToDate().getHourOfDay(), (byte) minTravelRange.GetToDate().getMinuteOfHour());
        //время начала действия ночного тарифа
        resultTariff.StartNightTariffTime = (minTravelRange.GetFromDate().getMillis() > minTravelRange.GetToDate().getMillis()) ?
                new TariffTime((byte) minTravelRange.GetFromDate().getHourOfDay(), (byte) minTravelRange.GetFromDate().getMinuteOfHour()) :
                new TariffTime((byte) minTravelRange.GetToDate().getHourOfDay(), (byte) minTravelRange.GetToDate().getMinuteOfHour());
        //endregion

        resultTariff.WeekdaysCityDayTariff = GeTarif2Block(wrapper,resultTariff.StartDayTariffTime,
                false);


       // Only the first round-cost entry is used, and its cost is narrowed to int.
       if (wrapper.getRoundCostCollection().size() > 0) {

            resultTariff.RoundingCost = (int) wrapper.getRoundCostCollection().FirstOrDefault().GetCost();
       }

        // Only the weekday day block is filled; the other three blocks stay as the empty blocks
        // created by the constructor.
        return resultTariff;
    }

    /**
     * Each of the four collections is searched with the same predicate, and the first match fills
     * its fields. A category with no match leaves its fields at 0, and every cost is narrowed to
     * int by a cast.
     */
    private static SimpleTarif2Block GeTarif2Block(TariffWrapper wrapper,final TariffTime startDayTime, final boolean isWeekend) {
        SimpleTarif2Block simpleTarif2Block = new SimpleTarif2Block();

        MinimalCostTravel currMinimalCostTravel = wrapper.getMinimalCostTravelCollection().FirstOrDefault(new IWhere<MinimalCostTravel>() {
            @Override
            public boolean Condition(MinimalCostTravel i) {
                // An entry matches only when its range starts in the same hour as the day start
                // (minutes are ignored) and its day-of-week parameter is enabled exactly when
                // isWeekend is true. For example, with a day start of 7:00 and isWeekend false, an
                // entry from 7:30 with day-of-week disabled matches.
                return i.GetTimeRange().GetFromDate().getHourOfDay() == startDayTime.GetHours() &&
                        (isWeekend && i.GetMutexCalendarParameter().GetDayOfWeekParameter().IsEnabled() ||
                                !isWeekend && !i.GetMutexCalendarParameter().GetDayOfWeekParameter().IsEnabled());
            }
        });

        // The minimal cost and the included minutes and distance all come from one entry, so they
        // are set together or not at all.
        if (currMinimalCostTravel != null) {
            simpleTarif2Block.MinimalCost = (int) currMinimalCostTravel.GetCost();
            simpleTarif2Block.IncludedMinutes = currMinimalCostTravel.GetIncludedMinutes().GetValue();
            simpleTarif2Block.IncludedKilometers = (int) currMinimalCostTravel.GetIncludedDistance().GetValue();
        }

        MinuteTravel currMinuteTravel = wrapper.getMinuteTravelCollection().FirstOrDefault(new IWhere<MinuteTravel>() {
            @Override
            public boolean Condition(MinuteTravel i) {
                return i.GetTimeRange().GetFromDate().getHourOfDay() == startDayTime.GetHours() &&
                        (isWeekend && i.GetMutexCalendarParameter().GetDayOfWeekParameter().IsEnabled() ||
                                !isWeekend && !i.GetMutexCalendarParameter().GetDayOfWeekParameter().IsEnabled());
            }
        });

        if (currMinuteTravel != null) {
            simpleTarif2Block.PricePerMinute = (int) currMinuteTravel.GetCost();
        }

        TravelDistance currTravelDistance = wrapper.getTravelDistanceCollection().FirstOrDefault(new IWhere<TravelDistance>() {
            @Override
            public boolean Condition(TravelDistance i) {
                return i.GetTimeRange().GetFromDate().getHourOfDay() == startDayTime.GetHours() &&
                        (isWeekend && i.GetMutexCalendarParameter().GetDayOfWeekParameter().IsEnabled() ||
                                !isWeekend && !i.GetMutexCalendarParameter().GetDayOfWeekParameter().IsEnabled());
            }
        });

        if (currTravelDistance != null) {
            simpleTarif2Block.PricePerKilometer = (int) currTravelDistance.GetCost();
        }

        MinuteWaiting currMinuteWaiting = wrapper.getMinuteWaitingCollection().FirstOrDefault(new IWhere<MinuteWaiting>() {
            @Override
            public boolean Condition(MinuteWaiting i) {
                return i.GetTimeRange().GetFromDate().getHourOfDay() == startDayTime.GetHours() &&
                        (isWeekend && i.GetMutexCalendarParameter().GetDayOfWeekParameter().IsEnabled() ||
                                !isWeekend && !i.GetMutexCalendarParameter().GetDayOfWeekParameter().IsEnabled());
            }
        });

        // The waiting price and the free minutes come from the same waiting entry, mirroring the
        // order of values that GetWaitingParameters writes.
        if (currMinuteWaiting != null)
        {
            simpleTarif2Block.PriceOfWaiting = (int) currMinuteWaiting.GetCost();
            simpleTarif2Block.FreeMinutesOfWaiting = currMinuteWaiting.GetFreeMinutes().GetValue();
        }

        return simpleTarif2Block;
    }

    //endregion
}
