/*
 * Shared sentinel values for a missing id or string, and a page path.
 */
package sedi.configuration;

public final class SdsConsts {

	public static final int NoId = -1;
	public static final String NoStr = "";

	public static final String ORDER_REG_LINK = "/m/apps/order/index.html";
}
