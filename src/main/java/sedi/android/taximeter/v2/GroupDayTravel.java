/*
 * Turns the elapsed and free hours of one or more DayTravelPoints into a charge for whole billing
 * days. The first point fixes the rate and the day multiple used for rounding. Each Add adds the
 * new point's hours to the running totals and recomputes the cost from those totals, taking the
 * unit price from the point just added. The detail strings delegate to the first point.
 */
package sedi.android.taximeter.v2;

import android.content.Context;

import java.util.Objects;

import ru.taxioptimal.driver.R;

import sedi.android.utils.Utils;

public class GroupDayTravel {
    private DayTravelPoint m_dayTravelPoint = null;
    private double m_freeHours = 0;
    private double m_totalHours = 0;
    private double m_rate = 0;
    private double m_cost = 0;

    public DayTravelPoint GetDayTravelPoint() {
        return m_dayTravelPoint;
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

    public GroupDayTravel(DayTravelPoint dayTravelPoint) {
        Objects.requireNonNull(dayTravelPoint, "dayTravelPoint");
        m_dayTravelPoint = dayTravelPoint;

        // The rate allowance cost becomes a multiplier. It is 1 when the point has no allowance.
        m_rate = m_dayTravelPoint.GetRateAllowance() != null ? m_dayTravelPoint.GetRateAllowance().GetCost() : 1;

        // The first point is counted here, so adding it again would double its hours.
        Add(m_dayTravelPoint);
    }

    public void Add(DayTravelPoint dayTravelPoint) {
        m_freeHours += dayTravelPoint.GetFreeHours();
        m_totalHours += dayTravelPoint.GetElapsedHours();

        // Chargeable days are total hours minus free hours, never below zero, divided by 24.
        double totalDays = Utils.Max(m_totalHours - m_freeHours, 0.0) / 24.0;

        // Days are rounded up to a multiple of the amount value. With amount 2 and 60 chargeable
        // hours, 2.5 days become ceil(1.25) × 2 = 4 days.
        if (totalDays % m_dayTravelPoint.GetDayTravel().GetAmountParameter().GetValue() != 0)
            totalDays = Utils.Ceiling(totalDays / m_dayTravelPoint.GetDayTravel().GetAmountParameter().GetValue())
                    * m_dayTravelPoint.GetDayTravel().GetAmountParameter().GetValue();

        // The cost is overwritten, not added to. In the example, a price of 1000 per 2 days at
        // rate 1 gives 4 × 500 = 2000.
        m_cost = Utils.Round(totalDays * (dayTravelPoint.GetDayTravel().GetCost() / dayTravelPoint.GetDayTravel().GetAmountParameter().GetValue()) * m_rate, 2);
    }

    public String GetFreeHoursDetails(Context context) {
        // Returns an empty string when there are no free hours.
        return m_freeHours > 0
                ? context.getString(R.string.taximeter_rent_free_min_detail, m_freeHours)
                : "";
    }

    public String GetHoursTravelDetails(Context context, String city) {
        return m_dayTravelPoint.GetDetails(context, city);
    }

    public String GetRateDetails(Context context, String city) {
        return m_dayTravelPoint.GetRateAllowance() != null
                ? m_dayTravelPoint.GetRateAllowance().GetDetails(context, city)
                : "";
    }
}
