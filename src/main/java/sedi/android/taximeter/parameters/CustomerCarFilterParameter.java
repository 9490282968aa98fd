/*
 * Keeps a car-filter payload from the "CustomerCarFilter" key in Base64 form. Parse turns
 * underscores into slashes and then Base64-encodes the text. toString Base64-encodes the stored
 * value again and turns slashes back into underscores. The parameter never acts as a condition. It
 * conflicts with another instance whose stored payload is identical.
 */
package sedi.android.taximeter.parameters;

import android.text.TextUtils;
import android.util.Base64;

public class CustomerCarFilterParameter implements IParameter
{
	public final static String PARAMETER_NAME = "CustomerCarFilter";

	private String mJsonData;
	private boolean mIsEnabled;

	public CustomerCarFilterParameter(String jsonData)
	{
		mJsonData = jsonData;
		mIsEnabled = true;
	}
	
	public CustomerCarFilterParameter()
	{
		
	}

	/**
	 * Always false; SetCondition below ignores its argument, so this cannot change.
	 */
	@Override
	public boolean IsCondition()
	{
		return false;
	}

	@Override
	public void SetEnabled(boolean isEnabled)
	{
		mIsEnabled = isEnabled;
	}

	@Override
	public boolean IsEnabled()
	{
		return mIsEnabled;
	}

	@Override
	public void SetCondition(boolean isCondition)
	{

	}

	public static CustomerCarFilterParameter Parse(RawTariffParameter rawTariffParameter)
	{
		if(!rawTariffParameter.GetDictionaryParameters().containsKey(PARAMETER_NAME))
		{
			return new CustomerCarFilterParameter();
		}

		String jsonCustomerCarFilter = rawTariffParameter.GetDictionaryParameters().get(PARAMETER_NAME);
		jsonCustomerCarFilter = jsonCustomerCarFilter.replace("_", "/");
		// Encodes the platform-default byte form of the text. NO_WRAP keeps the Base64 output free
		// of line breaks.
		String encodedJsonCustomerCarFilter = Base64.encodeToString(jsonCustomerCarFilter.getBytes(), Base64.NO_WRAP);
		CustomerCarFilterParameter CustomerCarFilterParameter = new CustomerCarFilterParameter(encodedJsonCustomerCarFilter);
		return CustomerCarFilterParameter;
	}

	@Override
	public String toString()
	{
		// Requires mJsonData to be set. On an instance from the no-argument constructor it is
		// null, and getBytes throws.
		String jsonCustomerCarFilter = Base64.encodeToString(mJsonData.getBytes(), Base64.NO_WRAP);
		jsonCustomerCarFilter = jsonCustomerCarFilter.replace("/", "_");
		return jsonCustomerCarFilter;
	}

	public boolean FindConflict(IParameter parameter)
	{
		// Uses instanceof, so subclasses are compared as well. TextUtils.equals treats two null
		// payloads as equal.
		if(mIsEnabled && parameter instanceof CustomerCarFilterParameter)
		{
			CustomerCarFilterParameter castParam = (CustomerCarFilterParameter) parameter;
			return TextUtils.equals(castParam.mJsonData, this.mJsonData);
		}
		
		return false;
	}

}
