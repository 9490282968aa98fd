/*
 * Carries a true/false "ClientInCar" tariff condition parsed from the raw tariff dictionary.
 * Unlike the other parameter types here, the default built when the key is missing is already
 * enabled, with the flag set to true. FindConflict treats an enabled parameter as clashing with
 * any other ClientInCarParameter that holds the same flag.
 */
package sedi.android.taximeter.parameters;

public class ClientInCarParameter implements IParameter
{
	public static String PARAMETER_NAME = "ClientInCar";

	private boolean m_clientInCar;

	private boolean m_isEnabled;

	private boolean m_isCondition = true;

	/**
	 * Parse uses this default when the key is absent. It starts enabled and reports the client as
	 * in the car.
	 */
	private ClientInCarParameter()
	{
		m_clientInCar = true;
		m_isEnabled = true;
	}

	private ClientInCarParameter(boolean clientInCar)
	{
		m_clientInCar = clientInCar;
		m_isEnabled = true;
	}

	@Override
	public void SetEnabled(boolean enabled)
	{
		m_isEnabled = enabled;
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

	public boolean IsClientInCar()
	{
		return m_clientInCar;
	}

	public void SetClientInCar(boolean clientInCar)
	{
		m_clientInCar = clientInCar;
	}

	@Override
	public String toString()
	{
		return String.valueOf(m_clientInCar);
	}

	public static ClientInCarParameter Parse(RawTariffParameter rawTariffParameter)
	{
		if(!rawTariffParameter.GetDictionaryParameters().containsKey(PARAMETER_NAME))
		{
			return new ClientInCarParameter();
		}
		
		// Boolean.parseBoolean accepts only "true", in any letter case. Any other text, such as
		// "yes" or "1", parses to false instead of failing.
		boolean clientInCar = Boolean.parseBoolean(rawTariffParameter.GetDictionaryParameters().get(PARAMETER_NAME).toLowerCase());
		ClientInCarParameter clientInCarParameter = new ClientInCarParameter(clientInCar);
		return clientInCarParameter;

	}

	@Override
	public void SetCondition(boolean isCondition)
	{
		m_isCondition = isCondition;		
	}

	public boolean FindConflict(IParameter parameter)
	{
		// Only an exact ClientInCarParameter class is compared. The other parameter's enabled
		// state is not checked, so a disabled peer with the same flag still conflicts.
		if(IsEnabled() && parameter.getClass() == ClientInCarParameter.class)
		{
			ClientInCarParameter castParam = (ClientInCarParameter) parameter;
			return castParam.IsClientInCar() == this.IsClientInCar();
		}
		
		return false;
	}

}
