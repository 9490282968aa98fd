/*
 * Sort choices for the order list; getTypeByOrdinal maps a stored ordinal back to a constant and
 * returns Default for any ordinal out of range.
 */
package sedi.android.bourse;

public enum BourseOrderSortType
{
	Default, ByOrderTime, ByPosition, ByCost, TypeAndDistance;

	public static BourseOrderSortType getTypeByOrdinal(final int ordinal) {
		for(BourseOrderSortType v : values()) {
			if(v.ordinal() == ordinal) {
				return v;
			}
		}
		return Default;
	}
}
