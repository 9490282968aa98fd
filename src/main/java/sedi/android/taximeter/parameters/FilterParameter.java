/*
 * Wraps an integer filter id from the "FilterId" key. It always reports itself as a condition and
 * ignores SetCondition. Two filters conflict when their ids are equal and this side is enabled.
 */
package sedi.android.taximeter.parameters;

public class FilterParameter implements IParameter
{
	public final static String PARAMETER_NAME = "FilterId";

	private int mFilterId;
	private boolean mIsEnabled;

	public FilterParameter()
	{
	}

	public FilterParameter(int filterId)
	{
		mFilterId = filterId;
		mIsEnabled = true;
	}

	@Override
	public boolean IsCondition()
	{
		return true;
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

	public boolean FindConflict(IParameter parameter)
	{
		// Only this side's enabled flag is checked, so a disabled peer with the same id still
		// conflicts.
		if(mIsEnabled && parameter instanceof FilterParameter)
		{
			FilterParameter castParam = (FilterParameter) parameter;
			return castParam.mFilterId == mFilterId;
		}

		return false;
	}

	public static FilterParameter Parse(RawTariffParameter rawTariffParameter)
	{
		if(!rawTariffParameter.GetDictionaryParameters().containsKey(PARAMETER_NAME))
		{
			return new FilterParameter();
		}

		String filterId = rawTariffParameter.GetDictionaryParameters().get(PARAMETER_NAME);
		// "12" gives id 12. Non-numeric text throws NumberFormatException.
		int filterIdInt = Integer.valueOf(filterId);

		FilterParameter filterParameter = new FilterParameter(filterIdInt);

		return filterParameter;
	}

	@Override
	public String toString()
	{
		// An instance built without Parse data prints 0, because the id keeps its default value.
		return String.valueOf(mFilterId);
	}
}
