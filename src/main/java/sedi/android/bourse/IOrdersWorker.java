/*
 * Actions a driver takes on orders: refusing or taking a general order by id, and taking an
 * exchange order by its internal id.
 */
package sedi.android.bourse;

import android.content.Context;

public interface IOrdersWorker {
	void refuseGeneralOrder(int orderId);

	/**
	 * Взятие
	 */
	void takeGeneralOrder(int orderId);

	/**
	 * Взятие биржевого заказа
	 */
	void takeBourseOrder(Context ctx, int internalOrderId);
}
