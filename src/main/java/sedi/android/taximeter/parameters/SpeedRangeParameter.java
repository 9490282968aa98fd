/*
 * Holds a speed range read from a tariff entry's SpeedRange condition and tests speeds and other
 * ranges against it. The range includes its start and excludes its end. An entry without the
 * condition yields a disabled 0-0 range.
 */
package sedi.android.taximeter.parameters;

import android.content.Context;

import ru.taxioptimal.driver.R;

public class SpeedRangeParameter implements IParameter, IDigitRangeParameter
{
    public final static String PARAMETER_NAME = "SpeedRange";
    // Начало диапазона скоростей
    private int m_from;
    // Конец диапазона скоростей
    private int m_to;
    private boolean mIsEnabled;

    private SpeedRangeParameter()
    {
    }

    private SpeedRangeParameter(int from, int to)
    {
        this.m_from = from;
        this.m_to = to;
        this.mIsEnabled = true;
    }

    public int GetFrom()
    {
        return this.m_from;
    }

    public void SetFrom(int from)
    {
        this.m_from = from;
    }

    public int GetTo()
    {
        return this.m_to;
    }

    public void SetTo(int to)
    {
        this.m_to = to;
    }

    public boolean IsEnabled()
    {
        return mIsEnabled;
    }

    public void SetEnabled(boolean value)
    {
        mIsEnabled = value;
    }

    @Override public String toString()
    {
        return String.format("%1$d - %2$d", m_from, m_to);
    }

    /**
     * For a range of 20-60, a speed of 20 is in range and 60 is not.
     */
    public boolean IsInRange(double speed)
    {
        return m_from <= speed && m_to > speed;
    }


    /**
     * The value must be two integers joined by '-', such as '20-60'; text that doesn't parse
     * throws NumberFormatException to the caller.
     */
    public static SpeedRangeParameter Parse(RawTariffParameter parameter)
    {
        if (!parameter.GetDictionaryParameters().containsKey(PARAMETER_NAME))
            return new SpeedRangeParameter();

        String[] parameterValue = parameter.GetDictionaryParameters().get(PARAMETER_NAME).split("-");
        int from = Integer.parseInt(parameterValue[0]);
        int to = Integer.parseInt(parameterValue[1]);

        return new SpeedRangeParameter(from, to);
    }

    @Override
    public boolean IsCondition()
    {
        return true;
    }

    @Override
    public void SetCondition(boolean value)
    {
    }

    /**
     * Only this range's enabled flag is checked, not the other's. Ranges that merely touch, like
     * 0-20 and 20-40, are not a conflict; the early return is needed because IsInRange on 20-40
     * accepts 20 and would otherwise report one. In all other cases any endpoint of one range
     * inside the other counts, so 0-30 and 20-60 conflict because 20 lies in 0-30.
     */
    public boolean FindConflict(IParameter parameter)
    {
        if (!IsEnabled() || parameter.getClass() != SpeedRangeParameter.class)
            return false;

        SpeedRangeParameter _parameter = (SpeedRangeParameter) parameter;

        // Ситуация - нет пересечения
        // m_from m_to _parameter.m_from   parameter.m_to
        // ----------------------------------------------
        if (m_from != m_to && (m_to == _parameter.GetFrom() || _parameter.GetTo() == m_from))
            return false;

        return IsInRange(_parameter.GetFrom()) || IsInRange(_parameter.GetTo()) || _parameter.IsInRange(m_from) || _parameter.IsInRange(m_to);
    }

    public String GetDetails(Context context) {
        if (!IsEnabled()) return "";
        return context.getString(R.string.taximeter_speed_range_detail, toString());
    }

}
