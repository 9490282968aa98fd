/*
 * Handles driver balance top-ups: keeps a Realm-cached list of payment systems for an adapter,
 * issues bills through the HTTP and proxy clients, and shows the outcome. getAdapter hands the
 * list to the UI and triggers a server refresh when the cache is empty or stale; the refresh
 * rewrites Realm and then reloads the shared list the adapter wraps. Card and other-system bills
 * either poll the bill status once a second (recurrent) or open the returned pay URL. Qiwi flows
 * remember the phone in preferences and, for the wallet, may first ask to cancel pending bills
 * before retrying.
 */
package sedi.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import io.realm.Realm;

import org.joda.time.DateTime;

import ru.taxioptimal.driver.R;

import sedi.android.Application;
import sedi.android.async.MyAsyncTask.AsyncJob;
import sedi.android.async.ProgressDialogHelper;
import sedi.android.http_server_client.HttpServerManager;
import sedi.android.http_server_client.new_api_connector.ServerResponseSuccessFalseException;
import sedi.android.http_server_client.tansfer_objects.Bills;
import sedi.android.http_server_client.tansfer_objects.PaymentSystem;
import sedi.android.net.remote_command.ServerProxy;
import sedi.android.ui.AlertMessage;
import sedi.android.ui.ToastHelper;
import sedi.android.ui.UserChoiseListener;
import sedi.android.ui.adapters.PaymentSystemAdapter;
import sedi.android.utils.linq.QueryList;
import sedi.configuration.Prefs;
import sedi.driverclient.SeDiDriverClient;
import sedi.driverclient.activities.browser_activity.BrowserActivity;
import sedi.driverclient.dialogs.BillsCancelDialog;

/**
 * Process-wide singleton reached through me(); the public constructor still lets callers build
 * extra instances, each with its own Realm and list.
 */
public class PaymentManager
{
    /**
     * Created during class initialisation, so the constructor's Realm.getDefaultInstance() runs on
     * first use of the class and needs Realm configured before then.
     */
    private static PaymentManager ourInstance = new PaymentManager();
    public static final String CARD = "rfibank";
    public static final String QIWI = "qiwi";
    public static final String QIWI_WALLET = "qiwiwallet";

    /**
     * Last adapter handed out by getAdapter; notified after each refresh so the list on screen
     * redraws.
     */
    private PaymentSystemAdapter mAdapter;
    /**
     * Set from the transaction body when the server reports any recurrent system; such systems are
     * never written to the cache.
     */
    private boolean mIsRecurrentExist=false;
    /**
     * Shared, in-memory copy of the cached systems; the adapter holds this same list, so it is
     * refilled in place instead of replaced.
     */
    private QueryList<PaymentSystem> mSystems = new QueryList<>();
    private Realm mRealm;

    /**
     * Seeds the list from whatever systems an earlier refresh stored in Realm, so the adapter has
     * content before the server answers.
     */
    public PaymentManager()
    {
        mRealm = Realm.getDefaultInstance();
        mSystems.addAll(mRealm.where(PaymentSystem.class).findAll());
    }

    public static PaymentManager me()
    {
        return ourInstance;
    }

    public static boolean isRecurrentExist() { return me().mIsRecurrentExist; }

    /**
     * Fetches payment systems in the background behind a progress dialog; a null result leaves the
     * cache untouched, and a failure is both shown and logged.
     */
    private void updatePaymentSystem(final Context context)
    {
        AsyncJob.Builder<PaymentSystem[]> job = new AsyncJob.Builder<PaymentSystem[]>();
        job.doWork(() -> HttpServerManager.GetInstance().getPaymentSystems())
                .onSuccess(result -> {
                    if (result == null) return;
                    updatePaymentSystemList(result);
                })
                .onFailure(ex -> {
                    AlertMessage.show(context, ex.getMessage());
                    LogUtil.log(LogUtil.ERROR, ex.getMessage());
                });
        job.withProgress(context, context.getString(R.string.WaitingServerResponce));
        job.build().execute();
    }

    /**
     * An empty or null array skips the whole update, so the cache, list and update timestamp stay
     * as they were and the next getAdapter call tries again.
     */
    private void updatePaymentSystemList(final PaymentSystem[] systems)
    {
        if (systems != null && systems.length > 0)
        {
            mRealm.executeTransactionAsync(realm -> {
                // Wipes the previous set first so systems the server no longer returns disappear.
                realm.where(PaymentSystem.class).findAll().deleteAllFromRealm();
                for (PaymentSystem system : systems)
                {
                    if(system.isRecurrent())
                        mIsRecurrentExist=true;

                    // Only enabled, non-recurrent systems are stored; for example a disabled card
                    // system and a recurrent one both end up absent from the list.
                    if (system.isEnabled() && !system.isRecurrent()) realm.copyToRealm(system);
                }
            }, () -> {
                // Runs after the async transaction commits, so reading Realm here sees the new
                // rows; reloading any earlier would show the old set.
                mSystems.clear();
                mSystems.addAll(mRealm.where(PaymentSystem.class).findAll());
                if (mAdapter != null) mAdapter.notifyDataSetChanged();
                // Stamped only on a successful write; getAdapter compares this against now to
                // decide whether the cache is stale.
                Prefs.setValue("PAYMENT_SYSTEM_UPDATE_TIME", System.currentTimeMillis());
            });
        }
    }

    public PaymentSystemAdapter getAdapter(Context context)
    {
        // Each call replaces the remembered adapter; it wraps mSystems directly, so later
        // refreshes show up without rebuilding it.
        mAdapter = new PaymentSystemAdapter(context, mSystems);
        // Hours since the last stored refresh; with a limit of 1, a refresh made two hours ago
        // gives hours = 2, which is at least 1, so the server is queried again.
        int hours = DateHelper.hoursBetween(new DateTime(Prefs.getLong("PAYMENT_SYSTEM_UPDATE_TIME")), DateTime.now());
        if (mSystems.isEmpty() || hours >= UPDATE_HOUR_LIMIT) updatePaymentSystem(context);
        return mAdapter;
    }

    private static final int UPDATE_HOUR_LIMIT = 1;

    /**
     * Guards the polling loop: true while a bill is being watched; clearing it from any path makes
     * the next scheduled check return at once.
     */
    private boolean mUpdateBillInProgress;
    private void updateBillStatusWithProgress(Context context, String billID)
    {
        // Cancelling the progress dialog clears the flag, which stops polling at the next tick
        // rather than aborting the request in flight.
        ProgressDialogHelper.show(context, context.getString(R.string.msg_PaymentConfirmationWaitingMessage), true, (dialog) -> mUpdateBillInProgress = false);
        mUpdateBillInProgress = true;
        updateBillStatus(context, billID);
    }

    private void updateBillStatus(final Context context, final String billID)
    {
        // Exit point of the polling loop; every terminal branch below and the dialog's cancel
        // handler set the flag false before this check runs again.
        if (!mUpdateBillInProgress) return;
        AsyncJob.Builder<Bills[]> jobBuilder = new AsyncJob.Builder<Bills[]>();
        jobBuilder.doWork(() -> HttpServerManager.GetInstance().getBills(billID))
                .onSuccess(result -> {
                    // An empty answer ends this round without rescheduling, so polling stops
                    // silently while the dialog stays up.
                    if (result == null || result.length <= 0) return;
                    Bills bill = result[0];
                    // "paid" ends polling with a success dialog that closes the calling activity;
                    // any status other than "paid" or "invoiced" ends it with an error showing the
                    // bill id and status name.
                    if (bill.getStatus().getID().equals("paid"))
                    {
                        ProgressDialogHelper.hide();
                        mUpdateBillInProgress = false;
                        AlertMessage.show(context, context.getString(R.string.replenish_balance_success), null, false,
                                new UserChoiseListener() {
                                    @Override
                                    public void OnOkClick()
                                    {
                                        super.OnOkClick();
                                        if(context instanceof Activity)
                                            ((Activity) context).finish();
                                    }
                                }, R.string.Ok);
                    } else if (bill.getStatus().getID().equals("invoiced"))
                    {
                        // still awaiting payment, keep polling
                    } else
                    {
                        ProgressDialogHelper.hide();
                        mUpdateBillInProgress = false;
                        AlertMessage.show(context, context.getString(R.string.replenish_balance_bill_status_msg, bill.getId(), bill.getStatus().getName()));
                    }
                    // Reschedules for one second later after every status; after "paid" or an
                    // error the flag is already false, so that call returns immediately.
                    new Handler().postDelayed(() -> updateBillStatus(context, billID), 1000);
                })
                .onFailure(ex -> {
                    AlertMessage.show(context, ex.getMessage(), context.getString(R.string.Error));
                    mUpdateBillInProgress = false;
                })
                .build()
                .execute();
    }

    /**
     * Creates a bill for the chosen system and amount; sum is sent as a decimal string and
     * recurrent above zero switches to status polling instead of a pay page.
     */
    public void paymentWithOtherSystem(Context context, int sum,String payment_system_id, String product, int recurrent,boolean use_debt_recovery)
    {
        AsyncJob.Builder<QueryList<Bills>> jobBuilder = new AsyncJob.Builder<>();
        jobBuilder.withProgress(context, null)
                .doWork(() -> HttpServerManager.GetInstance().bill(payment_system_id, product, String.valueOf(sum), recurrent, use_debt_recovery))
                .onSuccess(result -> {
                    Bills bill = result.FirstOrDefault();
                    // The server signals a failed bill by id "-1" or "0"; its comment is shown, or
                    // a generic message when the comment is empty.
                    if (bill.getId().equals("-1") || bill.getId().equals("0"))
                        AlertMessage.show(context, (TextUtils.isEmpty(bill.getComment()) ? context.getString(R.string.unknown_exception) : bill.getComment()), context.getString(R.string.replenish_balance_error));
                    else if (recurrent > 0)
                        updateBillStatusWithProgress(context, bill.getId());
                    else
                    {
                        String successInfo = getSuccessBillMessage(context, bill);
                        final String payUrl = bill.getPayUrl();
                        if(TextUtils.isEmpty(payUrl))
                            AlertMessage.show(context,successInfo, null, true, new UserChoiseListener() {
                                @Override
                                public void OnOkClick()
                                {
                                    if (context instanceof Activity) { ((Activity) context).finish(); }
                                }
                            }, R.string.Yes);
                        else
                        {
                            // The browser is started from the application instance, and the
                            // calling activity is finished right after.
                            Intent webIntent = BrowserActivity.getIntent(SeDiDriverClient.Instance, payUrl);
                            SeDiDriverClient.Instance.startActivity(webIntent);
                            if (context instanceof Activity) { ((Activity) context).finish(); }
                        }
                    }
                })
                .onFailure(ex -> {
                    // A success-false response from the server is treated as no available payment
                    // method rather than showing the raw exception text.
                    if(ex instanceof ServerResponseSuccessFalseException)
                        AlertMessage.show(context, context.getString(R.string.missing_payment_way_message));
                    else
                    AlertMessage.show(context, ex.getMessage());
                })
                .build()
                .execute();
    }

    /**
     * Chooses the confirmation text: when debt recovery was used a fixed message (with or without
     * a pay-URL variant), otherwise a format filled with the bill's integer sum and then its
     * currency.
     */
    private String getSuccessBillMessage(Context context, Bills bill)
    {
        boolean isWasUsedFreezesGroup = bill.isWasDebtRecoveryUsed();
        String paymentUrl = bill.getPayUrl();
        if(isWasUsedFreezesGroup)
        {
            int id = TextUtils.isEmpty(paymentUrl) ? R.string.bill_success_on_other_group : R.string.bill_success_on_other_group_with_url;
            return context.getString(id);
        }
        else
        {
            String currency = bill.getCurrency();
            int sum = bill.getSum();
            int id = TextUtils.isEmpty(paymentUrl) ? R.string.BillSuccesWithoutUrl : R.string.BillSuccesWithUrl;
            return String.format(context.getString(id), sum, currency);
        }
    }

    /**
     * Remembers the phone for next time, issues a Qiwi bill via the proxy and, on success, toasts
     * and finishes the activity; an empty phone stops before any request.
     */
    public void paymentWithQiwiMarket(Context context, String phone, double sum)
    {
        if (TextUtils.isEmpty(phone))
        {
            AlertMessage.show(context, R.string.MsgEmptyPhoneError);
            return;
        }

        Prefs.setValue("QIWI_WALLET_PAYMENT_PHONE", phone);

        AsyncJob.Builder<String> jobBuilder = new AsyncJob.Builder<>();
        jobBuilder.withProgress(context, R.string.WaitingServerResponce)
                .doWork(() -> ServerProxy.GetInstance().IssueQiwiBill(sum, phone))
                .onSuccess(result -> {
                    ToastHelper.showShort(context.getString(R.string.SetBillSuccess));
                    if (context instanceof Activity) ((Activity) context).finish();
                })
                .onFailure(ex -> AlertMessage.show(context, ex.getMessage()))
                .buildAndExecute();
    }

    public void paymentWithQiwiWallet(Context context, String phone, double sum)
    {
        try
        {
            if (TextUtils.isEmpty(phone))
            {
                AlertMessage.show(context, R.string.MsgEmptyPhoneError);
                return;
            }

            Prefs.setValue("QIWI_WALLET_PAYMENT_PHONE", phone);

            ProgressDialogHelper.show(context);
            // The callback drives the rest: error, no target phone, pending bills to cancel, or
            // instructions for paying.
            ServerProxy.GetInstance().GetQiwiPhoneForPaymentNew((error, result) -> {
                try
                {
                    ProgressDialogHelper.hide();

                    if (error != null)
                    {
                        AlertMessage.show(context, error.getMessage());
                        return;
                    }

                    if (result == null || !result.hasPhoneToSendPayment())
                    {
                        AlertMessage.show(context, context.getString(R.string.missing_payment_way_message));
                        return;
                    }

                    if (result.hasExistingBills())
                    {
                        BillsCancelDialog dialog = new BillsCancelDialog(context, result.ExistingBills);
                        // After the user cancels the pending bills the whole flow runs again with
                        // the same phone and sum, re-checking for any bills still open.
                        dialog.setOnCancelPaymentListiner(d -> paymentWithQiwiWallet(context, phone, sum));
                        dialog.show();
                        return;
                    }

                    int patternLength = 10;

                    // Keeps the last ten characters of the target number; a 12-character value
                    // keeps characters 2 to 11. A shorter value throws, which the outer catch only
                    // prints.
                    String detectedPhoneNumber = result.PhoneToSendPayment.substring(result.PhoneToSendPayment.length() - patternLength, result.PhoneToSendPayment.length());
                    Application.copyToClipboard(context, detectedPhoneNumber);
                    ToastHelper.showLong(Application.getInstance().getString(R.string.msg_CopyQiwiWalletNumber));

                    String phonesToPayFrom = "";
                    for (String s : result.PhonesToPayFrom)
                    {
                        // Joins the source phones with a trailing space after each, e.g. two
                        // phones give "A B ".
                        phonesToPayFrom += s + " ";
                    }

                    String currency = Prefs.getString("CURRENCY");
                    try
                    {
                        // The joined phones fill two format slots, and the sum is truncated to an
                        // int, so 150.75 is shown as 150.
                        String message = context.getString(R.string.QiwiPaymentResponceFormat, result.PhoneToSendPayment, phonesToPayFrom, phonesToPayFrom, (int) sum, currency);
                        AlertDialog qiwiAlert = new AlertDialog.Builder(context)
                                .setMessage(message)
                                .setPositiveButton(R.string.Ok, (dialog, which) -> {
                                    if (context instanceof Activity) ((Activity) context).finish();
                                }).create();
                        qiwiAlert.show();
                    }
                    catch (Exception ex)
                    {
                        if (context instanceof Activity)
                            ((Activity) context).finish();
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }, sum, phone);
        }
        catch (Exception e)
        {
            LogUtil.log(LogUtil.ERROR, e.getMessage());
        }
    }
}
