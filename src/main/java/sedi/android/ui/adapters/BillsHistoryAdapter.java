/*
 * Lists past bills with id, date, payment system and status, payee, payer phone, sum with
 * currency, expiry and comment. A bill that has a pay link and has not yet expired shows a pay
 * button, which opens the link in a browser, and a red expiry line. Other bills hide the button
 * and show the expiry in white. An error while building a row is logged and an empty view takes
 * its place.
 */
package sedi.android.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ru.taxioptimal.driver.R;

import sedi.android.http_server_client.tansfer_objects.Bills;
import sedi.android.http_server_client.tansfer_objects.Payer;
import sedi.android.objects.Driver;
import sedi.android.ui.AlertMessage;
import sedi.android.utils.LogUtil;
import sedi.android.utils.linq.QueryList;
import sedi.configuration.Prefs;

public class BillsHistoryAdapter extends ArrayAdapter<Bills> {
	private QueryList<Bills> mBills = new QueryList<Bills>();
	private Context mContext;
	/**
	 * Loaded from the CURRENCY preference in the constructor and passed into the sum format for
	 * every row.
	 */
	private String mCurrency = "";

	public BillsHistoryAdapter(Context context, Bills[] bills) {
		super(context, R.layout.list_item_bills_history, bills);
		mContext = context;
		mCurrency = Prefs.getString("CURRENCY");
		// The array is wrapped in a QueryList, which getView reads by position.
		mBills = new QueryList<>(bills);
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {

			// Get the data item for this position
			final Bills bills = mBills.get(position);

			final ViewHolder viewHolder;
			final View rowView;
			viewHolder = new ViewHolder();
			final LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call; convertView is not reused.
			rowView = inflater.inflate(R.layout.list_item_bills_history, parent, false);
			viewHolder.tvId = (TextView) rowView.findViewById(R.id.tvId);
			viewHolder.tvDateTime = (TextView) rowView.findViewById(R.id.tvDateTime);
			viewHolder.tvSystemAndStatus = (TextView) rowView.findViewById(R.id.tvSystemAndStatus);
			viewHolder.tvPayeePhone = (TextView) rowView.findViewById(R.id.tvPayeePhone);
			viewHolder.tvPayerPhone = (TextView) rowView.findViewById(R.id.tvPayerPhone);
			viewHolder.tvSum = (TextView) rowView.findViewById(R.id.tvSum);
			viewHolder.tvDateTimeLife = (TextView) rowView.findViewById(R.id.tvDateTimeLife);
			viewHolder.tvComment = (TextView) rowView.findViewById(R.id.tvComment);
			viewHolder.btnPay = (Button) rowView.findViewById(R.id.btnPay);


			viewHolder.tvId.setText(bills.getId());
			viewHolder.tvDateTime.setText(bills.getDate());
			viewHolder.tvSystemAndStatus.setText(String.format(mContext.getString(R.string.double_string_account_format), bills.getFormattedName(mContext), bills.getStatus().getName()));
			// The payer phone defaults to the driver's first phone and is replaced by the bill
			// payer's phone when that is present and not empty.
			String userPhone = Driver.me().getFirstPhone();

			Payer payer = bills.getPayer();
			if (payer != null && !TextUtils.isEmpty(payer.getPhone()))
				userPhone = payer.getPhone();

			viewHolder.tvPayeePhone.setText(String.format(mContext.getString(R.string.receiver_format), bills.getPayeePurse()));
			viewHolder.tvPayerPhone.setText(String.format(mContext.getString(R.string.payer_format), userPhone));
			viewHolder.tvSum.setText(String.format(mContext.getString(R.string.sum_format), bills.getSum(), mCurrency));
			viewHolder.tvDateTimeLife.setText(mContext.getString(R.string.valid_befor_format) + bills.getDateLife());
			viewHolder.tvComment.setText(bills.getComment());
			// The pay button shows only when the URL is non-empty and the expiry is not before the
			// current time in milliseconds, so a bill expiring exactly now still counts as
			// payable.
			if (!TextUtils.isEmpty(bills.getPayUrl()) && !bills.getDateLifeDate().isBefore(System.currentTimeMillis()))
			{
				viewHolder.tvDateTimeLife.setTextColor(ContextCompat.getColor(mContext, R.color.red));
				viewHolder.btnPay.setOnClickListener(v -> {
					openBrowserForPay(bills.getPayUrl());
				});
				viewHolder.btnPay.setVisibility(View.VISIBLE);
			} else {
				viewHolder.btnPay.setVisibility(View.GONE);
				viewHolder.tvDateTimeLife.setTextColor(Color.WHITE);
			}

			return rowView;
		}
		catch (Exception e) {
			// Any exception while filling the row is logged, and the list gets a blank View
			// instead of failing.
			LogUtil.log(e);
			return new View(mContext);
		}
	}

	private void openBrowserForPay(String url) {
		try {
			// The URL is opened with ACTION_VIEW; a failure, such as no app able to handle it, is
			// logged and shown as an alert.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			mContext.startActivity(intent);
		} catch (Exception e) {
			LogUtil.log(e);
			AlertMessage.show(mContext, e.getMessage());
		}
	}

	private static class ViewHolder {
		public TextView tvId;
		public TextView tvDateTime;
		public TextView tvSystemAndStatus;
		public TextView tvPayeePhone;
		public TextView tvPayerPhone;
		public TextView tvSum;
		public TextView tvDateTimeLife;
		public TextView tvComment;
		public Button btnPay;
	}

}
