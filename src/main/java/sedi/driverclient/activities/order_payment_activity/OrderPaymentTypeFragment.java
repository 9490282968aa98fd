/*
 * Lets the driver choose how an order of a given cost was paid, then opens OrderCostFragment for
 * that choice. The card and terminal buttons appear only when their flag arguments are set, while
 * the cash button is always shown. Card maps to InternalCash, cash to Cash, and terminal to
 * Cashless. The cost fragment replaces the one in R.id.fragment and is added to the back stack, so
 * back returns here, and it always receives a bonus of 0.
 */
package sedi.driverclient.activities.order_payment_activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.Unbinder;

import ru.taxioptimal.driver.R;

import sedi.android.Application;
import sedi.android.fabrics.BuildTypes;
import sedi.android.net.transfer_object.PaymentManner;
import sedi.android.taximeter.v2.TaximeterService2;
import sedi.android.utils.Utils;
import sedi.configuration.Prefs;

public class OrderPaymentTypeFragment extends Fragment {

    public static final String COST = "COST";
    public static final String IS_CARD = "IS_CARD";
    public static final String IS_TERMINAL = "IS_TERMINAL";


    private Unbinder mUnbinder;

    /**
     * Stays 0 when the fragment is created without arguments.
     */
    private double mCost = 0;
    private boolean isCardPay;
    private boolean isTerminalPay;

    public static OrderPaymentTypeFragment newInstance(double cost, boolean isCardPay, boolean isTerminalPay) {
        OrderPaymentTypeFragment fragment = new OrderPaymentTypeFragment();
        Bundle args = new Bundle();
        args.putDouble(COST, cost);
        args.putBoolean(IS_CARD, isCardPay);
        args.putBoolean(IS_TERMINAL, isTerminalPay);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mCost = getArguments().getDouble(COST, 0);
            isCardPay = getArguments().getBoolean(IS_CARD, false);
            isTerminalPay = getArguments().getBoolean(IS_TERMINAL, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_payment_type, container, false);
        ((TextView) view.findViewById(R.id.tvCostInfo)).setText(getCostInfo());
        View card = view.findViewById(R.id.btnCardPay);
        card.setVisibility(isCardPay ? View.VISIBLE : View.GONE);
        card.setOnClickListener(v -> onCardButtonClick());
        view.findViewById(R.id.btnCashPay).setOnClickListener(v -> onCashButtonClick());
        View terminal = view.findViewById(R.id.btnTerminalPay);
        terminal.setVisibility(isTerminalPay ? View.VISIBLE : View.GONE);
        terminal.setOnClickListener(v -> onTerminalButtonClick());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set only when the activity exposes a platform action bar.
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null)
            actionBar.setTitle(R.string.OrderCost);
    }

    @Override
    public void onDestroyView() {
        // the unbinder is never assigned in this class
        if (mUnbinder != null)
            mUnbinder.unbind();
        super.onDestroyView();
    }

    public void onCardButtonClick() {
        showCostFragment(PaymentManner.InternalCash);
    }

    public void onCashButtonClick() {
        showCostFragment(PaymentManner.Cash);
    }

    public void onTerminalButtonClick() {
        showCostFragment(PaymentManner.Cashless);
    }

    private void showCostFragment(PaymentManner paymentManner) {
        // The raw cost is passed on, not the LiveTaxi-adjusted value shown here, because
        // OrderCostFragment applies that adjustment itself in setData.
        getParentFragmentManager().beginTransaction()
                .replace(R.id.fragment, OrderCostFragment.newInstance(mCost, 0, paymentManner))
                .addToBackStack(null)
                .commit();
    }

    /**
     * Uses the taximeter's difference sum in the LiveTaxi build. The result is the label, a space,
     * the formatted amount and the currency with no space between them.
     */
    public String getCostInfo(){
        double cost = mCost;
        if(Application.isBuildType(BuildTypes.LiveTaxi))
            cost = TaximeterService2.getDifferenceLastSum(mCost);

        String costStr = getString(R.string.Payment_) +" "+ Utils.toStringWithFormat(cost) + Prefs.getString("CURRENCY");
        return costStr;
    }
}
