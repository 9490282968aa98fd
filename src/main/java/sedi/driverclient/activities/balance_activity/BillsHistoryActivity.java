/*
 * Lets the driver pick a date range and loads the bills for it into a list. Both date fields start
 * at today and open a date picker when tapped. The Get button parses the dates, checks the range,
 * then fetches bills in a background job with a progress indicator and shows them through
 * BillsHistoryAdapter, with a message when none are found. ButterKnife binds the views in onCreate
 * and unbinds them in onDestroy.
 */
package sedi.driverclient.activities.balance_activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

import ru.taxioptimal.driver.R;

import sedi.android.async.MyAsyncTask.AsyncJob;
import sedi.android.http_server_client.HttpServerManager;
import sedi.android.http_server_client.tansfer_objects.Bills;
import sedi.android.ui.AlertMessage;
import sedi.android.ui.MessageBox;
import sedi.android.ui.adapters.BillsHistoryAdapter;
import sedi.driverclient.activities.base_activity.BaseActivity;

public class BillsHistoryActivity extends BaseActivity{
    @BindView(R.id.etDateFrom)
    EditText etDateFrom;
    @BindView(R.id.etDateTo)
    EditText etDateTo;
    @BindView(R.id.lvBills)
    ListView lvBills;

    EventListener eventListiner = new EventListener();
    private Unbinder mUnbinder;

    @OnClick(R.id.btnGetBills)
    void getBillsAction(){
        getBills();
    }

    @OnClick(R.id.btnClose)
    void close(){
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bills_history);
        updateLocale();
        // Binding must happen before init(), which reads etDateFrom and etDateTo.
        mUnbinder = ButterKnife.bind(this);
        setTitleInfo();
        init();
    }
    private void init(){
        etDateFrom.setText(DateTime.now().toString("dd.MM.yyyy"));
        etDateFrom.setOnClickListener(eventListiner);
        etDateTo.setText(DateTime.now().toString("dd.MM.yyyy"));
        etDateTo.setOnClickListener(eventListiner);
    }

    private void setTitleInfo(){
        final ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setIcon(R.drawable.ic_white_edit_property);
            actionBar.setTitle(getString(R.string.BillsHistory));
        }
    }

    private class EventListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.etDateFrom:
                case R.id.etDateTo:
                    MessageBox.showDatePiker(BillsHistoryActivity.this, (EditText)v);
                    break;
            }
        }
    }

    /**
     * The start is set to 00:00 and the end to 23:59, so picking the same day for both covers that
     * day up to its last minute.
     */
    public void getBills(){
        final DateTime dateFromTime = DateTime.parse(etDateFrom.getText().toString(),
                DateTimeFormat.forPattern("dd.MM.yyyy")).withHourOfDay(0).withMinuteOfHour(0);

        final DateTime dateToTime = DateTime.parse(etDateTo.getText().toString(),
                DateTimeFormat.forPattern("dd.MM.yyyy")).withHourOfDay(23).withMinuteOfHour(59);

        if(!checkDateValid(dateFromTime, dateToTime)) return;

        new AsyncJob.Builder<Bills[]>()
                .withProgress(this, null)
                .doWork(()->HttpServerManager.GetInstance().getBills(dateFromTime, dateToTime))
                .onSuccess(result->{
                    // An empty result still replaces the list adapter, so the list is cleared
                    // after the message appears.
                    if (result.length == 0) AlertMessage.show(BillsHistoryActivity.this, getString(R.string.BillsNotFound));
                    lvBills.setAdapter(new BillsHistoryAdapter(this, result));
                })
                .onFailure(e->AlertMessage.show(BillsHistoryActivity.this, e.getMessage()))
                .buildAndExecute();
    }

    /**
     * Rejects a start later than the end, focusing the start field, and any span over the limit in
     * milliseconds. From 01.01 to 09.02 spans 39 days 23:59 and passes, while 01.01 to 10.02 spans
     * 40 days 23:59 and is rejected, so at most 40 calendar days can be chosen.
     */
    private boolean checkDateValid(DateTime dateFrom, DateTime dateTo){
        if(dateFrom.getMillis()>dateTo.getMillis()){
            AlertMessage.show(this, R.string.IncorrectStartEndDate);
            etDateFrom.requestFocus();
            return false;
        }

        // The value is parsed as a long because it exceeds the int range.
        long maxPeriod = Long.parseLong("3456000000");//40 дней
        if(Math.abs(dateTo.getMillis() - dateFrom.getMillis())>maxPeriod) {
            AlertMessage.show(this, R.string.MaxDayDiapason);
            return false;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mUnbinder.unbind();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
