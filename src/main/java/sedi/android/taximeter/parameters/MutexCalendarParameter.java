/*
 * Wraps a holiday parameter and a day-of-week parameter, one of which is selected as the active
 * calendar condition. The constructor selects the day-of-week parameter when it is enabled and
 * otherwise the holiday, and the enabled flag, name, text, conflict check and details all follow
 * the selection.
 */
package sedi.android.taximeter.parameters;

import android.content.Context;

public class MutexCalendarParameter implements IParameter
{
	// Поля
	private IParameter m_selectedParameter;
	private HolidayParameter m_holidayParameter;
	private DayOfWeekParameter m_dayOfWeekParameter;

	// Конструкторы
	public MutexCalendarParameter()
	{
	}

	public MutexCalendarParameter(HolidayParameter holidayParameter, DayOfWeekParameter dayOfWeekParameter)
	{
		m_holidayParameter = holidayParameter;
		m_dayOfWeekParameter = dayOfWeekParameter;
		// Example: day-of-week disabled and holiday enabled selects the holiday; with both
		// disabled the holiday is selected and the wrapper reports disabled.
		SetParameter(m_dayOfWeekParameter.IsEnabled() ? m_dayOfWeekParameter : m_holidayParameter);
		SetEnabled(m_selectedParameter.IsEnabled());
	}

	public HolidayParameter GetHolidayParameter() { return m_holidayParameter; }
	public DayOfWeekParameter GetDayOfWeekParameter() { return m_dayOfWeekParameter; }
	public IParameter GetParameter() { return m_selectedParameter; }
	public void SetParameter(IParameter parameter)
	{
		// Any other class, including a subclass, is ignored and the previous selection stays.
		if (parameter.getClass() == HolidayParameter.class || parameter.getClass() == DayOfWeekParameter.class)
			m_selectedParameter = parameter;
	}


  // IParameter
	@Override
	public boolean IsCondition()
	{
		return true;
	}

	@Override
	public void SetCondition(boolean isCondition)
	{
		// this params is always conditional
	}

	@Override
	public boolean IsEnabled()
	{
		if(m_selectedParameter != null)
			return m_selectedParameter.IsEnabled();

		return false;
	}

	@Override
	public void SetEnabled(boolean isEnabled)
	{
		if(m_selectedParameter != null)
			m_selectedParameter.SetEnabled(isEnabled);
	}

	// Other methods
	public String GetParameterName()
	{
		if (m_selectedParameter.getClass() == HolidayParameter.class)
			return HolidayParameter.PARAMETER_NAME;
		if (m_selectedParameter.getClass() == DayOfWeekParameter.class)
			return DayOfWeekParameter.PARAMETER_NAME;
		return "";
	}

	@Override
	public String toString()
	{
		if (m_selectedParameter.getClass() != HolidayParameter.class && m_selectedParameter.getClass() != DayOfWeekParameter.class)
			return "";

		return m_selectedParameter.toString();
	}

	public boolean FindConflict(IParameter parameter)
	{
		// A conflict is possible only when both wrappers selected the same type, checked by the
		// stored parameter of that type; e.g. both on holiday 25.12 gives true, holiday against
		// day-of-week gives false.
		if (parameter.getClass() == MutexCalendarParameter.class)
		{
			final MutexCalendarParameter mutexCalendarParameter = (MutexCalendarParameter) parameter;
			if (m_selectedParameter.getClass() == HolidayParameter.class && mutexCalendarParameter.GetParameter().getClass() == HolidayParameter.class)
				return m_holidayParameter.FindConflict(mutexCalendarParameter.GetParameter());
			if (m_selectedParameter.getClass() == DayOfWeekParameter.class && mutexCalendarParameter.GetParameter().getClass() == DayOfWeekParameter.class)
				return m_dayOfWeekParameter.FindConflict(mutexCalendarParameter.GetParameter());
		}
		return false;
	}

	public String GetDetails(Context context)
	{
		// A disabled selection gives an empty string before its type is examined.
		if(!m_selectedParameter.IsEnabled())
			return "";

		if (m_selectedParameter.getClass() == HolidayParameter.class)
			return m_holidayParameter.GetDetails(context);

		if (m_selectedParameter.getClass() == DayOfWeekParameter.class)
			return m_dayOfWeekParameter.GetDetails(context);

		return "";
	}
}
