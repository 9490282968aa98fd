/*
 * Holds an integer priority parsed from the "Priority" entry of a RawTariffParameter; it is always
 * a condition, starts enabled from either constructor, and never reports a conflict.
 */
package sedi.android.taximeter.parameters;

public class PriorityParameter implements IParameter
{
    public static final String PARAMETER_NAME = "Priority";

    /////////////
    // POJO FIELDS //
    /////////////
    private boolean mIsEnabled;
    private int mValue;

    /////////////////
    // constructors //
    /////////////////
    private PriorityParameter()
    {
        // A missing entry yields priority 1, enabled, unlike the other parameters here, whose
        // defaults start disabled.
        this(1);
    }

    public PriorityParameter(int value)
    {
        mValue = value;
        mIsEnabled = true;
    }

    /////////////////////
    // IParameter methods //
    /////////////////////
    @Override
    public boolean IsEnabled()
    {
        return mIsEnabled;
    }

    @Override
    public void SetEnabled(boolean isEnabled)
    {
        mIsEnabled = isEnabled;
    }

    @Override
    public boolean IsCondition()
    {
        return true;
    }

    @Override
    public void SetCondition(boolean isCondition)
    {
        // this param always condition
    }

    @Override
    public String toString()
    {
        return String.valueOf(mValue);
    }


    public static PriorityParameter Parse(RawTariffParameter rawParameter)
    {
        if (!rawParameter.GetDictionaryParameters().containsKey(PriorityParameter.PARAMETER_NAME))
            return new PriorityParameter();

        final String rawValue = rawParameter.GetDictionaryParameters().get(PARAMETER_NAME);
        // Example: "3" gives priority 3; non-numeric text throws NumberFormatException.
        final int value = Integer.valueOf(rawValue);

        return new PriorityParameter(value);
    }

    public boolean FindConflict(IParameter anyAnotherParameter)
    {
        // Returns false for every argument, including another PriorityParameter with the same
        // value.
        return false;
    }

}
