/*
 * Shows the charter contract of one order as a key/value list. onCreate reads the order id from
 * the launching intent, sets up the action bar, binds the list view and then asks the server for
 * the contract. The callback either fills the list through CharterContractAdapter or shows the
 * error. The order id field is shared by the title and the request.
 */
package sedi.driverclient.activities.charterContractActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

import ru.taxioptimal.driver.R;

import sedi.android.async.ProgressDialogHelper;
import sedi.android.net.remote_command.ServerProxy;
import sedi.android.ui.AlertMessage;
import sedi.android.utils.LogUtil;
import sedi.driverclient.SeDiDriverClient;
import sedi.driverclient.activities.base_activity.BaseActivity;

public class CharterContractActivity extends BaseActivity
{
    /**
     * Intent extra key for the order id; callers put an int under it before starting this
     * activity.
     */
    public static final String ORDER_ID = "ORDER_ID";

    private int mOrderId;
    private ListView lvCharterContract;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charter_contract);
        updateLocale();

        Intent intent = getIntent();
        // A missing extra yields -1, which suppresses the subtitle but is still sent to the server
        // as the order id.
        mOrderId = intent.getIntExtra(ORDER_ID, -1);

        setTitleInfo();
        init();
        getCharterContract();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setTitleInfo()
    {
        ActionBar mActionBar = getSupportActionBar();
        if (mActionBar != null)
        {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setDisplayShowHomeEnabled(true);
            mActionBar.setIcon(R.drawable.contract);
            mActionBar.setTitle(getString(R.string.charter_contract));

            if (mOrderId > 0)
                mActionBar.setSubtitle(String.format(" %s №%s", getString(R.string.Order), mOrderId));
        }
    }

    private void init()
    {
        lvCharterContract = findViewById(R.id.lvCharterContract);
    }

    private void getCharterContract()
    {
        ProgressDialogHelper.show(SeDiDriverClient.Instance, R.string.msg_GetCharterContract);
        // The callback hides the progress dialog first, so the dialog closes on both outcomes; on
        // error nothing is bound and the list stays empty.
        ServerProxy.GetInstance().GetCharterContract(mOrderId, (e, res) ->
        {
            ProgressDialogHelper.hide();
            if (e != null)
            {
                LogUtil.log(e);
                AlertMessage.show(this, e.getMessage());
                return;
            }
            lvCharterContract.setAdapter(new CharterContractAdapter(this, res.ContractItems));
        });
    }
}
