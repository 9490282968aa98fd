/*
 * Contract for parameters bounded by an integer from-to range.
 */
package sedi.android.taximeter.parameters;

public interface IDigitRangeParameter
{
	int GetFrom();
	void SetFrom(int value);
	int GetTo();
	void SetTo(int value);
}
