/*
 * Routes the driver's calls for an order through one shared instance. Each order entry point looks
 * the order up in OrderManager, stores its id in mOrderId and picks a number. The number is then
 * sent to the server for a PBX call, dialled with the system dialer, or shown in a message box.
 * For a direct dial, call() registers a phone-state receiver and sets mCallStartTime. When the
 * phone returns to idle, the receiver reports the call duration and order id to the server, sends
 * a delivery report for any pending SMS event, and unregisters itself.
 */
package sedi.android.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.List;

import org.joda.time.DateTime;

import ru.taxioptimal.driver.R;

import sedi.android.Application;
import sedi.android.async.AsyncAction;
import sedi.android.async.MyAsyncTask.AsyncJob;
import sedi.android.net.remote_command.ServerProxy;
import sedi.android.net.transfer_object.MobileOrderInfo;
import sedi.android.orders.OrderManager;
import sedi.android.otto.Events.SendSMSEvent;
import sedi.android.ui.AlertMessage;
import sedi.android.ui.MessageBox;
import sedi.android.ui.ToastHelper;
import sedi.driverclient.SeDiDriverClient;

public class PhoneDialer {
    /**
     * Created eagerly when the class loads, so every caller shares the same mOrderId,
     * mCallStartTime and mBroadcastReceiver.
     */
    private static PhoneDialer sInstance = new PhoneDialer();

    public static PhoneDialer GetInstance()
    {
        return sInstance;
    }
    /**
     * Holds the receiver from the latest call(), so the catch block there can unregister it if the
     * dial activity fails to start.
     */
    private BroadcastReceiver mBroadcastReceiver;

    /**
     * Set by each order-based entry point before any lookup, and read by the receiver when
     * reporting duration. callToNumber leaves it unchanged, so it keeps the previous order id, or
     * -1 if no order call has been made yet.
     */
    int mOrderId = -1;
    /**
     * Set immediately before the dial activity starts; the receiver subtracts it from the idle
     * time to get the duration.
     */
    DateTime mCallStartTime = null;

    /**
     * Labels are the Phone string plus a one-based index, so three numbers give entries ending
     * "#1", "#2" and "#3". The tapped index maps back to the same list position. A picked number
     * goes straight to call() or WhatsApp and skips the PBX and SIM checks.
     */
    private void showChoosePhoneDialog(final Context context, final List<String> phoneNumbers, final boolean whatsapp) {
        int phoneNumbersSize = phoneNumbers.size();
        String[] choosePhoneMessages = new String[phoneNumbersSize];
        for (int i = 0; i < phoneNumbersSize; i++) {
            choosePhoneMessages[i] = context.getString(R.string.Phone) + " #" + (i+1);
        }

        Dialog alertDialog = new AlertDialog.Builder(context)
                .setItems(choosePhoneMessages, (dialog, which) -> {
                    String dialPhoneNumber = phoneNumbers.get(which);
                    if (whatsapp) {
                        openWhatsAppToPhoneNumber(context, dialPhoneNumber);
                    } else {
                        call(context, dialPhoneNumber);
                    }
                })
                .setPositiveButton(R.string.Cancel, null)
                .create();
        // A button with a null listener only dismisses the dialog.
        alertDialog.show();
    }

    private void callOrShowPhoneNumber(final Context context, final boolean useCallCenterToDial, final String phone) {
        //проверяем использовать ли телефонию SeDi для звонков
        //если нет, смотрим, можно ли непосредственно инициировать звонок средствами штатного приложения
        //если нет, просто выводим сообщение с номером телефона
        if (useCallCenterToDial) {
            callWithPbx(context, phone);
        } else if (Application.haveSimCard(context)) {
            call(context, phone);
        } else {
            showPhoneNumber(context, phone);
        }
    }

    /**
     * The link carries the number with every '+' removed, so "+15550100" becomes "15550100". The
     * package lookup only chooses between two identical branches, so the link opens in either case
     * and the system picks the app that handles it.
     */
    private void openWhatsAppToPhoneNumber(final Context context, String phoneNumber) {
        final String whatsAppPackage = "com.whatsapp";
        final String url = "https://api.whatsapp.com/send?phone=" + phoneNumber.replace("+", "");
        try {
            context.getPackageManager().getPackageInfo(whatsAppPackage,
                    PackageManager.GET_ACTIVITIES);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            context.startActivity(i);
        } catch (PackageManager.NameNotFoundException e) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            context.startActivity(i);
        }
    }
    /**
     * The server request runs off the main thread with a progress dialog. A true result shows the
     * expect_call message, false shows the error message, and a thrown error shows its own
     * message.
     */
    private void callWithPbx(final Context context, final String phone) {
        new AsyncJob.Builder<Boolean>()
                .withProgress(context, R.string.WaitingServerResponce)
                .doWork(() -> ServerProxy.GetInstance().CallToCustomerUsePbx(phone)
                ).onSuccess(callWasCreated -> AlertMessage.show(context, callWasCreated ?R.string.expect_call:R.string.except_call_error_message))
                 .onFailure(error -> AlertMessage.show(context, error.getMessage()))
                 .buildAndExecute();
    }

    /**
     * A missing order returns silently, and a null phone list shows a message. An empty list
     * reaches the chooser dialog with no entries. A single number follows the order's PBX flag,
     * while several numbers go through the chooser.
     */
    public void callToOrderCustomer(final Context context, int orderId) {
        mOrderId = orderId;
        MobileOrderInfo moi = OrderManager.getInstance().getOrderById(orderId);
        if (moi == null) return;
        List<String> phoneNumbers = moi.getCustomerPhones();
        if (phoneNumbers == null) {
            AlertMessage.show(context, context.getString(R.string.empty_customer_phone_message));
            return;
        }
        // The server is notified before dialling, whichever path the number takes next.
        notifyCallOrderIfNeeded(orderId);
        if (phoneNumbers.size() == 1) {
            String phoneNumber = phoneNumbers.get(0);
            callOrShowPhoneNumber(context, moi.isUsePbxForDial(), phoneNumber);
        } else {
            showChoosePhoneDialog(context, phoneNumbers, false);
        }
    }

    /**
     * Same lookup as callToOrderCustomer, but the server is not notified and the PBX flag is not
     * consulted; numbers open in WhatsApp.
     */
    public void callToOrderCustomerByWhatsApp(final Context context, int orderId) {
        mOrderId = orderId;
        MobileOrderInfo moi = OrderManager.getInstance().getOrderById(orderId);
        if (moi == null) return;
        List<String> phoneNumbers = moi.getCustomerPhones();
        if (phoneNumbers == null) {
            AlertMessage.show(context, context.getString(R.string.empty_customer_phone_message));
            return;
        }
        if (phoneNumbers.size() == 1) {
            String phoneNumber = phoneNumbers.get(0);
            openWhatsAppToPhoneNumber(context, phoneNumber);
        } else {
            showChoosePhoneDialog(context, phoneNumbers, true);
        }
    }

    public void callToOrderDispatcher(final Context context, int orderId) {
        mOrderId = orderId;
        MobileOrderInfo moi = OrderManager.getInstance().getOrderById(orderId);
        if (moi == null) return;
        notifyCallOrderIfNeeded(orderId);
        // Uses the order's dispatcher number under the order's PBX flag.
        callOrShowPhoneNumber(context, moi.isUsePbxForDial(), moi.DispatcherPhone);
    }
    public void callToDriverDispatcher(final Context context, int orderId) {
        mOrderId = orderId;
        MobileOrderInfo moi = OrderManager.getInstance().getOrderById(orderId);
        if (moi == null) return;
        notifyCallOrderIfNeeded(orderId);
        // Same as callToOrderDispatcher but with the driver-dispatcher number.
        callOrShowPhoneNumber(context, moi.isUsePbxForDial(), moi.DriverDispatcherPhone);
    }

    public void callToPhoneAgent(Context context, int orderId) {
        mOrderId = orderId;
        MobileOrderInfo moi = OrderManager.getInstance().getOrderById(orderId);
        if (moi == null) return;
        notifyCallOrderIfNeeded(orderId);
        callOrShowPhoneNumber(context, moi.isUsePbxForDial(), moi.PhoneAgentPhone);

    }
    public void callToNumber(final Context context, final boolean useCallCenterToDial, final String phone) {
        callOrShowPhoneNumber(context, useCallCenterToDial, phone);
    }

    public void callToNumber(final Context context, final boolean useCallCenterToDial, final SendSMSEvent sendSMSEvent) {
        callOrShowPhoneNumber(context, useCallCenterToDial, SeDiDriverClient.sSendSMSEvent.getPhoneTo());
    }

    /**
     * Numbers shorter than three characters are dropped silently. Without phone permission, the
     * number is parked in AppPermissionHelper and a permission request starts; nothing is dialled
     * during this call.
     */
    private void call(final Context context, final String phone) {
        if(phone.length() < 3) return;
        if(!AppPermissionHelper.phoneEnabledPermission()){
            AppPermissionHelper.PHONE_REQUEST_CODE_PHONE_NUMBER = phone;
            AppPermissionHelper.requestPhonePermissions();
            return;
        }
        mBroadcastReceiver = getReceiver();
        // Registered on the application context so it outlives the caller's context. It stays
        // registered until the receiver sees idle or the start fails below.
        context.getApplicationContext().registerReceiver(mBroadcastReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        try{
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" + phone));
            callIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // NEW_TASK lets the dial activity start even when the context passed in is not an
            // Activity.
            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mCallStartTime = DateTime.now();
            context.startActivity(callIntent);
        }catch (Exception e){
            context.getApplicationContext().unregisterReceiver(mBroadcastReceiver);
            if(SeDiDriverClient.sSendSMSEvent != null)
                SeDiDriverClient.Instance.SendDeliveryReport(SeDiDriverClient.sSendSMSEvent.getMessageID(), false);
            ToastHelper.showError(144,e);
        }
    }

    /**
     * Because no call is placed, any pending SMS event gets a failed delivery report before the
     * number is shown on the main thread.
     */
    public void showPhoneNumber(Context context, String phone) {
        if(SeDiDriverClient.sSendSMSEvent != null)
            SeDiDriverClient.Instance.SendDeliveryReport(SeDiDriverClient.sSendSMSEvent.getMessageID(), false);
        AsyncAction.runInMainThread(() -> MessageBox.show(context.getString(R.string.CallToNumber_) + phone, null));
    }

    /**
     * Returns a new receiver on each use. Only the idle state is handled, and ringing or off-hook
     * states are ignored.
     */
    public BroadcastReceiver getReceiver(){
        return new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                if (intent == null) return;
                String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                if (!TextUtils.isEmpty(state) && state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {

                    // The times are captured before the background work starts. Duration is
                    // truncated to whole seconds: a start at 10:00:00.000 and an idle at
                    // 10:01:05.900 give 65.
                    final DateTime callStartTime = mCallStartTime;
                    final DateTime callEndTime = DateTime.now();
                    final int durationSeconds = (int) ((callEndTime.getMillis() - callStartTime.getMillis()) / 1000);

                    AsyncAction.run(() -> {
                        try {
                            final String phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                            // The receiver removes itself, so each call() registration reports at
                            // most once.
                            context.getApplicationContext().unregisterReceiver(this);
                            if(SeDiDriverClient.sSendSMSEvent != null)
                                SeDiDriverClient.Instance.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        SeDiDriverClient.Instance.SendDeliveryReport(SeDiDriverClient.sSendSMSEvent.getMessageID(), true);
                                    }
                                });
                            // Server errors are only logged; the call result itself does not
                            // depend on this report.
                            ServerProxy.GetInstance().SaveEventDurationCallDriverToCustomer((ex, result) -> {
                                if (ex != null)
                                    LogUtil.log(LogUtil.ERROR, ex.getMessage());
                            }, phoneNumber, durationSeconds, mOrderId, callStartTime, callEndTime);
                        } catch (Exception exc) {
                            LogUtil.log(exc);
                        }
                        return null;
                    });
                }
            }
        };
    }


    /**
     * The server is told only when more than one order is held. With two orders the request is
     * sent; with one, nothing happens. Failures are only logged.
     */
    private void notifyCallOrderIfNeeded(final int orderId) {
        if (OrderManager.getInstance().getAllOrders().length > 1) {
            AsyncAction.run(
                    () -> {
                        ServerProxy.GetInstance().NotifyCallOrder(orderId);
                        return null;
                    },
                    (ex, result) -> {
                        if (ex != null) LogUtil.log(ex);
                    });
        }
    }

    /**
     * A null selection does nothing. Each known contact type goes to its matching entry point, and
     * any other type dials the contact's own number under the order's PBX flag.
     */
    public void callToOrderByType(Context context, DialContact selectedDialContact, MobileOrderInfo orderInfo) {
        if (selectedDialContact == null) return;
        switch (selectedDialContact.getType()) {
            case Customer: GetInstance().callToOrderCustomer(context, orderInfo.OrderId);break;
            case Dispatcher:GetInstance().callToOrderDispatcher(context, orderInfo.OrderId); break;
            case WhatsApp: GetInstance().callToOrderCustomerByWhatsApp(context, orderInfo.OrderId); break;
            case PhoneAgent: GetInstance().callToPhoneAgent(context, orderInfo.OrderId);break;
            case DriverDispatcher: GetInstance().callToDriverDispatcher(context, orderInfo.OrderId);break;
            default: GetInstance().callToNumber(context, orderInfo.isUsePbxForDial() , selectedDialContact.getPhone()); break;
        }
    }
}
