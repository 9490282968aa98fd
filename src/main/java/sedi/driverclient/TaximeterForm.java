/*
 * Shows a running fare meter as a dialog over the driver client activity: cost, elapsed time,
 * distance, speed, waiting charges, cashless split and bonus, plus buttons to start, stop or
 * reset, wait, prepay and pick special services. The constructor builds the views once. showForm
 * subscribes the form to TaximeterService2, refreshes every panel, installs the form's refresh
 * methods as ExecutingOrder's static tick actions and shows the dialog, and show registers a local
 * broadcast receiver; dismiss undoes each of these. Updates arrive through OnTaximeterCostChanged
 * and OnTaximeterTimeChanged, which post to the main thread and read either the taximeter service
 * or the current order, depending on whether the meter is running. The status button, GPS icon and
 * check timestamp are static, so they are shared across form instances.
 */
package sedi.driverclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ru.taxioptimal.driver.R;

import sedi.android.Application;
import sedi.android.async.AsyncAction;
import sedi.android.consts.ClientStatus;
import sedi.android.consts.DriverStatus;
import sedi.android.fabrics.BuildTypes;
import sedi.android.geo_location.LocationService;
import sedi.android.net.transfer_object.MobileOrderInfo;
import sedi.android.net.transfer_object.TaximeterMode;
import sedi.android.objects.Driver;
import sedi.android.orders.ChoiceServiceDialog;
import sedi.android.orders.OrderManager;
import sedi.android.orders.OrdersOfferManager;
import sedi.android.taximeter.TariffCache;
import sedi.android.taximeter.TariffWrapper;
import sedi.android.taximeter.TaximeterChangesListener;
import sedi.android.taximeter.v2.TaximeterService2;
import sedi.android.timer_tasks.ExecutingOrder;
import sedi.android.ui.AlertMessage;
import sedi.android.ui.MainViewManager;
import sedi.android.ui.ThemeSelector;
import sedi.android.ui.ToastHelper;
import sedi.android.ui.UserChoiseListener;
import sedi.android.utils.AppPermissionHelper;
import sedi.android.utils.LogUtil;
import sedi.android.utils.Utils;
import sedi.configuration.Prefs;
import sedi.driverclient.activities.base_activity.BaseActivity;
import sedi.driverclient.activities.order_registration_activity.OrderRegistrationActivity;
import sedi.driverclient.services.BackgroundTaximeterWorker;

/**
 * Implements View.OnClickListener for the buttons routed through onClick, and
 * TaximeterChangesListener so TaximeterService2 can push time and cost changes while the form is
 * registered with it.
 */
public class TaximeterForm extends AppCompatDialog
                           implements View.OnClickListener, TaximeterChangesListener
{
    /**
     * Action of the local broadcast that closes the form; while the form is shown, the receiver
     * registered in show calls dismiss when it arrives.
     */
    public static final String DISMISS_TAXIMETER_FORM_ACTION = "DISMISS_TAXIMETER_FORM";
    /**
     * Static so the deprecated updateGpsIcon can reach it without an instance; each new form's
     * initUi replaces it with its own view and hides it.
     */
    public static ImageView gpsIconView;
    private final LocalBroadcastManager mBroadcastManager;

    /**
     * Static, so the button from the most recently constructed form is the one that
     * UpdateStatusButton and updateUiColor change.
     */
    private static Button btnDriverStatus;
    private Button btnClientWaiting;
    private Button btnStart;
    private Button btnResetStop;
    private Button btnAdvancePayment;
    private Button btnSpecialService;
    private Button btnShowTaximeterInfoLayout;

    private Context mContext;
    /**
     * Last drawable loaded by getButtonBackgroundDrawable. updateUiColor and UpdateStatusButton do
     * nothing while it is null, and the only load that is not gated by it is the info-button
     * restyle inside OnTaximeterCostChanged.
     */
    private Drawable buttonDrawable;
    private TextView tvCurrencyType;
    private TextView tvTimeInWay;
    private TextView tvSpeed;
    private TextView tvWay;
    private TextView tvDetails;
    private TextView tvCashlessFromClient;
    private TextView tvCashlessFromCompany;
    private TextView tvCashlessInfo1;
    private TextView tvCashlessInfo2;
    private Spinner  spnrTaximeterStatus;

    private LinearLayout llSideTaximeterInfo;
    private LinearLayout mLinearLayoutCashlessInfo;
    private LinearLayout mLinearLayoutAdditionalInfo;
    private LinearLayout llWaitingInfo;
    private LinearLayout llTopPanel;


    private TextView tvWaitingCurrentInfo;
    private TextView tvWaitingTariffInfo;

    private TextView tvTotalCost;
    private TextView mTextViewBonusInfo;
    /**
     * Time in milliseconds of the last permission and power-mode check in OnTaximeterCostChanged.
     * It is static, so the two-minute spacing holds across form instances, and it starts at 0, so
     * the first refresh always runs the check.
     */
    private static Long sLastTimeLoggingRAMInfo = 0L;

    /**
     * Created lazily by getDismissReceiver, so register and unregister are handed the same object.
     */
    private BroadcastReceiver dismissReciver;
    /**
     * Cached by updateUiColor and reused when OnTaximeterCostChanged restyles the show-info
     * button.
     */
    private int textColor;
    private RelativeLayout rlContentPanel;
    private ImageView mImageViewClose;

    /**
     * True while the side info panel is slid in; OnTaximeterCostChanged keeps the show-info button
     * hidden while it is set.
     */
    private boolean mIsShowInfo = false;
    /**
     * Filled asynchronously by updateTariff's callback and cleared in dismiss.
     */
    private TariffWrapper mTariffWrapper = null;

    /**
     * Uses the driver client activity instance as both the dialog context and mContext, so that
     * instance must exist before a form is built. setContentView must come before initUi, because
     * every findViewById there depends on the inflated layout.
     */
    public TaximeterForm() {
        super(SeDiDriverClient.Instance, R.style.NoTitleDialogMedium);
        setContentView(R.layout.taximeterform);

        this.mContext = SeDiDriverClient.Instance;
        this.mBroadcastManager = LocalBroadcastManager.getInstance(this.getContext());

        initUi();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getWindow can be null; when present, the window spans the full width, its height wraps
        // the content, and the soft keyboard stays hidden on open.
        if (this.getWindow() != null) {
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Deprecated
    public static void updateGpsIcon(final int icon) {
        if (SeDiDriverClient.Instance != null) {
            SeDiDriverClient.Instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (gpsIconView != null) {
                        gpsIconView.setImageResource(icon);
                        gpsIconView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Looks up every view and attaches listeners, null-checking most lookups. Start and Reset/Stop
     * get their own lambdas, which is why onClick's switch has no cases for them.
     */
    private void initUi()
    {
        btnDriverStatus = findViewById(R.id.btnDriverStatus);
        if(btnDriverStatus != null)
        {
            btnDriverStatus.setOnClickListener(this);
        }
        // On a freshly built form buttonDrawable is still null, so this call leaves the status
        // button as the layout defines it.
        UpdateStatusButton(DriverStatus.getStatusImage(SeDiDriverClient.Instance.getDriverStatus()));


        mLinearLayoutCashlessInfo = (LinearLayout) findViewById(R.id.ll_view_cashless_info);

        if(mLinearLayoutCashlessInfo != null) {

            tvCashlessFromClient = mLinearLayoutCashlessInfo.findViewById(R.id.tv_cashless_take_from_client);
            tvCashlessFromCompany = mLinearLayoutCashlessInfo.findViewById(R.id.tv_cashless_from_company);
            tvCashlessInfo1 = mLinearLayoutCashlessInfo.findViewById(R.id.tv_cashless_info);
            tvCashlessInfo2 = mLinearLayoutCashlessInfo.findViewById(R.id.tv_cashless_info2);
        }
        gpsIconView = findViewById(R.id.gpsStateImage);
        if(gpsIconView != null)
        {
            gpsIconView.setVisibility(View.GONE);
        }

        btnClientWaiting = findViewById(R.id.btnClientWaiting);
        if(btnClientWaiting != null)
        {
            btnClientWaiting.setOnClickListener(this);
            btnClientWaiting.setTextSize(ThemeSelector.getButtonTextSize());
        }

        mImageViewClose = findViewById(R.id.iv_close);
        if(mImageViewClose != null)
        {
            // The close icon goes through onBackPressed, so closing takes the dialog's back-press
            // path rather than a direct dismiss call.
            mImageViewClose.setOnClickListener(v -> onBackPressed());
        }


        btnAdvancePayment = findViewById(R.id.btnAdvancePayment);
        if(btnAdvancePayment != null)
        {
            btnAdvancePayment.setOnClickListener(this);
        }
        btnSpecialService = findViewById(R.id.btnSpecialService);
        if(btnSpecialService != null) {
            btnSpecialService.setOnClickListener(this);
        }

        tvTotalCost = findViewById(R.id.tvTotalCost);

        // Only the LiveTaxi build looks up and shows the bonus line; in other builds
        // mTextViewBonusInfo stays null and the bonus branch of OnTaximeterCostChanged is skipped.
        if (Application.isBuildType(BuildTypes.LiveTaxi)) {
            mTextViewBonusInfo = findViewById(R.id.tv_bonus_information);
            if (mTextViewBonusInfo != null) {
                mTextViewBonusInfo.setVisibility(View.VISIBLE);
                // The placeholder is stripped from the view only when the whole resource equals
                // the bare "%.2f." pattern; a resource with more text keeps its placeholder for
                // the getString calls in OnTaximeterCostChanged.
                if (mContext.getResources().getString(R.string.bonus_info).equalsIgnoreCase("%.2f.")) {
                    // убираем оставшийся шаблон формата из текста
                    mTextViewBonusInfo.setText(mTextViewBonusInfo.getText().toString().replace("%.2f.", ""));
                }
            }
        }

        // Shows 0 until the first cost refresh writes the real figure.
        if(tvTotalCost != null)
            tvTotalCost.setText("0");

        tvCurrencyType = findViewById(R.id.tvCurrencyType);

        tvTimeInWay = findViewById(R.id.tvTimeInWay);
        tvSpeed = findViewById(R.id.tvSpeed);
        tvWay = findViewById(R.id.tvWay);

        btnShowTaximeterInfoLayout = findViewById(R.id.btnShowInfo);
        if(btnShowTaximeterInfoLayout != null)
        {
            btnShowTaximeterInfoLayout.setOnClickListener(this);
        }
        llSideTaximeterInfo = findViewById(R.id.llTaximeterInfoLayout);

        tvDetails = findViewById(R.id.tvTaximeterDetail);

        ImageButton ibtnHideSideInformation = findViewById(R.id.ibtnHideSideInformation);
        if (ibtnHideSideInformation != null)
            ibtnHideSideInformation.setOnClickListener(this);

        btnStart = findViewById(R.id.btnStart);
        if(btnStart != null)
        {
            btnStart.setOnClickListener((v) -> onStartPressed());
        }
        btnResetStop = findViewById(R.id.btnResetStop);
        if(btnResetStop != null)
        {
            btnResetStop.setOnClickListener((v) -> onStopPressed());
        }
        spnrTaximeterStatus = (Spinner) findViewById(R.id.spinnerTaximeterStatus);
        llTopPanel = findViewById(R.id.llTopPanel);
        rlContentPanel = findViewById(R.id.rlContentPanel);

        llWaitingInfo = findViewById(R.id.llWaitingInfo);
        tvWaitingCurrentInfo = findViewById(R.id.tvWaitingCurrentInfo);
        tvWaitingTariffInfo = findViewById(R.id.tvWaitingTariffInfo);
    }


    /**
     * Applies night or day colours from Prefs and ThemeSelector to the panels, buttons and texts.
     * The whole body is skipped unless buttonDrawable has already been loaded with a constant
     * state. Each button calls getButtonBackgroundDrawable separately so it gets its own drawable
     * copy rather than sharing one Drawable's state with the others.
     */
    private void updateUiColor(){
        boolean isDarkThemeNow = Prefs.getBool("NIGHT_MODE");
        textColor = ThemeSelector.getTextColor();
        if (buttonDrawable != null && buttonDrawable.getConstantState() != null) {
            if (llTopPanel != null) {
                Integer backgroundColor = Color.parseColor("#AAAAAA"); //Дефолтный серый цвет
                // At night the top panel uses a fixed dark grey, #303030, instead of the
                // ThemeSelector background used for the content panel.
                if (isDarkThemeNow) backgroundColor = Color.parseColor("#303030");
                llTopPanel.setBackgroundColor(backgroundColor);
            }
            if (rlContentPanel != null) {
                rlContentPanel.setBackgroundColor(ThemeSelector.getBackgroundColor());
            }


            if(btnStart != null) {
                btnStart.setBackgroundDrawable(getButtonBackgroundDrawable());
                btnStart.setTextColor(textColor);
                btnStart.setTextSize(ThemeSelector.getButtonTextSize());
            }
            if(btnDriverStatus != null) {
                btnDriverStatus.setBackgroundDrawable(getButtonBackgroundDrawable());
                btnDriverStatus.setTextColor(textColor);
                btnDriverStatus.setTextSize(ThemeSelector.getButtonTextSize());
            }

            if(btnResetStop != null) {
                btnResetStop.setBackgroundDrawable(getButtonBackgroundDrawable());
                btnResetStop.setTextColor(textColor);
                btnResetStop.setTextSize(ThemeSelector.getButtonTextSize());
            }
            if(btnAdvancePayment != null) {
                btnAdvancePayment.setBackgroundDrawable(getButtonBackgroundDrawable());
                btnAdvancePayment.setTextColor(textColor);
                btnAdvancePayment.setTextSize(ThemeSelector.getButtonTextSize());
            }
            if(btnSpecialService != null) {
                btnSpecialService.setBackgroundDrawable(getButtonBackgroundDrawable());
                btnSpecialService.setTextColor(textColor);
                btnSpecialService.setTextSize(ThemeSelector.getButtonTextSize());
            }
            if(btnShowTaximeterInfoLayout != null)
            {
                btnShowTaximeterInfoLayout.setBackgroundDrawable(getButtonBackgroundDrawable());
                btnShowTaximeterInfoLayout.setTextColor(textColor);
                btnShowTaximeterInfoLayout.setTextSize(ThemeSelector.getButtonTextSize());
            }

            if (tvCurrencyType != null) tvCurrencyType.setTextColor(textColor);
            if (tvCashlessInfo1 != null) tvCashlessInfo1.setTextColor(textColor);
            if (tvCashlessInfo2 != null) tvCashlessInfo2.setTextColor(textColor);
            if (mTextViewBonusInfo != null) mTextViewBonusInfo.setTextColor(textColor);
            if (tvTotalCost != null) tvTotalCost.setTextColor(textColor);
            if (tvSpeed != null) tvSpeed.setTextColor(textColor);
            if (tvTimeInWay != null) tvTimeInWay.setTextColor(textColor);
            if (tvWay != null) tvWay.setTextColor(textColor);
            if (tvWaitingCurrentInfo != null) tvWaitingCurrentInfo.setTextColor(textColor);
            if (tvWaitingTariffInfo != null) tvWaitingTariffInfo.setTextColor(textColor);

        }
    }

    /**
     * With a current order (a positive id), the taximeter starts for it at once. Without one,
     * forced-taximeter mode opens order registration; otherwise the
     * PROPERTY_SHOW_FORCED_TAXIMETER_ORDER_DIALOG preference chooses between asking the driver and
     * starting a meter without an order.
     */
    private void onStartPressed()
    {
        if (OrderManager.getInstance().getCurrentOrderId() > 0) {
            startTaximeterService();
        }
        else{
            if (TaximeterService2.isForcedTaximeter())
                getContext().startActivity(OrderRegistrationActivity.getIntent(getContext()));
            else
            {
                if (Prefs.getBool("PROPERTY_SHOW_FORCED_TAXIMETER_ORDER_DIALOG"))
                    showRegisterOrderDialog();
                else
                    startTaximeterService();
            }
        }
    }

    private void showRegisterOrderDialog() {
        // OK opens order registration and cancel starts the meter without an order; the two
        // buttons are labelled Registration and Run, in that order.
        AlertMessage.show(mContext, mContext.getString(R.string.msg_RegistrationOrderQuestion), null, true, new UserChoiseListener()
        {

            @Override
            public void OnOkClick()
            {

                super.OnOkClick();
                TaximeterForm.this.getContext().startActivity(OrderRegistrationActivity.getIntent(TaximeterForm.this.getContext()));
            }

            @Override
            public void onCancelClick()
            {
                super.onCancelClick();
                TaximeterForm.this.startTaximeterService();
            }
        }, new int[]{ R.string.Registration, R.string.Run });
    }

    /**
     * One button covers two steps, chosen by GetTaximeterState. In state 1 it stops the meter, and
     * the stop callback relabels it Reset, informs the driver and saves. In state 2 it resets the
     * meter, relabels it Stop, refreshes the start buttons and asks the activity to set up a
     * deferred order. Other states do nothing, and any exception shows error 299.
     */
    private void onStopPressed()
    {
        try
        {
            switch (TaximeterService2.GetTaximeterState())
            {
                case 1:
                    TaximeterService2.Stop((result)-> {
                        btnResetStop.setText(Application.getInstance().getString(R.string.Reset));
                        ToastHelper.showLong(Application.getInstance().getString(R.string.TaximeterResetMessage));
                        TaximeterService2.Save();
                    });

                    break;
                case 2:
                    TaximeterService2.Reset();
                    btnResetStop.setText(Application.getInstance().getString(R.string.Stop));
                    updateStartButton();
                    SeDiDriverClient.Instance.InitDeferredOrder();
                    break;

            }

        } catch (Exception e) {
            ToastHelper.showError(299, e);
        }
    }

    /**
     * Passes orderId <= 0 as the first argument, so an id of 0 or below starts the meter without a
     * bound order. Afterwards the advance-payment button is shown only in the LiveTaxi build.
     * Failures are only logged.
     */
    private void startTaximeterService(){
        try {
            int orderId = OrderManager.getInstance().getCurrentOrderId();

            TaximeterService2.Start(orderId <= 0, orderId);
            boolean ifStarted = Application.isBuildType(BuildTypes.LiveTaxi);
            btnAdvancePayment.setVisibility(ifStarted ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            LogUtil.log(LogUtil.ERROR, e.getMessage());
        }
    }

    /**
     * Undoes what showForm and show set up: the broadcast receiver, the service listener and both
     * ExecutingOrder tick actions, so the closed form stops receiving updates. It also collapses
     * the side panel and clears mIsShowInfo so the next showForm starts collapsed, and pulses
     * OrdersOfferManager before the base dismiss.
     */
    @Override
    public void dismiss(){
        unregisterDismissReceiver();
        TaximeterService2.removeListener(this);
        llSideTaximeterInfo.setVisibility(View.INVISIBLE);
        btnShowTaximeterInfoLayout.setVisibility(View.VISIBLE);
        mIsShowInfo  = false;
        OrdersOfferManager.Pulse();
        mTariffWrapper= null;
        ExecutingOrder.WaitingTimerTickAction = null;
        ExecutingOrder.ExecutingTimeTimerTickAction = null;

        super.dismiss();
    }

    private void unregisterDismissReceiver() {
        // Any exception from unregistering is caught and logged, so dismiss still finishes.
        try {
            mBroadcastManager.unregisterReceiver(getDismissReceiver());
        } catch (Exception e) {
            LogUtil.log(e);
        }
    }

    /**
     * Subscribes to TaximeterService2 before the first refresh, then primes the cost, buttons,
     * currency and waiting panel, applies theme colours, requests the tariff, binds the
     * ExecutingOrder tick actions and finally shows the dialog.
     */
    public void showForm(){
        TaximeterService2.addListener(this);
        OnTaximeterCostChanged();
        updateStartButton();
        if (tvCurrencyType != null)
        {
            tvCurrencyType.setText(Prefs.getString("CURRENCY"));
        }
        if (llWaitingInfo != null)
        {
            boolean isWaitingEnabled = ExecutingOrder.Instance != null && ExecutingOrder.Instance.IsWaitingEnabled();
            llWaitingInfo.setVisibility( isWaitingEnabled? View.VISIBLE : View.GONE);
        }

        updateUiColor();

        updateTariff();
        updateExecutingOrder();
        show();

        // When BackgroundTaximeterWorker reports it was stopped, the saved meter state is loaded
        // after the dialog is up; opening the info panel repeats the same check.
        if(BackgroundTaximeterWorker.Companion.getSWasStopped()) {
            TaximeterService2.Load();
        }
    }

    @Override
    public void show() {
        // Registering here rather than in showForm means a plain show call also listens for the
        // dismiss broadcast; dismiss unregisters it.
        super.show();

        registerDismissReceiver();
    }

    private void registerDismissReceiver() {
        mBroadcastManager.registerReceiver(getDismissReceiver(), new IntentFilter(DISMISS_TAXIMETER_FORM_ACTION));
    }

    /**
     * Creates the receiver on first use and returns that same object afterwards, since
     * unregistering needs the instance that was registered.
     */
    private BroadcastReceiver getDismissReceiver() {
        if (dismissReciver == null)
            dismissReciver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    TaximeterForm.this.dismiss();
                }
            };
        return dismissReciver;
    }

    /**
     * With an order, Start is visible only if its taximeter mode is ManualTurnOn, the client
     * status is not a working one, the meter is idle and no ExecutingOrder exists; Reset/Stop
     * stays hidden in every order case. Without an order, evacuator drivers get neither button,
     * and other drivers see Start while the meter is idle and Reset/Stop while it runs. For
     * example, with no order and the meter running, Start is GONE and Reset/Stop is VISIBLE.
     */
    private void updateStartButton() {

        MobileOrderInfo currentOrder = OrderManager.getInstance().getCurrentOrder();
        if (currentOrder != null)
        {
            ClientStatus currentStatus = OrderManager.getInstance().getCurrentStatus();
            if ((currentOrder.getControlTaximeter() == TaximeterMode.ManualTurnOn) && !ClientStatus.workNow(currentStatus) && !TaximeterService2.IsWorked() && ExecutingOrder.Instance == null )
            {
                btnStart.setVisibility(View.VISIBLE);
                btnResetStop.setVisibility(View.GONE);
            }
            else
            {
                btnStart.setVisibility(View.GONE);
                btnResetStop.setVisibility(View.GONE);
            }
        }
        else
        {
            if (Driver.me().isEvacuatorType()) {
                btnStart.setVisibility(View.GONE);
                btnResetStop.setVisibility(View.GONE);
            }
            else
            {
                btnStart.setVisibility(TaximeterService2.IsWorked() ? View.GONE : View.VISIBLE) ;
                btnResetStop.setVisibility(TaximeterService2.IsWorked() ? View.VISIBLE : View.GONE);
            }
        }


        // Advance payment appears only in the LiveTaxi build while the meter runs. Special
        // services appear only for an order that allows changing them, so never without an order.
        boolean ifStarted = Application.isBuildType(BuildTypes.LiveTaxi) && TaximeterService2.IsWorked();
        btnAdvancePayment.setVisibility(ifStarted ? View.VISIBLE : View.GONE);

        boolean isForbidToChange = currentOrder == null || currentOrder.isForbidToChangeSpecialServices();
        btnSpecialService.setVisibility(isForbidToChange ? View.GONE : View.VISIBLE);
    }


    @Override
    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        super.setOnCancelListener(listener);
        OrdersOfferManager.Pulse();
    }

    @Override
    public void onClick(View view)
    {

        // Only views that use this form as their click listener reach this switch.
        switch(view.getId())
        {
            case R.id.btnClientWaiting:
                // Waiting toggles only while the status is Work or WaitNextOrder. With the meter
                // idle, the toggle acts on the ExecutingOrder's manual waiting and does nothing if
                // there is none; with the meter running, it flips the service's manual-waiting
                // flag.
                ClientStatus driverStatus = SeDiDriverClient.Instance.getDriverStatus();
                if (driverStatus == ClientStatus.Work || driverStatus == ClientStatus.WaitNextOrder)
                {
                    if (!TaximeterService2.IsWorked())
                    {
                        if (ExecutingOrder.Instance != null)
                        {
                            if (ExecutingOrder.Instance.IsWaitingRunning())
                                ExecutingOrder.Instance.StopManualWaiting();
                            else
                                ExecutingOrder.Instance.StartManualWaiting();

                            updateWaitButton();
                        }
                    }
                    else
                    {
                        TaximeterService2.setManualWaiting(!TaximeterService2.getIsManualWaiting());
                        updateWaitButton();
                    }
                }
                break;
            case R.id.btnDriverStatus:
                (new DriverStatusForm(BaseActivity.Instance)).Show();
                break;
            case R.id.btnShowInfo:
                // The panel slides in from the right and the show button is hidden; mIsShowInfo
                // keeps the cost refresh from showing that button again.
                mIsShowInfo = true;
                final Animation showInfoAnim = AnimationUtils.makeInAnimation(BaseActivity.Instance, false);
                llSideTaximeterInfo.startAnimation(showInfoAnim);
                llSideTaximeterInfo.setVisibility(View.VISIBLE);
                btnShowTaximeterInfoLayout.setVisibility(View.INVISIBLE);
                if(BackgroundTaximeterWorker.Companion.getSWasStopped()) {
                    TaximeterService2.Load();
                }
                break;
            case R.id.ibtnHideSideInformation:
                // Slides the panel out to the right. INVISIBLE keeps the panel's layout space,
                // which GONE would not.
                mIsShowInfo = false;
                final Animation hideSideInfoAnim = AnimationUtils.makeOutAnimation(BaseActivity.Instance, true);
                llSideTaximeterInfo.startAnimation(hideSideInfoAnim);
                llSideTaximeterInfo.setVisibility(View.INVISIBLE);
                btnShowTaximeterInfoLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.btnAdvancePayment:
                // The prepayment dialog is built on mContext, the driver client activity.
                AdvanceCostDialog advanceCostDialog = new AdvanceCostDialog(mContext);
                advanceCostDialog.show();
                break;
            case R.id.btnSpecialService:
                showServiceChoiceDialog();
                break;
        }
    }
    /**
     * Installed as ExecutingOrder's executing-time tick action. Instance is checked again inside
     * the posted block because it can be cleared between posting and running. Distance gets two
     * decimals, so 3.456 becomes "3.46" followed by the Km string.
     */
    private void updateExecutingInfoText(){
        if (ExecutingOrder.Instance != null) {
            AsyncAction.runInMainThread(() -> {
                if (ExecutingOrder.Instance != null)
                    try {
                        tvTimeInWay.setText(String.format("%s", Utils.timeConversion(ExecutingOrder.Instance.getElapsedMillis())));
                        tvWay.setText(String.format("%.2f %s", ExecutingOrder.Instance.GetTotalDistance(), Application.getInstance().getString(R.string.Km)));
                    } catch (Exception e) {
                        LogUtil.log(e);
                    }
            });
        }
    }

    /**
     * Hides the waiting panel when there is no ExecutingOrder or its waiting is disabled.
     * Otherwise it writes the waiting time with its cost and currency, then the free minutes and
     * tariff details, and shows the panel.
     */
    private void updateWaitingInfoText(){
        if (ExecutingOrder.Instance == null || !ExecutingOrder.Instance.IsWaitingEnabled())
        {
            if (llWaitingInfo != null) llWaitingInfo.setVisibility(View.GONE);
            return;
        }

        AsyncAction.runInMainThread(() -> {
            String sCurrency = Prefs.getString("CURRENCY");
            if (ExecutingOrder.Instance != null) {
                tvWaitingCurrentInfo.setText(String.format("%s %s (%s %s)",
                        getContext().getString(R.string.Waiting),
                        Utils.convertSeconds(ExecutingOrder.Instance.GetWaitingTotalSeconds()),
                        Utils.numberFormat(ExecutingOrder.Instance.GetWaitingTotalCost()),
                        sCurrency));
                tvWaitingTariffInfo.setText(String.format("%s %s мин.\n%s",
                        getContext().getString(R.string.free),
                        ExecutingOrder.Instance.GetFreeMinutes(),
                        ExecutingOrder.Instance.GetDetails(getContext())));
                if (llWaitingInfo != null) llWaitingInfo.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Does nothing without a current order. Both the dialog's result callback and its dismiss
     * listener trigger the main view's cost refresh, so the cost updates whether the driver
     * confirms or just closes the dialog.
     */
    private void showServiceChoiceDialog()
    {
        MobileOrderInfo currentOrderInfo = OrderManager.getInstance().getCurrentOrder();
        if (currentOrderInfo == null) return;

        ChoiceServiceDialog choiceServiceDialog = new ChoiceServiceDialog(getContext(), currentOrderInfo, TaximeterService2.getSpecialServices(), (result -> MainViewManager.GetInstance().OnTaximeterCostChanged()));
        choiceServiceDialog.setOnDismissListener(di -> MainViewManager.GetInstance().OnTaximeterCostChanged());
        choiceServiceDialog.create().show();
    }


    /**
     * The button blinks while any waiting is active: the service's manual waiting, its own
     * waiting, or the ExecutingOrder's waiting. The cast needs blinks_blue_action to load as an
     * AnimationDrawable, which is started here. Otherwise the button is plain green, and the label
     * is reset each time.
     */
    private void updateWaitButton() {

        LogUtil.log(LogUtil.INFO, "ManualWaiting is:"+  TaximeterService2.getIsManualWaiting());
        if (TaximeterService2.getIsManualWaiting() || TaximeterService2.getIsWaiting() || (ExecutingOrder.Instance != null && ExecutingOrder.Instance.IsWaitingRunning())) {
            btnClientWaiting.setBackgroundResource(R.drawable.blinks_blue_action);
            AnimationDrawable frameAnimation = (AnimationDrawable)btnClientWaiting.getBackground();
            frameAnimation.start();

        }
        else {
            btnClientWaiting.setBackgroundResource(R.drawable.button_green);
        }
        btnClientWaiting.setText(Application.getInstance().getString(R.string.WaitingTaximter));
    }

    /**
     * Rewrites the status text from the driver status and the evacuator flag. A non-null icon
     * replaces the left compound drawable and takes the old one's bounds, so the size stays the
     * same. If there is no left drawable the icon is not applied, nothing changes before
     * buttonDrawable is loaded, and errors show code 300.
     */
    public void UpdateStatusButton (Drawable additionalIcon)
    {
        try {
            if (btnDriverStatus != null && buttonDrawable != null) {
                btnDriverStatus.setText(DriverStatus.toString(SeDiDriverClient.Instance.getDriverStatus(), Driver.me().isEvacuatorType()));

                if (additionalIcon != null) {
                    Drawable[] compoundDrawables = btnDriverStatus.getCompoundDrawables();
                    if (compoundDrawables.length >= 3 && compoundDrawables[0] != null) {
                        additionalIcon.setBounds(compoundDrawables[0].copyBounds());
                        btnDriverStatus.setCompoundDrawables(additionalIcon, null, null, null);
                        btnDriverStatus.setBackground(getButtonBackgroundDrawable());
                        btnDriverStatus.setTextColor(ThemeSelector.getTextColor());
                    }
                }
            }
        }
        catch (Exception e){ ToastHelper.showError(300, e); }
    }

    @Override
    public void OnTaximeterTimeChanged() {
        // Refreshes only the elapsed time, from the service's total milliseconds.
        AsyncAction.runInMainThread(() -> { tvTimeInWay.setText(String.format("%s", Utils.timeConversion(TaximeterService2.getTotalMillis()))); });
    }

    /**
     * Main refresh for the whole form, run on the main thread: cost, bonus, cashless split,
     * buttons, waiting text, speed, time, distance and status colour. updateExecutingOrder also
     * installs it as ExecutingOrder's waiting tick action, so it runs on waiting ticks as well as
     * on service cost changes.
     */
    @Override
    public void OnTaximeterCostChanged() {
        AsyncAction.runInMainThread(()->{
            // Runs at most once every 2*60*1000 = 120000 ms and stores power-save, allow-list and
            // location-permission state in Prefs.
            if ((System.currentTimeMillis() - sLastTimeLoggingRAMInfo) >= 2*60*1000) {
                sLastTimeLoggingRAMInfo = System.currentTimeMillis();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Utils.isChinaDevice())
                        Prefs.setValue("POWER_SAVE_MODE", AppPermissionHelper.checkPowerSaveModeEnabled(SeDiDriverClient.Instance));
                    Prefs.setValue("WHITE_LIST_ENABLED", AppPermissionHelper.checkAppInFilter(SeDiDriverClient.Instance));
                }
                // LOCATION_MODE records the strongest granted level: ALWAYS (background access on
                // Android 10 and later), then FINE, then COARSE, otherwise DENIED.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AppPermissionHelper.locationBackgroundEnabledPermission(SeDiDriverClient.Instance))
                    Prefs.setValue("LOCATION_MODE", "ALWAYS");
                else if(AppPermissionHelper.checkPermission(SeDiDriverClient.Instance, "android.permission.ACCESS_FINE_LOCATION"))
                    Prefs.setValue("LOCATION_MODE", "FINE");
                else if(AppPermissionHelper.checkPermission(SeDiDriverClient.Instance, "android.permission.ACCESS_COARSE_LOCATION"))
                    Prefs.setValue("LOCATION_MODE", "COARSE");
                else
                    Prefs.setValue("LOCATION_MODE", "DENIED");
            }
            try {
                double taximeterCost;
                MobileOrderInfo currentOrder = OrderManager.getInstance().getCurrentOrder();
                // With the meter idle and an order present, the cost shown is the order cost plus
                // any ExecutingOrder waiting cost; for example, 250 plus 30 of waiting shows 280.
                // In every other case the service's running cost is shown.
                if (!TaximeterService2.IsWorked() && currentOrder != null) {
                    taximeterCost = currentOrder.getCost();
                    taximeterCost += ExecutingOrder.Instance != null ? ExecutingOrder.Instance.GetWaitingTotalCost() : 0;
                }
                else
                    taximeterCost = TaximeterService2.GetCost();
                if (mTextViewBonusInfo != null) {
                    // The bonus line appears only when the order has a positive available bonus.
                    // The getBonusToOrder flag picks the figure: the bonus to balance when false,
                    // the available bonus when true.
                    if ((currentOrder != null) && (currentOrder.getAvailableBonus() > 0)) {
                        if (!SeDiDriverClient.Instance.getBonusToOrder())
                            mTextViewBonusInfo.setText(mContext.getString(R.string.bonus_info, currentOrder.getBonusToBalance()));
                        else
                            mTextViewBonusInfo.setText(mContext.getString(R.string.bonus_info, currentOrder.getAvailableBonus()));
                        mTextViewBonusInfo.setVisibility(View.VISIBLE);
                    } else {
                        mTextViewBonusInfo.setVisibility(View.GONE);
                    }
                }
                // The cashless split appears for a non-cashless order with a positive surcharge.
                // The client pays cost minus surcharge and the company pays the surcharge; for
                // example, cost 500 with surcharge 120 gives 380 from the client and 120 from the
                // company, each followed by the currency.
                if ((currentOrder != null) && (currentOrder.getCashlessSurcharge() > 0) && !currentOrder.isCashlessOrder()) {
                    mLinearLayoutCashlessInfo.setVisibility(View.VISIBLE);
                    String sCurrency = Prefs.getString("CURRENCY");
                    double sumFromClient = currentOrder.getCost() - currentOrder.getCashlessSurcharge();
                    double sumFromCompany = currentOrder.getCashlessSurcharge();
                    tvCashlessFromClient.setText(Utils.toStringWithFormat(sumFromClient) + sCurrency);
                    tvCashlessFromCompany.setText(Utils.toStringWithFormat(sumFromCompany) + sCurrency);
                }
                else {
                    mLinearLayoutCashlessInfo.setVisibility(View.GONE);
                }

                if (btnShowTaximeterInfoLayout != null){

                    // Shown only while the meter runs and the panel is closed. Its background is
                    // reloaded on every refresh, which also sets buttonDrawable.
                    btnShowTaximeterInfoLayout.setVisibility((TaximeterService2.IsWorked() && !mIsShowInfo)? View.VISIBLE : View.GONE);
                    btnShowTaximeterInfoLayout.setBackgroundDrawable(getButtonBackgroundDrawable());
                    btnShowTaximeterInfoLayout.setTextColor(textColor);
                }

                String sCost = Utils.toStringWithFormat(taximeterCost);
                tvTotalCost.setText(sCost);
                tvDetails.setText(TaximeterService2.GetTravelDetails(this.mContext));
                updateStartButton();
                updateWaitButton();
                updateWaitingInfoText();

                // The speed is cast to int, dropping the fraction, and no unit conversion is done
                // before the km/h label is added.
                int iSpeed = (int) LocationService.me().getLocation().getSpeed();
                LogUtil.log(LogUtil.INFO, "Speed " + iSpeed);

                tvSpeed.setText(String.format("%d %s", iSpeed, Application.getInstance().getString(R.string.KmH)));



                // Follows the same idle/running split as the cost: with the meter idle and an
                // ExecutingOrder present, time and distance come from it, otherwise from the
                // service.
                if (!TaximeterService2.IsWorked() && ExecutingOrder.Instance != null) {
                    tvTimeInWay.setText(String.format("%s", Utils.timeConversion(ExecutingOrder.Instance.getElapsedMillis())));
                    tvWay.setText(String.format("%.2f %s", ExecutingOrder.Instance.GetTotalDistance(), Application.getInstance().getString(R.string.Km)));
                } else {
                    tvTimeInWay.setText(String.format("%s", Utils.timeConversion(TaximeterService2.getTotalMillis())));
                    tvWay.setText(String.format("%.2f %s", TaximeterService2.getTotalDistance(), Application.getInstance().getString(R.string.Km)));

                }

                // The status spinner turns green, rgb(0,155,0), while the meter runs and red,
                // rgb(155,0,0), otherwise. Any exception in this block shows error 296.
                int taxiState = TaximeterService2.IsWorked() ? Color.rgb(0, 155, 0) : Color.rgb(155, 0, 0);
                spnrTaximeterStatus.setBackgroundColor(taxiState);
            } catch (Exception e) {
                ToastHelper.showError(296, e);
            }
        });
    }

    /**
     * Loads the themed button drawable and returns a new copy from its constant state, so each
     * view gets its own instance. Every call also updates buttonDrawable, which gates
     * updateUiColor and UpdateStatusButton. If there is no constant state, the loaded drawable
     * itself is returned.
     */
    private Drawable getButtonBackgroundDrawable(){
        Boolean isDarkThemeNow = Prefs.getBool("NIGHT_MODE");

        buttonDrawable = ContextCompat.getDrawable(mContext, ThemeSelector.getButtonColor(isDarkThemeNow));
        if (buttonDrawable != null && buttonDrawable.getConstantState() != null)
        {
            return buttonDrawable.getConstantState().newDrawable();
        }
        return buttonDrawable;
    }


    /**
     * Does nothing without an order. Otherwise it asks TariffCache for the tariff by the order's
     * hash code; on success it builds a new TariffWrapper from the fetched tariff, services and
     * discount, and on error it toasts the message.
     */
    private void updateTariff(){
        if (OrderManager.getInstance().getCurrentOrder() != null)
            TariffCache.GetTariff(OrderManager.getInstance().getCurrentOrder().TariffHashCode, false, (err, tariffWrapper) -> {
                if (err != null) {
                    ToastHelper.showLong(err.getMessage());
                } else {
                    mTariffWrapper = new TariffWrapper(tariffWrapper.Tariff2, tariffWrapper.SpecialServices, tariffWrapper.Discount);
                }
            });
    }

    /**
     * If a waiting-enabled ExecutingOrder belongs to an order other than the current one, it is
     * reset and the method returns without binding tick actions. Otherwise the waiting text is
     * refreshed, and the form's refresh methods are installed only into empty tick slots, so
     * handlers already set are kept; dismiss clears both slots.
     */
    private void updateExecutingOrder(){
        if (ExecutingOrder.Instance != null && ExecutingOrder.Instance.IsWaitingEnabled()) {
            if (ExecutingOrder.Instance.GetOrderId() != OrderManager.getInstance().getCurrentOrderId()) {
                ExecutingOrder.Reset();
                return;
            }
            else
                updateWaitingInfoText();
        }
        if (ExecutingOrder.WaitingTimerTickAction == null)
            ExecutingOrder.WaitingTimerTickAction = this::OnTaximeterCostChanged;
        if (ExecutingOrder.ExecutingTimeTimerTickAction == null)
            ExecutingOrder.ExecutingTimeTimerTickAction = this::updateExecutingInfoText;

    }

}
