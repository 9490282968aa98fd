/*
 * Shows a dialog that cannot be cancelled, announcing an assigned order that the driver must
 * confirm. Building it posts an order-assigned notification and shows the message. The confirm
 * button runs an optional callback, stops the assignment sound and notification, reports receipt
 * to OrderManager and, for the current order with USE_NAVI_ON_TAKE_ORDER on, offers to start
 * navigation. Dismissing stops the sound and releases the view binding.
 */
package sedi.driverclient.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import ru.taxioptimal.driver.R;

import sedi.android.async.IAction;
import sedi.android.media.MediaHelper;
import sedi.android.navigation.MapManager;
import sedi.android.net.transfer_object.MobileOrderInfo;
import sedi.android.orders.OrderManager;
import sedi.configuration.Prefs;
import sedi.driverclient.NotificationHelper;
import sedi.driverclient.SeDiDriverClient;

public class OrderConfirmationDialog extends AppCompatDialog {

    @BindView(R.id.tvMessageText)
    TextView tvMessageText;
    @BindView(R.id.btnConfirmOrder)
    Button btnConfirmOrder;

    private final Unbinder mUnbinder;
    private int mOrderId;

    /**
     * The switcher flag is false here, and mobileOrderInfo must not be null because its order id
     * is read right away.
     */
    public OrderConfirmationDialog(Context context, MobileOrderInfo mobileOrderInfo, String message, IAction<MobileOrderInfo> successConfirmationAction) {
        this(context, mobileOrderInfo, mobileOrderInfo.getOrderId(), message, false, successConfirmationAction);
    }

    /**
     * With only an order id there is no callback on confirm, and the switcher flag is true.
     */
    public OrderConfirmationDialog(Context context, int orderId, String message) {
        this(context, null, orderId, message, true, null);
    }

    public OrderConfirmationDialog(Context context, MobileOrderInfo mobileOrderInfo, String message, boolean showSwitcher, IAction<MobileOrderInfo> successConfirmationAction) {
        this(context, mobileOrderInfo, mobileOrderInfo.getOrderId(), message, showSwitcher, successConfirmationAction);
    }

    private OrderConfirmationDialog(Context context, MobileOrderInfo mobileOrderInfo, int orderId, String message, boolean showSwitcher, IAction<MobileOrderInfo> successConfirmationAction) {
        super(context, R.style.MyAlertDialog);
        setContentView(R.layout.dialog_order_confirmation);
        setTitle(R.string.app_name);
        // Not cancelable: the back key and touches outside do not close the dialog.
        setCancelable(false);

        mUnbinder = ButterKnife.bind(this);

        mOrderId = orderId;
        NotificationHelper.getInstance().orderAssigned(message);
        tvMessageText.setText(message);

        btnConfirmOrder.setOnClickListener(v -> {
            // The callback runs only when both it and the order info were given, so never for the
            // id-only constructor.
            if (successConfirmationAction != null && mobileOrderInfo != null) {
                successConfirmationAction.action(mobileOrderInfo);
            }
            // prevent continue playing
            MediaHelper.GetInstance().stopOrderAppointed();
            NotificationHelper.getInstance().cancelNotification(NotificationHelper.ORDER_ASSIGNED_ID);
            // echo receiving order from driver
            OrderManager.getInstance().sendReceiveOrderEvent(orderId, showSwitcher);
            // The navigation prompt appears only when the confirmed order is OrderManager's
            // current order and the preference is on.
            if (OrderManager.getInstance().getCurrentOrderId() == orderId && Prefs.getBool("USE_NAVI_ON_TAKE_ORDER"))
                showDriverForTAkeOrder(orderId);
            dismiss();
        });
    }

    /**
     * Asks whether to start the navigator: Yes starts navigation for the order, No closes the
     * prompt.
     */
    private void showDriverForTAkeOrder(int orderId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(SeDiDriverClient.Instance);
        builder.setMessage(getContext().getResources().getString(R.string.does_start_navigator));
        builder.setPositiveButton(SeDiDriverClient.Instance.getResources().getString(R.string.Yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showNavigationActivity(orderId);
                    }
                });

        builder.setNegativeButton(SeDiDriverClient.Instance.getString(R.string.No),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.show();
    }

    private void showNavigationActivity(int orderId) {
        // The order is looked up again when Yes is pressed; if OrderManager no longer has it,
        // nothing happens.
        MobileOrderInfo order = OrderManager.getInstance().getOrderById(orderId);
        if(order != null) MapManager.getInstance().runNavigation(getContext(), OrderManager.getInstance().getCurrentStatus(), order.GetRoute());
    }

    @Override
    public void dismiss() {
        MediaHelper.GetInstance().stopOrderAppointed();
        // unbind throws once bindings are cleared, so dismiss must run only once per dialog.
        mUnbinder.unbind();
        super.dismiss();
    }

    /**
     * Returns the order id passed at construction.
     */
    public int getOrderId() {
        return mOrderId;
    }
}
