/*
 * Shows one order in a full-screen dialog with its time, countdown, distances, addresses, cost,
 * payment, services and comment, plus buttons to take it, bid on it, start an auction, offer a
 * percentage or close. The constructor binds views and chooses the window type, and init fills
 * every view and starts the timers. Each button routes to SeDiDriverClient or opens a follow-up
 * dialog. The shared flag mIsOffer decides whether dismiss also refuses the order, so each path
 * that takes or hands the order on clears it first. A local broadcast carrying this order's id
 * closes the form without refusing.
 */
package sedi.driverclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import java.util.Arrays;
import java.util.Locale;

import org.joda.time.DateTime;

import ru.taxioptimal.driver.R;

import sedi.android.Application;
import sedi.android.bourse.BourseOrderInfo;
import sedi.android.bourse.BourseOrderType;
import sedi.android.bourse.DistanceToOrder;
import sedi.android.consts.VoiceFileType;
import sedi.android.fabrics.BuildTypes;
import sedi.android.net.transfer_object.DriverOrderPaymentType;
import sedi.android.net.transfer_object.HideFields;
import sedi.android.net.transfer_object.OrderType;
import sedi.android.orders.OrderFieldPosition;
import sedi.android.orders.OrdersOfferManager;
import sedi.android.save_data_helpers.VoiceFilesHelper;
import sedi.android.taximeter.MobileSpecialService;
import sedi.android.ui.ThemeSelector;
import sedi.android.ui.adapters.AddressAdapter;
import sedi.android.utils.AppPermissionHelper;
import sedi.android.utils.BourseManager;
import sedi.android.utils.DateHelper;
import sedi.android.utils.LogUtil;
import sedi.android.utils.Utils;
import sedi.android.utils.linq.QueryList;
import sedi.configuration.Prefs;
import sedi.driverclient.activities.TimeFilingCarDialog;

public class OrderForm extends AppCompatDialog {

    /**
     * Context passed in by the caller, used for strings, the broadcast manager, follow-up dialogs
     * and starting the main activity.
     */
    private Context mContext;
    private BourseOrderInfo mOrderInfo;
    /**
     * True when this form is drawn above other apps; follow-up dialogs copy the same window type
     * so they are not hidden behind it.
     */
    private boolean isAlertDialog;

    /**
     * True only for forms built with the three-argument public constructor. It is set back to
     * false once the order is taken, bid on or removed, which keeps dismissOrderOffer from
     * refusing it.
     */
    private boolean mIsOffer;
    private boolean mIsHideOffer;

    /**
     * Auto-close countdown that drives pbCancel; it is created only under the conditions in
     * updateProgressBar and stays null otherwise.
     */
    private CountDownTimer cdTimer;
    /**
     * Minute-by-minute countdown to the order's start time, shown in tvTimeToOrder.
     */
    private CountDownTimer cdtTimeToOrder;

    @BindView(R.id.pbCancel)
    ProgressBar pbCancel;
    @BindView(R.id.llBackground)
    LinearLayout llBackground;
    @BindView(R.id.tvId)
    TextView tvId;
    @BindView(R.id.tvType)
    TextView tvType;
    @BindView(R.id.tvTime)
    TextView tvTime;
    @BindView(R.id.tvTimeToOrder)
    TextView tvTimeToOrder;
    @BindView(R.id.tvDistanceToOrder)
    TextView tvDistanceToOrder;
    @BindView(R.id.tvDistanceByOrder)
    TextView tvDistanceByOrder;
    @BindView(R.id.ibIconVoiceComments)
    ImageButton ibIconVoiceComments;
    @BindView(R.id.ibIconVoiceOrderTime)
    ImageButton ibIconVoiceOrderTime;
    @BindView(R.id.tvComment)
    TextView tvComment;
    @BindView(R.id.llComment)
    LinearLayout llComment;
    @BindView(R.id.llInfo)
    LinearLayout llInfo;
    /**
     * Found by id only inside the bonus branch of init, so these three stay null when that branch
     * is skipped.
     */
    RadioGroup mRadioGroup;
    RadioButton mRadioButtonIncreaseBankValue;
    RadioButton mRadioButtonIncreaseSeDiValue;
    @BindView(R.id.view_group_bonus_information)
    LinearLayout llBonusInformationForm;
    @BindView(R.id.tvOwner)
    TextView tvOwner;
    @BindView(R.id.tvPaymentType)
    TextView tvPaymentType;
    @BindView(R.id.tvCost)
    TextView tvCost;
    @BindView(R.id.tvOrderPaymentTypeInfo)
    TextView tvOrderPaymentTypeInfo;
    @BindView(R.id.llAddress)
    LinearLayout llAddress;
    @BindView(R.id.llSpecialServices)
    LinearLayout llSpecialServices;
    @BindView(R.id.tvSpecialServices)
    TextView tvSpecialServices;
    @BindView(R.id.btnClose)
    Button btnClose;
    @BindView(R.id.btnTake)
    Button btnTake;
    @BindView(R.id.btnRate)
    Button btnRate;
    @BindView(R.id.btnGreenRate)
    Button btnGreenRate;

    private final static int LAYOUT = R.layout.dialog_order_form;

    private BroadcastReceiver mRemoveReceiver;
    private Unbinder mUnbinder;

    /**
     * Offer form: isOffer is true, and isHideOffer enables the auto-close countdown.
     */
    public OrderForm(Context context, BourseOrderInfo orderInfo, boolean isHideOffer) {
        this(context, orderInfo, true, isHideOffer);
    }

    /**
     * Plain view of an order; it is not an offer, so closing it never refuses anything.
     */
    public OrderForm(Context context, BourseOrderInfo orderInfo) {
        this(context, orderInfo, false, false);
    }

    private OrderForm(Context context, BourseOrderInfo orderInfo, boolean isOffer, boolean isHideOffer) {
        super(context, R.style.AppThemeNoActionBar);
        // The content view must be set before ButterKnife.bind, because binding looks up the views
        // in it.
        setContentView(LAYOUT);
        if (getWindow() != null){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        mUnbinder = ButterKnife.bind(this);

        mContext = context;
        mOrderInfo = orderInfo;
        mIsOffer = isOffer;
        mIsHideOffer = isHideOffer;
        // Must run after mContext and mIsOffer are assigned, because isAlertWindowTypeEnabled
        // reads both.
        isAlertDialog = isAlertWindowTypeEnabled();
        if (isAlertDialog && getWindow() != null){
            // From Android O on, TYPE_SYSTEM_ALERT is deprecated for apps and
            // TYPE_APPLICATION_OVERLAY takes its place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            } else {
                getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
        }

        final GestureDetector gestureDetector;
        gestureDetector = new GestureDetector(context, new MyGestureDetector(this));
        // Touches on the detail scroll view go to the gesture detector, which gets this form so it
        // can act on it.
        findViewById(R.id.svOrderDetail).setOnTouchListener((v, event) -> gestureDetector.onTouchEvent(event));
        // An empty click listener still marks the view clickable, so it receives the full touch
        // stream.
        findViewById(R.id.svOrderDetail).setOnClickListener(v -> { });

        init();
    }

    /**
     * All four checks must hold: the form is an offer, the device is not on the exclusion list,
     * the user preference is on and the overlay permission is granted.
     */
    private boolean isAlertWindowTypeEnabled() {
        return mIsOffer &&
                !AppPermissionHelper.isExcludeAlertWindowDevice() &&
                Prefs.getBool("PROPERTY_SHOW_ORDER_ABOVE_OTHER_WINDOWS") &&
                AppPermissionHelper.systemAlertPermissionIsEnabled(mContext);

    }

    /**
     * Holds when the order's list of voice files includes a recording of the given type; this
     * controls whether each play button is shown.
     */
    private boolean isVoiceFileTypeExists(VoiceFileType type){
        return Arrays.asList(mOrderInfo.getVoiceFiles()).contains(type);
    }

    /**
     * Registers for removal broadcasts first, then starts the order-time countdown and fills every
     * view. The helper calls at the end read the bound views and the state set above.
     */
    private void init() {
        LocalBroadcastManager
                .getInstance(mContext)
                .registerReceiver(getReceiver(), new IntentFilter("REMOVE_ORDER_ACTION"));

        runTimerToOrder();

        // A chain of ternaries picks the visibility of each voice button, so it is hidden whenever
        // that recording is absent.
        SpannableString orderTime = new SpannableString(getOrderTime());
        tvId.setText("№:" + mOrderInfo.getDisplayedOrderId());
        tvType.setText(getOrderType());
        tvTime.setText(orderTime);
        ibIconVoiceOrderTime.setVisibility(isVoiceFileTypeExists(VoiceFileType.OrderTime) ? View.VISIBLE : View.GONE);
        ibIconVoiceOrderTime.setOnClickListener(v -> {
            VoiceFilesHelper.PlayOrderVoiceFile(getContext(),
                    mOrderInfo.getOrderId(),
                    VoiceFileType.OrderTime,
                    ibIconVoiceOrderTime);
        });
        updateDistanceViews();


        String comments = getComment();
        tvComment.setText(comments);

        ibIconVoiceComments.setVisibility(isVoiceFileTypeExists(VoiceFileType.Comments) ? View.VISIBLE : View.GONE);
        ibIconVoiceComments.setOnClickListener(v -> {
            VoiceFilesHelper.PlayOrderVoiceFile(getContext(),
                    mOrderInfo.getOrderId(),
                    VoiceFileType.Comments,
                    ibIconVoiceComments);
        });

        // getComment returns a trimmed string, so an order with no tariff, payment or spending
        // text hides the whole comment block.
        llComment.setVisibility(comments.isEmpty() ? View.GONE : View.VISIBLE);
        llInfo.setVisibility(Application.isBuildType(BuildTypes.LiveTaxi) ? View.GONE : View.VISIBLE);
        // The bonus choice appears only on the LiveTaxi build and only when the order carries a
        // positive bonus. The balance option starts checked, which matches bonusToBalance = false.
        if ((mOrderInfo.getAvailableBonus() > 0) && Application.isBuildType(BuildTypes.LiveTaxi)) {
            llBonusInformationForm.setVisibility(View.VISIBLE);
            mRadioGroup = findViewById(R.id.radioGroup);
            mRadioButtonIncreaseBankValue = findViewById(R.id.rbIncreaseBankAcount);
            mRadioButtonIncreaseSeDiValue = findViewById(R.id.rbIncreaseSeDiBalance);
            mRadioButtonIncreaseSeDiValue.setChecked(true);
            bonusToBalance = false;
            // The bank option shows getAvailableBonus and the balance option shows
            // getBonusToBalance, each put into its own format string.
            mRadioButtonIncreaseBankValue.setText(String.format(getContext().getString(R.string.increase_my_bank_account), mOrderInfo.getAvailableBonus()));
            mRadioButtonIncreaseSeDiValue.setText(String.format(getContext().getString(R.string.increase_my_balance), mOrderInfo.getBonusToBalance()));
            mRadioButtonIncreaseBankValue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Choosing the bank option sets the flag to true; takeOrder and the Rush path
                    // pass it on through setBonusToOrder.
                    bonusToBalance = true;
                }
            });
            mRadioButtonIncreaseSeDiValue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bonusToBalance = false;

                }
            });

        } else {
            llBonusInformationForm.setVisibility(View.GONE);
        }
        tvOwner.setText(getOwnerInfo());

        tvPaymentType.setText(getPaymentType());

        Spanned cost = getCost();
        tvCost.setText(cost);
        // INVISIBLE, not GONE, keeps the cost row's space when there is nothing to show.
        tvCost.setVisibility(cost.length() > 0 ? View.VISIBLE : View.INVISIBLE);

        // The explanatory line appears only for the two cashless types, and each type gets its own
        // message.
        if (mOrderInfo.getOrderPaymentType() != null &&
                (mOrderInfo.getOrderPaymentType().equals(DriverOrderPaymentType.CashlessToCard) ||
                        mOrderInfo.getOrderPaymentType().equals(DriverOrderPaymentType.CashlessToBalance))){
            tvOrderPaymentTypeInfo.setText(mOrderInfo.getOrderPaymentType().equals(DriverOrderPaymentType.CashlessToCard)
                    ? R.string.orderPaymentCashlessToCardInfo
                    : R.string.orderPaymentCashlessToBalanceInfo);
            tvOrderPaymentTypeInfo.setVisibility(View.VISIBLE);
        } else {
            tvOrderPaymentTypeInfo.setVisibility(View.GONE);
        }

        updateProgressBar();
        updateAddressList();
        updateColorAndSize();
        setSpecialServices();
        updateButtons();
    }

    /**
     * Chosen bonus destination, read when the order is taken; it stays false unless the user picks
     * the bank option.
     */
    public boolean bonusToBalance = false;
    private void setSpecialServices(){
        String specialServices = getSpecialServices();
        // When there are services, only the text is set; the block keeps the visibility it has in
        // the layout.
        if (specialServices.isEmpty()){
            llSpecialServices.setVisibility(View.GONE);
        } else {
            tvSpecialServices.setText(specialServices);
        }
    }
    /**
     * Builds one line per checked service, each an emoji for its ServiceName, a space and its
     * Name, with lines joined by newlines. Unchecked services, and a null or empty array, give an
     * empty string.
     */
    private String getSpecialServices() {
        StringBuilder sb = new StringBuilder();
        MobileSpecialService[] services = mOrderInfo.getSpecialServices();
        if (services != null && services.length > 0) {
            for (int i = 0; i < services.length; i++) {
                if (services[i].Checked) {
                    if (sb.length() > 0) sb.append("\n");
                    sb.append(Utils.getEmojiForSpecialService(services[i].ServiceName));
                    sb.append(" ");
                    sb.append(services[i].Name);
                }
            }
        }
        return sb.toString();
    }



    /**
     * Fills the distance to the pickup and the route length. When the distance is not yet known it
     * shows "..." and asks for a road distance, and the callback calls this method again to
     * redraw. Errors are only logged.
     */
    private void updateDistanceViews() {
        try {
            if (tvDistanceToOrder == null)
                return;

            DistanceToOrder distanceToOrder = mOrderInfo.getDistanceToOrder();
            if (distanceToOrder.getDistance() > 0) {
                String oPattern = "";
                // "≈" marks a distance that is not by road. Values above 1 get no decimals and the
                // rest get one: 3.46 shows "3", 0.74 shows "0.7" and exactly 1 shows "1.0".
                // Locale.ENGLISH keeps a dot as the separator.
                if (!distanceToOrder.isRoadDistance()) oPattern += "≈";
                oPattern += distanceToOrder.getDistance() > 1 ? "%.0f" : "%.1f";
                String distance = String.format(Locale.ENGLISH, oPattern, distanceToOrder.getDistance());
                tvDistanceToOrder.setText(mContext.getString(R.string.distance_to_order_format, distance));
            } else {
                tvDistanceToOrder.setText(mContext.getString(R.string.distance_to_order_format, "..."));
                // Until updateDistance reports back, the view keeps the "..." text.
                mOrderInfo.updateDistance(BourseManager.getInstance().getOsmr(), (value) -> {
                    try {
                        updateDistanceViews();
                    } catch (Exception e) {
                        LogUtil.log(e);
                    }
                });
            }

            if (mOrderInfo.getRouteLenght() > 0) {
                // Route length uses the same rule as the distance to the pickup: above 1 is
                // rounded to a whole number, otherwise one decimal is kept.
                String pattern = mOrderInfo.getRouteLenght() > 1 ? "%.0f" : "%.1f";
                String distance = String.format(Locale.ENGLISH, pattern, mOrderInfo.getRouteLenght());
                tvDistanceByOrder.setText(mContext.getString(R.string.distance_by_order_format, distance));
            }
            tvDistanceByOrder.setVisibility(mOrderInfo.getRouteLenght() > 0 ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            LogUtil.log(e);
        }
    }


    /**
     * Creates the receiver lazily and reuses it, so registering in init and unregistering later
     * act on the same object.
     */
    private BroadcastReceiver getReceiver() {
        if (mRemoveReceiver == null)
            mRemoveReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent == null)
                        return;
                    // A missing "ID" extra defaults to -1. On a match, mIsOffer is cleared first,
                    // so closing because the order was removed does not also refuse it.
                    if (mOrderInfo.getOrderId() == intent.getIntExtra("ID",-1)){
                        mIsOffer = false;
                        dismiss();
                    }
                }
            };

        return mRemoveReceiver;
    }

    private void runTimerToOrder() {
        long millisToOrder = mOrderInfo.GetOrderTime().toLocalDateTime().toDateTime().getMillis() -
                DateTime.now().toLocalDateTime().toDateTime().getMillis();
        // A negative difference (order time already passed) becomes zero, so no remaining time
        // is counted down; ticks come once a minute.
        cdtTimeToOrder = new CountDownTimer(Math.max(0, millisToOrder), 60 * 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Splits the remaining time into days, hours and minutes. For example, 90,061,000
                // ms gives d = 1, h = 25 % 24 = 1 and m = 1501 % 60 = 1, so the day format is
                // used.
                long m = ((millisUntilFinished / (60 * 1000)) % 60);
                long h = ((millisUntilFinished / (60 * 60 * 1000)) % 24);
                long d = ((millisUntilFinished / (24 * 60 * 60 * 1000)));
                String time;
                if (d > 0)
                    time = mContext.getString(R.string.order_time_left_with_day_format, d, h, m);
                else
                    time = mContext.getString(R.string.order_time_left_format, h, m);

                tvTimeToOrder.setText(time);
            }

            @Override
            public void onFinish() {
            }
        }.start();
    }

    /**
     * Only a hidden offer with the AUTOADD_ON_LIST preference off gets the auto-close bar.
     * Otherwise the bar is set to an empty 0 of 1.
     */
    private void updateProgressBar() {
        boolean autoAddOnList = Prefs.getBool("AUTOADD_ON_LIST");
        if (mIsOffer && mIsHideOffer && !autoAddOnList) {
            int countDownTimeInSec = Prefs.getInt("COUNTDOWN_TIME_IN_SEC");
            pbCancel.setMax(countDownTimeInSec * 1000);
            // With COUNTDOWN_TIME_IN_SEC = 30, the bar's maximum is 30000 and it drains every 500
            // ms as progress follows the remaining milliseconds. When it runs out, the close
            // button is clicked, which refuses the offer.
            cdTimer = new CountDownTimer(countDownTimeInSec * 1000, 500) {
                @Override
                public void onTick(long millisUntilFinished) {
                    pbCancel.setProgress((int) millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    btnClose.performClick();
                }
            }.start();
        } else {
            pbCancel.setMax(1);
            pbCancel.setProgress(0);
        }
    }

    /**
     * Sets the visibility, text and size of each action button from the order's state and from
     * preferences. Every click handler is attached even when its button ends up hidden.
     */
    private void updateButtons() {
        btnTake.setOnClickListener(v -> onTakeButtonClick());
        // Taking directly is not offered once the driver is already taking part or the order is an
        // auction.
        if (mOrderInfo.IsTakingPart() || mOrderInfo.IsAuction()) {
            btnTake.setVisibility(View.GONE);
        } else {
            String percentageWithholding = mOrderInfo.getTakeWithholding();
            // When the withholding field is hidden, the button falls back to the generic take
            // label so the percentage is not shown.
            if (mOrderInfo.containsHideField(HideFields.PercentageWithholding))
                percentageWithholding = mContext.getString(R.string.TakeOrder);
            btnTake.setText(percentageWithholding);
            btnTake.setTextSize(ThemeSelector.getButtonTextSize());
            btnTake.setVisibility(View.VISIBLE);
        }

        btnRate.setOnClickListener(v -> onRateButtonClick());
        // The IGNORE_AUCTION preference wins over the order's state and hides the rate button in
        // every case.
        if (Prefs.getBool("IGNORE_AUCTION")){
            btnRate.setVisibility(View.GONE);
        } else if (mOrderInfo.isBourseOrder() || mOrderInfo.IsTakingPart() || mOrderInfo.IsAuction()) {
            btnRate.setText(TextUtils.isEmpty(mOrderInfo.StartAuctionWithholding) ? "" : mOrderInfo.StartAuctionWithholding);
            btnRate.setTextSize(ThemeSelector.getButtonTextSize());
            btnRate.setVisibility(View.VISIBLE);
        } else {
            btnRate.setVisibility(View.GONE);
        }

        btnGreenRate.setOnClickListener(v -> onGreenRateButtonClick());
        // The green-rate button needs a minimum allowed percent of at least 0, and it is never
        // shown for an auction.
        if (mOrderInfo.GetMinAllowedPercentForGreenOrder() > -1 && !mOrderInfo.IsAuction()) {
            btnGreenRate.setVisibility(View.VISIBLE);
            btnGreenRate.setTextSize(ThemeSelector.getButtonTextSize());
        } else {
            btnGreenRate.setVisibility(View.GONE);
        }

        btnClose.setOnClickListener(v -> onCloseButtonClick());
        btnClose.setTextSize(ThemeSelector.getButtonTextSize());

    }

    /**
     * Does nothing unless the form is still an offer. Otherwise it closes the last offer, refuses
     * the order, and adds it to BourseManager unless an order with that id is already held, which
     * avoids a duplicate.
     */
    private void dismissOrderOffer() {
        if (!mIsOffer) return;

        OrdersOfferManager.CloseLastOffer();
        SeDiDriverClient.Instance.refuseGeneralOrder(mOrderInfo.getOrderId());
        if (!BourseManager.getInstance().containsOrderById(mOrderInfo.getOrderId())){
            BourseManager.getInstance().addOrder(mOrderInfo, null);
        }
    }

    private void onCloseButtonClick() {
        dismissOrderOffer();
        dismiss();
    }

    private void onTakeButtonClick() {
        // A Rush order with approximate arrival time enabled skips the confirmation and asks for
        // the time of arrival instead. The flag is cleared before dismiss, so the order is not
        // refused.
        if (SeDiDriverClient.UseApproximateArrivalTime && mOrderInfo.getOrderType().equals(OrderType.Rush)){
            startMainActivity();
            SeDiDriverClient.Instance.setBonusToOrder(bonusToBalance);
            TimeFilingCarDialog timeFilingForm = new TimeFilingCarDialog(mContext, mOrderInfo);
            // The arrival-time dialog gets the same overlay window type, so it shows above other
            // apps just as this form does.
            if (isAlertDialog && timeFilingForm.getWindow() != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    timeFilingForm.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                } else {
                    timeFilingForm.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                }
            }
            timeFilingForm.show();
            // The arrival-time dialog goes on from here, so inProcess is set to true. The
            // confirmed path below sets it to false after the order is taken.
            OrdersOfferManager.inProcess = true;
            mIsOffer = false;
            dismiss();
        } else {
            // Everything in this listener runs only when the user confirms. Choosing No leaves
            // this form open.
            showConfirmationDialog(R.string.GetOrderMessage, (dialog, which) -> {
                startMainActivity();
                takeOrder();
                OrdersOfferManager.inProcess = false;
                mIsOffer = false;
                dismiss();
            });
        }
    }

    /**
     * Brings the main activity forward only while the application is paused.
     * FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a context that is not an
     * Activity.
     */
    private void startMainActivity(){
        if (Application.PAUSE_NOW)
            mContext.startActivity(new Intent(mContext, SeDiDriverClient.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Sends the bonus choice first, then takes the order through the external or general call
     * according to the order's kind.
     */
    private void takeOrder(){
        SeDiDriverClient.Instance.setBonusToOrder(bonusToBalance);
        if (mOrderInfo.isExternalOrder()) {
            SeDiDriverClient.Instance.takeExternalOrder(mOrderInfo.getOrderId(), mOrderInfo.getFullOrderId());
        } else {
            SeDiDriverClient.Instance.takeGeneralOrder(mOrderInfo.getOrderId());
        }
    }

    /**
     * mIsOffer is left as it is here, so dismiss goes through dismissOrderOffer with its current
     * value.
     */
    private void onGreenRateButtonClick() {
        OfferPercentForm form = new OfferPercentForm(mContext, mOrderInfo, null);
        form.show();
        dismiss();
    }

    private void onRateButtonClick() {
        // A bourse order that is not yet an auction needs a confirmation to start one. Any other
        // case opens the bet form directly and hands the order over without refusing it.
        if (mOrderInfo.GetBourseOrderType() == BourseOrderType.BourseOrder && !mOrderInfo.IsAuction()) {
            showConfirmationDialog(R.string.start_auction_query_message, (dialog, which) -> takeBourseOrder());
        } else {
            AuctionBetForm form = new AuctionBetForm(mContext, mOrderInfo);
            form.show();
            mIsOffer = false;
            dismiss();
        }
    }

    private void takeBourseOrder() {
        startMainActivity();
        SeDiDriverClient.Instance.takeBourseOrder(getContext(), mOrderInfo.getOrderId());
        mIsOffer = false;
        dismiss();
    }

    /**
     * Applies the theme's background, text size and colours. The order time is drawn 5 units
     * larger and both distances 2 units smaller than the base size.
     */
    private void updateColorAndSize() {
        llBackground.setBackgroundColor(ThemeSelector.getBackgroundColor());

        tvId.setTextSize(ThemeSelector.getTextSize());
        tvId.setTextColor(ThemeSelector.getTextColor());

        tvType.setTextSize(ThemeSelector.getTextSize());
        tvType.setTextColor(ThemeSelector.getTextColor());

        tvTime.setTextSize(ThemeSelector.getTextSize() + 5);
        tvTime.setTextColor(ThemeSelector.getTextColor());

        tvTimeToOrder.setTextSize(ThemeSelector.getTextSize());

        tvDistanceToOrder.setTextSize(ThemeSelector.getTextSize() - 2);

        tvDistanceByOrder.setTextSize(ThemeSelector.getTextSize() - 2);

        tvOwner.setTextSize(ThemeSelector.getTextSize());

        tvPaymentType.setTextSize(ThemeSelector.getTextSize());

        tvCost.setTextSize(ThemeSelector.getTextSize());

        tvSpecialServices.setTextSize(ThemeSelector.getTextSize());
    }

    private void updateAddressList() {
        // Each row is built fresh, with a null convertView, into the cleared container, so calling
        // this again does not duplicate rows.
        AddressAdapter addressAdapter = new AddressAdapter(mContext, getAddresses(), mOrderInfo.getOrderId(), mOrderInfo.getVoiceFiles());
        llAddress.removeAllViews();
        for (int i = 0; i < addressAdapter.getCount(); i++) {
            llAddress.addView(addressAdapter.getView(i, null, llAddress));
        }
    }

    private String getOrderType() {
        boolean isRush = mOrderInfo.getOrderType().equals(OrderType.Rush);
        return mContext.getString(isRush ? R.string.Rush : R.string.PremilinaryShort);
    }

    /**
     * Gives "Today HH:mm" for today's orders and "dd.MM.yyyy HH:mm" otherwise, and adds " Uhr"
     * when the language preference is German.
     */
    private String getOrderTime() {
        boolean isToday = DateHelper.isToday(mOrderInfo.GetOrderTime());

        String orderTime = mOrderInfo.GetOrderTime().toString("dd.MM.yyyy HH:mm");
        if (isToday) {
            orderTime = String.format("%1$s %2$s", mContext.getString(R.string.Today), mOrderInfo.GetOrderTime().toString("HH:mm"));
        }

        if (Prefs.getString("LANGUAGE").equals("de")) {
            orderTime += " Uhr";
        }
        return orderTime;
    }

    /**
     * Every close of an offer form that was not taken, bid on or removed, including the countdown
     * running out, passes through dismissOrderOffer first.
     */
    @Override
    public void dismiss() {
        // The refusal runs first while mIsOffer still reflects the form's state. The timers are
        // cancelled next, so no tick writes to views after unbind.
        dismissOrderOffer();
        if (cdTimer != null)
            cdTimer.cancel();
        if (cdtTimeToOrder != null)
            cdtTimeToOrder.cancel();
        if (mUnbinder != null) {
            mUnbinder.unbind();
            mUnbinder = null;
        }

        // Unregistering is wrapped so that any exception from it is only logged and the rest of
        // dismiss still runs.
        try {
            BroadcastReceiver broadcastReceiver = getReceiver();
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            LogUtil.log(e);
        }
        // super.dismiss runs only when the dialog is shown; the window-closing step is skipped
        // otherwise.
        if (isShowing())
            super.dismiss();

    }

    /**
     * Joins the tariff name and two more message fields, read by key, each followed by "; ". Empty
     * fields are skipped, and trim removes only the trailing space. For example, tariff "A" with
     * the last field "B" gives the tariff prefix, then "A; B;".
     */
    private String getComment() {
        String tariffInfo = Utils.getTextByKey(mOrderInfo.getOfferOrderMessage(), OrderFieldPosition.TariffName);
        String paymentsInfo = Utils.getTextByKey(mOrderInfo.getOfferOrderMessage(), 7);
        String spendingsInfo = Utils.getTextByKey(mOrderInfo.getOfferOrderMessage(), 13);

        String comment = "";
        if (!tariffInfo.isEmpty())
            comment += (mContext.getString(R.string.Tariff_) + tariffInfo + "; ");
        if (!paymentsInfo.isEmpty())
            comment += (paymentsInfo + "; ");
        if (!spendingsInfo.isEmpty())
            comment += (spendingsInfo + "; ");
        return comment.trim();
    }

    /**
     * Orders from the driver's group use a dedicated format string; all others get the "from"
     * label followed by the owner text.
     */
    private String getOwnerInfo() {
        String ownerInfo = Utils.getTextByKey(mOrderInfo.getOfferOrderMessage(), OrderFieldPosition.OrderOwner);
        if (mOrderInfo.isFromDriverGroup())
            return mContext.getString(R.string.order_from_your_group, ownerInfo);
        return String.format("%s %s", mContext.getString(R.string.OrderFrom_), ownerInfo);
    }

    /**
     * A cashless order's label is wrapped in a red font tag. From Android N on, the mode argument
     * is passed to Html.fromHtml; earlier versions use the one-argument form.
     */
    private Spanned getPaymentType() {
        boolean isCashless = mOrderInfo.IsCashlessOrder();
        int paymentTypeResId = isCashless ? R.string.NonCashShort : R.string.CashShort;
        String data = mContext.getString(paymentTypeResId);
        if (isCashless)
            data = String.format("<font color='#e57373'>%s</font>", data);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return Html.fromHtml(data, Html.FROM_HTML_MODE_LEGACY);
        return Html.fromHtml(data);
    }

    /**
     * A positive cost is shown in bold. A zero cost with a positive calculated cost is shown in
     * bold after the "from" label. The withholding text follows in parentheses when a cost
     * precedes it, or stands alone otherwise, unless its field is hidden.
     */
    private Spanned getCost() {
        String cost = "";

        if (mOrderInfo.getCost() > 0)
            cost += String.format(Locale.ENGLISH, "<strong>%s</strong>", Utils.toStringWithFormat(mOrderInfo.getCost()));

        if (mOrderInfo.getCost() == 0 && mOrderInfo.getCalculatedCost() > 0)
            cost += String.format(Locale.ENGLISH, getContext().getString(R.string.from) + "<strong> %s</strong>", Utils.toStringWithFormat(mOrderInfo.getCalculatedCost()));

        String percentageWithholding = mOrderInfo.getTakeWithholding();
        if (percentageWithholding.length() > 0 && !mOrderInfo.containsHideField(HideFields.PercentageWithholding))
            cost += String.format(!cost.isEmpty() ? "(%s)" : "%s", percentageWithholding);

        return Html.fromHtml(cost);
    }

    /**
     * The pickup address is always the first entry, even when empty. The route text is then split
     * on "->" into the later stops, in order.
     */
    private QueryList<String> getAddresses() {
        QueryList<String> addresses = new QueryList<>();
        addresses.add(Utils.getTextByKey(mOrderInfo.getOfferOrderMessage(), OrderFieldPosition.OrderAddress));
        String waypointsAddresses = Utils.getTextByKey(mOrderInfo.getOfferOrderMessage(), OrderFieldPosition.OrderRoute);
        if (!TextUtils.isEmpty(waypointsAddresses)) {
            try {
                addresses.addAll(Arrays.asList(waypointsAddresses.split("->")));
            } catch (Exception e) {
                LogUtil.log(e);
            }
        }
        return addresses;
    }

    /**
     * Stops the auto-close countdown and the removal receiver so that neither closes the form
     * while the user decides. The No button only closes the alert and leaves this form open.
     */
    private void showConfirmationDialog(int message, DialogInterface.OnClickListener yesListener) {
        if (cdTimer != null)
            cdTimer.cancel();
        try {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(getReceiver());
        } catch (Exception e) {
            LogUtil.log(e);
        }

        AlertDialog dialog = new AlertDialog.Builder(mContext, R.style.NoTitleDialog)
                .setMessage(message)
                .setPositiveButton(R.string.Yes, yesListener)
                .setNegativeButton(R.string.No, null)
                .create();

        // The alert copies the form's overlay window type so it is not hidden behind the form.
        if (isAlertDialog && dialog.getWindow() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            } else {
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
        }

        dialog.show();
    }

}
