/*
 * Ties a tariff to a named group of geo points plus a ConditionsUseGeoPoint mode, read from a
 * "group-mode" string under the "GeoPointGroup" key. IsMatch accepts a GeoPointParameter whose
 * mode and group name equal this one's. GetDetails renders the mode as a localized "in" or "from"
 * prefix before the group name. The group field is public, so it can be changed without a setter.
 */
package sedi.android.taximeter.parameters;

import android.content.Context;
import android.text.TextUtils;

import ru.taxioptimal.driver.R;

import sedi.android.taximeter.enums.ConditionsUseGeoPoint;

public class GeoPointGroupParameter implements IParameter
{
	public static String PARAMETER_NAME = "GeoPointGroup";

	private boolean m_isEnabled;

	private boolean m_isCondition = true;

	private ConditionsUseGeoPoint m_conditionsUse;

	public String m_geoPointsGroup;

	private GeoPointGroupParameter()
	{

	}

	private GeoPointGroupParameter(String geoPointsGroup, ConditionsUseGeoPoint conditionsUse)
	{
		m_geoPointsGroup = geoPointsGroup;
		m_conditionsUse = conditionsUse;
		m_isEnabled = true;
	}

	public static GeoPointGroupParameter Parse(RawTariffParameter rawTariffParameter)
	{
		if(!rawTariffParameter.GetDictionaryParameters().containsKey(PARAMETER_NAME))
		{
			return new GeoPointGroupParameter();
		}

		String strDestinationGeoPoint = rawTariffParameter.GetDictionaryParameters().get(PARAMETER_NAME);
		String[] split = strDestinationGeoPoint.split("-");
		// Drops the first character and the last two characters of the group part: "abcdef-In"
		// leaves group "bcd". A part shorter than three characters throws
		// StringIndexOutOfBoundsException.
		String geoPointGroup = split[0].substring(1, split[0].length() - 2);
		// The mode must be an exact enum constant name in split[1]. A group name that contains "-"
		// moves other text into that slot.
		ConditionsUseGeoPoint conditionsUse = ConditionsUseGeoPoint.valueOf(split[1]);
		GeoPointGroupParameter geoPointGroupParameter = new GeoPointGroupParameter(geoPointGroup, conditionsUse);
		return geoPointGroupParameter;

	}

	public boolean FindConflict(IParameter parameter)
	{
		if(IsEnabled() && parameter.getClass() == GeoPointGroupParameter.class)
		{
			GeoPointGroupParameter castParam = (GeoPointGroupParameter) parameter;
			// Conflict requires both the same mode and the same group name; any
			// ConditionsUseGeoPoint or name difference clears it.
			return castParam.GetConditionsUse() == GetConditionsUse()
					&&
					TextUtils.equals(castParam.GetGeoPointGroup(), this.GetGeoPointGroup());
		}

		return false;
	}

	public boolean IsMatch(GeoPointParameter geoPointParameter)
	{
		// A null argument, a different mode or a different group name gives false.
		// TextUtils.equals treats two null names as equal.
		return geoPointParameter != null && m_conditionsUse == geoPointParameter.GetConditionsUse() && TextUtils.equals(m_geoPointsGroup, geoPointParameter.GetGeoPointGroup());
	}

	@Override
	public String toString()
	{
		return String.format("%1$s - %2$s", m_geoPointsGroup, m_conditionsUse);
	}

	public String GetGeoPointGroup()
	{
		return m_geoPointsGroup;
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

	public ConditionsUseGeoPoint GetConditionsUse()
	{
		return m_conditionsUse;
	}

	public void SetConditionsUseGeoPoint(ConditionsUseGeoPoint conditionsUse)
	{
		m_conditionsUse = conditionsUse;
	}

	@Override
	public void SetCondition(boolean isCondition)
	{
		m_isCondition = isCondition;
	}

	public String GetDetails(Context context)
	{
		// A mode other than In or Out, including null, gives an empty prefix.
		String inOrFrom = m_conditionsUse == ConditionsUseGeoPoint.In ? context.getString(R.string.taximeter_in)
				: m_conditionsUse == ConditionsUseGeoPoint.Out ? context.getString(R.string.taximeter_from) : "";

		// The output has the form "<prefix> <group>; ", ending with a separator. GetDetails does
		// not check whether the parameter is enabled.
		return String.format("%1$s %2$s; ", inOrFrom, m_geoPointsGroup);
	}
}
