/*
 * Ties a tariff to one geo point id with a ConditionsUseGeoPoint mode, parsed from an "id-mode"
 * string under the "GeoPoint" key. Parse always stores an empty group name, and
 * GeoPointGroupParameter.IsMatch compares against that value. IsMatch reuses FindConflict, so a
 * match means the same id and the same mode while this side is enabled.
 */
package sedi.android.taximeter.parameters;

import android.content.Context;

import ru.taxioptimal.driver.R;

import sedi.android.taximeter.enums.ConditionsUseGeoPoint;

public class GeoPointParameter implements IParameter
{
	public static String PARAMETER_NAME = "GeoPoint";

	private boolean m_isEnabled;

	private boolean m_isCondition = true;

	private ConditionsUseGeoPoint m_conditionsUse;

	private int m_geoPointId;

	private String m_geoPointGroup;

	private GeoPointParameter()
	{

	}

	private GeoPointParameter(int geoPointId, String geoPointGroup, ConditionsUseGeoPoint conditionsUse)
	{
		m_geoPointId = geoPointId;
		m_geoPointGroup = geoPointGroup;
		m_conditionsUse = conditionsUse;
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

	public int GetGeoPointId()
	{
		return m_geoPointId;
	}

	public void SetGeoPointId(int geoPointId)
	{
		m_geoPointId = geoPointId;
	}

	public ConditionsUseGeoPoint GetConditionsUse()
	{
		return m_conditionsUse;
	}

	public void SetConditionsUseGeoPoint(ConditionsUseGeoPoint conditionsUse)
	{
		m_conditionsUse = conditionsUse;
	}

	public String GetGeoPointGroup()
	{
		return m_geoPointGroup;
	}

	@Override
	public String toString()
	{
		return String.format("%1$s - %2$s", String.valueOf(m_geoPointId), m_conditionsUse);
	}

	public static GeoPointParameter Parse(RawTariffParameter rawTariffParameter)
	{
		if(!rawTariffParameter.GetDictionaryParameters().containsKey(PARAMETER_NAME))
		{
			return new GeoPointParameter();
		}

		String strGeoPoint = rawTariffParameter.GetDictionaryParameters().get(PARAMETER_NAME);
		// "15-Out" gives id 15 and mode Out. The id must be an integer and the mode an exact enum
		// constant name.
		String[] split = strGeoPoint.split("-");
		int geoPointId = Integer.parseInt(split[0]);
		ConditionsUseGeoPoint conditionsUse = ConditionsUseGeoPoint.valueOf(split[1]);
		GeoPointParameter geoPointParameter = new GeoPointParameter(geoPointId, "", conditionsUse);
		return geoPointParameter;

	}

	@Override
	public void SetCondition(boolean isCondition)
	{
		m_isCondition = isCondition;
	}

	public boolean IsMatch(GeoPointParameter geoPointParameter)
	{
		// When this parameter is enabled, a null argument throws NullPointerException, because
		// FindConflict calls getClass on it.
		return FindConflict(geoPointParameter);
	}

	public boolean FindConflict(IParameter parameter)
	{
		// The exact class check means only GeoPointParameter instances are compared, and the group
		// name plays no part.
		if(IsEnabled() && parameter.getClass() == GeoPointParameter.class)
		{
			GeoPointParameter castParam = (GeoPointParameter) parameter;
			return castParam.GetConditionsUse() == GetConditionsUse()
					&&
					castParam.GetGeoPointId() == m_geoPointId;
		}

		return false;
	}

	public String GetDetails(Context context)
	{
		String inOrFrom = m_conditionsUse == ConditionsUseGeoPoint.In ?
				context.getString(R.string.taximeter_in)
				: m_conditionsUse == ConditionsUseGeoPoint.Out
				? 	context.getString(R.string.taximeter_from)
				: "";

		// The second slot is always an empty string, so the result is the prefix followed by " ;
		// ". For example, mode In gives the taximeter_in text followed by " ; ".
		return String.format("%1$s %2$s; ", inOrFrom, "");
	}
}
