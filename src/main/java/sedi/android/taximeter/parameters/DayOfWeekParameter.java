/*
 * Restricts a tariff to one weekday, the working week or the weekend, read as a DayOfWeek enum
 * name from the "DayOfWeek" key. IsMatch compares a Joda DateTime's day number with the enum's
 * GetCode and falls back to the Weekdays and Weekend groupings. GetDetails turns the stored value
 * into a localized label. The public constructors and setter let callers build or change the day
 * without going through Parse.
 */
package sedi.android.taximeter.parameters;

import android.content.Context;

import org.joda.time.DateTime;

import ru.taxioptimal.driver.R;

import sedi.android.taximeter.enums.DayOfWeek;

public class DayOfWeekParameter implements IParameter
{
	public static String PARAMETER_NAME = "DayOfWeek";

	private boolean m_isEnabled;

	private boolean m_isCondition = true;

	private DayOfWeek m_dayOfWeek;

	public DayOfWeekParameter()
	{
	}
	
	public DayOfWeekParameter(DayOfWeek dayOfWeek)
	{
		m_dayOfWeek = dayOfWeek;
		m_isEnabled = true;
	}

	public DayOfWeek GetDayOfWeek()
	{
		return m_dayOfWeek;
	}

	public void SetDayOfWeek(DayOfWeek dayOfWeek)
	{
		m_dayOfWeek = dayOfWeek;
	}

	@Override
	public boolean IsEnabled()
	{
		return m_isEnabled;
	}
	
	@Override
	public void SetEnabled(boolean enabled)
	{
		m_isEnabled = enabled;
	}

	@Override
	public boolean IsCondition()
	{
		return m_isCondition;
	}

	@Override
	public String toString()
	{
		return m_dayOfWeek.toString();
	}

	/**
	 * Returns true when the codes match exactly. Otherwise a date outside Saturday and Sunday
	 * matches only Weekdays, and a Saturday or Sunday date matches only Weekend. For example, a
	 * date on Saturday's code checked against Weekend gives true, and against Monday gives false.
	 */
	public boolean IsMatch(DateTime startDateTime)
	{
		boolean result = true;
		
		if( startDateTime.getDayOfWeek() == m_dayOfWeek.GetCode() )
		{
			return result;
		}
		
		else
		{
			if( (!(startDateTime.getDayOfWeek() == DayOfWeek.Saturday.GetCode() || startDateTime.getDayOfWeek() == DayOfWeek.Sunday.GetCode())) && m_dayOfWeek != DayOfWeek.Weekdays )
			{
				result = false;
			}
			else if( startDateTime.getDayOfWeek() == DayOfWeek.Saturday.GetCode() || startDateTime.getDayOfWeek() == DayOfWeek.Sunday.GetCode() )
			{
				if (m_dayOfWeek != DayOfWeek.Weekend)
				{
					result = false;
				}
			}
		}

		return result;
	}

	public static DayOfWeekParameter Parse(RawTariffParameter rawTariffParameter)
	{
		if(!rawTariffParameter.GetDictionaryParameters().containsKey(PARAMETER_NAME))
		{
			return new DayOfWeekParameter();
		}
		
		// valueOf needs the exact enum constant name, letter case included. Unknown text throws
		// IllegalArgumentException.
		DayOfWeek dayOfWeek = DayOfWeek.valueOf( rawTariffParameter.GetDictionaryParameters().get(PARAMETER_NAME) );
		DayOfWeekParameter dayOfWeekParameter = new DayOfWeekParameter(dayOfWeek);
		return dayOfWeekParameter;
	}

	@Override
	public void SetCondition(boolean isCondition)
	{
		m_isCondition = isCondition;		
	}

	public boolean FindConflict(IParameter parameter)
	{
		if(IsEnabled() && parameter.getClass() == DayOfWeekParameter.class)
		{
			DayOfWeekParameter castParam = (DayOfWeekParameter) parameter;
			// Only identical values conflict. Weekdays against Monday returns false, even though
			// IsMatch would accept a Monday date for both.
			return castParam.GetDayOfWeek() == this.GetDayOfWeek();
		}
		
		return false;
	}

	public String GetDetails(Context context)
	{
		// A disabled parameter adds no detail text.
		if (!IsEnabled())
			return "";

		// Each step keeps the previous label unless m_dayOfWeek equals its constant. The chain
		// therefore ends with the one matching label, or an empty string for any constant not
		// listed.
		String dayOfWeek = m_dayOfWeek == DayOfWeek.Monday
				? context.getString(R.string.Monday)
				: "";
		dayOfWeek = m_dayOfWeek == DayOfWeek.Tuesday
				? context.getString(R.string.Tuesday)
				: dayOfWeek;
		dayOfWeek = m_dayOfWeek == DayOfWeek.Wednesday
				? context.getString(R.string.Wednesday)
				: dayOfWeek;
		dayOfWeek = m_dayOfWeek == DayOfWeek.Thursday
				? context.getString(R.string.Thursday)
				: dayOfWeek;
		dayOfWeek = m_dayOfWeek == DayOfWeek.Friday
				? context.getString(R.string.Friday)
				: dayOfWeek;
		dayOfWeek = m_dayOfWeek == DayOfWeek.Saturday
				? context.getString(R.string.Saturday)
				: dayOfWeek;
		dayOfWeek = m_dayOfWeek == DayOfWeek.Sunday
				? context.getString(R.string.Sunday)
				: dayOfWeek;
		dayOfWeek = m_dayOfWeek == DayOfWeek.Weekdays
				? context.getString(R.string.Weekdays)
				: dayOfWeek;
		dayOfWeek = m_dayOfWeek == DayOfWeek.Weekend
				? context.getString(R.string.Weekend)
				: dayOfWeek;

		// The chosen label is substituted into the localized taximeter_dayofweek_detail format
		// string.
		return context.getString(R.string.taximeter_dayofweek_detail, dayOfWeek);
	}
}
