/*
 * Holds a payment card's id, number and card type as plain public fields.
 */
package sedi.android.net.transfer_object;

public class ReferencedCardShortInfo {
	public int Id;
	public String Number;
	public PaymentCardType CardType;
}
