/*
 * Hosts the order payment flow in one fragment container. onCreate reads the cost and card flag
 * from the starting intent, then shows the fragment already in the container or one from
 * getFragment. Up steps back through the fragment back stack.
 */
package sedi.driverclient.activities.order_payment_activity;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ru.taxioptimal.driver.R;

import sedi.android.Application;
import sedi.android.fabrics.BuildTypes;
import sedi.android.net.transfer_object.PaymentManner;
import sedi.android.utils.MyContextWrapper;
import sedi.configuration.Prefs;
import sedi.driverclient.activities.base_activity.BaseActivity;

public class OrderCompleteActivity extends BaseActivity {

	public static final int LAYOUT = R.layout.activity_order_payment;
	/**
	 * COST carries a double and WITH_CARD a boolean; a missing extra leaves 0.0 or false.
	 */
	public static final String COST		  		 = "COST"		  	     ;
	public static final String WITH_CARD	     = "WITH_CARD"           ;

	private FragmentManager mFragmentManager;

	private double mCost;
	private boolean mEnabledCardPay;
	/**
	 * Never changed here, so OrderCostFragment always gets a bonus of zero.
	 */
	private double mBonus = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_payment);
		try {
			if (getIntent().hasExtra(COST)) {
				mCost = getIntent().getDoubleExtra(COST, 0.0);
			}
			if (getIntent().hasExtra(WITH_CARD))
				mEnabledCardPay = getIntent().getBooleanExtra(WITH_CARD, false);

			mFragmentManager = getSupportFragmentManager();
			// Reuses a fragment the manager already holds in the container, such as after
			// recreation, instead of building another.
			Fragment fragment = mFragmentManager.findFragmentById(R.id.fragment);
			if (fragment == null)
				fragment = getFragment();

			mFragmentManager.beginTransaction().replace(R.id.fragment, fragment).commit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private Fragment getFragment() {
		Fragment fragment = null;
		// An order the customer may pay by card first asks how it is paid.
		if (mEnabledCardPay)
			fragment = OrderPaymentTypeFragment.newInstance(mCost, true, false);
		else if (Application.isBuildType(BuildTypes.LiveTaxi)) {
			// Whatever the build type, a non-card order opens OrderCostFragment with the cost,
			// bonus and Cashless.
			fragment = OrderCostFragment.newInstance(mCost, mBonus, PaymentManner.Cashless);
		} else
			fragment = OrderCostFragment.newInstance(mCost, mBonus, PaymentManner.Cashless);

		return fragment;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id==android.R.id.home) {
			// Up pops the last fragment step while the back stack has entries and finishes only
			// when it is empty.
			if (mFragmentManager.getBackStackEntryCount() > 0)
				mFragmentManager.popBackStack();
			else {
				finish();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(MyContextWrapper.wrap(newBase, Prefs.getString("LANGUAGE")));
	}
}
