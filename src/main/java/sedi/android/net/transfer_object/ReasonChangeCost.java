/*
 * Reasons a change in order cost can be put down to, with None among them.
 */
package sedi.android.net.transfer_object;

public enum ReasonChangeCost {
	None,
	Driver,
	Taximeter,
	AdditionalPaidServices
}
