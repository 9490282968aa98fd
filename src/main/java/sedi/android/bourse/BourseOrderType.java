/*
 * Kinds of order offer; only UpAuction and DownAuction count as auctions and get a countdown in
 * BourseOrderInfo.
 */
package sedi.android.bourse;

public enum BourseOrderType
{
	GeneralOrder, BourseOrder, UpAuction, DownAuction, ExternalOrder,
}
