/*
 * Shows bourse orders in a swipeable RecyclerView list, filtering, sorting and rendering each
 * order as one row. The adapter keeps the full list and a filtered list. getFilter builds the
 * filtered list from the display filters held by BourseManager, sorts it and refreshes the list,
 * while counts, binds and swipes all read the filtered list. Holder binds one BourseOrderInfo to
 * its row views, choosing colors, icons and text by order state, build type and preferences.
 * Swiping a row asks the server to hide the order and marks it not visible in BourseManager.
 */
package sedi.android.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Locale;

import org.joda.time.LocalDateTime;

import ru.taxioptimal.driver.R;

import sedi.android.Application;
import sedi.android.bourse.BourseOrderInfo;
import sedi.android.bourse.DistanceToOrder;
import sedi.android.bourse.OrderProviderType;
import sedi.android.bourse.SortOrderManager;
import sedi.android.fabrics.BuildTypes;
import sedi.android.net.remote_command.ServerProxy;
import sedi.android.net.transfer_object.DriverOrderPaymentType;
import sedi.android.net.transfer_object.HideFields;
import sedi.android.net.transfer_object.OrderType;
import sedi.android.objects.Driver;
import sedi.android.orders.OrderFieldPosition;
import sedi.android.ui.ThemeSelector;
import sedi.android.ui.adapters.recyclerview_slide_adapter.SwipeAdapter;
import sedi.android.ui.adapters.recyclerview_slide_adapter.SwipeConfiguration;
import sedi.android.utils.BourseManager;
import sedi.android.utils.DateHelper;
import sedi.android.utils.DisplayFilters;
import sedi.android.utils.LogUtil;
import sedi.android.utils.Utils;
import sedi.android.utils.linq.QueryList;
import sedi.configuration.Prefs;
import sedi.driverclient.AuctionBetForm;
import sedi.driverclient.OrderForm;
import sedi.driverclient.SeDiDriverClient;

public class RVBourseAdapter extends SwipeAdapter {
    /**
     * The full list passed in by the caller; the filter only reads from it.
     */
    private QueryList<BourseOrderInfo> mOriginalOrderInfos;
    /**
     * The list actually shown. It starts as the same object as the full list and is replaced by
     * each filter result, so positions in bind and swipe refer to this list.
     */
    private QueryList<BourseOrderInfo> mFiltredOrderInfos;
    /**
     * Created lazily on the first getFilter call and reused by every later call.
     */
    private Filter mFilter;

    public RVBourseAdapter(QueryList<BourseOrderInfo> items) {
        mOriginalOrderInfos = items;
        mFiltredOrderInfos = mOriginalOrderInfos;
    }

    @Override
    public RecyclerView.ViewHolder onCreateSwipeViewHolder(ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_bourse, parent, true);
        return new Holder(v);
    }

    @Override
    public void onBindSwipeViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((Holder) holder).attach(mFiltredOrderInfos.get(position));
    }

    @Override
    public int getItemCount() {
        // Counts the filtered list, not the original, so the row count matches what bind and swipe
        // index.
        return mFiltredOrderInfos.size();
    }


    @Override
    public SwipeConfiguration onCreateSwipeConfiguration(Context context, int position) {
        // Both swipe directions use the theme background and text colors and show the same
        // undoable hide message.
        int backColor = ThemeSelector.getBackgroundColor();
        int textColor = ThemeSelector.getTextColor();
        return new SwipeConfiguration.Builder(context)
                .setUndoable(true)
                .setLeftBackgroundColor(backColor)
                .setRightBackgroundColor(backColor)
                .setLeftDescriptionTextColor(textColor)
                .setRightDescriptionTextColor(textColor)
                .setLeftUndoDescription(R.string.order_is_hide)
                .setRightUndoDescription(R.string.order_is_hide)
                .setLeftUndoable(true).setRightUndoable(true).build();
    }

    @Override
    public void onSwipe(int position, int direction) {
        // position indexes the filtered list; a null entry ends the swipe with no server call and
        // no local change.
        BourseOrderInfo of = mFiltredOrderInfos.get(position);
        if (of == null)
            return;
        // A failing server call is only logged, and the order is still hidden locally below.
        try {
            ServerProxy.GetInstance().HideOrderFromList(Driver.me().getDriverId(), of.getOrderId());
        } catch (Exception e) {
            LogUtil.log(e);
        }

        BourseManager.getInstance().setVisibilityOrderById(of.getOrderId(), false);
    }

    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // Android's Filter runs this off the UI thread, so it only builds a new list
                    // and leaves the adapter's fields untouched.
                    FilterResults results = new FilterResults();
                    DisplayFilters df = BourseManager.getInstance().getDisplayFilters();
                    QueryList<BourseOrderInfo> filteredOrderInfos = new QueryList<>();
                    // In only-best mode at most 15 orders are kept, group orders first. Example:
                    // with 10 visible group orders, all 10 are taken and the remaining 5 slots go
                    // to the non-group orders with the highest getBestConditionValue. With 15 or
                    // more group orders, no non-group order appears.
                    if (df.isOnlyBest()) {

                        QueryList<BourseOrderInfo> onlyVisibilityOrders = mOriginalOrderInfos.Where(BourseOrderInfo::isVisibilityOrder);

                        // Group orders keep their list order here; only the non-group fill-up is
                        // sorted by best-condition value.
                        filteredOrderInfos.addAll(onlyVisibilityOrders.Where(BourseOrderInfo::isFromDriverGroup).getTop(15));
                        if (filteredOrderInfos.size() < 15)
                            filteredOrderInfos.addAll(onlyVisibilityOrders.Where(info -> !info.isFromDriverGroup()).OrderByDescending(BourseOrderInfo::getBestConditionValue).getTop(15 - filteredOrderInfos.size()));
                    } else {

                        // Otherwise every visible order is kept, with no limit.
                        filteredOrderInfos = mOriginalOrderInfos.Where(BourseOrderInfo::isVisibilityOrder);

                    }
                    results.values = filteredOrderInfos;
                    results.count = filteredOrderInfos.size();
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint,
                                              FilterResults results) {
                    // Runs on the UI thread; a missing result leaves the current list in place.
                    if (results == null || results.values == null)
                        return;
                    // The result is wrapped and sorted with SortOrderManager before the refresh,
                    // so rows appear in sorted order rather than filter order.
                    mFiltredOrderInfos = new QueryList<>((List<BourseOrderInfo>) results.values);
                    SortOrderManager.Sort(mFiltredOrderInfos);
                    notifyDataSetChanged();
                }
            };
        }
        return mFilter;
    }

    /**
     * Row view holder; its view fields are filled by the generated binding on construction and
     * released when the holder is finalized.
     */
    class Holder extends RecyclerView.ViewHolder {
        private final View mView;
        private final Unbinder mUnbinder;

        @BindView(R.id.boli_rlBackground)
        RelativeLayout llBackground;
        @BindView(R.id.line)
        LinearLayout llLine;
        @BindView(R.id.llAuctionLayout)
        LinearLayout llAuctionLayout;
        @BindView(R.id.tvDateTime)
        TextView tvDateTime;
        @BindView(R.id.tvAddress)
        TextView tvAddress;
        @BindView(R.id.tvInfo1)
        TextView tvInfo1;
        @BindView(R.id.tvInfo2)
        TextView tvInfo2;
        @BindView(R.id.tvInfo3)
        TextView tvInfo3;
        @BindView(R.id.ivAuction)
        ImageView ivAuction;
        @BindView(R.id.ivBourse)
        ImageView ivBourse;
        @BindView(R.id.tvMotivation)
        TextView tvMotivation;
        @BindView(R.id.tvAuctionInfo)
        TextView tvAuctionInfo;
        @BindView(butterknife.R.id.chronometer)
        Chronometer chronometer;
        @BindView(R.id.btnBet)
        Button btnBet;
        @BindView(R.id.btnShowDetail)
        Button btnShowDetail;

        @BindView(R.id.tv_bonus_information)
        TextView tvBonusInfos;

        public Holder(View itemView) {
            super(itemView);
            mView = itemView;
            // Binding must happen before updateViewsColor, which reads the bound views.
            mUnbinder = ButterKnife.bind(this, itemView);
            updateViewsColor();
        }

        /**
         * Applies the theme text size to eight of the text views; colors are set per order in
         * updateColors.
         */
        private void updateViewsColor() {

            float textSize = ThemeSelector.getTextSize();

            tvDateTime.setTextSize(textSize);
            tvAddress.setTextSize(textSize);
            tvInfo2.setTextSize(textSize);
            tvInfo3.setTextSize(textSize);
            tvAuctionInfo.setTextSize(textSize);
            chronometer.setTextSize(textSize);


            tvInfo1.setTextSize(textSize);
            tvMotivation.setTextSize(textSize);

        }

        /**
         * Called on every bind, including for recycled rows, so each setter here must overwrite
         * whatever a previous order left on the view.
         */
        public void attach(BourseOrderInfo info) {
            Context context = mView.getContext();

            updateColors(info);
            // The order receives this row's chronometer; because rows are recycled, the same
            // chronometer can be passed to different orders over time.
            info.SetAuctionChronometer(chronometer);

            tvDateTime.setText(getDateTime(context, info));
            // Blue marks orders whose green percent is -1 and green marks all others. The next
            // step overrides both with orange for CashlessToCard payment, so these two steps must
            // stay in this order.
            tvDateTime.setBackgroundResource(info.GetMinAllowedPercentForGreenOrder() == -1 ? R.drawable.blue_datetime_inking : R.drawable.green_datetime_inking);

            if (info.getOrderPaymentType() != null && info.getOrderPaymentType().equals(DriverOrderPaymentType.CashlessToCard))
                tvDateTime.setBackgroundResource(R.drawable.orange_datetime_inking);

            tvAddress.setText(getRouteAddress(info));

            // The build type picks one of two layouts for the three info lines.
            if (Application.isBuildType(BuildTypes.LiveTaxi)) {
                setSwitzerlandFormatInfo(info);
            } else {
                setRussianFormatInfo(context, info);
            }

            updateMotivationMessage(context, info);
            updateAuctionInfo(context, info);


            btnShowDetail.setTag(info);
            // The listener captures this bind's info, so rebinding replaces it with the current
            // order.
            btnShowDetail.setOnClickListener(v -> new OrderForm(context, info).show());
            SeDiDriverClient.Instance.registerForContextMenu(btnShowDetail);

        }

        private void updateColors(BourseOrderInfo info) {
            // Reset on each bind because the driver-client branch below turns the line white, and
            // a recycled row would otherwise keep that.
            llLine.setBackgroundColor(Color.parseColor("#aaaaaa"));

            // True only for the offer and taking-part backgrounds, where text is forced to black;
            // every other case uses the theme text color.
            boolean isLightColor = false;
            if (info.IsYourOffer()) {
                llBackground.setBackgroundColor(Color.rgb(188, 253, 161));
                isLightColor = true;
            } else if (info.IsTakingPart()) {
                llBackground.setBackgroundColor(Color.rgb(255, 133, 141));
                isLightColor = true;
            } else {
                if (info.isFromDriverGroup()) {

                    // Group orders get a dark or a light blue depending on night mode.
                    llBackground.setBackgroundColor(SeDiDriverClient.Instance.NightMode() ? Color.rgb(0, 46, 66) : Color.rgb(199, 235, 243));
                } else if (info.getProviderType() == OrderProviderType.DriverClient) {
                    llBackground.setBackgroundColor(SeDiDriverClient.Instance.getResources().getColor(R.color.dark_yellow));
                    llLine.setBackgroundColor(Color.WHITE);
                } else {
                    llBackground.setBackgroundColor(ThemeSelector.GetBourseListViewColor());
                }
            }
            int textColor = isLightColor ? Color.BLACK : ThemeSelector.getTextColor();

            tvDateTime.setTextColor(textColor);
            tvAddress.setTextColor(textColor);
            tvAuctionInfo.setTextColor(textColor);

            chronometer.setTextColor(textColor);
            tvMotivation.setTextColor(textColor);
        }

        private Spanned getDateTime(Context context, BourseOrderInfo info) {
            StringBuilder br = new StringBuilder();
            // The bold date appears only when the order is not today. Example: an order tomorrow
            // at 09:30 gives the bold dd.MM date, a line break, then 09:30. An order today gives
            // just 09:30, and a Rush order adds the rush label on a new line.
            LocalDateTime time = info.GetOrderTime().toLocalDateTime();
            if (!DateHelper.isToday(time)) {
                br.append("<strong>");
                br.append(time.toString("dd.MM"));
                br.append("</strong>");
            }

            // The break only follows a date; with nothing before it, the time starts the text.
            if (br.length() > 0) br.append("<br/>");
            br.append(time.toString("HH:mm"));

            if (info.getOrderType().equals(OrderType.Rush)) {

                // The time was always appended above, so the rush label always starts on its own
                // line.
                if (br.length() > 0) br.append("<br/>");

                br.append(context.getString(R.string.OrderRushShort));
            }

            return Html.fromHtml(br.toString());
        }

        private Spanned getRouteAddress(BourseOrderInfo info) {
            // The start address is always shown in bold.
            String startPoint = String.format("<strong>%1$s</strong>", Utils.getTextByKey(info.getOfferOrderMessage(), OrderFieldPosition.OrderAddress));
            String route = Utils.getTextByKey(info.getOfferOrderMessage(), OrderFieldPosition.OrderRoute);
            boolean isRouteLocked = info.containsHideField(HideFields.OrderRoute);
            Spanned title;
            // The route is appended only when it is not hidden for this order and not empty.
            // Example: route "A->B" becomes "A →B", giving the bold start followed by " →A →B".
            if (!isRouteLocked && !route.isEmpty()) {
                route = route.replace("->", " \u2192");
                title = Html.fromHtml(String.format("%1$s \u2192%2$s", startPoint, route));
            } else {
                title = Html.fromHtml(startPoint);
            }

            return title;
        }

        /**
         * Hides both icons and the distance line. Shows the bonus line only for a positive bonus,
         * the order number on the first line, and on the third line the text under key 2, hidden
         * when empty.
         */
        private void setSwitzerlandFormatInfo(BourseOrderInfo info) {
            ivAuction.setVisibility(View.GONE);
            ivBourse.setVisibility(View.GONE);
            tvInfo2.setVisibility(View.GONE);

            if (info.getAvailableBonus() > 0)
                tvBonusInfos.setVisibility(View.VISIBLE);
            else
                tvBonusInfos.setVisibility(View.GONE);


            tvInfo1.setText("№ " + info.getDisplayedOrderId());


            final String comment = Utils.getTextByKey(info.getOfferOrderMessage(), 2);
            tvInfo3.setText(comment);
            tvInfo3.setVisibility(comment.isEmpty() ? View.GONE : View.VISIBLE);

        }

        /**
         * Fills the first line with the payment type, the second with the distance and the third
         * with the cost, hiding the second and third when their text is empty.
         */
        private void setRussianFormatInfo(Context context, BourseOrderInfo info) {

            updateImages(info);

            String distance = getDistance(context, info);

            tvInfo2.setText(distance);
            tvInfo2.setVisibility(distance.isEmpty() ? View.GONE : View.VISIBLE);

            Spanned cost = getCost(info);

            tvInfo3.setText(cost);
            tvInfo3.setVisibility(cost.toString().isEmpty() ? View.GONE : View.VISIBLE);
            tvInfo1.setText(getPaymentType(context, info));
        }

        private void updateAuctionInfo(Context context, BourseOrderInfo info) {

            // The auction block shows only when the IGNORE_AUCTION preference is off and the
            // driver takes part or the order is an auction. Otherwise it is hidden, so a recycled
            // row does not keep an old block.
            if (!Prefs.getBool("IGNORE_AUCTION") && (info.IsTakingPart() || info.IsAuction())) {

                tvAuctionInfo.setText(info.GetOrderProperties());

                btnBet.setOnClickListener((v) -> new AuctionBetForm(context, info).show());
                llAuctionLayout.setVisibility(View.VISIBLE);
            } else
                llAuctionLayout.setVisibility(View.GONE);

        }

        private void updateMotivationMessage(Context context, BourseOrderInfo info) {

            String text = null;
            // Orders in an auction, or where the driver takes part, never show the motivation
            // line; for other orders it shows only when the text is non-empty.
            if (!info.IsTakingPart() && !info.IsAuction()) {

                if (!Prefs.getBool("IGNORE_AUCTION") && info.isBourseOrder()) {
                    String withholding = info.StartAuctionWithholding;
                }

                boolean empty = TextUtils.isEmpty(text);
                if (!empty)
                    tvMotivation.setText(text);

                tvMotivation.setVisibility(empty ? View.GONE : View.VISIBLE);

            } else
                tvMotivation.setVisibility(View.GONE);


        }

        private void updateImages(BourseOrderInfo info) {

            // The auction icon shows for bourse or auction orders, colored by the same
            // green-percent and CashlessToCard rules as the date background.
            if (info.isBourseOrder() || info.IsAuction()) {
                ivAuction.setImageResource(info.GetMinAllowedPercentForGreenOrder() == -1 ? R.drawable.ic_auction : R.drawable.ic_green_auction);

                if (info.getOrderPaymentType() != null && info.getOrderPaymentType().equals(DriverOrderPaymentType.CashlessToCard))
                    ivAuction.setImageResource(R.drawable.ic_orange_auction);

                ivAuction.setVisibility(View.VISIBLE);

            } else ivAuction.setVisibility(View.GONE);


            ivBourse.setImageResource(info.GetMinAllowedPercentForGreenOrder() == -1 ? R.drawable.ic_cadis : R.drawable.ic_green_cadis);

            if (info.getOrderPaymentType() != null && info.getOrderPaymentType().equals(DriverOrderPaymentType.CashlessToCard))
                ivBourse.setImageResource(R.drawable.ic_orange_cadis);

            // The bourse icon shows for every non-auction order, so a bourse order that is not an
            // auction shows both icons.
            ivBourse.setVisibility(info.IsAuction() ? View.GONE : View.VISIBLE);

        }

        private String getDistance(Context context, BourseOrderInfo info) {
            StringBuilder dist = new StringBuilder();
            DistanceToOrder distanceToOrder = info.getDistanceToOrder();

            // A positive distance is printed with ≈ in front when it is not a road distance.
            // Values above 1 are rounded to whole numbers and others keep one decimal. Example:
            // 3.6 by straight line gives "≈4", and 0.42 by road gives "0.4".
            if (distanceToOrder.getDistance() > 0) {
                if (!distanceToOrder.isRoadDistance())
                    dist.append("\u2248");

                double distance = distanceToOrder.getDistance();
                dist.append(String.format(Locale.ENGLISH, distance > 1 ? "%.0f" : "%.1f", distance));
            } else {
                // With no distance yet, a placeholder is shown and an update is requested, which
                // later triggers a redraw through BourseManager.
                dist.append("\u2248...");
                updateDistance(info);
            }

            double routeLenght = info.getRouteLenght();
            // The route length follows after a plus unless the route is hidden. Example: "≈4" and
            // a route of 12.3 give "≈4+12", followed by the Km string.
            if (!info.containsHideField(HideFields.OrderRoute) && routeLenght > 0) {

                if (dist.length() > 0) dist.append("+");

                dist.append(String.format(Locale.ENGLISH, routeLenght > 1 ? "%.0f" : "%.1f", routeLenght));
            }
            if (dist.length() > 0) dist.append(context.getString(R.string.Km));

            return dist.toString();
        }

        /**
         * Asks the order to recompute its distance using BourseManager's getOsmr result. A result
         * of zero or less issues the request again; a positive one notifies the adapter while
         * holding the lock on the outer adapter instance.
         */
        private void updateDistance(BourseOrderInfo info) {
            info.updateDistance(BourseManager.getInstance().getOsmr(), distance -> {
                if (distance <= 0) {
                    updateDistance(info);
                } else {
                    synchronized (RVBourseAdapter.this) {
                        BourseManager.getInstance().notifyAdapter();
                    }
                }
            });

        }

        private Spanned getCost(BourseOrderInfo info) {
            StringBuilder cost = new StringBuilder();

            // A set cost is shown in bold. Otherwise a positive calculated cost is shown as an
            // approximate value, and with neither, nothing comes before the withholding.
            if (info.getCost() != 0) {
                cost.append(String.format("<strong>%s</strong>", Utils.toStringWithFormat(info.getCost())));
            } else {
                String approxSymbol;
                try {
                    // The round trip through UTF-8 yields the ≈ sign, with ~ as the fallback if
                    // the encoding is unavailable.
                    byte[] utf8Bytes = "\u2248".getBytes("UTF-8");

                    approxSymbol = new String(utf8Bytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    LogUtil.log(LogUtil.ERROR, e.getMessage());
                    approxSymbol = "~";
                }
                if (info.getCost() == 0 && info.getCalculatedCost() > 0) {
                    cost.append(String.format(Locale.ENGLISH, approxSymbol + "<strong> %s</strong>", Utils.toStringWithFormat(info.getCalculatedCost())));
                }
            }
            // The withholding is added unless it is hidden for this order, in parentheses when a
            // cost precedes it. Example: cost 500 and withholding "10%" give a bold 500 followed
            // by "(10%)"; with no cost it is just "10%".
            if (info.getTakeWithholding().length() > 0 && !info.containsHideField(sedi.android.net.transfer_object.HideFields.PercentageWithholding)) {

                cost.append(String.format(cost.length() > 0 ? "(%s)" : "%s", info.getTakeWithholding()));
            }

            return Html.fromHtml(cost.toString());
        }

        private Spanned getPaymentType(Context context, BourseOrderInfo info) {

            // Cashless orders get the short non-cash label in a red font; others get the plain
            // cash label.
            boolean isNonCash = info.IsCashlessOrder();

            String sPaymentType = context.getString(isNonCash ? R.string.NonCashShort : R.string.CashShort);

            if (isNonCash) sPaymentType = String.format("<font color='#e57373'>%s</font>", sPaymentType);
            // Android N and later take an explicit mode flag; older versions use the one-argument
            // form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return Html.fromHtml(sPaymentType, Html.FROM_HTML_MODE_LEGACY);
            }
            return Html.fromHtml(sPaymentType);

        }


        @Override
        protected void finalize() throws Throwable {
            mUnbinder.unbind();
            super.finalize();
        }
    }

}
