/*
 * Shows the driver the final fare of the current order, lets them edit it within the order's
 * cost-change permission, and submits the order's completion. onViewCreated runs init to find and
 * wire the views, then setData to fill the cost field, then updateMessage to build the info
 * banner. Pressing pay checks the entered amount, may ask the driver to confirm an unusually large
 * value, and then completeOrder picks a reason for any change, builds the travel details and
 * passes everything to OrderManager. The driver's bonus destination choice lives in a private
 * shared preference: init reads it, and saveChangeResult and completeOrder write it.
 */
package sedi.driverclient.activities.order_payment_activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.joda.time.DateTime;

import ru.taxioptimal.driver.R;

import sedi.android.Application;
import sedi.android.fabrics.BuildTypes;
import sedi.android.net.transfer_object.MobileOrderInfo;
import sedi.android.net.transfer_object.PaymentManner;
import sedi.android.net.transfer_object.ReasonChangeCost;
import sedi.android.orders.CostChangePermission;
import sedi.android.orders.OrderManager;
import sedi.android.taximeter.v2.TaximeterService2;
import sedi.android.timer_tasks.ExecutingOrder;
import sedi.android.ui.AlertMessage;
import sedi.android.ui.MessageBox;
import sedi.android.ui.ToastHelper;
import sedi.android.ui.UserChoiseListener;
import sedi.android.utils.LogUtil;
import sedi.android.utils.Utils;
import sedi.configuration.Prefs;

public class OrderCostFragment extends Fragment {

    private static final String COST = "COST";
    private static final String ALL_CLIENT_BONUS = "BONUS";
    private static final String PAYMENT_MANNER =  "PAYMENT_MANNER";

    /**
     * Baseline fare from the arguments. The pay handler compares the entered cost with it for the
     * permission and sanity checks, and completeOrder compares against it to detect a driver edit.
     */
    private double mOriginalCost;
    /**
     * Total bonus the client holds; init subtracts the order's available bonus from it to show
     * what remains.
     */
    private double mAllClientBonus;
    private PaymentManner mPaymentManner;
    private EditText etCost;
    private TextView tvMessage;
    private TextView etCurrency;
    LinearLayout llCashlessInformationForm;
    LinearLayout llBonusInformationForm;

    RadioGroup mRadioGroup;
    RadioButton mRadioButtonIncreaseSeDiValue;
    RadioButton mRadioButtonIncreaseBankValue;
    private TextView tvWillTaken;
    /**
     * True when the driver picked the rbIncreaseBankAcount option and false for
     * rbIncreaseSeDiBalance; init restores it from preferences and each click saves it straight
     * back.
     */
    public boolean bonusToBalance = false;
    private TextView tvResultInfo;
    private LinearLayout llResultInfo;

    private Button btnDetail;
    private View mView;
    private MobileOrderInfo mOrder;
    private String mCurrency;
    /**
     * Because the field is static, the value set in onCreate stays for every later instance in the
     * same process.
     */
    private static int MAX_COST = 30000;// lowered to 250 for LiveTaxi in onCreate

    private final EventHandler eventHandler = new EventHandler();

    /**
     * The payment manner is stored by enum name, so paymentManner must be non-null here, and
     * onCreate parses it back with valueOf.
     */
    public static Fragment newInstance(double cost, double bonus, PaymentManner paymentManner){
        OrderCostFragment fragment = new OrderCostFragment();

        Bundle args = new Bundle();
        args.putDouble(COST, cost);
        args.putDouble(ALL_CLIENT_BONUS, bonus);
        args.putString(PAYMENT_MANNER, paymentManner.name());
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mAllClientBonus =  getArguments().getDouble(ALL_CLIENT_BONUS,0);
            // Passing the cost through the display formatter and parsing it back gives the
            // baseline the same precision as the text the driver sees.
            mOriginalCost = Double.parseDouble(Utils.toStringWithFormat(getArguments().getDouble(COST, 0)));
            // Falls back to Cash when the argument is absent.
            mPaymentManner = PaymentManner.valueOf( getArguments().getString(PAYMENT_MANNER, PaymentManner.Cash.name()));
        }
        MAX_COST = (Application.isBuildType(BuildTypes.LiveTaxi))? 250:MAX_COST;
        // The current order is read once. init, setData, updateMessage and completeOrder all
        // dereference it, so an order must be in progress when this fragment is created.
        mOrder = OrderManager.getInstance().getCurrentOrder();
        mCurrency = Prefs.getString("CURRENCY");
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBar actionBar = ((OrderCompleteActivity) getActivity()).getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(R.string.CompleteOrder);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps the fragment instance, and with it the fields read in onCreate, across
        // configuration changes.
        setRetainInstance(true);
        return inflater.inflate(R.layout.fragment_order_cost, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mView = view;
        // The order matters: init assigns etCost, tvMessage and btnDetail, which setData and
        // updateMessage then use.
        init();
        setData();
        updateMessage();
    }

    private void init(){
        etCost = (EditText)mView.findViewById(R.id.etCost);
        tvMessage = (TextView)mView.findViewById(R.id.tvMessage);
        etCurrency = (TextView)mView.findViewById(R.id.etCurrency);
        if(Application.isBuildType(BuildTypes.LiveTaxi)){
            etCurrency.setVisibility(View.VISIBLE);
        }else{
            etCurrency.setVisibility(View.GONE);
        }

        // Restores the last saved bonus choice and defaults to false when nothing is stored yet.
        bonusToBalance = getActivity().getSharedPreferences("KEY_BONUS_USER_CHOISED", Context.MODE_PRIVATE)
                     .getBoolean("KEY_BONUS_USER_CHOISED", false);

        // Splits the fare only when there is a surcharge and the order itself is not cashless. For
        // example, cost 500 with surcharge 50 shows 450 to take from the client and 50 from the
        // company.
        if(mOrder.getCashlessSurcharge() > 0 && !mOrder.isCashlessOrder()) {
            llCashlessInformationForm = (LinearLayout) mView.findViewById(R.id.ll_view_cashless_info);
            llCashlessInformationForm.setVisibility(View.VISIBLE);

            final String currency = Prefs.getString("CURRENCY");
            double mSumFromClientWithCashless = mOrder.getCost();
            double mSumFromSeDiAuto = mOrder.getCashlessSurcharge();
            double mSumFromClient = mSumFromClientWithCashless - mSumFromSeDiAuto;
            ((TextView) llCashlessInformationForm.findViewById(R.id.tv_cashless_take_from_client))
                    .setText(Utils.toStringWithFormat(mSumFromClient) + currency);
            ((TextView) llCashlessInformationForm.findViewById(R.id.tv_cashless_from_company))
                    .setText(Utils.toStringWithFormat(mSumFromSeDiAuto) + currency);

        }   else {
            llCashlessInformationForm = (LinearLayout) mView.findViewById(R.id.ll_view_cashless_info);
            llCashlessInformationForm.setVisibility(View.GONE);
        }

        // The bonus panel is built only for the LiveTaxi build when the order has bonus to spend.
        // Otherwise the radio and result views stay unassigned and the click listeners below are
        // never attached.
        if(mOrder.getAvailableBonus() > 0 && Application.isBuildType(BuildTypes.LiveTaxi)){
            llBonusInformationForm = (LinearLayout) mView.findViewById(R.id.view_group_bonus_information);
            llBonusInformationForm.setVisibility(View.VISIBLE);

            mRadioGroup = mView.findViewById(R.id.radioGroup);
            mRadioButtonIncreaseBankValue = mView.findViewById(R.id.rbIncreaseBankAcount);
            mRadioButtonIncreaseSeDiValue = mView.findViewById(R.id.rbIncreaseSeDiBalance);

            // The checked button mirrors the stored flag: true checks the bank-account option.
            if (bonusToBalance) {
                mRadioButtonIncreaseBankValue.setChecked(true);
            } else {
                mRadioButtonIncreaseSeDiValue.setChecked(true);
            }

            String resultInfoSeDiBalance = String.format(getContext()
                            .getString(R.string.increase_my_bank_account),
                    mOrder.getAvailableBonus());
            mRadioButtonIncreaseBankValue.setText(resultInfoSeDiBalance);

            String resultInfoBankBalance = String.format(getContext()
                            .getString(R.string.increase_my_balance),
                    mOrder.getBonusToBalance());
            mRadioButtonIncreaseSeDiValue.setText(resultInfoBankBalance);

            // Each click updates the flag and saves it at once, so the choice is kept even if the
            // order is never completed.
            mRadioButtonIncreaseBankValue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bonusToBalance = true;
                    saveChangeResult();
                }
            });

            mRadioButtonIncreaseSeDiValue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bonusToBalance = false;
                    saveChangeResult();
                }
            });

            llResultInfo = (LinearLayout) mView.findViewById(R.id.ll_result_info);
            llResultInfo.setVisibility(View.VISIBLE);

            tvWillTaken = (TextView)mView.findViewById(R.id.tv_will_taken);
            String infoResult = String.format(getContext().getString(R.string.will_taken_by_bonuses),
                    mOrder.getAvailableBonus());
            tvWillTaken.setText(infoResult);

            tvResultInfo = (TextView)mView.findViewById(R.id.tv_result_info);
            // The remainder is clamped at zero. With all bonus 100 and available 150 it shows 0,
            // and with 300 and 150 it shows 150.
            double residualAmount = mAllClientBonus - mOrder.getAvailableBonus();
            if((mAllClientBonus - mOrder.getAvailableBonus()) < 0){
                tvResultInfo.setText(String.format(getContext().getString(R.string.Result_text), 0f));
            } else {
                tvResultInfo.setText(String.format(getContext().getString(R.string.Result_text), residualAmount));
            }
        }

        // Both buttons share one handler, which branches on the view id.
        mView.findViewById(R.id.btnPay).setOnClickListener(eventHandler);
        btnDetail = (Button) mView.findViewById(R.id.btnDetail);
        btnDetail.setOnClickListener(eventHandler);
    }

    private void saveChangeResult() {
        getActivity().getSharedPreferences("KEY_BONUS_USER_CHOISED", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("KEY_BONUS_USER_CHOISED", bonusToBalance)
                .apply();
    }

    private void setData(){
        // The field starts from the baseline, is replaced by the taximeter's difference sum for
        // the LiveTaxi build, and then has waiting charges added. For example, baseline 400 with
        // waiting 60 shows 460 outside LiveTaxi.
        double cost = mOriginalCost;

        if (isTaxiLiveApp())
            cost = TaximeterService2.getDifferenceLastSum(mOriginalCost);

        if(ExecutingOrder.Instance != null)
            cost = cost + ExecutingOrder.Instance.GetWaitingTotalCost();

        etCost.setText(Utils.toStringWithFormat(cost));

        // Deny locks the field. Any other permission selects the whole text on focus so that
        // typing replaces it.
        if(mOrder.CostChangePermission == CostChangePermission.Deny)
            etCost.setEnabled(false);
        else
            etCost.setSelectAllOnFocus(true);

        // The Detail button appears only when the taximeter has travel details to show.
        btnDetail.setVisibility(TextUtils.isEmpty(TaximeterService2.GetTravelDetails(getActivity())) ? View.GONE : View.VISIBLE);
    }

    private void updateMessage(){

        // The cost is cast to int before the coupon is subtracted, and the total shown is floored
        // at zero. For example, 350.7 with a coupon of 100 shows 250, and a coupon of 400 shows 0.
        if(mOrder.getCouponDiscount() > 0) {
            final int totalCost = (int) mOriginalCost - mOrder.getCouponDiscount();
            String msg = String.format(Application.getInstance().getString(R.string.OrderCostFormat), mOriginalCost, mOrder.getCouponDiscount(),  Math.max(totalCost, 0));
            tvMessage.setText(msg);
            tvMessage.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.red));
            tvMessage.setTextColor(ContextCompat.getColor(getContext(),R.color.WhiteColor));
            tvMessage.setVisibility(View.VISIBLE);
        }

        // This branch runs after the coupon branch, so when both apply, its text replaces the
        // coupon message while the red background and white text stay.
        if(ExecutingOrder.Instance != null && ExecutingOrder.Instance.GetWaitingTotalCost() > 0.0){
            final double totalCost = mOriginalCost + ExecutingOrder.Instance.GetWaitingTotalCost();
            String msg = String.format(Application.getInstance().getString(R.string.OrderCostWithWaitingFormat),
                    Utils.numberFormat(mOriginalCost), mCurrency,
                    Utils.numberFormat(ExecutingOrder.Instance.GetWaitingTotalCost()), mCurrency,
                    Utils.numberFormat(totalCost), mCurrency);
            tvMessage.setText(msg);
            tvMessage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used by setData and completeOrder to switch to the taximeter-based fare handling.
     */
    public boolean isTaxiLiveApp(){
        return Application.isBuildType(BuildTypes.LiveTaxi);
    }

    private void completeOrder(PaymentManner pm, double newCost){

        // Saves the bonus choice with a synchronous commit, so it is on disk before completion
        // starts, unlike the asynchronous apply in saveChangeResult.
        SharedPreferences.Editor editor = getActivity().getSharedPreferences("KEY_BONUS_USER_CHOISED", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("KEY_BONUS_USER_CHOISED", bonusToBalance);
        editor.commit();

        try {
            // In the LiveTaxi build with a running taximeter, the entered amount is added as an
            // advance payment, and the amount sent becomes the accumulated advance sum.
            if (isTaxiLiveApp() && TaximeterService2.IsWorked()){
                TaximeterService2.addAdvancePayment(newCost);
                newCost = TaximeterService2.getAdvancePaymentSum();
            }

            // Later checks override earlier ones: Driver when the amount differs from the
            // baseline, then Taximeter when it equals the taximeter cost exactly, then
            // AdditionalPaidServices when the taximeter cost is zero and there are waiting
            // charges. For example, baseline 400, waiting 60, entered 460 and taximeter 0 ends as
            // AdditionalPaidServices.
            ReasonChangeCost chanReasonChangeCost = newCost != mOriginalCost ? ReasonChangeCost.Driver: ReasonChangeCost.None;

            if(newCost == TaximeterService2.GetCost())
                chanReasonChangeCost = ReasonChangeCost.Taximeter;

            if(TaximeterService2.GetCost() == 0 && ExecutingOrder.Instance != null && ExecutingOrder.Instance.GetWaitingTotalCost() > 0)
                chanReasonChangeCost = ReasonChangeCost.AdditionalPaidServices;

            String travelDetails = TaximeterService2.GetTravelDetails(getActivity());
            // Start and stop times are added only when the taximeter has a start time. The stop
            // time is the moment of submission.
            if (TaximeterService2.getStartTime() != null) {
                travelDetails += " Start time:" + TaximeterService2.getStartTime().toString("dd.MM.yyyy HH:mm:ss") + "\n";
                travelDetails += " Stop time:" + DateTime.now().toString("dd.MM.yyyy HH:mm:ss") + "\n";
            }
            // Minutes and distance fall back to the executing order's values when the taximeter
            // reports zero.
            double totalMin = TaximeterService2.getTotalMinutes();
            if(ExecutingOrder.Instance != null && totalMin == 0)
                totalMin = ExecutingOrder.Instance.GetTotalMinutes();

            double totalKm = TaximeterService2.getTotalDistance();
            if(ExecutingOrder.Instance != null && totalKm == 0)
                totalKm = ExecutingOrder.Instance.GetTotalDistance();

            // When there are waiting charges, appends Russian summary lines: total distance, total
            // time, estimated cost, the extra services and the final total.
            if(ExecutingOrder.Instance != null && ExecutingOrder.Instance.GetWaitingTotalCost() > 0) {
                travelDetails += String.format("Общее расстояние: %s %s.\n", Utils.numberFormat(totalKm), getString(R.string.Km));
                travelDetails += String.format("Общее время: %s.\n", Utils.convertSeconds(ExecutingOrder.Instance.GetTotalSeconds()));
                travelDetails += String.format("Расчетная стоимость: %s %s.\n", Utils.numberFormat(mOriginalCost), mCurrency);
                travelDetails += "Дополнительно:\n" + ExecutingOrder.Instance.GetWaitingDetails(getActivity()) + "\n";
                travelDetails += String.format("Итого: %s %s", Utils.numberFormat(newCost), mCurrency);
            }

            CompliteOrderData data = new CompliteOrderData(mOrder.OrderId, newCost, pm, chanReasonChangeCost, travelDetails);
            // The callback finishes the activity only if the fragment is still attached, then
            // always sends the dismiss broadcast. Total minutes are truncated to int.
            OrderManager.getInstance().completeOrder(getActivity(), data, result -> {
                if(getActivity() != null)
                    getActivity().finish();
                sendDismissTaximeterFormBroadcast();
            }, totalKm, (int)totalMin);
        }
        catch (Exception ex){
            LogUtil.log(ex);
        }
    }

    /**
     * Broadcasts the DISMISS_TAXIMETER_FORM action through the app-local broadcast manager after a
     * completion result arrives.
     */
    private void sendDismissTaximeterFormBroadcast() {
        Intent intent = new Intent("DISMISS_TAXIMETER_FORM");
        LocalBroadcastManager.getInstance(Application.getContext()).sendBroadcast(intent);
    }

    private class EventHandler implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Событие нажатия кнопки Paied
            if(v.getId() == R.id.btnPay) {
                try {
                    String strCost = etCost.getText().toString();
                    // An empty field becomes 0, which the check below rejects. The comma is
                    // replaced so that input like "250,5" parses as 250.5.
                    if (TextUtils.isEmpty(strCost)) strCost = "0";
                    strCost = strCost.replace(",", ".");
                    final double cost = Double.parseDouble(strCost);

                    if (cost <= 0){
                        showErrorToast(getString(R.string.msg_WrongOrderCost));
                        return;
                    }

                    // Under AllowToIncrease only amounts at or above the baseline pass; an equal
                    // amount is accepted.
                    if(mOrder.CostChangePermission == CostChangePermission.AllowToIncrease && mOriginalCost > cost){
                        MessageBox.show(getString(R.string.RateOnlyMore), null);
                        return;
                    }

                    // Запрос подтверждения стоимости заказа завышена может быть какая то ошибка
                    if(mOriginalCost > 0 && (cost >= MAX_COST || (cost / 3) > mOriginalCost)){
                        // Asks for confirmation only when the baseline is positive and the amount
                        // reaches MAX_COST or is more than three times the baseline. For example,
                        // baseline 100 and entered 301 gives 100.33 > 100 and asks, while 300 goes
                        // straight through.
                        MessageBox.show(getString(R.string.large_order_cost_message), null, new UserChoiseListener() {
                            @Override
                            public void OnOkClick() { completeOrder(mPaymentManner, cost); }
                        },true, new int[]{R.string.Ok, R.string.Cancel});
                    }
                    else{
                        completeOrder(mPaymentManner, cost);
                    }
                }
                catch (Exception ex) {
                    // A parse failure from malformed input lands here and is only logged.
                    LogUtil.log(ex);
                }
            }

            if (v.getId() == R.id.btnDetail) {
                // Shows the same taximeter travel details that decided this button's visibility in
                // setData.
                AlertMessage.show(getActivity(), TaximeterService2.GetTravelDetails(getActivity()));
            }
        }
    }

    private void showErrorToast(String msg) {
        ToastHelper.showShort(msg);
    }

}
