/*
 * Bundles the current date, driver position, transfer geo point and cashless flag; all are set
 * once by the constructor and exposed only through getters.
 */
package sedi.android.taximeter;

import org.joda.time.DateTime;

import sedi.android.net.transfer_object.LatLong;
import sedi.android.taximeter.parameters.GeoPointParameter;

public class RateParameters
{
    /**
     * No setters exist, so an instance never changes after construction; references are stored as
     * passed, not copied.
     */
    private DateTime m_currentDate;

    public DateTime GetCurrentDate() {
        return m_currentDate;
    }

    private LatLong m_driverPosition;

    public LatLong GetDriverPosition()
    {
        return m_driverPosition;
    }

    private GeoPointParameter m_transferGeoPoint;

    public GeoPointParameter GetTransferGeoPoint() {
        return m_transferGeoPoint;
    }

    private boolean m_cashlessOrder;

    public boolean GetCashlessOrder()
    {
        return m_cashlessOrder;
    }
    
    
    /**
     * Конструктор
     */
    public RateParameters(DateTime currentDate, LatLong driverPosition, GeoPointParameter transferGeoPoint, boolean cashlessOrder)
    {
        m_currentDate = currentDate;
        m_driverPosition = driverPosition;
        m_transferGeoPoint = transferGeoPoint;
        m_cashlessOrder = cashlessOrder;
    }
}
