/*
 * Holds one rounding entry measured in hours, built from a RawTariffParameter with its cost and an
 * optional cost range. FindConflict scans a list of cost services for another RoundHours entry
 * whose conditions clash with this one. A parent collection can be stored and read back, though
 * nothing in this file uses it. compareTo treats this entry as equal to any MainCostBase.
 */
package sedi.android.taximeter.service_type;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import sedi.android.taximeter.enums.GroupServiceType;
import sedi.android.taximeter.enums.ParameterMeasure;
import sedi.android.taximeter.parameters.CostRangeParameter;
import sedi.android.taximeter.parameters.RawTariffParameter;
import sedi.android.taximeter.service_collections.IServiceCollection;

/**
 * Округление часов
 */
public class RoundHours implements ICostService, Comparable<MainCostBase> {
    private IServiceCollection m_parentCollection;
    private CostRangeParameter m_costRange;
    private double m_cost;
    private RawTariffParameter mRawTariffParameter;

    private RoundHours() {
    }

    public RoundHours(RawTariffParameter rawTariffParameter) {
        mRawTariffParameter = rawTariffParameter;
        m_cost = rawTariffParameter.GetCost();
        // The cost range is the only condition this entry parses, so it alone drives CheckMatches,
        // the condition strings and FindConflict.
        m_costRange = CostRangeParameter.Parse(rawTariffParameter);
    }

    public CostRangeParameter GetCostRange() {
        return m_costRange;
    }

    /**
     * Returns -1 without a cost range, 1 when minutes lie inside the range and 0 when outside.
     */
    public int CheckMatches(int minutes) {
        if(!m_costRange.IsEnabled()) return -1;
        return m_costRange.IsInRange(minutes) ? 1 : 0;
    }

    /**
     * Округление минут
     */
    @Override
    public double GetCost() {
        return m_cost;
    }

    public void SetCost(double value) {
        m_cost = value;
    }

    @Override
    public GroupServiceType GetGroupServiceType() {
        return GroupServiceType.RoundCost;
    }

    @Override
    public ParameterMeasure GetParameterMeasure() {
        return ParameterMeasure.Hour;
    }

    @Override
    public String GetParameterConditions() {
        // Unlike the distance entry, items are joined with ";" and no space. The result is an
        // empty string when no range is set.
        ArrayList<String> ar = new ArrayList<>();

        if (m_costRange.IsEnabled()) {
            ar.add(m_costRange.toString());
        }

        StringBuilder str = new StringBuilder();
        for (String val : ar) {
            str.append(val);
            str.append(";");
        }
        return str.toString();
    }

    @Override
    public int getHash() {
        return mRawTariffParameter.getHash();
    }

    public IServiceCollection GetParentCollection() {
        return m_parentCollection;
    }

    public void SetParentCollection(IServiceCollection value) {
        m_parentCollection = value;
    }

    @Override
    public String GetConditionsMeasure() {
        // Lists the condition name in the same order and format as GetParameterConditions.
        ArrayList<String> ar = new ArrayList<>();

        if (m_costRange.IsEnabled()) {
            ar.add(CostRangeParameter.PARAMETER_NAME);
        }

        StringBuilder str = new StringBuilder();
        for (String val : ar) {
            str.append(val);
            str.append(";");
        }
        return str.toString();
    }

    /**
     * Counts enabled conditions. With only the cost range checked, the result is 0 or 1.
     */
    private int GetCountEnabledParameters() {
        int iResult = 0;
        if (m_costRange.IsEnabled()) {
            iResult++;
        }

        return iResult;
    }

    public boolean FindConflict(List<ICostService> collection) {
        List<RoundHours> ar = new ArrayList<>();

        for (ICostService service : collection) {
            // The exact class comparison leaves out subclasses, and the identity check skips this
            // entry when it is in the list itself.
            if (service.getClass() == RoundHours.class &&
                    service != this) {
                RoundHours costService = (RoundHours) service;

                // An entry with a range and one without never conflict, because only entries with
                // the same enabled flag are kept.
                if (costService.GetCostRange().IsEnabled() != m_costRange.IsEnabled()) {
                    continue;
                }

                ar.add(costService);
            }
        }

        for (RoundHours costRoundCount : ar) {
            if (costRoundCount.GetCountEnabledParameters() == 0 &&
                    GetCountEnabledParameters() == 0) {
                return true;
            }

            int iCount = 0;

            // When both entries have ranges, the count becomes 1 only if the ranges conflict
            // according to CostRangeParameter.FindConflict.
            if (m_costRange.FindConflict(costRoundCount.GetCostRange())) {
                iCount++;
            }

            // A clash needs every enabled condition of this entry to overlap the other entry's.
            // With a single condition, this means the ranges must conflict.
            if (iCount == GetCountEnabledParameters()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String GetDetails(Context context, String city) {
        return null;
    }

    @Override
    public int compareTo(MainCostBase o) {
        // Always returns 0, so a stable sort keeps these entries in their input order.
        return 0;
    }
}
