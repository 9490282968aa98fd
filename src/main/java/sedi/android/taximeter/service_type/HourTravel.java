/*
 * Main-cost service measured in hours that also carries a used-cost flag and a number of travel
 * minutes, both read and written only through its accessors.
 */
package sedi.android.taximeter.service_type;

import sedi.android.taximeter.enums.ParameterMeasure;
import sedi.android.taximeter.parameters.RawTariffParameter;

public class HourTravel extends MainCostBase
{
    private boolean m_isUsedCost;
    private double m_travelMinutesOfThisInstance;

    /**
     * Hands the raw parameter to MainCostBase; any exception from that construction propagates to
     * the caller.
     */
    public HourTravel(RawTariffParameter input) throws Exception
    {
        super(input);
    }

    @Override
    public ParameterMeasure GetParameterMeasure() {
        return ParameterMeasure.Hour;
    }

    public boolean GetUsedCost() {
        return m_isUsedCost;
    }

    public void SetUsedCost(boolean m_usedCost) {
        this.m_isUsedCost = m_usedCost;
    }

    public double GetTravelMinutesOfThisInstance() {
        return m_travelMinutesOfThisInstance;
    }

    public void setTravelMinutesOfThisInstance(double m_travelMinutesOfThisInstance) {
        this.m_travelMinutesOfThisInstance = m_travelMinutesOfThisInstance;
    }
}
