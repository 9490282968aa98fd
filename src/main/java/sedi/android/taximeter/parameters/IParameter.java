/*
 * Common contract for tariff parameters: a condition flag and an enabled flag.
 */
package sedi.android.taximeter.parameters;

public interface IParameter
{
	boolean IsCondition();
	void SetCondition(boolean isCondition);

	boolean IsEnabled();
	void SetEnabled(boolean isEnabled);
}
