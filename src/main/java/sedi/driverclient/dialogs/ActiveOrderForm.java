/*
 * Shows one order's details in a full-screen dialog and lets the driver act on it: start or
 * activate the order, confirm execution, call the customer, open navigation or the order menu. The
 * constructor binds the views, keeps the screen on, fills each section from the MobileOrderInfo it
 * was given, then registers three in-process broadcast receivers. A status-update broadcast
 * redraws the status button; an order-removed or order-closed broadcast dismisses the dialog. The
 * status button and its click handler choose the same branch from whether this order is
 * OrderManager's current order, its make-active flag and its WaitTaxi status. dismiss cancels the
 * countdown and unregisters the receivers, so closing should go through it.
 */
package sedi.driverclient.dialogs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

import ru.taxioptimal.driver.R;

import sedi.android.async.ProgressDialogHelper;
import sedi.android.consts.ClientStatus;
import sedi.android.consts.DriverStatus;
import sedi.android.fabrics.OrderLayoutContextMenuFabric;
import sedi.android.geo_location.LocationService;
import sedi.android.gps.MobileLocation;
import sedi.android.navigation.MapManager;
import sedi.android.net.remote_command.ServerProxy;
import sedi.android.net.transfer_object.MobileOrderInfo;
import sedi.android.net.transfer_object.OrderStatus;
import sedi.android.net.transfer_object.OrderType;
import sedi.android.objects.Driver;
import sedi.android.orders.OrderFieldPosition;
import sedi.android.orders.OrderManager;
import sedi.android.ui.MainViewManager;
import sedi.android.ui.MessageBox;
import sedi.android.ui.ThemeSelector;
import sedi.android.ui.ToastHelper;
import sedi.android.ui.UserChoiseListener;
import sedi.android.ui.adapters.AddressAdapter;
import sedi.android.utils.DateHelper;
import sedi.android.utils.DialContact;
import sedi.android.utils.GeoTools;
import sedi.android.utils.LogUtil;
import sedi.android.utils.PhoneDialer;
import sedi.android.utils.Units;
import sedi.android.utils.Utils;
import sedi.android.utils.linq.QueryList;
import sedi.configuration.Prefs;
import sedi.driverclient.DriverStatusForm;

/**
 * Works mostly from the orderInfo snapshot passed to the constructor; the status button and the
 * cost range read live data from OrderManager instead.
 */
public class ActiveOrderForm extends AppCompatDialog {

    private static final int LAYOUT = R.layout.dialog_active_order;
    @BindView(R.id.tvId) TextView tvId;
    @BindView(R.id.tvType) TextView tvType;
    @BindView(R.id.tvTime) TextView tvTime;
    @BindView(R.id.tvTimeToOrder) TextView tvTimeToOrder;
    @BindView(R.id.ivStatus) ImageView ivStatus;
    @BindView(R.id.tvStatus) TextView tvStatus;
    @BindView(R.id.tvComment) TextView tvComment;
    @BindView(R.id.tvPaymentType) TextView tvPaymentType;
    @BindView(R.id.tvCost) TextView tvCost;
    @BindView(R.id.llAddress) LinearLayout llAddress;
    @BindView(R.id.tvSpecialServices) TextView tvSpecialServices;
    @BindView(R.id.tvCustomerNames) TextView tvCustomerNames;
    @BindView(R.id.llSpecialServices) LinearLayout llSpecialServices;
    @BindView(R.id.llCustomerNames) LinearLayout llCustomerNames;
    @BindView(R.id.llInfo) LinearLayout llInfo;
    @BindView(R.id.llComment) LinearLayout llComment;
    @BindView(R.id.llBackground) LinearLayout llBackground;
    
    @BindView(R.id.tvDistanceToOrder) TextView tvDistanceToOrder;
    @BindView(R.id.tvDistanceByOrder) TextView tvDistanceByOrder;
    @BindView(R.id.btnMenuOrder) Button btnMenuOrder;

    @BindView(R.id.rlStatus) RelativeLayout rlStatus;
    @BindView(R.id.rlConfirmExecute) RelativeLayout rlConfirmExecute;
    /**
     * Created only when the order's start time is still ahead, so it can be null; dismiss cancels
     * it when present.
     */
    private CountDownTimer cdtTimeToOrder;
    private MobileOrderInfo orderInfo;
    /**
     * Lazily built by getAddresses and then reused, so the view list and the activation message
     * share one parse of the order text.
     */
    private QueryList<String> orderAddresses;
    /**
     * Written as a side effect of getDistanceToOrder and read by setDistanceToOrderVisibility, so
     * the distance must be computed before its visibility is set.
     */
    private double distanceToOrder;

    RadioGroup mRadioGroup;
    RadioButton mRadioButtonIncreaseSeDiValue;
    RadioButton mRadioButtonIncreaseBankValue;
    public static boolean bonusToBalance = true;
    /**
     * Always hidden by initViews; nothing in this dialog makes it visible again.
     */
    @BindView(R.id.view_group_bonus_information) LinearLayout llBonusInformationForm;

    /**
     * setContentView must run before ButterKnife.bind, which looks the views up in the inflated
     * layout, and orderInfo must be assigned before initViews reads it. Receivers are registered
     * last, so a broadcast cannot reach half-filled views.
     */
    public ActiveOrderForm(Context context, MobileOrderInfo orderInfo) {
        super(context, R.style.AppThemeNoActionBar);

        setContentView(LAYOUT);
        ButterKnife.bind(this);
        setKeepScreenOnFlag();

        this.orderInfo = orderInfo;
        initViews();
        registerBroadcastReceivers();
    }

    /**
     * The flag holds only while the dialog's window is shown; a null window just skips it.
     */
    private void setKeepScreenOnFlag() {
        if(getWindow() != null) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Uses LocalBroadcastManager, so only broadcasts sent inside this app process arrive. Each
     * receiver registered here is removed in unregisterReceiver, which dismiss calls.
     */
    private void registerBroadcastReceivers() {
        LocalBroadcastManager instanceCompat = LocalBroadcastManager.getInstance(this.getContext());
        IntentFilter intentFilter = new IntentFilter("UPDATE_STATUS_ACTION");
        instanceCompat.registerReceiver(statusChangeReceiver, intentFilter);

        IntentFilter removeOrderFilter = new IntentFilter(OrderManager.REMOVE_ORDER_ACTION);
        instanceCompat.registerReceiver(removeOrderReceiver, removeOrderFilter);

        IntentFilter closeOrderFilter = new IntentFilter(OrderLayoutContextMenuFabric.CLOSE_ORDER_ACTION);
        instanceCompat.registerReceiver(closeOrderReceiver, closeOrderFilter);

    }

    /**
     * Redraws only the status area; the other fields keep the values set when the dialog was
     * built.
     */
    private BroadcastReceiver statusChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            setStatusInButton();
        }
    };


    /**
     * Dismisses on any REMOVE_ORDER_ACTION broadcast; the intent is not checked for this dialog's
     * order id.
     */
    private BroadcastReceiver removeOrderReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            dismiss();
        }
    };

    /**
     * Like the remove receiver, this closes the dialog for any close-order broadcast, whichever
     * order it names.
     */
    private final BroadcastReceiver closeOrderReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            dismiss();
        }
    };

    /**
     * Fills every section once. The order is significant: cost text and its cashless colour and
     * icon are set, then replaced by a "cost - max" range when OrderManager's copy of the order
     * has OrderMaxCost above 0, and only then is the cost visibility taken from the final text
     * length. currentOrderInfo is null when OrderManager no longer holds the order, and the range
     * is then skipped.
     */
    private void initViews() {

        MobileOrderInfo currentOrderInfo = OrderManager.getInstance().getOrderById(orderInfo.getOrderId());

        // A future start gets a live countdown; a start that has already passed hides the
        // countdown row.
        if(nowIsBeforeStartTime()) {
            runTimerToOrder();
        }
        else
            hideTimerToOrder();

        tvId.setText(getOrderId());
        tvType.setText(getOrderType());
        tvTime.setText(getOrderTime());
        tvComment.setText(getComment());
        llComment.setVisibility(getCommentVisibility());
        tvPaymentType.setText(getPaymentType());
        tvCost.setText(getCost());
        if(orderInfo.isCashlessOrder()){          tvCost.setTextColor(Color.parseColor("#e57373"));
            tvCost.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_creditcards, 0, 0 ,0);
        }
        else
            tvCost.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.coins, 0, 0 ,0);
        // Example: OrderCost 300 and OrderMaxCost 450 show the two formatted values joined by " -
        // ".
        if (currentOrderInfo != null && currentOrderInfo.OrderMaxCost > 0) {
            tvCost.setText(Utils.toStringWithFormat(currentOrderInfo.OrderCost) + " - " + Utils.toStringWithFormat(currentOrderInfo.OrderMaxCost));
        }
        llBonusInformationForm.setVisibility(View.GONE);

        tvCost.setVisibility(getCostVisibility());
        setDistanceInView();
        setAddressesInView();
        setStatusInButton();
        setSpecialServices();
        setCustomerNames();
        updateColorAndSize();
    }

    /**
     * An empty name list hides the whole row, label included, rather than leaving a blank value.
     */
    private void setCustomerNames() {
        String customerNames = getCustomerNames();
        if(customerNames.isEmpty())
            llCustomerNames.setVisibility(View.GONE);
        else
            tvCustomerNames.setText(customerNames);
    }

    /**
     * Hides the whole special-services row when no service is checked; otherwise lists the checked
     * ones.
     */
    private void setSpecialServices() {
        String specialServices = getSpecialServices();
        if(specialServices.isEmpty())
            llSpecialServices.setVisibility(View.GONE);
        else
            tvSpecialServices.setText(specialServices);

        }

    /**
     * Each text setter runs before its visibility setter; the to-order visibility depends on the
     * field that setDistanceToOrder updates.
     */
    private void setDistanceInView() {
        setDistanceByOrder();
        setDistanceByOrderVisibility();
        setDistanceToOrder();
        setDistanceToOrderVisibility();
    }

    /**
     * Text is set only for a positive distance; otherwise the view is left as laid out and the
     * visibility step hides it.
     */
    private void setDistanceToOrder() {
        double distanceToOrder = getDistanceToOrder();

        if(distanceToOrder > 0) {
            String text = getContext().getString(R.string.distance_to_order_format, getFormattedDistance(distanceToOrder));
            tvDistanceToOrder.setText(text);
        }
    }

    /**
     * Straight-line distance in kilometres from the first route point to the device's current
     * location. An invalid location returns 0 without touching the cached field. Expects the route
     * to have at least one point.
     */
    private double getDistanceToOrder() {
        MobileLocation location = getCurrentLocation();
        if(!location.isValidLocation())
            return 0;

        distanceToOrder = GeoTools.calculateDistance(orderInfo.GetRoute()[0], location.getLatLong(), Units.Kilometers);

        return distanceToOrder;
    }

    private MobileLocation getCurrentLocation() {
        return LocationService.me().getLocation();
    }

    /**
     * Reads the cached field rather than recomputing, so it reflects the last valid location fix.
     */
    private void setDistanceToOrderVisibility() {
        int visibility = distanceToOrder > 0d ? View.VISIBLE : View.GONE;
        tvDistanceToOrder.setVisibility(visibility);
    }

    /**
     * Zero or negative order distance hides the row.
     */
    private void setDistanceByOrderVisibility() {
        boolean hasDistance = orderInfo.getDistance() > 0d;
        int visibility = hasDistance ? View.VISIBLE : View.GONE;
        tvDistanceByOrder.setVisibility(visibility);
    }

    private void setDistanceByOrder() {
        double distance = orderInfo.getDistance();
        if(distance > 0) {
            String text = getContext().getString(R.string.distance_by_order_format, getFormattedDistance(distance));
            tvDistanceByOrder.setText(text);
        }
    }

    /**
     * Above 1 km whole kilometres are shown, otherwise one decimal: 12.46 gives "12", 0.84 gives
     * "0.8", 1.0 gives "1.0". Locale.ENGLISH keeps the decimal point a dot whatever the device
     * locale.
     */
    private String getFormattedDistance(double distance) {
        String formatString = distance > 1 ? "%.0f" : "%.1f";
        return String.format(Locale.ENGLISH, formatString, distance);
    }

    /**
     * INVISIBLE, not GONE, so an empty cost still keeps its space in the layout.
     */
    private int getCostVisibility() {
        return tvCost.getText().length() > 0 ? View.VISIBLE : View.INVISIBLE;
    }

    private String getOrderId() {
        return "№:" + orderInfo.getOrderId();
    }

    /**
     * Three cases. If this order is the current one, the driver's live status is shown. Otherwise
     * the status area is hidden when the order cannot be made active; a WaitTaxi order shows a
     * start button, and any other status shows the stopped state. The confirm-execute row follows
     * its own flag in every case.
     */
    private void setStatusInButton() {

        if(!isActiveOrder()) {
            if (!orderInfo.isMakeActive())
                rlStatus.setVisibility(View.GONE);
            else {
                if(orderInfo.Status == OrderStatus.WaitTaxi)
                    setStartButtonStatus();
                else
                    setPauseButtonStatus();
                }
            }
        else
            setDriverStatus();

        rlConfirmExecute.setVisibility(orderInfo.isMakeConfirmExecute() ? View.VISIBLE : View.GONE);
    }

    /**
     * The status text depends on whether the driver is an evacuator type, so the same status can
     * read differently for different drivers.
     */
    private void setDriverStatus() {
        ClientStatus status = OrderManager.getInstance().getCurrentStatus();
        tvStatus.setText(DriverStatus.toString(status, Driver.me().isEvacuatorType()));
        ivStatus.setImageDrawable(getStatusDrawable(status));
        rlStatus.setVisibility(View.VISIBLE);
    }

    /**
     * Passing null selects the unknown-status icon from getStatusDrawable.
     */
    private void setPauseButtonStatus() {
        ivStatus.setImageDrawable(getStatusDrawable(null));
        tvStatus.setText(getContext().getString(R.string.stopped));
    }

    @OnClick(R.id.btnClose)
    public void onCloseBtnClick() {
        dismiss();
    }

    @OnClick(R.id.btnOpenMap)
    public void onOpenMapBtnClick() {
        MapManager.getInstance().runOrderNavigation(getContext(), orderInfo.getOrderId());
    }

    @OnClick(R.id.btnDial)
    public void onDialBtnClick() {
        showDialContactForm();
    }

    /**
     * Mirrors the branches of setStatusInButton: the current order opens the driver status form, a
     * WaitTaxi order asks to set it in way, and anything else asks to make it the active order.
     */
    @OnClick(R.id.btnStatus)
    public void onStatusBtnClick() {

        if(isActiveOrder())
            showStatusForm();
        else if(orderInfo.Status == OrderStatus.WaitTaxi)
            showSetStatusInWayOrderDialog();
        else
            showActivateOrderDialog();
    }

    /**
     * Asks for confirmation with Yes/No labels. On Yes a progress indicator is shown and
     * ConfirmOrderInWay is sent; the callback hides the progress and reports any error through
     * ToastHelper. Cancel just closes the prompt.
     */
    @OnClick(R.id.btnConfirmExecute)
    public void onConfirmBtnClick() {
        MessageBox.show(
                getContext().getString(R.string.msg_ConfirmExecuteQuestion, orderInfo.getOrderId()),
                getContext().getString(R.string.confirmation),

                new UserChoiseListener() {
                    @Override
                    public void OnOkClick() {
                        ProgressDialogHelper.show(getContext(), R.string.SendQuery);
                        ServerProxy.GetInstance().ConfirmOrderInWay(
                                orderInfo.getOrderId(),
                                (error, result) -> {
                                    ProgressDialogHelper.hide();
                                    if(error != null)
                                        ToastHelper.showError(244, error);
                                });
                        super.OnOkClick();
                    }

                    @Override
                    public void onCancelClick() {
                        super.onCancelClick();
                    }
                },
                true,
                new int[]{ R.string.Yes, R.string.No }
         );
    }

    /**
     * Shown only when this order is not the current one, can be made active and is waiting for the
     * taxi.
     */
    private void setStartButtonStatus() {
        ivStatus.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_play_circle));
        tvStatus.setText(getContext().getString(R.string.beginExecution));
    }

    /**
     * A null status means no known driver status and maps to the unknown icon; every other status
     * uses DriverStatus's image.
     */
    private Drawable getStatusDrawable(ClientStatus status) {
        if(status == null)
            return ContextCompat.getDrawable(getContext(), R.drawable.driverstatusunknown);

        return DriverStatus.getStatusImage(status);
    }

    /**
     * Compares this order's id with the id OrderManager currently holds as active.
     */
    private boolean isActiveOrder() {
        return OrderManager.getInstance().getCurrentOrderId() == orderInfo.getOrderId();
    }

    /**
     * GONE removes the comment row entirely when getComment produced no text.
     */
    private int getCommentVisibility() {
        return tvComment.getText().length() > 0 ? View.VISIBLE : View.GONE;
    }

    private void hideTimerToOrder() {
        tvTimeToOrder.setVisibility(View.GONE);
    }

    /**
     * Both times are turned into local date-times and back, so wall-clock values are compared in
     * the default zone. Example: a start of 14:30 and a current time of 14:00 give 1,800,000 ms,
     * which is positive, so the countdown runs.
     */
    private boolean nowIsBeforeStartTime() {
        DateTime startTime = orderInfo.getStartTime().toLocalDateTime().toDateTime();
        long msTime = startTime.getMillis() - DateTime.now().toLocalDateTime().toDateTime().getMillis();
        return msTime > 0;
    }

    /**
     * Counts down the time left to the start and redraws once a minute. Example: 90,061,000 ms
     * gives days 1, hours 25 % 24 = 1 and minutes 1501 % 60 = 1, so the with-day format is used.
     * onFinish is empty, so the last tick's text stays on screen.
     */
    private void runTimerToOrder() {
        DateTime startTime = orderInfo.getStartTime().toLocalDateTime().toDateTime();
        long msTime = startTime.getMillis() - DateTime.now().toLocalDateTime().toDateTime().getMillis();

        cdtTimeToOrder = new CountDownTimer(Math.abs(msTime), 60000)
        {
            public void onTick(long timeMillis)
            {
                long minutes = timeMillis / (60 * 1000) % 60;
                long hours = timeMillis / (60 * 60 * 1000) % 24;
                long days = timeMillis / (24 * 60 * 60 * 1000);

                String text;
                if(days > 0)
                    text = getContext().getString(R.string.order_time_left_with_day_format, days, hours, minutes);
                else
                    text = getContext().getString(R.string.order_time_left_format, hours, minutes);

                tvTimeToOrder.setText(text);
            }

            public void onFinish() {}
        }

        .start();
    }

    /**
     * Applies the theme's background, text size and colour; the order time is drawn 5 units larger
     * than the rest to stand out.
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
        tvComment.setTextSize(ThemeSelector.getTextSize());
        tvPaymentType.setTextSize(ThemeSelector.getTextSize());
        tvCost.setTextSize(ThemeSelector.getTextSize());

        tvSpecialServices.setTextSize(ThemeSelector.getTextSize());
        tvCustomerNames.setTextSize(ThemeSelector.getTextSize());
    }

    /**
     * Inflates each adapter row straight into the LinearLayout instead of using a ListView.
     * removeAllViews comes first so a second call does not duplicate rows, and each row gets a
     * null convertView, so none are reused.
     */
    private void setAddressesInView() {

        AddressAdapter adapter = new AddressAdapter(getContext(), getAddresses(),  orderInfo.OrderId, orderInfo.getVoiceFiles());
        llAddress.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            llAddress.addView(adapter.getView(i, null, llAddress));
        }
    }

    /**
     * Any type other than Rush is labelled as preliminary.
     */
    private String getOrderType() {
        
        boolean rushOrder = orderInfo.getType().equals(OrderType.Rush);
        return getContext().getString(rushOrder ? R.string.Rush : R.string.PremilinaryShort);
    }

    /**
     * A start today shows the localized "Today" word plus HH:mm; any other day shows the full
     * dd.MM.yyyy HH:mm. Example: today at 09:05 gives "<Today> 09:05". When the saved language is
     * "de", " Uhr" is appended to either form.
     */
    private String getOrderTime() {
        String orderTemplate = "dd.MM.yyyy HH:mm";
        DateTime startTime = orderInfo.getStartTime();
        boolean isToday = DateHelper.isToday(startTime);
        String dateString = startTime.toString(orderTemplate);

        if(isToday)
            dateString = String.format("%1$s %2$s", getContext().getString(R.string.Today), startTime.toString("HH:mm"));

        if(isDeutschLocale())
            dateString = dateString.concat(" Uhr");

        return dateString;

    }

    private boolean isDeutschLocale() {
        return Prefs.getString("LANGUAGE").equals("de");
    }

    /**
     * Can run more than once, from the close button and from either receiver. The timer is
     * cancelled first so onTick stops touching views, super.dismiss runs only while showing, and
     * the receivers are removed each time.
     */
    @Override
    public void dismiss() {
        if(cdtTimeToOrder != null)
            cdtTimeToOrder.cancel();

        if(isShowing())
            super.dismiss();

        unregisterReceiver();
    }

    /**
     * Any exception thrown while unregistering is ignored so dismiss always completes.
     */
    private void unregisterReceiver() {
        try {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(statusChangeReceiver);
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(removeOrderReceiver);
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(closeOrderReceiver);
        }
        catch(Exception ex) {
            //ignore
        }
    }

    /**
     * Joins the customer phone, tariff name and the order-text fields at keys 7 and 13, each
     * followed by "; ", skipping empty ones; trim drops the trailing space. Example: phone "123"
     * and notes "ring" give "<CustomerPhone>: 123; ring;".
     */
    private String getComment() {

        String customerPhone = Utils.getTextByKey(orderInfo.GetOrderText(), OrderFieldPosition.CustomerPhone);
        String tariff = Utils.getTextByKey(orderInfo.GetOrderText(), OrderFieldPosition.TariffName);
        String services = Utils.getTextByKey(orderInfo.GetOrderText(), 7);
        String notes = Utils.getTextByKey(orderInfo.GetOrderText(), 13);
        String comment = "";

        if(!customerPhone.isEmpty())
            comment += String.format("%s: %s; ", getContext().getString(R.string.CustomerPhone), customerPhone);

        if(!tariff.isEmpty())
            comment += getContext().getString(R.string.Tariff_) + tariff + "; ";

        if(!services.isEmpty())
            comment += services + "; ";

        if(!notes.isEmpty())
            comment += notes + "; ";

        return comment.trim();
    }

    /**
     * Cashless payments are wrapped in the same red used for the cost text. API 24 and above use
     * the flags overload of Html.fromHtml; older devices fall back to the one-argument form.
     */
    private Spanned getPaymentType() {
        int resId = orderInfo.isCashlessOrder() ? R.string.NonCashShort : R.string.CashShort;
        String string = getContext().getString(resId);
        if(orderInfo.isCashlessOrder())
            string = String.format("<font color='#e57373'>%s</font>", string);

        if(Build.VERSION.SDK_INT >= 24)
            return Html.fromHtml(string , Html.FROM_HTML_MODE_LEGACY);

        return Html.fromHtml(string );
    }

    /**
     * A positive cost is shown in bold. A zero cost with a positive calculated cost shows the
     * localized "from" prefix before it. A negative cost gets neither. The order message from key
     * 9 is then added, in parentheses when a cost is already present. Example: cost 0, calculated
     * 250 and message "x" give from 250(x).
     */
    private Spanned getCost() {

        String cost = "";

        if(orderInfo.getCost() > 0)
            cost += String.format(Locale.ENGLISH, "<strong>%s</strong>", Utils.toStringWithFormat(orderInfo.getCost()));

        if(orderInfo.getCost() == 0 && orderInfo.getCalculatedCost() > 0)
            cost += String.format(Locale.ENGLISH, getContext().getString(R.string.from) + "<strong> %s</strong>", Utils.toStringWithFormat(orderInfo.getCalculatedCost()));

        String orderMessage = Utils.getTextByKey(orderInfo.GetOrderText(), 9);

        if(orderMessage.length() > 0) {
            if(!cost.isEmpty())
                cost += String.format("(%s)", orderMessage);
            else
                cost += String.format("%s", orderMessage);
        }

        return Html.fromHtml(cost );
    }

    /**
     * The pickup address comes first, then each route stop split on "->". Example: address "A" and
     * route "B->C" give [A, B, C]. An empty route leaves just the pickup entry, and any parsing
     * exception is logged while the list built so far is kept.
     */
    private QueryList<String> getAddresses() {
        if(orderAddresses == null) {
            orderAddresses = new QueryList<>();
            orderAddresses.add(Utils.getTextByKey(orderInfo.GetOrderText(), OrderFieldPosition.OrderAddress));

            String routeString = Utils.getTextByKey(orderInfo.GetOrderText(), OrderFieldPosition.OrderRoute);
            if(!TextUtils.isEmpty(routeString)){
                try{
                    String[] routes = routeString.split("->");
                    orderAddresses.addAll(Arrays.asList(routes));
                }
                catch(Exception ex) {
                    LogUtil.log(ex);
                }
            }

        }

        return orderAddresses;
    }

    /**
     * Each checked service goes on its own line as an emoji, a space and its name; unchecked
     * services and a null or empty array add nothing.
     */
    private String getSpecialServices() {
        StringBuilder result = new StringBuilder();
        if (orderInfo.SpecialServices != null && orderInfo.SpecialServices.length > 0) {
            for (int i = 0; i < orderInfo.SpecialServices.length; i++) {
                if (orderInfo.SpecialServices[i].Checked) {
                    if (result.length() > 0) {
                        result.append("\n");
                    }
                    result.append(Utils.getEmojiForSpecialService(orderInfo.SpecialServices[i].ServiceName));
                    result.append(" ");
                    result.append(orderInfo.SpecialServices[i].Name);
                }
            }
        }
        return result.toString();
    }

    /**
     * Names are joined by a bare comma with no space; a null or empty array yields an empty
     * string, which hides the row.
     */
    private String getCustomerNames() {
        StringBuilder result = new StringBuilder();
        if (orderInfo.CustomerNamesAndPhones != null && orderInfo.CustomerNamesAndPhones.length > 0) {
            for (int i = 0; i < orderInfo.CustomerNamesAndPhones.length; i++) {
                if (result.length() > 0) {
                    result.append(',');
                }
                result.append(orderInfo.CustomerNamesAndPhones[i].CustomerName);
            }
        }
        return result.toString();
    }

    private boolean currentOrderIsActive() {
        return (orderInfo != null && orderInfo.getOrderId() == OrderManager.getInstance().getCurrentOrderId());
    }

    /**
     * A single contact is dialled at once. Any other count, including none, opens a picker that
     * dials the chosen contact and closes itself, with only a Close button when the list is empty.
     */
    private void showDialContactForm() {
        List<DialContact> phones = orderInfo.getPhones(getContext());

        if(phones.size() == 1) {
            PhoneDialer.GetInstance().callToOrderByType(getContext(), phones.get(0), orderInfo);
        }
        else {
            final ArrayAdapter<DialContact> adapter = new ArrayAdapter<>(getContext(), R.layout.list_view_item_like_button, phones);
            new AlertDialog.Builder(getContext())
                    .setAdapter(adapter, (dialog, which) -> {
                        DialContact item = adapter.getItem(which);
                        PhoneDialer.GetInstance().callToOrderByType(getContext(), item, orderInfo);
                        dialog.dismiss();
                    })
                    .setPositiveButton(R.string.Close, null)
                    .create()
                    .show();
        }

    }

    /**
     * Opens the driver status form on top of this dialog, which stays open underneath.
     */
    private void showStatusForm() {
        new DriverStatusForm(getContext()).show();
    }

    /**
     * Asks for confirmation first; on Yes, sets the order status to InWay on the server. No is a
     * no-op.
     */
    private void showSetStatusInWayOrderDialog(){
        new AlertDialog.Builder(getContext())
                .setMessage(getContext().getString(R.string.msg_ConfirmExecuteQuestion, orderInfo.getOrderId()))
                .setPositiveButton(R.string.Yes, (dialog, which) ->{
                    try {
                        ProgressDialogHelper.show(getContext(), R.string.SendQuery);
                        // The progress indicator is hidden in the callback, or in the catch
                        // when the request could not be sent.
                        ServerProxy.GetInstance().SetOrderStatus(orderInfo.getOrderId(), OrderStatus.InWay, (error, result) -> {
                            ProgressDialogHelper.hide();
                            if(error != null)
                                ToastHelper.showError(589, error);
                        });
                    } catch (Exception e) {
                        LogUtil.log(e);
                        ProgressDialogHelper.hide();
                        Toast.makeText(getContext(), e.toString(), Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton(R.string.No, null)
                .create()
                .show();
    }

    /**
     * Sends the activation request without a progress indicator or result callback; an exception
     * from sending is logged and shown as a long toast.
     */
    private void showActivateOrderDialog(){
        String message = generateActivateMessage();

        new AlertDialog.Builder(getContext())
                .setMessage(message)
                .setPositiveButton(R.string.Yes, (dialog, which) ->{
                    try {
                        ServerProxy.GetInstance().SetActiveOrderId(orderInfo.getOrderId());
                    } catch (Exception e) {
                        LogUtil.log(e);
                        Toast.makeText(getContext(), e.toString(), Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton(R.string.No, null)
                .create()
                .show();
    }

    /**
     * The first address is wrapped in parentheses only when it is non-empty, for example "(Main St
     * 5)"; an empty address goes into the format as is.
     */
    private String generateActivateMessage() {
        String message;
        String address = getFirstAddress();

        if(!TextUtils.isEmpty(address))
            address = "(" + address + ")";

        message = getContext().getString(R.string.activate_order_query_format, orderInfo.getOrderId(), address);

        return message;
    }

    /**
     * Reads the first entry of the cached address list, which getAddresses fills on first use.
     */
    private String getFirstAddress() {
        return getAddresses().tryGet(0);
    }

    /**
     * The order's menu is opened by MainViewManager by order id; this dialog stays open while it
     * is shown.
     */
    @OnClick(R.id.btnMenuOrder)
    public void onBtnMenuOrderClick() {
        MainViewManager.GetInstance().ShowOrderMenu(orderInfo.getOrderId());
    }
}
