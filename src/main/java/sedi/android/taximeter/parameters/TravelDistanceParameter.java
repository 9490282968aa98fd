/*
 * Holds one distance value read from a tariff entry's TravelDistance condition; an entry without
 * that condition yields a disabled value of 0.
 */
package sedi.android.taximeter.parameters;

public class TravelDistanceParameter implements IParameter
{
    public final static String PARAMETER_NAME = "TravelDistance";

    // Километраж
    private double m_value;
    // Активен ли параметр
    private boolean m_isEnabled;

    private TravelDistanceParameter()
    {
    }

    private TravelDistanceParameter(double value)
    {
        this.m_value = value;
        this.m_isEnabled = true;
    }

    public double GetValue()
    {
        return m_value;
    }

    public void SetValue(int value)
    {
        this.m_value = value;
    }

    public boolean IsEnabled()
    {
        return m_isEnabled;
    }

    public void SetEnabled(boolean value)
    {
        m_isEnabled = value;
    }

    public String toString()
    {
        return String.valueOf(m_value);
    }

    public static TravelDistanceParameter Parse(RawTariffParameter parameter)
    {
        if (!parameter.GetDictionaryParameters().containsKey(PARAMETER_NAME))
            return new TravelDistanceParameter();

        // A comma decimal separator is accepted, so '5,5' reads as 5.5; other text throws
        // NumberFormatException to the caller.
        double value = Double.parseDouble(parameter.GetDictionaryParameters().get(PARAMETER_NAME).replace(",", "."));

        return new TravelDistanceParameter(value);
    }

    @Override
    public boolean IsCondition()
    {
        return true;
    }

    @Override
    public void SetCondition(boolean value)
    {
    }

    /**
     * Two distance parameters conflict only when this one is enabled and both values are exactly
     * equal: 5.0 and 5.0 conflict, 5.0 and 5.5 don't.
     */
    public boolean FindConflict(IParameter parameter)
    {
        return IsEnabled() && parameter.getClass() == TravelDistanceParameter.class && ((TravelDistanceParameter) parameter).GetValue() == m_value;
    }
}
