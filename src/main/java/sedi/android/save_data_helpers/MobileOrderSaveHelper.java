/*
 * Saves the exchange orders held by BourseManager to one fixed file and restores them for the same
 * driver. Save runs on AsyncAction. It deletes the old file, writes nothing if the manager has no
 * orders, and otherwise stores every non-auction order together with the driver id. Load runs on
 * the caller's thread. It deletes a file that belongs to another driver and gives BourseManager
 * only the orders whose time has not yet passed.
 */
package sedi.android.save_data_helpers;

import java.util.Vector;

import sedi.android.async.AsyncAction;
import sedi.android.bourse.BourseOrderInfo;
import sedi.android.bourse.BourseOrderType;
import sedi.android.ui.ToastHelper;
import sedi.android.utils.BourseManager;
import sedi.android.utils.linq.QueryList;

public class MobileOrderSaveHelper {
    public BourseOrderInfo[] Orders;
    public int driverId;

    public static synchronized void Save(final int driverId) {
        // A driver id of zero or below means no driver, so nothing is deleted or saved.
        if (driverId <= 0)
            return;

        AsyncAction.run(() -> {
            try {
                String filename = getFilename();

                // Deleting first means an empty order list leaves no file at all, so the next Load
                // returns early.
                SaveObjectHelper.Delete(filename);

                BourseOrderInfo[] list = BourseManager.getInstance().getAllOrders();
                if (list.length < 1)
                    return null;

                Vector<BourseOrderInfo> orders = new Vector<>();

                // аукционы не сохраняются
                for (BourseOrderInfo info : list) {
                    if (info.GetBourseOrderType() != BourseOrderType.DownAuction && info.GetBourseOrderType() != BourseOrderType.UpAuction)
                        orders.add(info);
                }

                MobileOrderSaveHelper data = new MobileOrderSaveHelper();
                data.Orders = orders.toArray(new BourseOrderInfo[]{});
                // Stored so that Load can reject a file written for a different driver.
                data.driverId = driverId;

                SaveObjectHelper.Save(data, filename);
            } catch (Exception e) {
                ToastHelper.showError(88, e);
            }
            return null;
        });
    }

    public static void Load(int driverId) {
        if (driverId <= 0) {
            return;
        }

        try {
            String filename = getFilename();

            MobileOrderSaveHelper data = (MobileOrderSaveHelper) SaveObjectHelper
                    .Load(filename, MobileOrderSaveHelper.class);

            if (data == null) {
                return;
            }

            // A file with no order array or from another driver is deleted so it is not tried
            // again; for example, data saved for driver 12 and loaded with 15 is removed and
            // nothing is restored.
            if (data.Orders == null || data.driverId != driverId) {
                SaveObjectHelper.Delete(filename);

                return;
            }

            QueryList<BourseOrderInfo> orders = new QueryList<>();

            for (BourseOrderInfo order : data.Orders) {
                // Keeps an order only if its time is now or later; past orders are dropped.
                if (!order.GetOrderTime().isBeforeNow()) {
                    orders.add(order);
                }
            }

            // setOrders is called only when at least one order survives, so a file holding only
            // expired orders leaves BourseManager's list untouched.
            if (!orders.isEmpty()) {
                BourseManager.getInstance().setOrders(orders);
            }
        } catch (Exception e) {
            ToastHelper.showError(87, e);
        }
    }

    private static String getFilename() {
        return "bourse_orders.bf";
    }
}
