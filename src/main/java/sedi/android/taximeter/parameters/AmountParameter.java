/*
 * Holds an integer value read from the "Amount" key of a raw tariff's dictionary. When the key is
 * absent it stays disabled with value 1. Both constructors are private, so Parse is the only way
 * to build one.
 */
package sedi.android.taximeter.parameters;

public class AmountParameter implements IParameter
{
	public static String PARAMETER_NAME = "Amount";

	private boolean m_isEnabled;

	private boolean m_isCondition = true;

	private int m_value = 1;

	private AmountParameter()
	{
	}

	private AmountParameter(int value)
	{
		m_value = value;
		m_isEnabled = true;
	}

	public int GetValue()
	{
		return m_value;
	}

	@Override
	public boolean IsEnabled()
	{
		return m_isEnabled;
	}
	
	@Override
	public void SetCondition(boolean isCondition)
	{
		m_isCondition = isCondition;
		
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

	public static AmountParameter Parse(RawTariffParameter rawTariffParameter)
	{
		if(!rawTariffParameter.GetDictionaryParameters().containsKey(PARAMETER_NAME))
		{
			return new AmountParameter();
		}
		
		// Integer.parseInt throws NumberFormatException on non-numeric text such as "2.5". A value
		// of "3" gives an enabled parameter holding 3.
		int value = Integer.parseInt(rawTariffParameter.GetDictionaryParameters().get(PARAMETER_NAME));
		AmountParameter amountParameter = new AmountParameter(value);
		return amountParameter;
	}

	/**
	 * Never reports a conflict, whatever the other parameter is.
	 */
	public boolean FindConflict(IParameter parameter)
	{
		return false;
	}

}
