package sedi.driverclient.activities.subscription_activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ru.taxioptimal.driver.R;

import sedi.android.subscription.SubscriptionManager;
import sedi.android.ui.MessageBox;
import sedi.driverclient.activities.base_activity.BaseActivity;

/**
 * The driver's order subscriptions ("robot"): the list SubscriptionManager keeps, refreshed from
 * the server whenever the screen comes to the front, and the buttons that create a rush or a
 * preliminary subscription. A row opens its editor.
 */
public class SubscriptionListActivity extends BaseActivity {
    private RecyclerView rvSubscriptions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription_list);
        updateTitleInfoWithBack(R.drawable.ic_calendar, R.string.subscriptions);

        rvSubscriptions = findViewById(R.id.rvSubscriptions);
        rvSubscriptions.setLayoutManager(new LinearLayoutManager(this));
        rvSubscriptions.setAdapter(SubscriptionManager.GetInstance().GetSubscriptionAdapter());

        findViewById(R.id.btnAddRush).setOnClickListener(v -> addRushSubscription());
        findViewById(R.id.btnAddPrelim).setOnClickListener(v -> startActivity(new Intent(this, SubscriptionPrelimActivity.class)));
        findViewById(R.id.btnClose).setOnClickListener(v -> finish());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also picks up what an editor opened from here has just saved.
        SubscriptionManager.GetInstance().GetDriverSubscriptionFromServer(this, true);
    }

    private void addRushSubscription() {
        Intent intent = SubscriptionRushActivity.getIntent(this);
        if (intent == null)
            MessageBox.show(getString(R.string.HaveOnlyOneRush), null);
        else
            startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // The adapter belongs to SubscriptionManager and outlives this screen.
        rvSubscriptions.setAdapter(null);
        super.onDestroy();
    }
}
