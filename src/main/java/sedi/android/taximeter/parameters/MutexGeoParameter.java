/*
 * Wraps a geo point, a geo point group and a geozone parameter, one of which is selected as the
 * active location condition; the enabled flag, name, text, conflict check and details follow the
 * selection. The constructor prefers an enabled group, then an enabled zone, and otherwise takes
 * the point. FitForTransferPoint and FitWithoutTransferPoint decide whether a transfer point is
 * acceptable, reading the point and group parameters directly regardless of the selection.
 */
package sedi.android.taximeter.parameters;

import android.content.Context;

import sedi.android.taximeter.enums.ConditionsUseGeoPoint;

public class MutexGeoParameter implements IParameter
{
	// Поля
	private IParameter mSelectedParameter;
	private GeoPointParameter m_geoPointParameter;
	private GeozoneParameter m_geozoneParameter;
	private GeoPointGroupParameter m_geoPointGroupParameter;

	// Конструкторы
	public MutexGeoParameter()
	{
	}

	/**
	 * All three arguments must be non-null, because this constructor and later methods call into
	 * each of them.
	 */
	public MutexGeoParameter(GeoPointParameter geoPointParameter, GeoPointGroupParameter geoPointGroupParameter, GeozoneParameter geozoneParameter)
	{
		m_geoPointParameter = geoPointParameter;
		m_geoPointGroupParameter = geoPointGroupParameter;
		m_geozoneParameter = geozoneParameter;
		// Example: group disabled, zone enabled and point enabled selects the zone; with all three
		// disabled the point is selected and the wrapper reports disabled.
		SetParameter(m_geoPointGroupParameter.IsEnabled() ? m_geoPointGroupParameter :
				m_geozoneParameter.IsEnabled() ? m_geozoneParameter : m_geoPointParameter);
		SetEnabled(mSelectedParameter.IsEnabled());
	}

	public GeoPointParameter GetGeoPointParameter() { return m_geoPointParameter; }
	public GeozoneParameter GetGeozoneParameter() { return m_geozoneParameter; }
	public GeoPointGroupParameter GetGeoPointGroupParameter() { return m_geoPointGroupParameter; }
	public IParameter GetParameter() { return mSelectedParameter; }
	public void SetParameter(IParameter parameter)
	{
		// Exact class match only; anything else leaves the current selection unchanged.
		if (parameter.getClass() == GeoPointParameter.class || parameter.getClass() == GeozoneParameter.class
				|| parameter.getClass() == GeoPointGroupParameter.class)
			mSelectedParameter = parameter;
	}


  // IParameter
	@Override
	public boolean IsCondition()
	{
		return true;
	}

	@Override
	public void SetCondition(boolean mIsCondition)
	{
		// this params is always conditional
	}

	@Override
	public boolean IsEnabled()
	{
		if(mSelectedParameter != null)
			return mSelectedParameter.IsEnabled();

		return false;
	}

	@Override
	public void SetEnabled(boolean isEnabled)
	{
		if(mSelectedParameter != null)
			mSelectedParameter.SetEnabled(isEnabled);
	}

	// Other methods
	public String GetParameterName()
	{
		if (mSelectedParameter.getClass() == GeoPointParameter.class)
			return GeoPointParameter.PARAMETER_NAME;
		if (mSelectedParameter.getClass() == GeozoneParameter.class)
			return GeozoneParameter.PARAMETER_NAME;
		if (mSelectedParameter.getClass() == GeoPointGroupParameter.class)
			return GeoPointGroupParameter.PARAMETER_NAME;
		return "";
	}

	@Override
	public String toString()
	{
		if (mSelectedParameter.getClass() == GeoPointParameter.class)
			return m_geoPointParameter.toString();

		if (mSelectedParameter.getClass() == GeozoneParameter.class)
			return m_geozoneParameter.toString();

		if (mSelectedParameter.getClass() == GeoPointGroupParameter.class)
			return m_geoPointGroupParameter.toString();

		return "";
	}

	public boolean FindConflict(IParameter parameter)
	{
		// Only wrappers whose selections share a type are compared, by delegating to this
		// wrapper's stored parameter of that type; mixed types never conflict.
		if (parameter.getClass() == MutexGeoParameter.class)
		{
			final MutexGeoParameter mutexGeoParameter = (MutexGeoParameter) parameter;
			if (mSelectedParameter.getClass() == GeoPointParameter.class && mutexGeoParameter.GetParameter().getClass() == GeoPointParameter.class)
				return m_geoPointParameter.FindConflict(mutexGeoParameter.GetParameter());
			if (mSelectedParameter.getClass() == GeozoneParameter.class && mutexGeoParameter.GetParameter().getClass() == GeozoneParameter.class)
				return m_geozoneParameter.FindConflict(mutexGeoParameter.GetParameter());
			if (mSelectedParameter.getClass() == GeoPointGroupParameter.class && mutexGeoParameter.GetParameter().getClass() == GeoPointGroupParameter.class)
				return m_geoPointGroupParameter.FindConflict(mutexGeoParameter.GetParameter());
		}
		return false;
	}

	public String GetDetails(Context context)
	{
		if(!mSelectedParameter.IsEnabled())
			return "";

		if (mSelectedParameter.getClass() == GeoPointParameter.class)
			return m_geoPointParameter.GetDetails(context);

		if (mSelectedParameter.getClass() == GeozoneParameter.class)
			return m_geozoneParameter.GetDetails(context);

		if (mSelectedParameter.getClass() == GeoPointGroupParameter.class)
			return m_geoPointGroupParameter.GetDetails(context);

		return "";
	}

	public boolean FitForTransferPoint(GeoPointParameter transferGeoPoint)
	{
		// A match by either the point or the group parameter accepts the transfer point, whatever
		// is selected; otherwise the no-transfer rule decides.
		if (m_geoPointParameter.IsMatch(transferGeoPoint) || m_geoPointGroupParameter.IsMatch(transferGeoPoint))
			return true;

		if (FitWithoutTransferPoint())
			return true;

		return false;
	}

	public boolean FitWithoutTransferPoint()
	{
		// True when neither point nor group is enabled, whatever the geozone holds; otherwise true
		// only when the point's mode is Through, which is read even if the point is disabled.
		if (!m_geoPointParameter.IsEnabled() && !m_geoPointGroupParameter.IsEnabled())
			return true;

		if (m_geoPointParameter.GetConditionsUse() == ConditionsUseGeoPoint.Through)
			return true;

		return false;
	}
}
