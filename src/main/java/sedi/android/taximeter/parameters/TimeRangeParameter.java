/*
 * Holds a daily time window read from a tariff entry's TimeRange condition, checks whether a
 * moment falls inside it, and detects overlap with another window. Times are kept as hours and
 * minutes on 1970-01-01, so only the time of day is compared. A start later than the end means the
 * window wraps past midnight. A missing, 'null' or unparsable value yields a disabled window with
 * no times set.
 */
package sedi.android.taximeter.parameters;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

import ru.taxioptimal.driver.R;

import sedi.android.ui.ToastHelper;

public class TimeRangeParameter implements IParameter
{
    public final static String PARAMETER_NAME = "TimeRange";
    // Начало действия с
    private DateTime m_fromTime;
    // Конец действия до
    private DateTime m_toTime;
    // Активен ли параметр
    private boolean m_isEnabled;

    public TimeRangeParameter()
    {
    }

    private TimeRangeParameter(DateTime from, DateTime to)
    {
        this.m_fromTime = from;
        this.m_toTime = to;
        this.m_isEnabled = true;
    }

    public DateTime GetFromDate()
    {
        return m_fromTime;
    }

    public void SetFromDate(DateTime from)
    {
        m_fromTime = from;
    }

    public DateTime GetToDate()
    {
        return m_toTime;
    }

    public void SetToDate(DateTime to)
    {
        m_toTime = to;
    }

    public boolean IsEnabled()
    {
        return m_isEnabled;
    }

    public void SetEnabled(boolean value)
    {
        m_isEnabled = value;
    }

    /**
     * The date is moved to 1970-01-01 with seconds dropped so it can be compared with the stored
     * times, and both ends are excluded. For 22:00-06:00, 23:30 passes value > from and 05:00
     * passes value < to, while 12:00 fails both. An equal start and end match no moment.
     */
    public boolean IsInRange(DateTime date)
    {
        date = new DateTime(1970, 1, 1, date.getHourOfDay(), date.getMinuteOfHour(), 0);

        long from = m_fromTime.getMillis();
        long to = m_toTime.getMillis();
        long value = date.getMillis();

        // Интервал c полуночи и заканчивается < ночи
        if (from <= to)
        {
            return value > from && value < to;
        }
        else // Интервал c > полуночи и заканчивается < полуночи
            // ДД::ММ 22:00 25:00
        {
            return value > from || value < to;
        }
    }

    /**
     * Expects 'HH:mm-HH:mm', such as '22:00-06:00'; a ParseException reports error 107 and returns
     * a disabled window.
     */
    public static TimeRangeParameter Parse(RawTariffParameter parameter)
    {
        if (!parameter.GetDictionaryParameters().containsKey(PARAMETER_NAME))
            return new TimeRangeParameter();

        String timeRangeValue = parameter.GetDictionaryParameters().get(PARAMETER_NAME);
        String[] time = timeRangeValue.split("-");

        SimpleDateFormat locationDateFormat = new SimpleDateFormat("HH:mm");
        try
        {
            // 'null' on either side gives a disabled window rather than a parse error.
            if (time[0].equals("null") || time[1].equals("null"))
                return new TimeRangeParameter();

            Date start = locationDateFormat.parse(time[0]);
            DateTime from = new DateTime(1970, 1, 1, start.getHours(), start.getMinutes(), 0);
            Date finish = locationDateFormat.parse(time[1]);
            DateTime to = new DateTime(1970, 1, 1, finish.getHours(), finish.getMinutes(), 0);

            return new TimeRangeParameter(from, to);
        }
        catch (ParseException e)
        {
            ToastHelper.showError(107, e);
            return new TimeRangeParameter();
        }
    }

    /**
     * Runs the same test as IsInRange but on the given moment unchanged; Parse builds every window
     * on 1970-01-01, so the stored times compare directly.
     */
    private boolean IsInRangeForConflict(DateTime date)
    {
        long from = m_fromTime.getMillis();
        long to = m_toTime.getMillis();

        // Интервал c полуночи и заканчивается < ночи
        // 08:00-13:00
        if (from <= to)
        {
            return date.getMillis() > m_fromTime.getMillis() && date.getMillis() < m_toTime.getMillis();
        }
        else
        // Интервал c > полуночи и заканчивается < полуночи
        // 13:00-08:00
        {
            return date.getMillis() > m_fromTime.getMillis() || date.getMillis() < m_toTime.getMillis();
        }
    }

    /**
     * Only this window's enabled flag is checked, and the other window must have both times set.
     */
    public boolean FindConflict(IParameter parameter)
    {
        if (!IsEnabled() || parameter.getClass() != TimeRangeParameter.class)
        {
            return false;
        }

        TimeRangeParameter _parameter = (TimeRangeParameter) parameter;

        if (_parameter.GetFromDate() == null || _parameter.GetToDate() == null)
        {
            return false;
        }

        // Ситуация м_м->А_Б не имеет пересечений
        // ----- 1 параметр --------- 2 параметр ------
        // Д___m_____m_ Д_____А_____Б__А___Б __Д_____Д
        if (!m_fromTime.equals(m_toTime) && m_fromTime.equals(_parameter.GetToDate()) && m_toTime.equals(_parameter.GetFromDate()))
        {
            // A window and its exact complement, such as 08:00-13:00 and 13:00-08:00, share only
            // their ends and are not a conflict.
            return false;
        }

        // Identical windows must be caught here. Because the comparisons are strict, 08:00-13:00
        // tested against itself finds no endpoint inside the other, so the check below would miss
        // it.
        if (m_fromTime.equals(_parameter.GetFromDate()) && m_toTime.equals(_parameter.GetToDate()))
        {
            return true;
        }

        // Ситуация А_Б имеет пересечения с м_м->А_Б
        // ----- 1 параметр --------- 2 параметр ------
        //   Д___А_______Б__А___Б __Д_m   Д___m____Д___
        if (IsInRangeForConflict(_parameter.GetFromDate()) || IsInRangeForConflict(_parameter.GetToDate()) || _parameter.IsInRangeForConflict(m_fromTime) || _parameter.IsInRangeForConflict(m_toTime))
            return true;

        return false;
    }

    @Override public String toString()
    {
        return String.format("%1$s-%2$s", m_fromTime.toString(DateTimeFormat.forPattern("HH:mm")), m_toTime.toString(DateTimeFormat.forPattern("HH:mm")));
    }

    /**
     * Empty when disabled, so a disabled window adds nothing to a description.
     */
    public String GetDetails(Context context) {
        if (!IsEnabled()) return "";
        return context.getString(R.string.taximeter_time_range_detail, toString());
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
}
