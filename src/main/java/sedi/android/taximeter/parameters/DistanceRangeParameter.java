/*
 * Represents an integer distance interval, lower bound included and upper bound excluded, from the
 * "DistanceRange" key, and also keeps a running distance total. Callers add distance through
 * AddOffsetDistance. IsMatch then tests that total against the interval. GetAccumulatedDistance
 * and GetOffsetDistance return the same total. FindConflict uses the same boundary rules as the
 * cost range.
 */
package sedi.android.taximeter.parameters;

import android.content.Context;

import ru.taxioptimal.driver.R;

public class DistanceRangeParameter implements IParameter, IDigitRangeParameter
{
	public static String PARAMETER_NAME = "DistanceRange";

	private boolean m_isEnabled;

	private boolean m_isCondition = true;

	private int m_from;

	private int m_to;

	/**
	 * Running sum fed by AddOffsetDistance. It starts at 0 and nothing in this class resets it.
	 */
	private double m_accumulatedDistance;

	private DistanceRangeParameter()
	{
	}

	private DistanceRangeParameter(int from, int to)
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
	public int GetFrom()
	{
		return m_from;
	}

	@Override
	public void SetFrom(int from)
	{
		m_from = from;
	}

	@Override
	public int GetTo()
	{
		return m_to;
	}

	@Override
	public void SetTo(int to)
	{
		m_to = to;
	}

	public double GetAccumulatedDistance()
	{
		return m_accumulatedDistance;
	}

	@Override
	public String toString()
	{
		return String.format("%1$d - %2$d", m_from, m_to);
	}

	public boolean IsInRange(double value)
	{
		// Half-open test: with 5 - 10, a total of 9.99 matches but 10.0 does not. The int bounds
		// are widened to double for the comparison.
		return m_from <= value && m_to > value;
	}

	public boolean IsMatch()
	{
		return IsInRange(m_accumulatedDistance);
	}

	/**
	 * Adds rather than replaces: calls with 1.5 and then 2.0 leave the total at 3.5.
	 */
	public void AddOffsetDistance(double distance)
	{
		m_accumulatedDistance += distance;
	}

	public double GetOffsetDistance()
	{
		return m_accumulatedDistance;
	}

	public static DistanceRangeParameter Parse(RawTariffParameter rawTariffParameter)
	{
		if (!rawTariffParameter.GetDictionaryParameters().containsKey(PARAMETER_NAME))
		{
			return new DistanceRangeParameter();
		}

		String strDistanceRange = rawTariffParameter.GetDictionaryParameters().get(PARAMETER_NAME);
		// "0-5" gives from 0 and to 5. A missing dash throws at split[1], and a non-integer part
		// throws NumberFormatException.
		String[] split = strDistanceRange.split("-");
		int from = Integer.parseInt(split[0]);
		int to = Integer.parseInt(split[1]);

		DistanceRangeParameter distanceRangeParameter = new DistanceRangeParameter(from, to);
		return distanceRangeParameter;
	}

	@Override
	public void SetCondition(boolean isCondition)
	{
		m_isCondition = isCondition;
	}

	public boolean FindConflict(IParameter parameter)
	{
		if(IsEnabled() && parameter.getClass() == DistanceRangeParameter.class)
		{
			DistanceRangeParameter castParameter = (DistanceRangeParameter) parameter;
			
			// Adjacent ranges such as 0 - 5 and 5 - 10 do not conflict, because the shared bound
			// is excluded from the lower range.
			if(m_from != m_to && (m_to == castParameter.GetFrom() || castParameter.GetTo() == m_from))
			{
				return false;
			}
			
			if( IsInRange( castParameter.GetFrom() ) || IsInRange( castParameter.GetTo() ) || castParameter.IsInRange( m_from ) || castParameter.IsInRange( m_to ) )
			{
				return true;
			}
		}

		return false;
	}

	public String GetDetails(Context context)
	{
		if (!IsEnabled())
			return "";
		
		// Puts the "from - to" text from toString into the localized taximeter_distace_range
		// format.
		return String.format(context.getString(R.string.taximeter_distace_range), this.toString());
	}
}
