/*
 * Describes a location condition made of a geozone id and a ConditionsUseGeozone mode, built by
 * Parse from the "Geozone" entry of a RawTariffParameter. IsMatch hands the location test to
 * DistrictHelper, FindConflict flags another instance with the same id and mode, and GetDetails
 * joins a localized direction word with the district name.
 */
package sedi.android.taximeter.parameters;

import android.content.Context;

import ru.taxioptimal.driver.R;

import sedi.android.net.transfer_object.LatLong;
import sedi.android.taximeter.enums.ConditionsUseGeozone;
import sedi.android.taximeter.geo_tools.DistrictHelper;

public class GeozoneParameter implements IParameter
{
	public static String PARAMETER_NAME = "Geozone";

	////////////
	// FIELDS //
	////////////
	private int m_geozoneId;
	private ConditionsUseGeozone m_conditionsUse;
	private boolean m_isEnabled;
	private boolean m_isCondition = true;

	//////////////
	// initiate //
	//////////////
	private GeozoneParameter()
	{

	}

	private GeozoneParameter(int geoZoneParamValue, ConditionsUseGeozone conditionsUse)
	{
		m_geozoneId = geoZoneParamValue;
		m_conditionsUse = conditionsUse;
		m_isEnabled = true;
	}

	/////////////////////
	// get/set methods //
	/////////////////////
	public ConditionsUseGeozone GetConditionsUse() { return m_conditionsUse; }
	public void SetConditionsUse(ConditionsUseGeozone conditionsUse) { m_conditionsUse = conditionsUse; }

	public int GetGeozoneId() { return m_geozoneId; }
	public void SetGeozoneId(int geozoneId) { m_geozoneId = geozoneId; }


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
		return String.format("%1$s - %2$s", m_geozoneId, m_conditionsUse);
	}

	public static GeozoneParameter Parse(RawTariffParameter rawTariffParameter)
	{
		// A missing key gives a disabled instance with id 0 and a null mode, rather than null.
		if (!rawTariffParameter.GetDictionaryParameters().containsKey(GeozoneParameter.PARAMETER_NAME))
			return new GeozoneParameter();

		final String rawGeoZoneValue = rawTariffParameter.GetDictionaryParameters().get(GeozoneParameter.PARAMETER_NAME);
		// Example: "12-In" gives id 12 and mode In. A value without '-' makes index 1 throw
		// ArrayIndexOutOfBoundsException, and "-5-In" splits into ["","5","In"], so parseInt("")
		// throws NumberFormatException.
		final String[] splitedGeoZone = rawGeoZoneValue.split("-");

		final int geoZoneParamValue = Integer.parseInt(splitedGeoZone[0]);
		// Case-sensitive; a name that is not a constant throws IllegalArgumentException.
		final ConditionsUseGeozone conditionsUse = ConditionsUseGeozone.valueOf(splitedGeoZone[1]);

		return new GeozoneParameter(geoZoneParamValue, conditionsUse);
	}

	@Override
	public void SetCondition(boolean isCondition)
	{
		m_isCondition = isCondition;
	}

	public boolean FindConflict(IParameter anyAnotherParameter)
	{
		if (!IsEnabled())
			return false;

		// Exact class comparison, so subclasses never match, and the other side's enabled flag is
		// not checked.
		if (anyAnotherParameter.getClass() == GeozoneParameter.class)
		{
			final GeozoneParameter anotherParameter = (GeozoneParameter) anyAnotherParameter;

			return anotherParameter.GetConditionsUse() == m_conditionsUse
					&& anotherParameter.GetGeozoneId() == m_geozoneId;

		}
		return false;
	}

	public boolean IsMatch(LatLong latLng)
	{
		return DistrictHelper.IsConditionSatisfied(m_geozoneId, m_conditionsUse, latLng);
	}

	public String GetDetails(Context context)
	{
		String result = "";
		String direction = "";
		// A null mode or any other constant leaves direction empty, while the zone name is still
		// shown.
		if (m_conditionsUse == ConditionsUseGeozone.In)
			direction = context.getString(R.string.taximeter_in);
		else if (m_conditionsUse == ConditionsUseGeozone.OnBorder)
			direction = context.getString(R.string.taximeter_on_border);
		else if (m_conditionsUse == ConditionsUseGeozone.Out)
			direction = context.getString(R.string.taximeter_over);

		String zone_name = DistrictHelper.GetDistrictNameById(m_geozoneId);
		// A null or blank district name gives an empty result; otherwise the text has the form
		// "<direction> <name>; ".
		if ((zone_name != null) && !zone_name.isEmpty())
		{
			result = String.format("%1$s %2$s; ", direction, zone_name);
		}

		return result;
	}
}
