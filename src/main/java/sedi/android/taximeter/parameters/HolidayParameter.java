/*
 * Represents a calendar-day condition (day and month, any year) parsed from the "Holiday" entry of
 * a RawTariffParameter. IsMatch compares a Joda DateTime against it, FindConflict detects another
 * holiday on the same date, and GetDetails renders the date through a string resource.
 */
package sedi.android.taximeter.parameters;

import android.content.Context;

import org.joda.time.DateTime;

import ru.taxioptimal.driver.R;

public class HolidayParameter implements IParameter
{
	public static String PARAMETER_NAME = "Holiday";

	////////////
	// FIELDS //
	////////////
	private int m_day;
	private int m_month;
	private boolean m_isEnabled;
	private boolean m_isCondition = true;

	//////////////
	// initiate //
	//////////////
	private HolidayParameter()
	{
		// The fallback for a missing entry is 1 January, left disabled.
		m_day = 1;
		m_month = 1;
	}

	private HolidayParameter(int day, int month)
	{
		m_day = day;
		m_month = month;
		m_isEnabled = true;
	}

	/////////////////////
	// get/set methods //
	/////////////////////
	public int GetDay() { return m_day; }
	public void SetDay(int day) { m_day = day; }

	public int GetMonth() { return m_month; }
	public void SetMonth(int month) { m_month = month; }


	////////////////////
	// IParameter methods //
	////////////////////////
	@Override
	public void SetEnabled(boolean isEnabled)
	{
		m_isEnabled = isEnabled;
	}

	@Override
	public boolean IsEnabled()
	{
		return m_isEnabled;
	}

	@Override
	public boolean IsCondition()
	{
		return m_isCondition;
	}

	@Override
	public String toString()
	{
		// Unpadded, so 1 January prints as "1.1".
		return String.format("%1$d.%2$d", m_day, m_month);
	}

	public boolean IsMatch(DateTime dateTime)
	{
		// Year is ignored and the enabled flag is not consulted; Joda months run 1 to 12, the same
		// scale as the parsed month.
		return dateTime.getDayOfMonth() == m_day && dateTime.getMonthOfYear() == m_month;
	}

	public static HolidayParameter Parse(RawTariffParameter rawTariffParameter)
	{
		if (!rawTariffParameter.GetDictionaryParameters().containsKey(HolidayParameter.PARAMETER_NAME))
			return new HolidayParameter();

		String rawHoliday = rawTariffParameter.GetDictionaryParameters().get(HolidayParameter.PARAMETER_NAME);
		// Both '.' and '/' are accepted as separators: "25.12" and "25/12" each give day 25, month
		// 12.
		rawHoliday = rawHoliday.replace(".", "/");

		final String[] splittedHoliday = rawHoliday.split("/");
		// Any other part count, such as "25.12.2020", throws NegativeArraySizeException; day and
		// month are not range-checked.
		if (splittedHoliday.length != 2)
			throw new NegativeArraySizeException("Incorrect values " + PARAMETER_NAME);

		final int day = Integer.parseInt(splittedHoliday[0]);
		final int month = Integer.parseInt(splittedHoliday[1]);

		return new HolidayParameter(day, month);
	}

	@Override
	public void SetCondition(boolean isCondition)
	{
		m_isCondition = isCondition;
	}

	public boolean FindConflict(IParameter anyAnotherParameter)
	{
		if (!IsEnabled())
			return false;

		if (anyAnotherParameter.getClass() == HolidayParameter.class)
		{
			final HolidayParameter anotherParameter = (HolidayParameter) anyAnotherParameter;
			return anotherParameter.GetDay() == m_day && anotherParameter.GetMonth() == m_month;
		}

		return false;
	}

	public String GetDetails(Context context)
	{
		if(!IsEnabled())
			return "";

		return context.getString(R.string.taximeter_holiday_detail, toString());
	}
}
