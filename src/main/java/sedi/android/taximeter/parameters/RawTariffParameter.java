/*
 * Turns a tariff text into a list of tariff entries and back. GetTariffParameters strips
 * whitespace, splits the text into records on '/' and each record into fields on '|'. Parse then
 * maps the group and measure names to enums, and the constructor derives the service type and
 * builds a name-to-value map of the record's conditions. The condition parameter classes later
 * read that map by key. GetStringRecordTariff writes the same five fields back in the same order,
 * so a list it writes can be read again.
 */
package sedi.android.taximeter.parameters;

import java.util.HashMap;
import java.util.List;

import sedi.android.taximeter.enums.GroupServiceType;
import sedi.android.taximeter.enums.ParameterMeasure;
import sedi.android.taximeter.enums.ServiceType;
import sedi.android.ui.ToastHelper;
import sedi.android.utils.linq.QueryList;

public class RawTariffParameter
{
    // Тип операции
    private GroupServiceType m_groupServiceType;
    // Единица измерения цены (Км, Час, ед.)
    private ParameterMeasure m_parameterMeasure;
    // Условия оказания услуги, для более простого перебора
    private HashMap<String, String> m_dictionaryParameters;
    // Условия оказания услуги
    private String m_parameterConditions;
    // Названия условий оказания услуги
    private String m_conditionsMeasure;
    // Стоимость в ед. вычисления
    private double m_cost;
    // Тип услуги
    private ServiceType m_serviceType;

    /**
     * Hash of the cleaned record string this entry was read from, set by GetTariffParameters; the
     * constructor leaves it at 0.
     */
    private int mHash;

    private RawTariffParameter()
    {
    }

    public GroupServiceType GetGroupServiceType()
    {
        return m_groupServiceType;
    }

    public ParameterMeasure GetParameterMeasure()
    {
        return this.m_parameterMeasure;
    }

    public String GetParameterConditions()
    {
        return this.m_parameterConditions;
    }

    public String GetConditionsMeasure()
    {
        return this.m_conditionsMeasure;
    }

    public double GetCost()
    {
        return this.m_cost;
    }

    public ServiceType GetServiceType()
    {
        return this.m_serviceType;
    }

    /**
     * Returns the map field itself, so changes made through the returned map are seen by this
     * entry.
     */
    public HashMap<String, String> GetDictionaryParameters()
    {
        return this.m_dictionaryParameters;
    }

    /**
     * Split condition values and names; both stay null when the constructor skips condition
     * parsing.
     */
    private String[] m_parametersValue;
    private String[] m_parametersName;

    /**
     * The service type is derived from the group and measure pair. Conditions are parsed only when
     * both strings are non-null and at least one is non-empty; otherwise the map stays empty.
     */
    public RawTariffParameter(GroupServiceType group, ParameterMeasure measure, double cost, String conditions, String conditionsMeasure)
    {
        this.m_groupServiceType = group;
        this.m_serviceType = ToServiceType(group, measure);
        this.m_parameterMeasure = measure;
        this.m_cost = cost;
        this.m_dictionaryParameters = new HashMap<String, String>();
        this.m_parameterConditions = conditions;
        this.m_conditionsMeasure = conditionsMeasure;

        // Names and values are paired by position. For example, names "A;B" with values "1;2" give
        // A→1 and B→2. The loop stops at the shorter list, so a name without a value at the same
        // index is skipped.
        if (conditions != null && conditionsMeasure != null && (conditions.length() >= 1 || conditionsMeasure.length() >= 1))
        {
            this.m_parametersValue = conditions.split(";");
            this.m_parametersName = conditionsMeasure.split(";");

            for (int index = 0; index < this.m_parametersName.length && index < this.m_parametersValue.length; index++)
                this.m_dictionaryParameters.put(this.m_parametersName[index], this.m_parametersValue[index]);
        }
    }

    /**
     * Maps a group and measure pair to a concrete service type. For example, MainCost with Km
     * gives TravelDistance and RoundCost with Km gives RoundDistance, while any pair not listed,
     * such as Waiting with Km, gives Unknown.
     */
    private static ServiceType ToServiceType(GroupServiceType group, ParameterMeasure measure)
    {
        if (group == GroupServiceType.MinimalCostTravel && measure == ParameterMeasure.MoneyUnit)
            return ServiceType.MinimalCostTravel;
        else if (group == GroupServiceType.MinimalCostRent && measure == ParameterMeasure.MoneyUnit)
            return ServiceType.MinimalCostRent;
        else if (group == GroupServiceType.MainCost && measure == ParameterMeasure.Min)
            return ServiceType.MinuteTravel;
        else if (group == GroupServiceType.MainCost && measure == ParameterMeasure.Km)
            return ServiceType.TravelDistance;
        else if (group == GroupServiceType.MainCost && measure == ParameterMeasure.OneTimeCost)
            return ServiceType.OneTimeCost;
        else if (group == GroupServiceType.MainCost && measure == ParameterMeasure.Hour)
            return ServiceType.HourTravel;
        else if (group == GroupServiceType.Waiting && measure == ParameterMeasure.Min)
            return ServiceType.MinuteWaiting;
        else if (group == GroupServiceType.RoundCost && measure == ParameterMeasure.MoneyUnit)
            return ServiceType.RoundCost;
        else if (group == GroupServiceType.RoundCost && measure == ParameterMeasure.Hour)
            return ServiceType.RoundHours;
        else if (group == GroupServiceType.RoundCost && measure == ParameterMeasure.Km)
            return ServiceType.RoundDistance;
        else if (group == GroupServiceType.RateAllowance && measure == ParameterMeasure.Rate)
            return ServiceType.RateAllowance;
        else if (group == GroupServiceType.RateAllowance && measure == ParameterMeasure.ReturnTravelDiscount)
            return ServiceType.ReturnTravelDiscount;
        else if (group == GroupServiceType.RateAllowance && measure == ParameterMeasure.SupplementToCost)
            return ServiceType.SupplementToCost;

        return ServiceType.Unknown;
    }

    /**
     * The group and measure strings must match enum constant names exactly; an unknown name makes
     * valueOf throw IllegalArgumentException, which is not caught here. The last two strings are
     * the condition values and the condition names, passed to the constructor in that order.
     */
    public static RawTariffParameter Parse(String group, Double cost, String measure, String parameterCondition, String parameterMeasure)
    {
        GroupServiceType cs = GroupServiceType.valueOf(group);
        ParameterMeasure pm = ParameterMeasure.valueOf(measure);

        return new RawTariffParameter(cs, pm, cost, parameterCondition, parameterMeasure);
    }

    /**
     * Reads a cost that may use a comma as decimal separator, so '12,5' becomes 12.5. An empty
     * string yields 0, and an unparsable one also yields 0 after passing error 106 to
     * ToastHelper.showError.
     */
    private static double Parse(String cost)
    {
        double result = 0;

        cost = cost.replace(',', '.');

        if (cost != null && cost.length() > 0)
        {
            try
            {
                result = Double.parseDouble(cost);
            }
            catch (Exception e)
            {
                ToastHelper.showError(106, e);
            }
        }

        return result;
    }

    public static QueryList<RawTariffParameter> GetTariffParameters(String tariffString)
    {
        QueryList<RawTariffParameter> service = new QueryList<>();
        String parameterCondition;
        String parameterMeasure;

        // Whitespace is removed before splitting, so ' A | 1 ' and 'A|1' give the same fields and
        // the same hash.
        tariffString = tariffString.replace(" ", "");
        tariffString = tariffString.replace("\n", "");
        tariffString = tariffString.replace("\r", "");

        // An empty text yields an empty list instead of one record with missing fields.
        if (tariffString.length() < 1)
        {
            return service;
        }

        // Each record needs at least group, cost and measure. Condition values and names are taken
        // only when a record has five or more fields; otherwise both stay empty strings.
        String[] serviceStrings = tariffString.split("/");
        for (String serviceString : serviceStrings)
        {
            // The '|' is wrapped in brackets because split takes a regular expression, where a
            // bare '|' would match between every character.
            String[] fields = serviceString.split("[|]");

            parameterCondition = "";
            parameterMeasure = "";

            if (fields.length > 4)
            {
                parameterCondition = fields[3];
                parameterMeasure = fields[4];
            }

            RawTariffParameter newService = RawTariffParameter.Parse(fields[0], Parse(fields[1]), fields[2], parameterCondition, parameterMeasure);
            newService.setHash(serviceString.hashCode());
            service.add(newService);
        }

        return service;
    }

    /**
     * Writes each entry as group|cost|measure|conditions|names followed by '/'. For example, a
     * MainCost Km entry with cost 12.5 and empty conditions becomes 'MainCost|12.5|Km||/'. Split
     * drops the trailing empty pieces, so GetTariffParameters reads that back as a three-field
     * record. Double.toString always uses '.', which the cost parser accepts. Conditions and names
     * must be non-null because toString is called on them.
     */
    public static String GetStringRecordTariff(List<RawTariffParameter> services)
    {
        StringBuilder builder = new StringBuilder();
        for (RawTariffParameter service : services)
        {
            builder.append(String.format("%s|%s|%s|%s|%s", service.GetGroupServiceType().toString(), Double.toString(service.GetCost()), service.GetParameterMeasure().toString(), service.GetParameterConditions().toString(), service.GetConditionsMeasure().toString()));
            builder.append("/");
        }

        return builder.toString();
    }

    public void setHash(int hash) {
        mHash = hash;
    }

    public int getHash() {
        return mHash;
    }
}
