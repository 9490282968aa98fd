/*
 * Holds one hourly-travel reading: the required hourly tariff, an optional rate allowance and hour
 * rounding, and the elapsed and free hours. Unlike the minute points it has no byte form. Equality
 * and hashing look only at the tariff and the allowance, so readings for different durations
 * compare equal.
 */
package sedi.android.taximeter.v2;

import android.content.Context;

import java.util.Objects;

import sedi.android.taximeter.service_type.HourTravel;
import sedi.android.taximeter.service_type.RateAllowance;
import sedi.android.taximeter.service_type.RoundHours;

public class HourTravelPoint {
    private HourTravel m_hourTravel; // часовое передвижение
    private RateAllowance m_rateAllowance; // надбавка, если она присутствует
    private RoundHours m_roundHours; // округление с часом
    public double m_elapsedHours; // количество прошедших часов
    /**
     * Both hour counts are public fields as well as having accessors; free hours start at 0 until
     * SetFreeHours is called.
     */
    public double m_freeHours; // количество бесплатных часов

    public HourTravelPoint(HourTravel hourTravel, RateAllowance rateAllowance, RoundHours roundHours,  double elapsedHours) {
        m_hourTravel = Objects.requireNonNull(hourTravel, "hourTravel");
        m_rateAllowance = rateAllowance;
        m_elapsedHours = elapsedHours;
        m_roundHours = roundHours;
    }

    public String GetDetails(Context context, String currencySuffix) {
        return m_hourTravel.GetDetails(context, currencySuffix);
    }

    public HourTravel GetHourTravel() {
        return m_hourTravel;
    }

    public RateAllowance GetRateAllowance() {
        return m_rateAllowance;
    }

    public RoundHours GetRoundHours() {
        return m_roundHours;
    }

    public double GetElapsedHours() {
        return m_elapsedHours;
    }

    public double GetFreeHours() {
        return m_freeHours;
    }

    public void SetFreeHours(double freeHours) {
        m_freeHours = freeHours;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        HourTravelPoint object = (HourTravelPoint) obj;
        // проверяем часовое передвижение
        if (!m_hourTravel.equals(object.m_hourTravel))
            return false;
        // проверяем надбавку, так как в объекте она может быть null
        if (m_rateAllowance == null && object.m_rateAllowance == null)
            return true;
        else if (m_rateAllowance == null && object.m_rateAllowance != null)
            return false;
        else if (!m_rateAllowance.equals(object.m_rateAllowance))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Mixes in the allowance only when present, matching equals so equal points always hash
        // alike.
        int hashCode = m_hourTravel.hashCode();
        if (m_rateAllowance != null)
            hashCode = 31 * hashCode + m_rateAllowance.hashCode();
        return hashCode;
    }
}
