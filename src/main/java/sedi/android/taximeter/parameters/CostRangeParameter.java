/*
 * Represents an integer cost interval, lower bound included and upper bound excluded, parsed from
 * a "from-to" string under the "CostRange" key. IsInRange does the membership test. FindConflict
 * uses IsInRange in both directions to decide whether two cost ranges overlap. Ranges that only
 * touch end to start are allowed.
 */
package sedi.android.taximeter.parameters;

public class CostRangeParameter implements IParameter, IDigitRangeParameter
{
	public static String PARAMETER_NAME = "CostRange";

	private boolean m_isEnabled;

	private boolean m_isCondition = true;

	private int m_from;

	private int m_to;
	
	private CostRangeParameter()
	{
	}
	
	private CostRangeParameter(int from, int to)
	{
		m_from = from;
		m_to = to;
		m_isEnabled = true;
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
	public void SetFrom(int from)
	{
		m_from = from;
	}

	@Override
	public void SetTo(int to)
	{
		m_to = to;
	}

	@Override
	public int GetFrom()
	{
		return m_from;
	}

	@Override
	public int GetTo()
	{
		return m_to;
	}

	@Override
	public String toString()
	{
		 return String.format("%s - %s",  String.valueOf(m_from), String.valueOf(m_to) );
	}

	public boolean IsInRange(int value)
	{
		// Half-open test: for 100 - 200, both 100 and 199 match, but 200 does not.
		return m_from <= value && m_to > value;
	}

	public static CostRangeParameter Parse(RawTariffParameter rawTariffParameter)
	{
		if(!rawTariffParameter.GetDictionaryParameters().containsKey(PARAMETER_NAME))
		{
			return new CostRangeParameter();
		}
		
		String strCostRange = rawTariffParameter.GetDictionaryParameters().get(PARAMETER_NAME);
		// "100-300" gives from 100 and to 300. A value with no dash throws at split[1]. A leading
		// minus sign leaves an empty first part, which parseInt rejects.
		String[] split = strCostRange.split("-");
		int from = Integer.parseInt(split[0]);
		int to = Integer.parseInt(split[1]);
		
		CostRangeParameter costRangeParameter = new CostRangeParameter(from, to);
		return costRangeParameter;
	}

	@Override
	public void SetCondition(boolean isCondition)
	{
		m_isCondition = isCondition;
	}

	public boolean FindConflict(IParameter parameter)
	{
		if(IsEnabled() && parameter.getClass() == CostRangeParameter.class)
		{
			CostRangeParameter castParameter = (CostRangeParameter) parameter;
			
			// Ranges that share only a boundary do not conflict: 0 - 100 and 100 - 200 meet at
			// 100, which the half-open test excludes. A range with from equal to to skips this
			// shortcut.
			if(m_from != m_to && (m_to == castParameter.GetFrom() || castParameter.GetTo() == m_from))
			{
				return false;
			}
			
			// Each endpoint is tested against the other range in both directions, so containment
			// is caught too. For example, 0 - 500 against 100 - 200 hits on IsInRange(100).
			if( IsInRange( castParameter.GetFrom() ) || IsInRange( castParameter.GetTo() ) || castParameter.IsInRange( m_from ) || castParameter.IsInRange( m_to ) )
			{
				return true;
			}
		}

		return false;
	}

}
