/*
 * District with an id, a name and polygon points; GetBounds builds a GeoRectangle from Points once
 * and caches it, so later changes to Points do not move the bounds.
 */
package sedi.android.net.transfer_object;

import sedi.android.taximeter.geo_tools.GeoRectangle;

public class DistrictM
{
    //region Поля
    public int DistrictId;
    public String Name;
    public LatLong[] Points;
    private GeoRectangle m_bounds;
    //endregion

    public GeoRectangle GetBounds()
    {
        if (m_bounds != null)
            return m_bounds;
        m_bounds = new GeoRectangle(Points);
        return m_bounds;
    }

   public String GetName()
    {
        return Name;
    }

}
