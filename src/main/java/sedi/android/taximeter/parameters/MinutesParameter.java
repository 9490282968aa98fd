/*
 * Holds an integer minutes value parsed from the "Minutes" entry of a RawTariffParameter; it is
 * always treated as a condition, and GetDetails renders the value as a short text fragment.
 */
package sedi.android.taximeter.parameters;

public class MinutesParameter implements IParameter
{
	public static String PARAMETER_NAME = "Minutes";

	/////////////
	// POJO FIELDS //
	/////////////
	private boolean m_isEnabled;
	private int m_value;

	/////////////////
	// constructors //
	/////////////////
	private MinutesParameter ()
	{

	}

	/**
	 * Parse uses this only when the entry exists, so parsed instances start enabled; the
	 * no-argument constructor leaves value 0 and disabled.
	 */
	private MinutesParameter(int value)
	{
		m_isEnabled = true;
		m_value = value;
	}

	/////////////////////
	// IParameter methods //
	/////////////////////
	@Override
	public boolean IsEnabled()
	{
		return m_isEnabled;
	}

	@Override
	public void SetEnabled(boolean isEnabled)
	{
		m_isEnabled = isEnabled;
	}

	public int GetValue()
	{
		return m_value;
	}

	public void SetValue(int value)
	{
		m_value = value;
	}

	@Override
	public boolean IsCondition()
	{
		return true;
	}

	/**
	 * No-op, since IsCondition is fixed to true.
	 */
	@Override
	public void SetCondition(boolean isCondition)
	{

	}

	@Override
	public String toString()
	{
		return String.valueOf(m_value);
	}


	public static MinutesParameter Parse(RawTariffParameter rawParameter)
	{
		if (!rawParameter.GetDictionaryParameters().containsKey(MinutesParameter.PARAMETER_NAME))
			return new MinutesParameter();

		final String rawMinutesValue = rawParameter.GetDictionaryParameters().get(MinutesParameter.PARAMETER_NAME);
		// Non-numeric text throws NumberFormatException.
		final int value = Integer.parseInt(rawMinutesValue);

		return new MinutesParameter(value);
	}

	public boolean FindConflict(IParameter anyAnotherParameter)
	{
		if (!IsEnabled()) return false;

		if (anyAnotherParameter.getClass() == MinutesParameter.class)
		{
			final MinutesParameter anotherParameter = (MinutesParameter) anyAnotherParameter;
			return anotherParameter.GetValue() == m_value;
		}

		return false;
	}

	public String GetDetails()
	{
		String result = "";
		if(IsEnabled())
		{
			// E.g. 15 becomes " 15 Мин; "; a disabled parameter gives an empty string.
			result = String.format(" %1$s Мин; ", GetValue());
		}

		return result;
	}

}
