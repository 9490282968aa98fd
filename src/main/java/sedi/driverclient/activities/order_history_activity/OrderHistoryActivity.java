/*
 * Lets the driver choose a date range and order statuses, fetch the matching orders from the
 * server and list them. Tapping Get history runs validDateRange, then getDriverHistory, which
 * turns both fields into a range covering whole days and joins the chosen status codes. It then
 * runs the request as an AsyncJob whose success handler either shows a toast or hands the list to
 * setHistory.
 */
package sedi.driverclient.activities.order_history_activity;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.Collections;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

import ru.taxioptimal.driver.R;

import sedi.android.async.MyAsyncTask.AsyncJob;
import sedi.android.http_server_client.HttpServerManager;
import sedi.android.http_server_client.tansfer_objects.OrderHistory;
import sedi.android.ui.MessageBox;
import sedi.android.ui.MultiSelectionSpinner;
import sedi.android.ui.ToastHelper;
import sedi.android.ui.adapters.OrderHistoryAdapter;
import sedi.android.utils.AlertException;
import sedi.android.utils.MyContextWrapper;
import sedi.android.utils.linq.QueryList;
import sedi.configuration.Prefs;
import sedi.driverclient.activities.base_activity.BaseActivity;

public class OrderHistoryActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Server status codes kept parallel to the label array from resources: spinner index i sends
	 * mOrderType[i], so both arrays must keep the same order and length, with index 0 as All.
	 */
	private String[] mOrderType = new String[] { "All", "WaitExecute",
			"WaitTaxi", "InWay", "NearCustomer", "Execute", "DoneOk",
			"DoneFail", "TryCancel", "Cancelled", "DoneNoClient",
			"DriverWaitCustomer", "WaitComplete"};

	private String[] mOrderTypeDesc;

	private Button btnGetHistory;
	private Button btnClose;
	private EditText etStartDate;
	private EditText etFinishDate;
	private MultiSelectionSpinner spnrStatuses;

	/**
	 * Comma-separated status codes for the latest request.
	 */
	private String mSelectedTypeString = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_history);

		updateTitleInfoWithBack(R.drawable.ic_white_edit_property,R.string.OrderHistory );
		mOrderTypeDesc = getResources().getStringArray(R.array.order_history_status);

		initUiElements();
	}

	private void initUiElements() {
		etStartDate = (EditText) findViewById(R.id.etStartDate);
		etStartDate.setOnClickListener(this);
		// Both fields start at today in the dd.MM.yyyy pattern the parsers expect, so an untouched
		// form asks for today's orders.
		etStartDate.setText(DateTime.now().toString("dd.MM.yyyy"));

		etFinishDate = (EditText) findViewById(R.id.etEndDate);
		etFinishDate.setOnClickListener(this);
		etFinishDate.setText(DateTime.now().toString("dd.MM.yyyy"));

		spnrStatuses = (MultiSelectionSpinner) findViewById(R.id.spnrStatuses);
		spnrStatuses.setItems(mOrderTypeDesc);
		spnrStatuses.setSelection(0);

		btnGetHistory = (Button) findViewById(R.id.btnGetHistory);
		btnGetHistory.setOnClickListener(this);
		
		btnClose = (Button) findViewById(R.id.btnClose);
		btnClose.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnGetHistory:
			if (!validDateRange())
				break;

			getDriverHistory();
			break;
		case R.id.btnClose:
			finish();
			break;
		case R.id.etStartDate:
		case R.id.etEndDate:
			// Both date fields share one handler, and the picker gets the tapped EditText to write
			// the chosen date into.
			MessageBox.showDatePiker(OrderHistoryActivity.this, (EditText) v);
			break;
		}
	}

	/** A "dd.MM.yyyy" date, or null when the text is no such date. */
	private static DateTime parseDate(String text) {
		try {
			return DateTime.parse(text, DateTimeFormat.forPattern("dd.MM.yyyy"));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private boolean validDateRange() {
		// Text shorter than ten characters cannot fill dd.MM.yyyy, so it is rejected before
		// parsing is tried.
		if (etStartDate.getText().length() < 10
				|| etFinishDate.getText().length() < 10) {
			MessageBox.show(getString(R.string.IncorrectStartEndDate), null);
			return false;
		}

		// The start becomes 00:00 and the finish 23:59, so the same day in both fields passes,
		// while a start one day after the finish fails the isAfter check.
		DateTime startDate = parseDate(etStartDate.getText().toString());
		if (startDate == null) {
			ToastHelper.showError(305, new Exception("startDate is null"));
			return false;
		} else
			startDate = startDate.withHourOfDay(0).withMinuteOfHour(0);

		DateTime finishDate = parseDate(etFinishDate.getText().toString());
		if (finishDate == null) {
			ToastHelper.showError(306, new Exception("finishDate is null"));
			return false;
		} else
			finishDate = finishDate.withHourOfDay(23).withMinuteOfHour(59);

		if (startDate.isAfter(finishDate)) {
			MessageBox.show(getString(R.string.IncorrectStartEndDate), null);
			return false;
		}

		return true;
	}

	private void getDriverHistory() {
		// Parses without catching, so it relies on validDateRange having just accepted both
		// fields; the same 00:00 and 23:59 bounds are applied.
		DateTime startDate = DateTime.parse(etStartDate.getText().toString(),
				DateTimeFormat.forPattern("dd.MM.yyyy")).withHourOfDay(0)
				.withMinuteOfHour(0);

		DateTime finishDate = DateTime.parse(etFinishDate.getText().toString(),
				DateTimeFormat.forPattern("dd.MM.yyyy")).withHourOfDay(23)
				.withMinuteOfHour(59);

		// Reset first because the field outlives each click, and codes from an earlier request
		// would otherwise be appended.
		mSelectedTypeString = "";
		if (spnrStatuses.getSelectedIndicies().size() > 0)
			for (Integer i : spnrStatuses.getSelectedIndicies()) {

				// index 0 stands for "All": no status filter
				if (i == 0)
					break;

				// A comma goes only between codes: indices 2 and 3 build "WaitTaxi,InWay".
				// Reaching index 0 stops the loop, so with All first the string stays empty.
				mSelectedTypeString += (mSelectedTypeString.length() > 0 ? ","
						: "");
				mSelectedTypeString += mOrderType[i];
			}

		new AsyncJob.Builder<QueryList<OrderHistory>>()
				.withProgress(this, null)
				.doWork(() -> HttpServerManager.GetInstance().getOrdersHistory(startDate, finishDate, mSelectedTypeString))
				.onSuccess(res -> {
					// A null or empty result leaves the list unchanged and only shows a toast.
					if (res == null || res.isEmpty()) {
						Toast.makeText(this, R.string.no_order_in_range_message, Toast.LENGTH_LONG).show();
					} else {
						setHistory(res);
					}
				})
				.onFailure(e -> AlertException.getInstance().showAlertMessage(this, e))
				.buildAndExecute();
	}

	private void setHistory(QueryList<OrderHistory> ordersHistory) {
		if (ordersHistory == null)
			return;

		// Reverses the returned list in place, so rows appear in the opposite order to the
		// server's.
		Collections.reverse(ordersHistory);
		OrderHistoryAdapter adapter = new OrderHistoryAdapter(this, ordersHistory);

		((ListView) findViewById(R.id.lvHistory)).setAdapter(adapter);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context using the LANGUAGE preference before the activity's resources are
		// loaded.
		super.attachBaseContext(MyContextWrapper.wrap(newBase, Prefs.getString("LANGUAGE")));
	}

}
