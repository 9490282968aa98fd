package sedi.android.orders;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import sedi.android.net.transfer_object.MobileOrderInfo;

/**
 * A list row that is either an order or a divider identified by a string resource.
 */
public class OrderRecyclerWrapper {
    private MobileOrderInfo orderInfo;
    private int dividerTextRes;

    public OrderRecyclerWrapper(MobileOrderInfo orderInfo) {
        // -1 marks an order row that has no divider text.
        this(orderInfo, -1);
    }

    public OrderRecyclerWrapper(int dividerTextRes) {
        this(null, dividerTextRes);
    }

    private OrderRecyclerWrapper(@Nullable MobileOrderInfo orderInfo, @StringRes int dividerTextRes) {
        this.orderInfo = orderInfo;
        this.dividerTextRes = dividerTextRes;
    }

    /**
     * Divider rows have no order, so check this before calling getOrderInfo.
     */
    public boolean isOrder() {
        return this.orderInfo != null;
    }

    public MobileOrderInfo getOrderInfo() {
        return orderInfo;
    }

    public int getDividerTextRes() {
        return dividerTextRes;
    }
}
