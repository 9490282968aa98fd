/*
 * Source of an order; BourseOrderInfo reports Default when none is set and always shows
 * DriverGroup orders under the only-best filter.
 */
package sedi.android.bourse;

public enum OrderProviderType {
	DriverGroup, OtherGroup, DriverClient, Default;
}
