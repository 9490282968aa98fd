/*
 * Holds a trip-duration range read from a tariff entry's TravelTimeRange condition and tracks time
 * added to it, so IsMatch tells whether the accumulated time falls inside the range. Unlike the
 * other parameter classes here, it reports itself as not a condition.
 */
package sedi.android.taximeter.parameters;

import sedi.android.ui.ToastHelper;

public class TravelTimeRangeParameter implements IDigitRangeParameter, IParameter
{
    public static String ParameterName = "TravelTimeRange";

    // Начало - начало диапазона времени поездки
    private int m_from;
    // То - конец диапазона времени поездки
    private int m_to;
    // Активен ли параметр
    private boolean m_isEnabled;
    // Время
    private Double AccumulatedTravelTime = new Double(0);

    private TravelTimeRangeParameter()
    {

    }

    private TravelTimeRangeParameter(int from, int to)
    {
        this.m_from = from;
        this.m_to = to;
        this.m_isEnabled = true;
    }

    public String ToString()
    {
        return String.format("%s-%s", m_from, m_to);
    }

    /**
     * Expects exactly two integers joined by '-', such as '0-30'. A wrong count or a non-integer
     * is caught, reported as error 108, and gives a disabled 0-0 range.
     */
    public static TravelTimeRangeParameter Parse(RawTariffParameter parameter)
    {
        if (!parameter.GetDictionaryParameters().containsKey(ParameterName))
            return new TravelTimeRangeParameter();

        try
        {
            String value = parameter.GetDictionaryParameters().get(ParameterName);
            String[] travelTimeRange = value.split("-");
            if (travelTimeRange.length != 2) throw new Exception(String.format("Incorrect values %s", ParameterName));

            int from = Integer.parseInt(travelTimeRange[0]);
            int to = Integer.parseInt(travelTimeRange[1]);

            return new TravelTimeRangeParameter(from, to);
        }
        catch (Exception e)
        {
            ToastHelper.showError(108, e);
        }

        return new TravelTimeRangeParameter();
    }

    /**
     * The start is included and the end excluded: for 0-30, 0 matches and 30 doesn't.
     */
    public boolean IsInRange(Double travelTime)
    {
        return m_from <= travelTime && m_to > travelTime;
    }

    public boolean IsMatch()
    {
        return IsInRange(AccumulatedTravelTime);
    }

    @Override
    public boolean IsCondition()
    {
        return false;
    }

    @Override
    public void SetCondition(boolean isCondition)
    {

    }

    /**
     * Uses instanceof, so subclasses are compared too, and only this range's enabled flag is
     * checked. Touching ranges such as 0-30 and 30-60 return early as no conflict, since IsInRange
     * on 30-60 would accept 30. Otherwise a conflict is found when any endpoint lies inside the
     * other range; each int endpoint is turned into a double for IsInRange.
     */
    public boolean FindConflict(IParameter parameter)
    {
        if (!m_isEnabled || !(parameter instanceof TravelTimeRangeParameter))
        {
            return false;
        }

        TravelTimeRangeParameter _parameter = (TravelTimeRangeParameter) parameter;

        // Ситуация м_м->А_Б не имеет пересечений
        // ----- 1 параметр --------- 2 параметр ------
        // Д_____m_____m_ Д_____А_____Б__А___Б __Д_____Д
        if (m_from != m_to && (m_to == _parameter.m_from || _parameter.m_to == m_from))
        {
            return false;
        }

        // Ситуация А_Б имеют пересечения с м_м->А_Б
        // ----- 1 параметр --------- 2 параметр ------
        //   Д___А_______Б__А___Б __Д_m   Д___m____Д___
        return IsInRange(Double.parseDouble(String.valueOf(_parameter.m_from))) || IsInRange(Double.parseDouble(String.valueOf(_parameter.m_to)))
                || _parameter.IsInRange(Double.parseDouble(String.valueOf(m_from))) || _parameter.IsInRange(Double.parseDouble(String.valueOf(m_to)));
    }

    /**
     * Repeated calls sum, so adding 10.0 and then 15.5 gives a total of 25.5.
     */
    public void AddOffsetTravelTime(Double value)
    {
        AccumulatedTravelTime += value;
    }

    @Override
    public void SetEnabled(boolean value)
    {

    }

    @Override
    public boolean IsEnabled()
    {
        return this.m_isEnabled;
    }

    /**
     * Empty when disabled; otherwise a fixed label followed by ToString's range, so 0-30 shows
     * '0-30'.
     */
    public String GetDetails()
    {
        if (!m_isEnabled)
        {
            return "";
        }

        return String.format("Время поездки %s ч.; ", ToString());
    }

    @Override
    public int GetFrom()
    {
        return this.m_from;
    }

    @Override
    public void SetFrom(int from)
    {
        this.m_from = from;
    }

    @Override
    public int GetTo()
    {
        return this.m_to;
    }

    @Override
    public void SetTo(int to)
    {
        this.m_to = to;
    }
}
