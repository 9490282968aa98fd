/*
 * Shows driver subscriptions in a RecyclerView, with an optional filter that keeps only those that
 * are turned on. Two references are kept: the full list passed in, and the list actually
 * displayed, which starts as the same object. The Filter from getFilter builds the turned-on
 * sublist and swaps it in as the displayed list, then notifies the adapter. Each Holder styles its
 * row from ThemeSelector, fills the texts in attach and opens the rush or preliminary subscription
 * screen on click.
 */
package sedi.android.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import ru.taxioptimal.driver.R;

import sedi.android.subscription.DriverSubscriptionForOrderType;
import sedi.android.subscription.MobileDriverSubscriptionForOrder;
import sedi.android.ui.ThemeSelector;
import sedi.android.ui.ToastHelper;
import sedi.android.utils.linq.QueryList;
import sedi.driverclient.activities.subscription_activity.SubscriptionPrelimActivity;
import sedi.driverclient.activities.subscription_activity.SubscriptionRushActivity;

public class RVSubscriptionAdapter extends RecyclerView.Adapter<RVSubscriptionAdapter.Holder> {

    /**
     * Holds the bound views of one subscription row and its root view. The root view supplies the
     * Context and receives the click listener.
     */
    class Holder extends RecyclerView.ViewHolder {
        private final Unbinder mUnbinder;
        private final View mView;

        @BindView(R.id.tvDescription)
        TextView tvDescription;

        @BindView(R.id.tvAddress)
        TextView tvAddress;

        @BindView(R.id.tvInfo)
        TextView tvInfo;

        @BindView(R.id.llBackground)
        LinearLayout llBackground;

        public Holder(View itemView) {
            super(itemView);
            this.mView = itemView;
            // Binding must come first, because updateViewsColor uses the bound fields.
            mUnbinder = ButterKnife.bind(this, itemView);
            updateViewsColor();
        }

        @Override
        protected void finalize() throws Throwable {
            mUnbinder.unbind();
            super.finalize();
        }

        /**
         * Applies theme colors and sizes. The description is 3 larger than the theme size, so 16
         * becomes 19, and the row starts with the preliminary background color.
         */
        private void updateViewsColor() {
            int textColor = ThemeSelector.getTextColor();
            int textSize = ThemeSelector.getTextSize();

            tvDescription.setTextColor(textColor);
            tvDescription.setTextSize(textSize + 3);

            tvAddress.setTextColor(textColor);
            tvAddress.setTextSize(textSize);

            tvInfo.setTextColor(textColor);
            tvInfo.setTextSize(textSize);

            llBackground.setBackgroundColor(ThemeSelector.SubscriptionPrelimBackground());
        }

        public void attach(final MobileDriverSubscriptionForOrder order) {
            final Context context = mView.getContext();

            boolean subscriptionIsRush = order.Type == DriverSubscriptionForOrderType.Rush;

            // The background is reset on every bind because holders are reused. Without this, a
            // row that showed a turned-on rush subscription would keep that color for the next
            // item.
            llBackground.setBackgroundColor(ThemeSelector.SubscriptionPrelimBackground());

            // A rush subscription shows its minutes-to-order count and gets the turned-on color
            // when active. Other types show "TimeFrom - TimeTo".
            if (subscriptionIsRush) {
                if (order.TurnedOn) {
                    llBackground.setBackgroundColor(ThemeSelector.SubscriptionRushTurnedOnBackground());
                }
                tvDescription.setText(String.format(context.getString(R.string.SubscriptionTimeFormat), order.MinutesToOrder));
            } else {
                tvDescription.setText(String.format("%s - %s", order.TimeFrom, order.TimeTo));
            }

            // Null addresses are replaced with empty strings on the order object itself, which
            // keeps the length checks below from throwing.
            if (order.AddressStringTo == null) {
                order.AddressStringTo = "";
            }
            if (order.AddressString == null) {
                order.AddressString = "";
            }

            // An address of 5 characters or fewer, the empty string included, counts as not set.
            // It is then shown as the current-place or any-place text. A longer address is shown
            // with its radius, so "abcdef" with radius 300 gives "abcdef (300)".
            String fromAddress = order.AddressString.length() <= 5 ? context.getString(R.string.CurrentPlace) : String.format("%s (%s)", order.AddressString, order.Radius);

            String toAddress = order.AddressStringTo.length() <= 5
                    ? context.getString(R.string.AnyPlace)
                    : String.format("%s (%s)", order.AddressStringTo, order.DestinationPointRadius);

            CharSequence from = Html.fromHtml(String.format(context.getString(R.string.SubscriptionFromToFormat), fromAddress, toAddress));

            tvAddress.setText(from);

            // Both costs are turned into strings first, so the format string receives them as
            // text.
            CharSequence costText = Html.fromHtml(String.format(context.getString(R.string.SubscritptionCostFormat), String.valueOf(order.KilometerCost), String.valueOf(order.MinuteCost)));
            tvInfo.setText(costText);

            mView.setOnClickListener(view -> ShowSubscription(context, order));
        }

        /**
         * Chooses the rush or preliminary activity by type and passes the subscription id under
         * the "id" extra. Any exception from building or starting the intent is reported through
         * ToastHelper.showError and not thrown onward.
         */
        private void ShowSubscription(Context context, MobileDriverSubscriptionForOrder order) {
            try {
                Intent intent;
                if (order.Type == DriverSubscriptionForOrderType.Rush) {
                    intent = new Intent(context, SubscriptionRushActivity.class);
                } else {
                    intent = new Intent(context, SubscriptionPrelimActivity.class);
                }

                intent.putExtra("id", order.SubscriptionId);

                context.startActivity(intent);
            } catch (Exception ex) {
                ToastHelper.showError(128, ex);
            }
        }
    }

    private static final int LAYOUT_RES = R.layout.subscription_list_item;

    private final QueryList<MobileDriverSubscriptionForOrder> mSubscriptions;
    /**
     * This is the list that getItemCount and onBindViewHolder read. It is the full list until a
     * filter result replaces it.
     */
    private QueryList<MobileDriverSubscriptionForOrder> mFiltredSubscription;

    public RVSubscriptionAdapter(QueryList<MobileDriverSubscriptionForOrder> subscriptions) {
        mSubscriptions = subscriptions;
        mFiltredSubscription = mSubscriptions;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(LAYOUT_RES, parent, false);
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        holder.attach(mFiltredSubscription.get(position));
    }

    @Override
    public int getItemCount() {
        return mFiltredSubscription.size();
    }

    /**
     * Returns a new Filter on each call. The constraint text is ignored: filtering always keeps
     * the subscriptions whose TurnedOn is true. Android's Filter runs performFiltering on a worker
     * thread and publishResults on the UI thread.
     */
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults results = new FilterResults();
                QueryList<MobileDriverSubscriptionForOrder> newSublist = mSubscriptions.Where(s -> s.TurnedOn);
                results.values = newSublist;
                results.count = newSublist.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // The displayed list is swapped and the whole view refreshed on the UI thread, so
                // the size and the items read by the RecyclerView change together.
                mFiltredSubscription = (QueryList<MobileDriverSubscriptionForOrder>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }
}
