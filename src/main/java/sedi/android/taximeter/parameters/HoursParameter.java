/*
 * Holds an integer hours value as a tariff condition, parsed from the "Hours" entry of a
 * RawTariffParameter; FindConflict reports another HoursParameter with the same value.
 */
package sedi.android.taximeter.parameters;

public class HoursParameter implements IParameter
{
	public static String PARAMETER_NAME = "Hours";

	////////////
	// FIELDS //
	////////////
	private int m_value;
	private boolean m_isEnabled;
	private boolean m_isCondition;

	//////////////
	// initiate //
	//////////////
	private HoursParameter()
	{
		// Default for a missing entry: value 0, disabled, but still a condition.
		m_isCondition = true;
	}

	private HoursParameter(int value)
	{
		m_value = value;
		m_isEnabled = true;
		m_isCondition = true;
	}

	/////////////////////
	// get/set methods //
	/////////////////////
	public int GetValue() { return m_value; }
	public void SetValue(int value) { m_value = value; }


	////////////////////
	// IParameter methods //
	////////////////////////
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

	@Override
	public boolean IsCondition()
	{
		return m_isCondition;
	}

	@Override
	public String toString()
	{
		return String.valueOf(m_value);
	}

	public static HoursParameter Parse(RawTariffParameter rawTariffParameter)
	{
		if (!rawTariffParameter.GetDictionaryParameters().containsKey(HoursParameter.PARAMETER_NAME))
			return new HoursParameter();

		final String rawHour = rawTariffParameter.GetDictionaryParameters().get(HoursParameter.PARAMETER_NAME);
		// No range check; non-numeric text throws NumberFormatException.
		final int hour = Integer.parseInt(rawHour);

		return new HoursParameter(hour);
	}

	@Override
	public void SetCondition(boolean isCondition)
	{
		m_isCondition = isCondition;
	}

	public boolean FindConflict(IParameter anyAnotherParameter)
	{
		// A disabled parameter never conflicts. Only an exact HoursParameter, not a subclass, is
		// compared, and its own enabled flag is ignored.
		if (!IsEnabled())
			return false;

		if (anyAnotherParameter.getClass() == HoursParameter.class)
		{
			final HoursParameter anotherParameter = (HoursParameter) anyAnotherParameter;
			return anotherParameter.GetValue() == m_value;
		}

		return false;
	}
}
