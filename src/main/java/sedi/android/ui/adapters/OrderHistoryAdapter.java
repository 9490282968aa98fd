/*
 * Binds each order to the platform's one-line list row, restyles it from ThemeSelector and wires a
 * tap to a phone call. getView decides for each row whether there is a click listener at all. call
 * either dials the only number straight away or copies the numbers into a string array for a
 * picker dialog, and the index the driver picks dials that entry. Every call goes through
 * PhoneDialer with the adapter's context.
 */
package sedi.android.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ru.taxioptimal.driver.R;

import sedi.android.http_server_client.tansfer_objects.OrderHistory;
import sedi.android.http_server_client.tansfer_objects.Phone;
import sedi.android.ui.ThemeSelector;
import sedi.android.utils.PhoneDialer;
import sedi.android.utils.linq.QueryList;

/**
 * Rows of the order history, each the order's own one-line summary (OrderHistory.toString). A row
 * whose order carries phones calls one of them on tap, letting the driver choose when there are
 * several.
 */
public class OrderHistoryAdapter extends ArrayAdapter<OrderHistory> {

    public OrderHistoryAdapter(Context context, QueryList<OrderHistory> orders) {
        super(context, android.R.layout.simple_list_item_1, orders);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base ArrayAdapter fills the simple_list_item_1 TextView with the item's toString and
        // may hand back a recycled convertView, so colour, size and listener are set again for
        // every row.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setTextColor(ThemeSelector.getTextColor());
        view.setTextSize(ThemeSelector.getTextSize());

        Phone[] phones = getItem(position).getPhones();
        if (phones != null && phones.length > 0)
            view.setOnClickListener(v -> call(phones));
        else {
            // A recycled view may still hold the listener of an earlier row that had phones.
            // setOnClickListener makes a view clickable even when given null, so clickability is
            // turned off after it.
            view.setOnClickListener(null);
            view.setClickable(false);
        }
        return view;
    }

    private void call(Phone[] phones) {
        if (phones.length == 1) {
            PhoneDialer.GetInstance().callToNumber(getContext(), false, phones[0].getNumber());
            return;
        }
        // The dialog needs plain strings, so each Phone is reduced to its number; numbers[which]
        // then maps the tapped item back to its number.
        String[] numbers = new String[phones.length];
        for (int i = 0; i < phones.length; i++)
            numbers[i] = phones[i].getNumber();
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.Phones)
                .setItems(numbers, (dialog, which) -> PhoneDialer.GetInstance().callToNumber(getContext(), false, numbers[which]))
                .setNegativeButton(R.string.Cancel, null)
                .show();
    }
}
