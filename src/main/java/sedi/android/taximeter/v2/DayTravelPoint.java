/*
 * Pairs a required DayTravel tariff with an optional RateAllowance and the hours elapsed at this
 * point. Free hours start at zero and are set afterwards. GroupDayTravel sums the elapsed and free
 * hours of such points and uses the allowance cost as a multiplier.
 */
package sedi.android.taximeter.v2;

import android.content.Context;

import java.util.Objects;

import sedi.android.taximeter.service_type.DayTravel;
import sedi.android.taximeter.service_type.RateAllowance;

public class DayTravelPoint {
    private DayTravel m_dayTravel = null;
    private RateAllowance m_rateAllowance = null;
    private double m_freeHours = 0;
    private double m_elapsedHours = 0;

    public DayTravel GetDayTravel() {
        return m_dayTravel;
    }

    public RateAllowance GetRateAllowance() {
        return m_rateAllowance;
    }

    public double GetElapsedHours() {
        return m_elapsedHours;
    }

    public double GetFreeHours() {
        return m_freeHours;
    }

    public DayTravelPoint(DayTravel dayTravel, RateAllowance rateAllowance, double elapsedHours) {
        // The day tariff is required because GetDetails delegates to it. The rate allowance may be
        // null.
        Objects.requireNonNull(dayTravel, "dayTravel");
        m_dayTravel = dayTravel;
        m_rateAllowance = rateAllowance;
        m_elapsedHours = elapsedHours;
    }

    public String GetDetails(Context context, String city) {
        return m_dayTravel.GetDetails(context, city);
    }

    /**
     * Set this before the point is passed to GroupDayTravel, because its constructor and Add read
     * free hours only at that moment.
     */
    public void SetFreeHours(double value) {
        m_freeHours = value;
    }
}
