/*
 * Turns the elapsed and free hours of one or more HourTravelPoints into an hourly charge. The
 * first point fixes the tariff, the rounding rule and the rate. Each Add adds the new point's
 * hours and then rounds the chargeable hours in two steps. An optional minute threshold first
 * rounds them to whole hours, and the result is then rounded up to a multiple of the amount value.
 * The cost is overwritten each time, taking the unit price from the point just added.
 */
package sedi.android.taximeter.v2;

import android.content.Context;

import java.util.Objects;

import ru.taxioptimal.driver.R;

import sedi.android.utils.Utils;

public class GroupHourTravel {
    private HourTravelPoint m_hourTravelPoint = null;
    private double m_freeHours = 0;
    private double m_totalHours = 0;
    private double m_rate = 0;
    private double m_cost = 0;

    public HourTravelPoint GetHourTravelPoint() {
        return m_hourTravelPoint;
    }

    public GroupHourTravel(HourTravelPoint hourTravelPoint) {
        Objects.requireNonNull(hourTravelPoint, "hourTravelPoint");
        m_hourTravelPoint = hourTravelPoint;
        // Uses the allowance cost as a multiplier, or 1 when the point has no allowance.
        m_rate = m_hourTravelPoint.GetRateAllowance() != null ? m_hourTravelPoint.GetRateAllowance().GetCost() : 1;
        // The first point is counted here and must not be added again.
        Add(m_hourTravelPoint);
    }

    public double GetFreeHours() {
        return Utils.Round(m_freeHours, 2);
    }

    public double GetTotalHours() {
        return Utils.Round(m_totalHours, 2);
    }

    public double GetRate() {
        return m_rate;
    }

    public double GetCost() {
        return m_cost;
    }

    public void Add(HourTravelPoint hourTravelPoint) {
        m_freeHours += hourTravelPoint.GetFreeHours();
        m_totalHours += hourTravelPoint.GetElapsedHours();

        // Works from the totals already rounded to two decimals, minus free hours, never below
        // zero.
        double totalHours = Utils.Max(GetTotalHours() - GetFreeHours(), 0.0);

        // The rounding cost is cast to int and used as a minute threshold. With threshold 15, 2.25
        // hours (135 minutes, remainder 15) become 3, while 2.125 hours (127.5 minutes, remainder
        // 7.5) become 2. When there is no rounding entry or its cost is 0, fractional hours stay
        // as they are.
        if (m_hourTravelPoint.GetRoundHours() != null && m_hourTravelPoint.GetRoundHours().GetCost() > 0) {
            int roundHoursI = (int) m_hourTravelPoint.GetRoundHours().GetCost();
            double totalMinutes = totalHours * 60.0;

            totalHours = Utils.Floor(totalHours);

            if (totalMinutes % 60.0 >= roundHoursI)
                totalHours++;
        }

        // Rounds up to a multiple of the amount value. With amount 2, 3 hours become ceil(1.5) × 2
        // = 4.
        if (totalHours % m_hourTravelPoint.GetHourTravel().GetAmountParameter().GetValue() != 0)
            totalHours = Utils.Ceiling(totalHours / m_hourTravelPoint.GetHourTravel().GetAmountParameter().GetValue())
                    * m_hourTravelPoint.GetHourTravel().GetAmountParameter().GetValue();

        // Cost is hours × (price ÷ amount) × rate, rounded to two decimals.
        m_cost = Utils.Round(totalHours * (hourTravelPoint.GetHourTravel().GetCost() / hourTravelPoint.GetHourTravel().GetAmountParameter().GetValue()) * m_rate, 2);
    }

    public String GetFreeHoursDetails(Context context) {
        return m_freeHours > 0
                ? context.getString(R.string.taximeter_rent_free_hour_detail,
                Utils.Round(m_freeHours, 2))
                : "";
    }

    public String GetHoursTravelDetails(Context context, String city) {
        return m_hourTravelPoint.GetDetails(context, city);
    }

    public String GetRoundHoursDetails(Context context) {
        // Passes a null city to the rounding entry's details.
        return m_hourTravelPoint.GetRoundHours() != null ?
                m_hourTravelPoint.GetRoundHours().GetDetails(context, null)
                : "";
    }

    public String GetRateDetails(Context context) {
        return m_hourTravelPoint.GetRateAllowance() != null
                ? m_hourTravelPoint.GetRateAllowance().GetDetails(context, null)
                : "";
    }
}
