/*
 * Takes a snapshot of all orders, the current order id and the client status from OrderManager,
 * stores it in ActiveOrders.bf, and reads it back. Save collects the data on the caller's thread,
 * but the file write finishes later on SaveObjectHelper's asynchronous path. Load sets the current
 * order id once for each stored order, so the id is applied only when at least one order was
 * saved. It then restores the status.
 */
package sedi.android.save_data_helpers;

import java.util.Vector;

import sedi.android.consts.ClientStatus;
import sedi.android.net.transfer_object.MobileOrderInfo;
import sedi.android.orders.OrderManager;
import sedi.android.ui.ToastHelper;

public class MyOrderSaveHelper {
    public final static String FileName = "ActiveOrders.bf";

    public MobileOrderInfo[] Orders;
    public int CurrentOrderId;
    public ClientStatus Status;

    public static synchronized void Save() {
        try {
            MobileOrderInfo[] list = OrderManager.getInstance().getAllOrders();
            Vector<MobileOrderInfo> orders = new Vector<>();

            for (MobileOrderInfo info : list) {
                orders.add(info);
            }

            MyOrderSaveHelper data = new MyOrderSaveHelper();
            data.Orders = orders.toArray(new MobileOrderInfo[]{});
            // Id and status are read right after the order list, so they describe the same moment
            // as the saved orders.
            data.CurrentOrderId = OrderManager.getInstance().getCurrentOrderId();
            data.Status = OrderManager.getInstance().getCurrentStatus();

            SaveObjectHelper.Save(data, FileName);
        } catch (Exception e) {
            ToastHelper.showError(90, e);
        }
    }

    public static void Load() {
        try {
            MyOrderSaveHelper data = (MyOrderSaveHelper) SaveObjectHelper.Load(FileName, MyOrderSaveHelper.class);

            if (data == null) return;

            // With a null order array Load stops before the status is restored; an empty but
            // present array still gets its status applied.
            if (data.Orders == null) {
                return;
            }

            for (MobileOrderInfo order : data.Orders) {
                OrderManager.getInstance().setCurrentOrderId(data.CurrentOrderId);
            }

            OrderManager.getInstance().setClientStatus(data.Status);
        } catch (Exception e) {
            ToastHelper.showError(89, e);
        }
    }
}
