/*
 * Builds one item_payment_system row per payment system, reusing convertView when one is handed
 * back and otherwise inflating without attaching to the parent. Each row shows the nested payment
 * system's name, a commission text made from PaymentPercentFormat and Utils.toStringWithFormat,
 * and an icon that Glide loads from the system's icon value. Text colours and sizes come from
 * ThemeSelector.
 */
package sedi.android.ui.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import ru.taxioptimal.driver.R;

import sedi.android.http_server_client.tansfer_objects.PaymentSystem;
import sedi.android.ui.ThemeSelector;
import sedi.android.utils.Utils;
import sedi.android.utils.linq.QueryList;

/**
 * The payment systems a driver can top up with: icon, name and the commission the payer bears.
 * It shows PaymentManager's own list, so that list's refreshes appear on notifyDataSetChanged.
 */
public class PaymentSystemAdapter extends ArrayAdapter<PaymentSystem> {

    public PaymentSystemAdapter(Context context, QueryList<PaymentSystem> systems) {
        super(context, R.layout.item_payment_system, systems);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.item_payment_system, parent, false);
        PaymentSystem system = getItem(position);

        TextView tvName = view.findViewById(R.id.tvPaymentSystemName);
        // A missing nested payment system gives an empty name. The text is always reset because a
        // recycled view still shows the previous row's name.
        tvName.setText(system.getPaymentSystem() != null ? system.getPaymentSystem().getName() : "");
        tvName.setTextColor(ThemeSelector.getTextColor());
        tvName.setTextSize(ThemeSelector.getTextSize());

        // Only a commission above zero is shown.
        TextView tvCommission = view.findViewById(R.id.tvPaymentSystemCommission);
        // The text is built even when it is then hidden. For example, a customer value of 0 is
        // still formatted, but the view becomes GONE.
        tvCommission.setText(getContext().getString(R.string.PaymentPercentFormat, Utils.toStringWithFormat(system.getCustomer())));
        tvCommission.setTextColor(ThemeSelector.getTextColor());
        tvCommission.setVisibility(system.getCustomer() > 0 ? View.VISIBLE : View.GONE);

        ImageView ivIcon = view.findViewById(R.id.ivPaymentSystemIcon);
        // A null or empty icon hides the image. Visibility is set in both branches so that a
        // recycled view does not keep an earlier row's state.
        if (TextUtils.isEmpty(system.getIcon())) {
            ivIcon.setVisibility(View.GONE);
        } else {
            ivIcon.setVisibility(View.VISIBLE);
            // The application context ties the Glide request to the application rather than to the
            // screen that holds this adapter.
            Glide.with(getContext().getApplicationContext()).load(system.getIcon()).into(ivIcon);
        }
        return view;
    }
}
