package sedi.driverclient.dialogs;

import android.content.Context;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import org.osmdroid.bonuspack.routing.Road;

import ru.taxioptimal.driver.R;

import sedi.android.async.AsyncAction;
import sedi.android.bourse.BourseOrderInfo;
import sedi.android.bourse.DistanceToOrder;
import sedi.android.bourse.TenderManager;
import sedi.android.net.transfer_object.AuctionUnit;
import sedi.android.net.transfer_object.DriverWithholdingWithInterval;
import sedi.android.orders.OrderFieldPosition;
import sedi.android.orders.OrdersOfferManager;
import sedi.android.taximeter.v2.ITaximeter;
import sedi.android.utils.Utils;
import sedi.configuration.Prefs;
import sedi.driverclient.SeDiDriverClient;

/**
 * Customer auction (tender) offered to the driver. TenderManager prices the order: the route
 * through its points driven by the default tariff's taximeter. The driver picks a price from that
 * estimate lowered by MinCorrectionPercent up to raised by MaxCorrectionPercent (the recommended
 * value, or the cost, stands in while or when no estimate is had), sees the withholding of the
 * interval the price falls in, and offers it as a fixed sum, ignores the tender for good, or
 * closes. The dialog closes itself when the auction's time runs out.
 */
public class TenderDialog extends AppCompatDialog {
    private final Context mContext;
    private final BourseOrderInfo mOrder;
    private final String mCurrency = Prefs.getString("CURRENCY");

    private TextView tvEstimate;
    private TextView tvCost;
    private TextView tvWithholding;
    private SeekBar sbCost;
    private Button btnOffer;
    private CountDownTimer mTimer;

    /** lowest price on the scale; the scale counts whole currency units up from it */
    private double mMinCost;

    public TenderDialog(Context context, BourseOrderInfo order) {
        super(context);
        mContext = context;
        mOrder = order;
        setTitle(context.getString(R.string.NewAuction) + " " + order.GetAuctionID());
        setContentView(R.layout.dialog_tender);

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(layoutParams);

        init();
    }

    private void init() {
        ((TextView) findViewById(R.id.tvTenderAddress)).setText(getAddress());
        ((TextView) findViewById(R.id.tvTenderTime)).setText(mOrder.GetOrderTime() == null ? ""
                : mOrder.GetOrderTime().toString("dd.MM HH:mm"));
        ((TextView) findViewById(R.id.tvTenderDistance)).setText(getDistanceToOrder());
        mOrder.SetAuctionChronometer((Chronometer) findViewById(R.id.chTenderTimer));

        tvEstimate = findViewById(R.id.tvTenderEstimate);
        tvCost = findViewById(R.id.tvTenderCost);
        tvWithholding = findViewById(R.id.tvTenderWithholding);
        sbCost = findViewById(R.id.sbTenderCost);
        btnOffer = findViewById(R.id.btnTenderOffer);

        sbCost.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                showCost(getCost());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        btnOffer.setOnClickListener(v -> {
            SeDiDriverClient.Instance.makeAuctionOffer(mOrder, getCost(), AuctionUnit.FixedSum);
            dismiss();
        });
        findViewById(R.id.btnTenderIgnore).setOnClickListener(v -> {
            OrdersOfferManager.AddIgnoredAuctionId(mOrder.GetAuctionID());
            dismiss();
        });
        findViewById(R.id.btnTenderClose).setOnClickListener(v -> dismiss());

        setBaseCost(mOrder.getRecommendedOfferedValue() > 0 ? mOrder.getRecommendedOfferedValue() : mOrder.getCost());
        estimate();
    }

    @Override
    public void show() {
        super.show();
        // The auction's own timer keeps counting on the order; this one only closes the dialog.
        mTimer = new CountDownTimer(Math.max(0, mOrder.getSecondToFinishAuction()) * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                dismiss();
            }
        }.start();
    }

    @Override
    public void dismiss() {
        if (mTimer != null)
            mTimer.cancel();
        mOrder.SetAuctionChronometer(null);
        super.dismiss();
    }

    /**
     * Prices the order off the main thread and, when that works, centres the scale on the result.
     */
    private void estimate() {
        tvEstimate.setText(R.string.tender_estimating);
        AsyncAction.run(() -> {
            TenderManager manager = new TenderManager(mOrder);
            Road road = manager.getRoadBetweenPoints(mContext);
            ITaximeter taximeter = manager.calculateOrderCost(road);
            return new double[]{taximeter.GetRoundedTotalCost(), road.mLength, road.mDuration / 60};
        }, (error, result) -> {
            if (!isShowing())
                return;
            if (error != null) {
                tvEstimate.setText(mContext.getString(R.string.tender_estimate_failed, error.getMessage()));
                return;
            }
            tvEstimate.setText(mContext.getString(R.string.tender_estimate_format,
                    Utils.toStringWithFormat(result[0]), mCurrency, result[1], Math.round(result[2])));
            setBaseCost(result[0]);
        });
    }

    /**
     * The scale runs from base less MinCorrectionPercent to base plus MaxCorrectionPercent and
     * starts at base. Without a base above zero nothing can be offered.
     */
    private void setBaseCost(double base) {
        if (base <= 0) {
            btnOffer.setEnabled(false);
            sbCost.setVisibility(View.GONE);
            tvCost.setText("");
            tvWithholding.setVisibility(View.GONE);
            return;
        }
        mMinCost = Math.round(base * (100 - mOrder.getMinCorrectionPercent()) / 100.0);
        long maxCost = Math.round(base * (100 + mOrder.getMaxCorrectionPercent()) / 100.0);
        sbCost.setMax((int) Math.max(0, maxCost - mMinCost));
        sbCost.setProgress((int) (Math.round(base) - mMinCost));
        sbCost.setVisibility(sbCost.getMax() > 0 ? View.VISIBLE : View.GONE);
        btnOffer.setEnabled(true);
        showCost(getCost());
    }

    private double getCost() {
        return mMinCost + sbCost.getProgress();
    }

    /**
     * The price and what the interval it falls in withholds from it; no matching interval hides
     * the withholding line.
     */
    private void showCost(double cost) {
        tvCost.setText(mContext.getString(R.string.tender_cost_format, Utils.toStringWithFormat(cost), mCurrency));

        DriverWithholdingWithInterval[] intervals = mOrder.getDriverWithholdingWithIntervals();
        DriverWithholdingWithInterval interval = null;
        for (int i = 0; intervals != null && i < intervals.length && interval == null; i++) {
            if (intervals[i] != null && intervals[i].isCostInRange(cost))
                interval = intervals[i];
        }
        if (interval == null) {
            tvWithholding.setVisibility(View.GONE);
            return;
        }
        double withholding = interval.getFullWithholdingForCost(cost);
        tvWithholding.setText(mContext.getString(R.string.tender_withholding_format,
                Utils.toStringWithFormat(withholding), mCurrency, Utils.toStringWithFormat(cost - withholding)));
        tvWithholding.setVisibility(View.VISIBLE);
    }

    /**
     * Keys 5 (start) and 6 (route) of the offer message, as the bourse list shows them; the whole
     * message when it has no such keys.
     */
    private String getAddress() {
        String message = mOrder.getOfferOrderMessage();
        if (TextUtils.isEmpty(message))
            return "";
        String start = Utils.getTextByKey(message, OrderFieldPosition.OrderAddress);
        String route = Utils.getTextByKey(message, OrderFieldPosition.OrderRoute).trim();
        if (start.isEmpty() && route.isEmpty())
            return message;
        return route.isEmpty() ? start : start + " \u2192 " + route.replace("->", "\u2192");
    }

    private String getDistanceToOrder() {
        DistanceToOrder distance = mOrder.getDistanceToOrder();
        if (distance.getDistance() <= 0)
            return "";
        return mContext.getString(R.string.tender_distance_format, (distance.isRoadDistance() ? "" : "\u2248")
                + Utils.toStringWithFormat(distance.getDistance()), mContext.getString(R.string.Km));
    }
}
