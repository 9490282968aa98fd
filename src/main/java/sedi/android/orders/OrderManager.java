package sedi.android.orders;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Locale;

import ru.taxioptimal.driver.R;

import sedi.android.Application;
import sedi.android.async.AsyncAction;
import sedi.android.async.IAction;
import sedi.android.async.ProgressDialogHelper;
import sedi.android.bourse.SortOrderManager;
import sedi.android.consts.ClientStatus;
import sedi.android.gps.GpsTrackSender;
import sedi.android.net.remote_command.ErrorMessageHelper;
import sedi.android.net.remote_command.IRemoteCallback;
import sedi.android.net.remote_command.ServerProxy;
import sedi.android.net.transfer_object.MobileOrderInfo;
import sedi.android.net.transfer_object.OrderStatus;
import sedi.android.net.transfer_object.PaymentManner;
import sedi.android.taximeter.v2.TaximeterService2;
import sedi.android.timer_tasks.ExecutingOrder;
import sedi.android.ui.AlertMessage;
import sedi.android.ui.MainViewManager;
import sedi.android.ui.MessageBox;
import sedi.android.ui.PageType;
import sedi.android.ui.ToastHelper;
import sedi.android.ui.UserChoiseListener;
import sedi.android.ui.adapters.PartnerProgramHelper;
import sedi.android.ui.adapters.RVActiveOrderAdapter;
import sedi.android.utils.BourseManager;
import sedi.android.utils.LogUtil;
import sedi.android.utils.linq.QueryList;
import sedi.driverclient.SeDiDriverClient;
import sedi.driverclient.activities.OrderConfirmationDialog;
import sedi.driverclient.activities.order_payment_activity.CompliteOrderData;

/**
 * Singleton holding the driver's active orders, the current order id and the driver status. The
 * list is shared with the adapter, so every change to it must be followed by notifyAdapter to
 * reach the screen.
 */
public class OrderManager {

    private static OrderManager ourInstance = new OrderManager();
    private CompliteOrderData mCompliteOrderData;

    public static String REMOVE_ORDER_ACTION = "REMOVE_ORDER_ACTION";
    /**
     * -1 means there is no current order; getCurrentOrder then returns null.
     */
    private int mCurrentOrderId = -1;
    /**
     * Ids of orders whose assignment dialog has already been shown once, so the same order is not
     * prompted again.
     */
    private QueryList<Integer> mConfirmatedOrderIds = new QueryList<>();
    private QueryList<MobileOrderInfo> mOrders = new QueryList<>();
    private RVActiveOrderAdapter mAdapter = new RVActiveOrderAdapter(mOrders);
    private ClientStatus mCurrentStatus = ClientStatus.Free;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private OrderConfirmationDialog mOrderConfirmationDialog;
    /**
     * Nonzero while a confirmation dialog is open for that order id. It goes back to 0 when the
     * driver confirms, or when removeOrder closes a showing dialog for the same id.
     */
    private int progressOrderId;

    public static OrderManager getInstance() {
        if (ourInstance == null) ourInstance = new OrderManager();
        return ourInstance;
    }

    /**
     * Decides how an incoming order is added: through the assignment dialog, through the in-way
     * confirmation dialog, or directly. While a dialog is pending (progressOrderId > 0), the order
     * is not added here at all.
     */
    public void addOrder(@NonNull Context context, MobileOrderInfo orderInfo, @Nullable String assignedMessage, ClientStatus status) {
        ourInstance.getCurrentOrder();
        if(orderInfo == null || progressOrderId > 0)
            return;
        LogUtil.log(LogUtil.INFO,"addOrder %d", orderInfo.getOrderId());

        PartnerProgramHelper.Companion.getInstance().hidePartnerProgramView();

        if (MainViewManager.GetInstance() != null && !MainViewManager.GetInstance().isOrdersPage())
            MainViewManager.GetInstance().flashOrderButton();

        // isConfirmedOrder has side effects: the first time an order carries the notify flag, its
        // id is recorded and a dialog is shown. A later call for the same id skips the dialog.
        if (!isConfirmedOrder(orderInfo)) {
            if (TextUtils.isEmpty(assignedMessage)) {
                if (orderInfo.OrderAppointed) {
                    assignedMessage = String.format(context.getString(R.string.OrderAppointedMessageFormat), orderInfo.getOrderId());
                } else {
                    // Locale.ENGLISH keeps the order number in ASCII digits whatever the device
                    // locale is, e.g. "<OrderWithNumber> 1234 <Your>".
                    assignedMessage = String.format(Locale.ENGLISH, "%s %d %s", context.getString(R.string.OrderWithNumber), orderInfo.getOrderId(), context.getString(R.string.Your));
                }
            }

            // The lambda below needs an effectively final copy, because assignedMessage is
            // reassigned above.
            String assignedMessageFinal = assignedMessage;

            // The dialog must be built and shown on the main thread. The guard id is set there, at
            // the same moment the dialog appears.
            AsyncAction.runInMainThread(() -> {
                progressOrderId = orderInfo.getOrderId();
                mOrderConfirmationDialog = new OrderConfirmationDialog(context, orderInfo, assignedMessageFinal, confirmedOrderInfo -> {
                    confirmedOrderInfo.setNotifyDriverOfOrderAssigned(false);
                    addOrder(confirmedOrderInfo);
                    if(getInstance().getCurrentOrder() != null)
                        getInstance().getCurrentOrder().getOrderId();
                    notifyAdapter();
                    MainViewManager.GetInstance().ShowPage(PageType.OrdersPage);
                    // Releases the guard so the next addOrder call is processed.
                    progressOrderId = 0;
                });
                mOrderConfirmationDialog.show();
            });
        } else if (isWaitingConfirmDriverInWayOrder(orderInfo)) {
            String assignedMessageFinal = "Необходимо подтвердить выезд к клиенту по заказу " + orderInfo.getOrderId();

            ShowConfirmDriverInWayConfirmationDialog(context, orderInfo, assignedMessageFinal);
        } else {
            addOrder(orderInfo);
        }
    }

    /**
     * Returns true when no assignment notice is needed, or when this id was already prompted; in
     * that second case the flag is also cleared. Returns false only on the first sighting of a
     * flagged order.
     */
    private boolean isConfirmedOrder(MobileOrderInfo orderInfo) {
        if (orderInfo.getNotifyDriverOfOrderAssigned()) {
            if (!mConfirmatedOrderIds.Where(o -> o == orderInfo.getOrderId()).isEmpty()) {
                orderInfo.setNotifyDriverOfOrderAssigned(false);
                return true;
            } else mConfirmatedOrderIds.add(orderInfo.getOrderId());
        } else return true;
        return false;
    }

    private boolean isWaitingConfirmDriverInWayOrder(MobileOrderInfo orderInfo) {
        return orderInfo.Status == OrderStatus.WaitConfirmInWayFromDriver;
    }

    /**
     * Upserts by order id: an existing entry with the same id is replaced. The list is then
     * re-sorted and the taximeter receives the order's special services.
     */
    private void addOrder(MobileOrderInfo orderInfo) {
        if (orderInfo == null) return;
        boolean notifyDriverOfOrderAssigned = false;
        MobileOrderInfo oldOrder = mOrders.FirstOrDefault(o -> o.getOrderId() == orderInfo.getOrderId());
        if (oldOrder != null) {
            notifyDriverOfOrderAssigned = oldOrder.NotifyDriverOfOrderAssigned;
            mOrders.remove(oldOrder);
        }
        // The incoming flag is always overwritten. It keeps the old entry's value, or becomes
        // false for a new order.
        orderInfo.NotifyDriverOfOrderAssigned = notifyDriverOfOrderAssigned;
        // The order now belongs to the driver, so it is dropped from the bourse list.
        BourseManager.getInstance().removeOrder(orderInfo.OrderId, false);
        mOrders.add(orderInfo);
        SortOrderManager.SortMyActiveOrders(mOrders);
        notifyAdapter();
        TaximeterService2.setSpecialServices(orderInfo.getOrderId(), orderInfo.getSpecialServices());
    }

    /**
     * Negative ids are ignored. Removing an order also forgets its confirmation record, so the
     * same id would be prompted again if it is reassigned.
     */
    public void removeOrder(Context context, int orderId) {
        if(orderId < 0)
            return;

        // A pending dialog is closed only if it belongs to this order and is still showing; only
        // then is the guard cleared.
        if (mOrderConfirmationDialog != null && mOrderConfirmationDialog.getOrderId() == orderId) {
            if (mOrderConfirmationDialog.isShowing()) {
                mOrderConfirmationDialog.dismiss();
                mOrderConfirmationDialog = null;
                progressOrderId = 0;
            }
        }

        try {
            QueryList<Integer> confirmedOrderId = mConfirmatedOrderIds.Where(o -> o == orderId);
            if (!confirmedOrderId.isEmpty())
                mConfirmatedOrderIds.removeAll(confirmedOrderId);
            MobileOrderInfo orderInfo = mOrders.FirstOrDefault(order -> order.getOrderId() == orderId);
            // Unknown ids stop here, so no removal broadcast is sent for them.
            if (orderInfo == null)
                return;

            // The taximeter is reset only when it is bound to this same order.
            if (orderInfo.getOrderId() == mCurrentOrderId) {
                mCurrentOrderId = -1;
                if (TaximeterService2.getOrderId() == orderId)
                    TaximeterService2.Reset();
            }
            mOrders.remove(orderInfo);
            sendRemoveBroadcastAction(context);
            SortOrderManager.SortMyActiveOrders(mOrders);
            notifyAdapter();
        } catch (Exception ex) {
            LogUtil.log(ex);
        }
    }

    private void sendRemoveBroadcastAction(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(REMOVE_ORDER_ACTION));
    }

    /**
     * Does not notify the adapter and does not touch the current id or the confirmation records.
     */
    public void clearOrders() {
        mOrders.clear();
    }

    /**
     * Posts to the main looper, so it can be called from any thread. It also refreshes the dynamic
     * views.
     */
    public void notifyAdapter() {
        if (mAdapter == null)
            return;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyChange();
                if (MainViewManager.GetInstance() != null)
                    MainViewManager.GetInstance().updateDinamicalViews();
            }
        });
    }

    public MobileOrderInfo getOrderById(int orderId) {
        return mOrders.FirstOrDefault(order -> order.OrderId == orderId);
    }

    public MobileOrderInfo getCurrentOrder() {
        return mOrders.FirstOrDefault(orderInfo -> orderInfo.getOrderId() == mCurrentOrderId);
    }

    /**
     * Returns a snapshot array; changing it does not change the list.
     */
    public MobileOrderInfo[] getAllOrders() {
        return mOrders.toArray(new MobileOrderInfo[mOrders.size()]);
    }

    /**
     * Unsupported statuses are ignored. Free is refused while a current order exists (id > 0), and
     * accepting Free also clears the current id. UI updates run on the main thread.
     */
    public void setClientStatus(ClientStatus status) {
        try {
            if (!isSupportedStatus(status))
                return;

            if (mCurrentOrderId > 0 && status == ClientStatus.Free)
                return;

            mCurrentStatus = status;

            if (status == ClientStatus.Free)
                mCurrentOrderId = -1;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        MainViewManager.GetInstance().updateDriverStatusButton();
                        LocalBroadcastManager.getInstance(Application.getInstance())
                                .sendBroadcast(new Intent("UPDATE_STATUS_ACTION"));
                    } catch (Exception ex) {
                        ToastHelper.showError(77, ex);
                    }
                }
            });
            notifyAdapter();
        } catch (Exception ex) {
            ToastHelper.showError(78, ex);
        }
    }

    private boolean isSupportedStatus(ClientStatus status) {
        return status == ClientStatus.Alarm ||
                status == ClientStatus.Break ||
                status == ClientStatus.Busy ||
                status == ClientStatus.Work ||
                status == ClientStatus.InWay ||
                status == ClientStatus.DriverWaitCustomer ||
                status == ClientStatus.NearCustomer ||
                status == ClientStatus.WaitNextOrder ||
                status == ClientStatus.Free;
    }

    /**
     * First asks the server for the refusal fine. An empty answer shows the plain refusal
     * question; otherwise the question includes the fine. The order is removed locally only after
     * the server confirms the refusal.
     */
    public void cancelOrderWithFine(final Context context, final int orderId) {
        try {
            ProgressDialogHelper.show(context, context.getString(R.string.calculate_refuse_penalty_message));
            ServerProxy.GetInstance().GetFineSumRangeForRefusalOfOrder(orderId, new IRemoteCallback<String>() {
                @Override
                public void Callback(Exception e, final String sumString) throws Exception {
                    ProgressDialogHelper.hide();
                    if (e != null) MessageBox.show(e.getMessage(), null);
                    else {
                        MessageBox.show(TextUtils.isEmpty(sumString) ? String.format(Application.getInstance().getString(R.string.refuse_order_question_format), orderId)
                                        : context.getString(R.string.refuse_order_with_penalty_question_format, orderId, sumString, orderId),
                                null, new UserChoiseListener() {
                                    @Override
                                    public void OnOkClick() {
                                        super.OnOkClick();
                                        try {
                                            ServerProxy.GetInstance().RefuseDriverOrder(orderId, (e, result) -> {
                                                if (e != null) MessageBox.show(e.getMessage(), null);
                                                else if (result) AsyncAction.runInMainThread(() -> {
                                                    removeOrder(context, orderId);
                                                });
                                            });
                                        } catch (Exception ex) {
                                            LogUtil.log(ex);
                                        }
                                    }
                                },
                                true, new int[]{R.string.Yes, R.string.No});
                    }
                }
            });
        } catch (Exception e) {
            ProgressDialogHelper.hide();
            ToastHelper.showError(366, e);
        }
    }

    /**
     * Not validated: an id that is not in the list makes getCurrentOrder return null.
     */
    public void setCurrentOrderId(int currentOrderId) {
        mCurrentOrderId = currentOrderId;
    }

    public int getCurrentOrderId() {
        return mCurrentOrderId;
    }

    public ClientStatus getCurrentStatus() {
        return mCurrentStatus;
    }

    public RVActiveOrderAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * true confirms the driver is on the way; false only sends a read receipt.
     */
    public void sendReceiveOrderEvent(int orderId, boolean isDriversConfirmation) {
        if (isDriversConfirmation)
            ServerProxy.GetInstance().ConfirmOrderInWay(orderId, (e, finished) -> {
                if (e != null) ToastHelper.showError(242, e);
            });
        else ServerProxy.GetInstance().SendReadReceiveOrder(orderId, (e, result) -> {
            if (e != null) ToastHelper.showError(242, e);
        });
    }

    /**
     * Shows the progress dialog; every completion callback hides it. InternalCash takes the
     * two-step card path.
     */
    public void completeOrder(final Context context, final CompliteOrderData data, final IAction complitedAction,
                              final double bonusSum, final int chargePercentsForOrder) {
        ProgressDialogHelper.show(context, context.getString(R.string.FinishedOrder));
        if (data.getManner().equals(PaymentManner.InternalCash))
            tryCompleteCardOrder(context, data, complitedAction);
        else completeStandardOrder(context, data, complitedAction, bonusSum, chargePercentsForOrder);
    }

    private void completeStandardOrder(final Context context, final CompliteOrderData data, final IAction complitedAction,
                                       final double bonusSpent, final int percentsForOrder) {
        // The same string serves as file name and key. The flag is cleared only after the server
        // reports the order finished.
        SharedPreferences drivesPref = context.getSharedPreferences("KEY_BONUS_USER_CHOISED", Context.MODE_PRIVATE);
        boolean isBonusChanged = drivesPref.getBoolean("KEY_BONUS_USER_CHOISED", false);
        try {
            ServerProxy.GetInstance().CompleteOrder(data.getOrderId(),
                    data.getCost(),
                    data.getChangeCost(),
                    data.getTaximeterDetail(),
                    data.getManner(),
                    bonusSpent,
                    percentsForOrder, isBonusChanged, (e, finished) -> {
                ProgressDialogHelper.hide();
                if (e != null) MessageBox.show(e.getMessage(), R.string.Error);
                else {
                    if (finished) {
                        if (complitedAction != null)
                            complitedAction.action(null);
                        SeDiDriverClient.Instance.OrderWasFinished();
                        // Runs after complitedAction, so the action still sees the order in the
                        // list.
                        reset(context, data.getOrderId());
                        drivesPref.edit().putBoolean("KEY_BONUS_USER_CHOISED", false).apply();
                    } else
                        MessageBox.show(context.getString(R.string.FineshedOrderError), R.string.Error);
                }
            });
        } catch (Exception ex) {
            ProgressDialogHelper.hide();
            MessageBox.show(context.getString(R.string.FineshedOrderError), ex.getMessage());
        }
    }

    /**
     * First step of card payment. On success it stores data for completeCardOrder and does not
     * remove the order; removal waits for that second step.
     */
    private void tryCompleteCardOrder(final Context context, final CompliteOrderData data, final IAction complitedAction) {
        ServerProxy.GetInstance().TryCompleteOrderWithCard(data.getOrderId(), data.getCost(), (e, res) -> {
            ProgressDialogHelper.hide();
            if (e != null) ToastHelper.showLong(e.getMessage());
            else if (res) {
                mCompliteOrderData = data;
                AlertMessage.show(context, context.getString(R.string.msg_PaymentConfirmationWaitingMessage), null, false,
                        new UserChoiseListener() {
                            @Override
                            public void OnOkClick() {
                                super.OnOkClick();
                                if (complitedAction != null) {
                                    complitedAction.action(null);
                                }
                            }
                        }, new int[]{R.string.Ok});
                SeDiDriverClient.Instance.setChangeRouteEvent(false);
                SeDiDriverClient.Instance.OrderWasFinished();
            }
        });
    }

    /**
     * Works only after a successful tryCompleteCardOrder; otherwise the driver is told the payment
     * data is missing.
     */
    public void completeCardOrder(final Context context) {
        if (mCompliteOrderData != null) {
            ServerProxy.GetInstance().CompleteOrderWithCard(mCompliteOrderData.getOrderId(), mCompliteOrderData.getCost(), mCompliteOrderData.getChangeCost(), (e, res) -> {
                ProgressDialogHelper.hide();
                if (e != null) ErrorMessageHelper.ShowMessage(e);
                else if (!res)
                    MessageBox.show(context.getString(R.string.FineshedOrderError), R.string.Error);
                else {
                    SeDiDriverClient.Instance.OrderWasFinished();
                    // The id is read as an argument before reset sets mCompliteOrderData to null.
                    reset(context, mCompliteOrderData.getOrderId());
                }
            });
        } else
            AlertMessage.show(context, context.getString(R.string.missing_payment_data_message));
    }

    /**
     * The order is removed before the status is set to Free, because setClientStatus refuses Free
     * while a current order id exists. The track is sent only for a positive id.
     */
    private void reset(Context context, int currentOrderId) {
        removeOrder(context, currentOrderId);
        SeDiDriverClient.Instance.SetDriverState(-1, ClientStatus.Free);
        TaximeterService2.Reset();
        SeDiDriverClient.Instance.updateOrders(false);
        SeDiDriverClient.Instance.setChangeRouteEvent(false);
        mCompliteOrderData = null;
        GpsTrackSender trackSender = SeDiDriverClient.Instance.getGpsTrackSender();
        if (trackSender != null && currentOrderId > 0)
            trackSender.manuallySendTrack();
        ExecutingOrder.Reset();
    }

    public void Reset(Context context, int currentOrderId) {
        reset(context, currentOrderId);
    }

    /**
     * Uses the same progressOrderId guard as the assignment dialog, but does not clear the notify
     * flag itself; addOrder overwrites that flag anyway.
     */
    public void ShowConfirmDriverInWayConfirmationDialog(Context context, MobileOrderInfo orderInfo, String assignedMessageFinal) {

        AsyncAction.runInMainThread(() -> {
            progressOrderId = orderInfo.getOrderId();
            mOrderConfirmationDialog = new OrderConfirmationDialog(context, orderInfo, assignedMessageFinal, true, confirmedOrderInfo -> {
                addOrder(confirmedOrderInfo);
                notifyAdapter();
                MainViewManager.GetInstance().ShowPage(PageType.OrdersPage);
                progressOrderId = 0;
            });
            mOrderConfirmationDialog.show();
        });
    }
}
