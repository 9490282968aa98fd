/*
 * Drives the main screen of the driver client from one shared instance. Initialize stores the
 * activity, sets the layout through SetCurrentLayout and opens the orders page. ShowPage records
 * the wanted page, posts showCurrentPage to the main thread and clears that page's notifications.
 * showCurrentPage finds and wires the bottom buttons while their fields are null, refreshes
 * balance, rating and status, and then shows the chosen page. The orders, bourse, contact and
 * message pages all use one RecyclerView and differ only in the adapter each one gives it.
 * Initialize must run before almost every other method, because they all read mMainView.
 */
package sedi.android.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import belka.us.androidtoggleswitch.widgets.BaseToggleSwitch;
import belka.us.androidtoggleswitch.widgets.ToggleSwitch;

import java.util.ArrayList;
import java.util.List;

import ru.taxioptimal.driver.R;

import sedi.android.Application;
import sedi.android.async.AsyncAction;
import sedi.android.async.MyAsyncTask.AsyncJob;
import sedi.android.bourse.BourseOrderSortType;
import sedi.android.bourse.SortOrderManager;
import sedi.android.consts.ClientStatus;
import sedi.android.consts.DriverStatus;
import sedi.android.fabrics.BuildTypes;
import sedi.android.fabrics.ContactMenuFabric;
import sedi.android.fabrics.OrderLayoutContextMenuFabric;
import sedi.android.fabrics.OrderMenuFabric;
import sedi.android.geo_location.LocationService;
import sedi.android.media.SpeechRecognitionHelper;
import sedi.android.messaging.Contact;
import sedi.android.messaging.ContactManager;
import sedi.android.messaging.MessageReceiver;
import sedi.android.net.remote_command.DriverClientInitializationData;
import sedi.android.net.remote_command.DriverOptimalTariffSettings;
import sedi.android.net.remote_command.ServerProxy;
import sedi.android.net.transfer_object.DriverRating;
import sedi.android.net.transfer_object.MobileOrderInfo;
import sedi.android.objects.Driver;
import sedi.android.orders.OrderManager;
import sedi.android.orders.OrdersOfferManager;
import sedi.android.subscription.SubscriptionManager;
import sedi.android.taximeter.TaximeterChangesListener;
import sedi.android.taximeter.v2.TaximeterService2;
import sedi.android.timer_tasks.ExecutingOrder;
import sedi.android.ui.adapters.PartnerProgramHelper;
import sedi.android.ui.adapters.RVActiveOrderAdapter;
import sedi.android.ui.adapters.RVMessageAdapter;
import sedi.android.utils.BourseManager;
import sedi.android.utils.CrutchForMenu;
import sedi.android.utils.DisplayFilters;
import sedi.android.utils.LogUtil;
import sedi.android.utils.MenuCommandItem;
import sedi.android.utils.Utils;
import sedi.configuration.MobileDriverFilter;
import sedi.configuration.Prefs;
import sedi.driverclient.CreateMessageForm;
import sedi.driverclient.NotificationHelper;
import sedi.driverclient.SeDiDriverClient;
import sedi.driverclient.TaximeterForm;
import sedi.driverclient.activities.balance_activity.BalanceMainActivity;
import sedi.driverclient.activities.browser_activity.BrowserActivity;
import sedi.driverclient.activities.driver_filter_activity.DriverFilterActivity;
import sedi.driverclient.activities.map_screen_activity.MainMapActivity;
import sedi.driverclient.activities.subscription_activity.SubscriptionRushActivity;
import sedi.driverclient.dialogs.ContactSearchDialog;
import sedi.driverclient.dialogs.DisplayFilters.DisplayFiltersListDialog;

/**
 * Registered as a taximeter listener in Initialize, so OnTaximeterCostChanged runs whenever the
 * taximeter reports a new cost.
 */
public class MainViewManager implements TaximeterChangesListener {

    /**
     * Static, so it keeps its value across layouts. It is set through setDriverFilter, and its
     * MakeDriverEditFilter flag decides whether the bourse submenu offers the Filters item.
     */
    private static MobileDriverFilter mDriverFilter;
    /**
     * Created eagerly when the class loads. The constructor is private, so GetInstance always
     * returns this one object.
     */
    private static MainViewManager mInstance = new MainViewManager();

    /**
     * Holds the layout resource id passed to SetCurrentLayout. It stays 0 until then, and
     * showCurrentPage treats 0 as the splash layout.
     */
    private int mCurrentLayoutId;
    /**
     * Null until the first ShowPage or ShowMessagePage. MoveLeftPage and MoveRightPage do nothing
     * while it is null, and onConfigurationChanged calls equals on it, so it must be set before
     * that runs.
     */
    private PageType mCurrentPage;

    /**
     * Each bottom-bar field is looked up only while it is null, so its click listener is attached
     * once per field. setActiveButton dereferences all four buttons, so once one of them is found
     * the others must be present too.
     */
    private RelativeLayout orderButton;
    private RelativeLayout subscriptionButton;
    private RelativeLayout messageButton;
    private RelativeLayout bourseButton;
    private Button statusButton;
    private Button btnMenu;
    private RecyclerView recyclerView;

    private TextView tvBalanceInfo;
    private LinearLayout llRatingLayout;
    private TextView tvRating;
    private TextView tvDriverId;
    private TaximeterButtonView taximeterButton;
    private ImageView iv_balance;

    /**
     * Returns the single eager instance, which exists before Initialize has run.
     */
    public static MainViewManager GetInstance() { return mInstance; }

    private SeDiDriverClient mMainView;
    /**
     * Filled from the CURRENCY preference on the first cost change whose cached value is empty,
     * then reused.
     */
    private String mCurrency = "";
    private TaximeterForm taximeterForm;
    /**
     * Set to true the first time updateDinamicalViews meets its bourse-size conditions, and never
     * set back to false in this class.
     */
    private boolean filterAutoEnabledShowOnce;

    private MainViewManager() { }

    /**
     * mMainView must be assigned before SetCurrentLayout, because that method calls setContentView
     * and findViewById on it. The balance views are looked up before the layout is set, so they
     * come from whatever content the activity already shows; showCurrentPage looks them up again
     * only while they are null. With the main layout, SetCurrentLayout already renders the screen
     * once, and ShowPage then posts another render with the orders page selected.
     */
    public void Initialize(SeDiDriverClient activity, int currentLayoutId) {
        this.mMainView = activity;

        tvBalanceInfo = activity.findViewById(R.id.tvBalance);
        iv_balance = mMainView.findViewById(R.id.iv_balance);

        taximeterForm = new TaximeterForm();

        SetCurrentLayout(currentLayoutId);
        ShowPage(PageType.OrdersPage);

        // Registered last, after the views and the taximeter form exist, because the callback
        // writes to them.
        TaximeterService2.addListener(this);
    }

    @Override
    public void OnTaximeterCostChanged() {
        if(TextUtils.isEmpty(mCurrency))
            mCurrency = Prefs.getString("CURRENCY");

        double totalCost;
        MobileOrderInfo info = OrderManager.getInstance().getCurrentOrder();
        if(!TaximeterService2.IsWorked() && info != null){
            totalCost = info.getCost();
            if(ExecutingOrder.Instance != null)
                totalCost += ExecutingOrder.Instance.GetWaitingTotalCost();
        } else {
            totalCost = TaximeterService2.GetCost();
        }
        // updateTaximeterButton posts its work to the UI thread, so this callback may arrive on
        // any thread.
        updateTaximeterButton(totalCost);
        if(taximeterForm != null)
            taximeterForm.OnTaximeterCostChanged();
    }

    /**
     * Each page predicate is true only when the main layout is set and the stored page matches. On
     * the splash layout every one of them returns false.
     */
    public boolean isOrdersPage() {
        return getCurrentLayout() == R.layout.activity_main && mCurrentPage == PageType.OrdersPage;
    }

    public boolean isBoursePage() {
        return getCurrentLayout() == R.layout.activity_main && mCurrentPage == PageType.BoursePage;
    }

    public boolean isContactPage() {
        return getCurrentLayout() == R.layout.activity_main && mCurrentPage == PageType.ContactPage;
    }

    public boolean isMessagePage() {
        return getCurrentLayout() == R.layout.activity_main && mCurrentPage == PageType.MessagesPage;
    }

    public boolean isSubscriptionPage() {
        return getCurrentLayout() == R.layout.activity_main && mCurrentPage == PageType.SubscriptionPage;
    }

    public int getCurrentLayout() {
        return mCurrentLayoutId;
    }

    /**
     * Rebuilt by initMenu on every SetCurrentLayout, so these always point at the current layout's
     * drawer.
     */
    private DrawerLayout mDrawerLayout;
    private RelativeLayout left_drawer;
    private SlidingMenu slidingMenu;

    /**
     * The last toggle position the server confirmed: 0 for On, and also used for Disabled; 1 for
     * Off. A failed change rolls the switch back to this value.
     */
    private int mOptimalTariffSettingsPosition;

    /**
     * Kept so that listViewMessageFooter can remove the previous keyboard listener before adding a
     * new one. Without this, each opened conversation would stack another global layout listener.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mKeyboardLayoutListener;

    public SlidingMenu getSlidingMenu() {
        return slidingMenu;
    }

    /**
     * Posts the render to the main thread, so background callers may use it. The render runs
     * through AsyncAction, not inside this call.
     */
    public void refreshView() {
        AsyncAction.runInMainThread(this::showCurrentPage);
    }

    /**
     * Tries the splash drawer ids first and falls back to the main ones, so the current layout
     * must contain one of the two drawers; otherwise addView is called on null. A new SlidingMenu
     * is created and added each time.
     */
    private void initMenu() {
        left_drawer = mMainView.findViewById(R.id.left_drawer_splash);
        if(left_drawer == null)
            left_drawer = mMainView.findViewById(R.id.left_drawer_main);

        mDrawerLayout = mMainView.findViewById(R.id.drawer_layout_splash);
        if(mDrawerLayout == null)
            mDrawerLayout = mMainView.findViewById(R.id.drawer_layout_main);

        slidingMenu = new SlidingMenu(mMainView, left_drawer, mDrawerLayout);
        left_drawer.addView(slidingMenu);
        // Setting a click listener makes the drawer clickable, so it takes taps on its own
        // background. The listener only logs them.
        left_drawer.setOnClickListener(v->LogUtil.log(LogUtil.INFO, "LeftDrawer onClicked()"));
    }

    /**
     * Looks up the view afresh on the main thread instead of using the cached field, then formats
     * the DriverIDText resource with the current driver id.
     */
    public void refreshDriverId(){
        AsyncAction.runInMainThread(() -> {
            TextView tvDriverId = mMainView.findViewById(R.id.tvDriverId);
            if(tvDriverId != null)
                tvDriverId.setText(String.format(mMainView.getString(R.string.DriverIDText),
                        Driver.me().getDriverId()));
        });
    }

    /**
     * Renders the stored page. On the main layout it first wires any button that is still unwired
     * and refreshes the counters. On every layout it then refreshes balance, rating and status and
     * switches on mCurrentPage. Failures are logged, not thrown.
     */
    private void showCurrentPage() {
        try {
            // The custom toolbar is hidden at the start of each render. The contact and message
            // pages show it again when they need it.
            LinearLayout toolbar = mMainView.findViewById(R.id.custom_toolbar);
            if (toolbar != null)
                toolbar.setVisibility(View.GONE);
        }catch (Exception e){ LogUtil.log(e);}

        try {
            if (mCurrentLayoutId == 0) mCurrentLayoutId = R.layout.activity_splash;

            // Buttons, driver id and counters exist only in the main layout. Other layouts get
            // only the shared refresh calls that follow this block.
            if (getCurrentLayout() == R.layout.activity_main) {
                if (bourseButton == null) {
                    bourseButton = (RelativeLayout) mMainView.findViewById(R.id.rlBourseButton);
                    if (bourseButton != null)
                        bourseButton.setOnClickListener(v -> {
                            // A first tap moves to the bourse page. A tap while already on it
                            // opens the work-with-orders submenu instead. The show-hidden and
                            // hide-list items are added only when the matching getAllOrders call
                            // returns at least one order.
                            if (isBoursePage()) {
                                List<MenuCommandItem> menuItems = new ArrayList<>();

                                menuItems.add(new MenuCommandItem(Application.getInstance().getString(R.string.orders_on_map), () -> mMainView.startActivity(MainMapActivity.getIntentByAllBourseOrder(mMainView, true))));
                                menuItems.add(new MenuCommandItem(Application.getInstance().getString(R.string.Sort), () -> ShowSortDialog()));

                                if (mDriverFilter != null && mDriverFilter.MakeDriverEditFilter)
                                    menuItems.add(new MenuCommandItem(Application.getInstance().getString(R.string.Filters), () -> mMainView.startNewActivity(DriverFilterActivity.class)));

                                menuItems.add(new MenuCommandItem(mMainView.getString(R.string.display_filters), () -> new DisplayFiltersListDialog(mMainView).show()));

                                if(BourseManager.getInstance().getAllOrders(false).length > 0)
                                    menuItems.add(new MenuCommandItem(Application.getInstance().getString(R.string.ShowHidden), () -> BourseManager.getInstance().setVisibilityAllOrder(true)));
                                if(BourseManager.getInstance().getAllOrders(true).length > 0)
                                    menuItems.add(new MenuCommandItem(Application.getInstance().getString(R.string.HideList), () -> BourseManager.getInstance().setVisibilityAllOrder(false)));

                                ShowSubMenu(menuItems.toArray(new MenuCommandItem[menuItems.size()]),
                                        Application.getInstance().getString(R.string.WorkWithOrder));
                            } else
                                ShowPage(PageType.BoursePage);

                            // Highlights the button at tap time. The posted render applies the
                            // same highlight again for the new page.
                            setActiveButton(bourseButton);
                        });
                }

                if (orderButton == null) {
                    orderButton = (RelativeLayout) mMainView.findViewById(R.id.rlOrderButton);
                    if (orderButton != null)
                        orderButton.setOnClickListener(v -> {
                            if (isOrdersPage())
                                ShowSubMenu(OrderMenuFabric.getItems(mMainView), Application.getInstance().getString(R.string.MyOrder));
                            else
                                ShowPage(PageType.OrdersPage);

                            setActiveButton(orderButton);
                        });
                }

                if (messageButton == null) {
                    messageButton = (RelativeLayout) mMainView.findViewById(R.id.rlMessageButton);
                    if (messageButton != null)
                        messageButton.setOnClickListener(v -> {

                            // A flashing-message state sends the user straight to the contact list
                            // and clears the flag, skipping any submenu. Otherwise, the contact
                            // page opens the contact menu, a conversation offers "show contacts"
                            // or "search", and any other page opens contacts.
                            setActiveButton(messageButton);
                            if (ThemeSelector.isFlashingMessage) {
                                ShowPage(PageType.ContactPage);
                                ThemeSelector.isFlashingMessage = false;
                                return;
                            }

                            if (isContactPage())
                                ShowSubMenu(ContactMenuFabric.getItems(mMainView), mMainView.getString(R.string.Messages));
                            else if (isMessagePage())
                                ShowSubMenu(new MenuCommandItem[]{
                                                new MenuCommandItem(SeDiDriverClient.Instance.getString(R.string.ShowContacts),
                                                        new Runnable() {
                                                            public void run() {
                                                                // The selection must be cleared first.
                                                                // showContactPage reopens the selected contact's
                                                                // conversation whenever a selection exists.
                                                                ContactManager.GetInstance().ClearSelectedContact();
                                                                ShowPage(PageType.ContactPage);
                                                            }
                                                        }),
                                                new MenuCommandItem(SeDiDriverClient.Instance.getString(R.string.SearchContacts),
                                                        () -> new ContactSearchDialog(mMainView).show())
                                        },
                                        SeDiDriverClient.Instance.getString(R.string.Messages));
                            else
                                ShowPage(PageType.ContactPage);

                            ThemeSelector.isFlashingMessage = false;
                        });
                }

                if (subscriptionButton == null) {
                    subscriptionButton = (RelativeLayout) mMainView.findViewById(R.id.rlSubscriptionButton);
                    if (subscriptionButton != null) {
                        // For two build types the button is hidden, but it still gets its
                        // listener.
                        if (Application.isBuildType(BuildTypes.LiveTaxi) || Application.isBuildType(BuildTypes.MyTaxiPro))
                            subscriptionButton.setVisibility(View.GONE);

                        subscriptionButton.setOnClickListener(v -> {
                            CrutchForMenu.getInstance().setState(false);
                            setActiveButton(subscriptionButton);
                            ShowPage(PageType.SubscriptionPage);
                        });
                    }
                }

                if (statusButton == null) {
                    statusButton = (Button) mMainView.findViewById(R.id.formButton);
                    if (statusButton != null)
                        statusButton.setOnClickListener(v -> mMainView.showStatusForm());
                }
                if (btnMenu == null) {
                    btnMenu = (Button) mMainView.findViewById(R.id.btnMenu);
                    if (btnMenu != null)
                        btnMenu.setOnClickListener(v -> {
                            mMainView.showMenu();
                        });
                }
                if(tvBalanceInfo == null) {
                    tvBalanceInfo = mMainView.findViewById(R.id.tvBalance);
                    if (tvBalanceInfo != null)
                        tvBalanceInfo.setText("");
                }

                if(iv_balance == null) iv_balance = mMainView.findViewById(R.id.iv_balance);

                if(tvDriverId == null) {
                    tvDriverId = mMainView.findViewById(R.id.tvDriverId);
                    if (tvDriverId != null)
                        tvDriverId.setText(String.format(mMainView.getString(R.string.DriverIDText),
                                Driver.me().getDriverId()));
                }

                if(taximeterButton == null) {
                    taximeterButton = mMainView.findViewById(R.id.txbtn_view);
                    // Drivers of the evacuator type who are not mobile dispatchers do not get this
                    // button. For everyone else, the icon depends on the dispatcher role and on
                    // whether the API level is below 22. A tap opens the order-registration page
                    // for dispatchers and the taximeter form for other drivers. Any exception is
                    // shown as an error toast instead of escaping the click.
                    if (taximeterButton != null) {
                        if (Driver.me().isEvacuatorType() && !Driver.me().isMobileDispatcher()) {
                            taximeterButton.setVisibility(View.GONE);
                        } else {

                            if (Build.VERSION.SDK_INT < 22) {
                                Drawable resource = ContextCompat.getDrawable(mMainView, Driver.me().isMobileDispatcher()
                                        ? R.drawable.ic_add_green : R.drawable.taximeter);
                                taximeterButton.updateButtonImage(resource);
                            } else {
                                Drawable resource = ContextCompat.getDrawable(mMainView, Driver.me().isMobileDispatcher()
                                        ? R.drawable.ic_add_circle_green : R.drawable.ic_taximeter);
                                taximeterButton.updateButtonImage(resource);
                            }

                            taximeterButton.setOnClickListener(view -> {
                                try {
                                    if (Driver.me().isMobileDispatcher())
                                        showRegisterOrderActivity();
                                    else
                                        showTaximeterForm();
                                } catch (Exception e) {
                                    ToastHelper.showError(117, e);
                                }
                            });

                        }
                    }
                }

                // Refreshes the filter label and the three counter badges. It returns early unless
                // the driver is fully authorized.
                updateDinamicalViews();
            }

            // These three run for every layout, and each one checks its own views.
            updateBalance();
            updateRatingView();
            updateDriverStatusButton();
            ThemeSelector.OrdersPage(mMainView, mMainView.NightMode());
            // If mCurrentPage is still null, the switch throws and the outer catch logs it. Pulse
            // and hasNewOrder are then skipped for that render.
            switch (mCurrentPage) {
                case OrdersPage:
                    setActiveButton(orderButton);
                    hideOptimalLayout();
                    showOrdersPage();
                    break;

                // Also applies the bourse theme and marks the bourse orders as read on every
                // bourse render.
                case BoursePage:
                    setActiveButton(bourseButton);
                    hideOptimalLayout();
                    showBoursePage();
                    ThemeSelector.BoursePage(mMainView, mMainView.NightMode());
                    BourseManager.getInstance().setReadOrderFlag();
                    break;

                // This case only moves the highlight. showMessagesPage fills the list for a
                // conversation, and ShowMessagePage calls it right after ShowPage.
                case MessagesPage:
                    setActiveButton(messageButton);
                    hideOptimalLayout();
                    break;

                case ContactPage:
                    setActiveButton(messageButton);
                    hideOptimalLayout();
                    showContactPage();
                    break;

                // The subscription page shows the optimal-tariff panel in place of the list and
                // sets no adapter.
                case SubscriptionPage:
                    setActiveButton(subscriptionButton);
                    showOptimalLayout();
                    break;
            }
            OrdersOfferManager.Pulse();
            BourseManager.getInstance().hasNewOrder();
        } catch (Exception e) {
            LogUtil.log(e);
        }
    }


    /**
     * Makes the shared list invisible, which keeps its space, and fills the optimal-tariff panel
     * from the initialization data. If that data is null, it returns with the list hidden and the
     * panel left as it was. A Disabled setting locks the switch at position 0. Any other setting
     * selects 0 for On or 1 for Off and wires the listener that sends changes to the server.
     */
    private void showOptimalLayout(){
        if(mMainView == null)
            return;
        RecyclerView rvMainList = getMainRecyclerView();
        if(rvMainList != null)
            rvMainList.setVisibility(View.INVISIBLE);

        DriverClientInitializationData initialData = Driver.me().getInitializationData();
        if(initialData == null)
            return;
        RelativeLayout rlOptimalTariff = mMainView.findViewById(R.id.rlOptimalTariff);
        if(rlOptimalTariff != null){
            rlOptimalTariff.setVisibility(View.VISIBLE);
            int textColor = ThemeSelector.getTextColor();
            int textSize = ThemeSelector.getTextSize();
            TextView tvOptimalTariffDesc = mMainView.findViewById(R.id.tvOptimalTariffDesc);
            if(tvOptimalTariffDesc != null){
                tvOptimalTariffDesc.setText(initialData.OptimalTariffInfo);
                tvOptimalTariffDesc.setTextColor(textColor);
                tvOptimalTariffDesc.setTextSize(textSize);
            }
            TextView tvOptimalTariffTitle = mMainView.findViewById(R.id.tvOptimalTariffTitle);
            if(tvOptimalTariffTitle != null) {
                tvOptimalTariffTitle.setTextColor(textColor);
                tvOptimalTariffTitle.setTextSize(textSize);
            }
            TextView tvLockChangeInfo = mMainView.findViewById(R.id.tvLockChangeInfo);
            ToggleSwitch tsOptimalTariffState = mMainView.findViewById(R.id.tsOptimalTariffState);
            DriverOptimalTariffSettings settings = initialData.OptimalTariffSettings;


            // In the locked case the position is stored as 0, and the lock notice is shown in the
            // current text size.
            if(settings.equals(DriverOptimalTariffSettings.Disabled)){
                mOptimalTariffSettingsPosition = 0;
                if(tvLockChangeInfo != null) {
                    tvLockChangeInfo.setVisibility(View.VISIBLE);
                    tvLockChangeInfo.setTextSize(textSize);
                }
                if(tsOptimalTariffState != null) {
                    tsOptimalTariffState.setCheckedTogglePosition(0, false);
                    // Every tap is undone by forcing the switch back to position 0 and showing the
                    // lock message, so the disabled setting cannot change here.
                    tsOptimalTariffState.setOnToggleSwitchChangeListener((position, isChecked) -> {
                        tsOptimalTariffState.setCheckedTogglePosition(0, false);
                        String message = mMainView.getString(R.string.lock_change_optimal_tariff_message);
                        ToastHelper.showShort(message);
                    });
                }
            } else {
                mOptimalTariffSettingsPosition = (settings.equals(DriverOptimalTariffSettings.On)) ? 0 : 1;
                if(tvLockChangeInfo != null)
                    tvLockChangeInfo.setVisibility(View.GONE);
                if(tsOptimalTariffState != null) {
                    tsOptimalTariffState.setCheckedTogglePosition(mOptimalTariffSettingsPosition, false);
                    tsOptimalTariffState.setOnToggleSwitchChangeListener(getOptimalTariffCheckedListener(tsOptimalTariffState));
                }
            }
        }
    }

    /**
     * Position 0 means On, so the server is called with true when the user switches off. For
     * example, a tap from 0 to 1 sends ChangeOptimalTariffSettings(true). If that succeeds, the
     * stored position becomes 1 and the cached settings become Off, so the next showOptimalLayout
     * shows Off. If it fails, the switch returns to the last confirmed position and the exception
     * message is toasted.
     */
    private BaseToggleSwitch.OnToggleSwitchChangeListener getOptimalTariffCheckedListener(final ToggleSwitch tsOptimalTariffState) {
        return (position, isChecked) -> {
            boolean isOn = position == 0;
            new AsyncJob.Builder<Boolean>()
                    .withProgress(mMainView, null)
                    .doWork(() -> {
                        ServerProxy.GetInstance().ChangeOptimalTariffSettings(!isOn);
                        return true;
                    })
                    .onFailure(exception -> {
                        tsOptimalTariffState.setCheckedTogglePosition(mOptimalTariffSettingsPosition, false);
                        ToastHelper.showShort(exception.getMessage());
                    })
                    .onSuccess(res -> {
                        // Updating the cached initialization data keeps later renders of the panel
                        // in line with the server without a reload.
                        mOptimalTariffSettingsPosition = position;
                        if(position == 0)
                            Driver.me().getInitializationData().OptimalTariffSettings = DriverOptimalTariffSettings.On;
                        if(position == 1)
                            Driver.me().getInitializationData().OptimalTariffSettings = DriverOptimalTariffSettings.Off;
                    })
                    .buildAndExecute();
        };
    }

    /**
     * Called for every page except the subscription page, so the panel never stays over the list.
     */
    private void hideOptimalLayout(){
        if(mMainView == null)
            return;
        RelativeLayout rlOptimalTariff = mMainView.findViewById(R.id.rlOptimalTariff);
        if(rlOptimalTariff != null)
            rlOptimalTariff.setVisibility(View.GONE);
    }

    /**
     * Uses the API_KEY preference when it is set. Otherwise it asks the server for the group's
     * key, saves it and opens the page in the callback, so later calls skip the request. The
     * driver is read before the request and used inside the callback.
     */
    private void showRegisterOrderActivity(){
        String apiKey = Prefs.getString("API_KEY");
        Driver driver = Driver.me();
        if(TextUtils.isEmpty(apiKey)){
            ServerProxy.GetInstance().GetGroupApiKey(mMainView, Driver.me().getGroupId(), res->{
                Prefs.setValue("API_KEY", res);
                mMainView.startActivity(BrowserActivity.getIntent(mMainView ,BrowserActivity.getOrderRegisterUrl(res, driver)));
            });
        } else {
            mMainView.startActivity(BrowserActivity.getIntent(mMainView,BrowserActivity.getOrderRegisterUrl(apiKey, driver)));
        }
    }

    /**
     * A null intent from SubscriptionRushActivity.getIntent produces the only-one-rush message
     * instead of starting an activity.
     */
    private void startRushSubscriptionActivity() {
        Intent intent = SubscriptionRushActivity.getIntent(mMainView);
        if(intent == null)
            MessageBox.show(Application.getInstance().getString(R.string.HaveOnlyOneRush), null);
        else
            mMainView.startActivity(intent);
    }

    /**
     * Returns the form created in Initialize. Before that form exists, each call returns a new
     * form that is not stored.
     */
    public TaximeterForm GetTaximeterForm() { return taximeterForm == null ? new TaximeterForm() : taximeterForm; }

    /**
     * Builds the sort choices and prefixes the active one with " > ". The cost and time options
     * are left out for one build type. Each choice passes its sort type and true to setSortType,
     * then tells the bourse adapter to redraw.
     */
    private void ShowSortDialog() {
        BourseOrderSortType sortType = SortOrderManager.getSortType();
        List<MenuCommandItem> menuItems = new ArrayList<>();

        if(!Application.isBuildType(BuildTypes.LiveTaxi)) {
            menuItems.add(new MenuCommandItem((sortType == BourseOrderSortType.ByCost ? " > " : "") +
                    Application.getInstance().getString(R.string.AtCost), new Runnable() {
                public void run() {
                    SortOrderManager.setSortType(BourseOrderSortType.ByCost, true);
                    BourseManager.getInstance().notifyAdapter();
                }
            }));
            menuItems.add(new MenuCommandItem((sortType == BourseOrderSortType.ByOrderTime ? " > " : "") +
                    Application.getInstance().getString(R.string.AtTime), new Runnable() {
                public void run() {
                    SortOrderManager.setSortType(BourseOrderSortType.ByOrderTime, true);
                    BourseManager.getInstance().notifyAdapter();
                }
            }));
        }

        menuItems.add(new MenuCommandItem((sortType == BourseOrderSortType.ByPosition ? " > " : "") +
                Application.getInstance().getString(R.string.AtDistance), new Runnable() {
            public void run() {
                SortOrderManager.setSortType(BourseOrderSortType.ByPosition, true);
                BourseManager.getInstance().notifyAdapter();
            }
        }));


        menuItems.add(new MenuCommandItem((sortType == BourseOrderSortType.Default ? " > " : "") +
                Application.getInstance().getString(R.string.AtTurn), new Runnable() {
            public void run() {
                SortOrderManager.setSortType(BourseOrderSortType.Default, true);
                BourseManager.getInstance().notifyAdapter();
            }
        }));

        menuItems.add(new MenuCommandItem((sortType == BourseOrderSortType.TypeAndDistance ? " > " : "") +
                Application.getInstance().getString(R.string.distance_and_time), new Runnable() {
            public void run() {
                SortOrderManager.setSortType(BourseOrderSortType.TypeAndDistance, true);
                BourseManager.getInstance().notifyAdapter();
            }
        }));

        ShowSubMenu(menuItems.toArray(new MenuCommandItem[menuItems.size()]), Application.getInstance().getString(R.string.OrderSorting));
    }

    /**
     * Labels are upper-cased in the same order as items, so the tapped index which selects the
     * matching item. Items that cannot run only dismiss the dialog.
     */
    private void ShowSubMenu(MenuCommandItem[] items, String title) {
        String[] values = new String[items.length];

        for (int i = 0; i < items.length; i++) values[i] = items[i].GetCommandName().toUpperCase();

        new AlertDialog.Builder(mMainView)
                .setTitle(title)
                .setItems(values, (dialog, which) -> {
                   if (items[which].isRunnable()) items[which].Run();
                   else dialog.dismiss();
                })
                .setIcon(R.drawable.down)
                .create()
                .show();
    }

    /**
     * The index is passed straight to the context-menu fabric, which builds the items for that
     * order.
     */
    public void ShowOrderMenu(int index) {
        ShowSubMenu(OrderLayoutContextMenuFabric.getItems(mMainView, index),mMainView.getString(R.string.menu_order));
    }

    /**
     * ShowPage's render only highlights the message button on this page, so showMessagesPage
     * supplies the conversation itself.
     */
    public void ShowMessagePage(Contact contact) {
        mCurrentPage = PageType.MessagesPage;
        ShowPage(PageType.MessagesPage);
        showMessagesPage(contact);
    }

    /**
     * Does nothing unless both balance views were found. On the UI thread, a tap on either the
     * text or the icon opens the balance screen, and the text is parsed as HTML.
     */
    private void updateBalanceView(String viewText) {
        if(tvBalanceInfo != null && iv_balance != null) {
            mMainView.runOnUiThread(() -> {
                View.OnClickListener clickListener = l -> mMainView.startActivity(BalanceMainActivity.getIntent(mMainView));
                tvBalanceInfo.setOnClickListener(clickListener);
                iv_balance.setOnClickListener(clickListener);
                tvBalanceInfo.setText(Utils.fromHtml(viewText));
            });
        }
    }

    /**
     * The page is stored before the render is posted, so the posted showCurrentPage reads the new
     * value.
     */
    public void ShowPage(PageType pageType) {
        mCurrentPage = pageType;
        refreshView();
        clearNotification(pageType);
    }

    /**
     * The orders and bourse pages cancel the auction and order notifications. The contact and
     * message pages cancel the message notification. The subscription page cancels nothing.
     */
    private void clearNotification(PageType page) {
        switch (page) {
            case OrdersPage:
            case BoursePage:
                NotificationHelper.getInstance().cancelNotification(NotificationHelper.AUCTION_ID);
                NotificationHelper.getInstance().cancelNotification(NotificationHelper.ORDER_ID);
                break;
            case MessagesPage:
            case ContactPage:
                NotificationHelper.getInstance().cancelNotification(NotificationHelper.MESSAGE_ID);
                break;
        }
    }

    /**
     * The order matters. The content view must be set before initMenu looks up the new drawer. The
     * id must be stored before showCurrentPage reads it through getCurrentLayout. Only the main
     * layout is rendered at once, together with a taximeter-button refresh.
     */
    public void SetCurrentLayout(int layout) {
        this.mMainView.setContentView(layout);
        initMenu();
        mCurrentLayoutId = layout;
        if (layout == R.layout.activity_main) {
            showCurrentPage();
            OnTaximeterCostChanged();
        }
    }

    /**
     * Moves right through the cycle Orders, Contacts, Subscription, Bourse and back to Orders. For
     * one build type the subscription page is skipped, so Contacts goes to Bourse. On the message
     * page nothing happens, because it has no case here.
     */
    public void MoveRightPage() {
        if (mCurrentPage == null) return;
        switch (mCurrentPage) {
            case OrdersPage:
                ShowPage(PageType.ContactPage);
            break;

            case BoursePage:
                ShowPage(PageType.OrdersPage);
            break;

            case ContactPage:
                if (!Application.isBuildType(BuildTypes.LiveTaxi))
                    ShowPage(PageType.SubscriptionPage);
                else
                    ShowPage(PageType.BoursePage);
            break;

            case SubscriptionPage:
                ShowPage(PageType.BoursePage);
            break;
        }
    }

    /**
     * Runs the same cycle in the other direction: Orders, Bourse, Subscription, Contacts and back
     * to Orders. The same build type skips subscription, so Bourse goes to Contacts.
     */
    public void MoveLeftPage() {
        if (mCurrentPage == null) return;
        switch (mCurrentPage) {
            case OrdersPage:
                ShowPage(PageType.BoursePage);
            break;

            case BoursePage:
                if (!Application.isBuildType(BuildTypes.LiveTaxi))
                    ShowPage(PageType.SubscriptionPage);
                else
                    ShowPage(PageType.ContactPage);
            break;

            case ContactPage:
                ShowPage(PageType.OrdersPage);
            break;

            case SubscriptionPage:
                ShowPage(PageType.ContactPage);
            break;
        }
    }

    /**
     * Chooses by view id. The tapped button gets the active background and its triangle marker,
     * and the other three get the normal background and a hidden triangle. A null argument is
     * ignored, but the other three fields are dereferenced without checks. Every case except the
     * orders one hides the partner-program view.
     */
    private void setActiveButton(RelativeLayout button) {
        if (button == null) return;
        switch (button.getId()) {
            case R.id.rlBourseButton :
                bourseButton.setBackgroundResource(ThemeSelector.getActiveButtonColor(mMainView.NightMode()));
                orderButton.setBackgroundResource(ThemeSelector.getButtonColor(mMainView.NightMode()));
                messageButton.setBackgroundResource(ThemeSelector.getButtonColor(mMainView.NightMode()));
                subscriptionButton.setBackgroundResource(ThemeSelector.getButtonColor(mMainView.NightMode()));
                mMainView.findViewById(R.id.ivBourseTriagle).setVisibility(View.VISIBLE);
                mMainView.findViewById(R.id.ivOrderTriagle).setVisibility(View.INVISIBLE);
                mMainView.findViewById(R.id.ivMessageTriagle).setVisibility(View.INVISIBLE);
                mMainView.findViewById(R.id.ivSubscriptionTriagle).setVisibility(View.INVISIBLE);
                PartnerProgramHelper.Companion.getInstance().hidePartnerProgramView();
            break;

            case R.id.rlMessageButton :
                bourseButton.setBackgroundResource(ThemeSelector.getButtonColor(mMainView.NightMode()));
                orderButton.setBackgroundResource(ThemeSelector.getButtonColor(mMainView.NightMode()));
                messageButton.setBackgroundResource(ThemeSelector.getActiveButtonColor(mMainView.NightMode()));
                messageButton.requestLayout();
                subscriptionButton.setBackgroundResource(ThemeSelector.getButtonColor(mMainView.NightMode()));
                mMainView.findViewById(R.id.ivBourseTriagle).setVisibility(View.INVISIBLE);
                mMainView.findViewById(R.id.ivOrderTriagle).setVisibility(View.INVISIBLE);
                mMainView.findViewById(R.id.ivMessageTriagle).setVisibility(View.VISIBLE);
                mMainView.findViewById(R.id.ivSubscriptionTriagle).setVisibility(View.INVISIBLE);
                PartnerProgramHelper.Companion.getInstance().hidePartnerProgramView();
                break;

            case R.id.rlOrderButton :
                bourseButton.setBackgroundResource(ThemeSelector.getButtonColor(mMainView.NightMode()));
                orderButton.setBackgroundResource(ThemeSelector.getActiveButtonColor(mMainView.NightMode()));
                messageButton.setBackgroundResource(ThemeSelector.getButtonColor(mMainView.NightMode()));
                subscriptionButton.setBackgroundResource(ThemeSelector.getButtonColor(mMainView.NightMode()));
                mMainView.findViewById(R.id.ivBourseTriagle).setVisibility(View.INVISIBLE);
                mMainView.findViewById(R.id.ivOrderTriagle).setVisibility(View.VISIBLE);
                mMainView.findViewById(R.id.ivMessageTriagle).setVisibility(View.INVISIBLE);
                mMainView.findViewById(R.id.ivSubscriptionTriagle).setVisibility(View.INVISIBLE);
            break;

            case R.id.rlSubscriptionButton:
                bourseButton.setBackgroundResource(ThemeSelector.getButtonColor(mMainView.NightMode()));
                orderButton.setBackgroundResource(ThemeSelector.getButtonColor(mMainView.NightMode()));
                messageButton.setBackgroundResource(ThemeSelector.getButtonColor(mMainView.NightMode()));
                subscriptionButton.setBackgroundResource(ThemeSelector.getActiveButtonColor(mMainView.NightMode()));
                mMainView.findViewById(R.id.ivBourseTriagle).setVisibility(View.INVISIBLE);
                mMainView.findViewById(R.id.ivOrderTriagle).setVisibility(View.INVISIBLE);
                mMainView.findViewById(R.id.ivMessageTriagle).setVisibility(View.INVISIBLE);
                mMainView.findViewById(R.id.ivSubscriptionTriagle).setVisibility(View.VISIBLE);
                PartnerProgramHelper.Companion.getInstance().hidePartnerProgramView();
            break;
        }

    }

    /**
     * Sets the button text from the current status and swaps the left compound drawable for the
     * status image. The image is skipped when there is no status image or no existing left
     * drawable to take bounds from. The same drawable goes to the taximeter form. Exceptions are
     * printed, not thrown.
     */
    public void updateDriverStatusButton() {
        try {
            if(statusButton == null)
                return;
            final ClientStatus clientStatus = OrderManager.getInstance().getCurrentStatus();
            statusButton.setText(DriverStatus.toString(clientStatus, Driver.me().isEvacuatorType()));

            final Drawable drawable = DriverStatus.getStatusImage(clientStatus);
            if (drawable == null) return;

            final Drawable[] drawables = statusButton.getCompoundDrawables();
            if (drawables.length < 3) return;

            final Drawable drawableSourceLeft = drawables[0];
            if (drawableSourceLeft == null) return;

            // setCompoundDrawables uses the drawable's own bounds, so copying the old drawable's
            // bounds keeps the icon the same size.
            drawable.setBounds(drawableSourceLeft.copyBounds());
            statusButton.setCompoundDrawables(drawable, null, null, null);

            if (this.taximeterForm != null) this.taximeterForm.UpdateStatusButton(drawable);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Hides the message input, shows the list, gives it the bourse adapter and hides the
     * partner-program view. It returns early if the shared list is missing.
     */
    private void showBoursePage() {
        try {
            final LinearLayout messageWriteLayout = (LinearLayout) mMainView.findViewById(R.id.messageWriteLayout);
            if (messageWriteLayout != null) messageWriteLayout.setVisibility(View.GONE);

            RecyclerView recyclerView = getMainRecyclerView();
            if(recyclerView == null)
                return;
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.setAdapter(BourseManager.getInstance().getAdapter());

            PartnerProgramHelper.Companion.getInstance().hidePartnerProgramView();

        }catch (Exception e){ ToastHelper.showError(115, e); }
    }

    /**
     * The partner-program view is shown only when its text is non-empty, the driver status is Free
     * and the program is available. Otherwise it is hidden before the orders adapter is set.
     */
    private void showOrdersPage() {
        try {
            LinearLayout messageWriteLayout = (LinearLayout) mMainView.findViewById(R.id.messageWriteLayout);
            if(messageWriteLayout != null) messageWriteLayout.setVisibility(View.GONE);

            RecyclerView recyclerView = getMainRecyclerView();
            if(recyclerView == null)
                return;
            recyclerView.setVisibility(View.VISIBLE);
            RVActiveOrderAdapter adapter = OrderManager.getInstance().getAdapter();
            if(!PartnerProgramHelper.Companion.getInstance().getMPartnerProgramText().isEmpty()
                    && SeDiDriverClient.Instance.getDriverStatus() == ClientStatus.Free
                    && PartnerProgramHelper.Companion.getInstance().getProgramAvailable()){
                PartnerProgramHelper.Companion.getInstance().showPartnerProgramView(mMainView, SeDiDriverClient.Instance);
            }else{
                PartnerProgramHelper.Companion.getInstance().hidePartnerProgramView();
            }

            recyclerView.setAdapter(adapter);
        }catch (Exception e){ ToastHelper.showError(120, e); }
    }

    /**
     * Selecting the contact first makes showContactPage open that contact's conversation instead
     * of the list.
     */
    public void showContactPage(Contact contact){
        ContactManager.GetInstance().SetSelectedContact(contact);
        MainViewManager.GetInstance().showContactPage();

    }

    /**
     * Opens the selected contact's conversation when one exists, and otherwise the contact list.
     * With unread ads, the toolbar is shown and its back child switches the list to
     * setAdapterContact. The list always starts with setAdapter. The code depends on the toolbar's
     * child order: child 0 is the back control and child 1 is the title TextView.
     */
    public void showContactPage() {
        try{
            if(ContactManager.GetInstance().GetSelectedContact() != null){
                showMessagesPage(ContactManager.GetInstance().GetSelectedContact());
            }else {
                final LinearLayout messageWriteLayout = (LinearLayout) mMainView.findViewById(R.id.messageWriteLayout);
                if (messageWriteLayout != null) messageWriteLayout.setVisibility(View.GONE);

                RecyclerView recyclerView = getMainRecyclerView();
                if (recyclerView == null)
                    return;

                if(ContactManager.GetInstance().hasNotReadAds()){
                    LinearLayout toolbar =mMainView.findViewById(R.id.custom_toolbar);
                    toolbar.setVisibility(View.VISIBLE);
                    TextView tvTitle = (TextView) toolbar.getChildAt(1);
                    tvTitle.setText("Контакты");

                    recyclerView.setVisibility(View.VISIBLE);
                    toolbar.getChildAt(0).setOnClickListener(v -> {
                        toolbar.setVisibility(View.GONE);
                        ContactManager.GetInstance().setAdapterContact(recyclerView);
                    });
                    // The empty listeners make the title and the toolbar take taps themselves
                    // without doing anything.
                    toolbar.getChildAt(1).setOnClickListener(v -> {
                    });

                    toolbar.setOnClickListener(v -> {
                    });

                }

                recyclerView.setVisibility(View.VISIBLE);

                ContactManager.GetInstance().setAdapter(recyclerView);
                PartnerProgramHelper.Companion.getInstance().hidePartnerProgramView();
            }

        }catch (Exception e){ ToastHelper.showError(116, e); }
    }

    /**
     * Selects the contact and marks the message page. Contacts with an id above 0 get the input
     * row. For other contacts the input stays hidden and their adapter is sorted before display.
     * The toolbar shows the contact's name, and its back child clears the selection and returns to
     * the contact list. The messages are then marked read.
     */
    public void showMessagesPage(Contact contact) {
        try {
            ContactManager.GetInstance().SetSelectedContact(contact);
            mCurrentPage = PageType.MessagesPage;
            LinearLayout messageWriteLayout = (LinearLayout) mMainView.findViewById(R.id.messageWriteLayout);
            if (messageWriteLayout != null) {
                // When the write layout exists but the id is 0 or below, the visibility of that
                // layout is left as it was.
                if (contact.GetId() > 0) {
                    messageWriteLayout.setVisibility(View.VISIBLE);
                    messageWriteLayout.setBackgroundColor(ThemeSelector.getBackgroundColor());
                    listViewMessageFooter(messageWriteLayout);
                }
            }
            final RecyclerView recyclerView = getMainRecyclerView();
            if(recyclerView == null)
                return;

            RVMessageAdapter adapter = contact.GetMessageAdapter();
            if (contact.GetId() <= 0) adapter.sortMessages();

            recyclerView.setAdapter(adapter);
            LinearLayout toolbar =mMainView.findViewById(R.id.custom_toolbar);
            toolbar.setVisibility(View.VISIBLE);
            TextView tvTitle = (TextView) toolbar.getChildAt(1);
            tvTitle.setText(contact.GetName());

            recyclerView.setVisibility(View.VISIBLE);

            toolbar.getChildAt(0).setOnClickListener(v -> {
                toolbar.setVisibility(View.GONE);
                ContactManager.GetInstance().SetSelectedContact(null);
                showContactPage();
            });
            toolbar.getChildAt(1).setOnClickListener(v -> {
            });

            toolbar.setOnClickListener(v -> {
            });

            contact.MarkMessagesAsRead();
            setActiveButton(messageButton);
            PartnerProgramHelper.Companion.getInstance().hidePartnerProgramView();
        }catch (Exception e){ ToastHelper.showError(119, e); }
    }

    /**
     * Like the contact-list branch of showContactPage, but it always shows the toolbar. Its back
     * child restores ContactPage as the current page and switches the list to setAdapterContact.
     */
    private void showContactPageNew() {
        try{
            final LinearLayout messageWriteLayout = (LinearLayout) mMainView.findViewById(R.id.messageWriteLayout);
            if(messageWriteLayout != null) messageWriteLayout.setVisibility(View.GONE);

            RecyclerView recyclerView = getMainRecyclerView();
            if(recyclerView == null)
                return;

            LinearLayout toolbar =mMainView.findViewById(R.id.custom_toolbar);
            toolbar.setVisibility(View.VISIBLE);
            TextView tvTitle = (TextView) toolbar.getChildAt(1);
            tvTitle.setText("Контакты");

            recyclerView.setVisibility(View.VISIBLE);
            toolbar.getChildAt(0).setOnClickListener(v -> {
                toolbar.setVisibility(View.GONE);
                mCurrentPage = PageType.ContactPage;
                ContactManager.GetInstance().setAdapterContact(recyclerView);
            });
            toolbar.getChildAt(1).setOnClickListener(v -> {
            });

            toolbar.setOnClickListener(v -> {
            });

            recyclerView.setVisibility(View.VISIBLE);

            ContactManager.GetInstance().setAdapter(recyclerView);
        }catch (Exception e){ ToastHelper.showError(116, e); }
    }

    /**
     * The list attaches this listener once, in getMainRecyclerView. canScrollVertically(-1) is
     * false only at the top of the list.
     */
    private RecyclerView.OnScrollListener getMessageListScrollListener(){
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int scrollState) {
                // Load older messages once the conversation rests at its top (the list is shared
                // with the other pages)
                if (isMessagePage() && !view.canScrollVertically(-1) && scrollState == RecyclerView.SCROLL_STATE_IDLE)
                    ContactManager.GetInstance().downloadLastMessages(mMainView, view);
            }
        };
    }

    /**
     * Prepares the message input row: it applies the theme text colour and focus, adds a keyboard
     * watcher that hides or shows the bottom navigation, wires the microphone button and wires the
     * send button. The microphone button stores the input field in
     * SeDiDriverClient.etTempRecognition before it starts recognition.
     */
    public void listViewMessageFooter(LinearLayout layout) {
        final TableLayout tableLayout = (TableLayout) mMainView.findViewById(R.id.navigationTableLayout);
        final EditText etMessageInput = (EditText) layout.findViewById(R.id.messageInput);
        etMessageInput.setTextColor(ThemeSelector.getTextColor());
        etMessageInput.requestFocus();
        final View activityRoot = mMainView.findViewById(R.id.ordersLayout);
        // Hide the navigation while the soft keyboard covers more than 15% of the screen
        if (mKeyboardLayoutListener != null)
            activityRoot.getViewTreeObserver().removeOnGlobalLayoutListener(mKeyboardLayoutListener);
        // keypadHeight is the screen height minus the bottom of the visible frame. For example,
        // with a 2000 px screen and a frame bottom of 1200, the result is 800, which is above 300,
        // so the navigation is hidden. A frame bottom of 1950 gives 50, so the navigation is
        // shown.
        mKeyboardLayoutListener = () -> {
            Rect rect = new Rect();
            activityRoot.getWindowVisibleDisplayFrame(rect);
            int screenHeight = activityRoot.getRootView().getHeight();
            int keypadHeight = screenHeight - rect.bottom;
                if (keypadHeight > screenHeight * 0.15)
                    tableLayout.setVisibility(View.GONE);
                else
                    tableLayout.setVisibility(View.VISIBLE);
        };
        activityRoot.getViewTreeObserver().addOnGlobalLayoutListener(mKeyboardLayoutListener);
        mMainView.findViewById(R.id.ibtnMic).setOnClickListener(v -> {
            SeDiDriverClient.etTempRecognition = (EditText) mMainView.findViewById(R.id.messageInput);
            SpeechRecognitionHelper.run(mMainView);
        });
        // Input that is empty or only whitespace is ignored. Text goes to the selected contact,
        // addressed by its id as a string. The field is cleared even when no contact is selected.
        layout.findViewById(R.id.ibtnSend).setOnClickListener(v -> {
            String messageText = etMessageInput.getText().toString().trim();
            if (messageText.length() == 0) return;
            Contact contact = ContactManager.GetInstance().GetSelectedContact();
            if (contact != null) {
                MessageReceiver recipient = new MessageReceiver(String.valueOf(contact.GetId()), null, false, null);
                CreateMessageForm.sendMessage(recipient, messageText);
            }
            etMessageInput.setText("");
        });
    }

    /**
     * Runs on the UI thread and finds the button again if its field is still null. The button
     * counts as working when the cost is above 0 or the taximeter runs. Its label is the formatted
     * cost, a space and the CURRENCY preference.
     */
    public void updateTaximeterButton(double totalCost) {
        mMainView.runOnUiThread(() -> {
            if(taximeterButton == null)
                taximeterButton = mMainView.findViewById(R.id.txbtn_view);
            if (taximeterButton != null) {
                boolean isWorking = (totalCost > 0) || TaximeterService2.isWorkingNow();
                String cost = Utils.toStringWithFormat(totalCost) + " " + Prefs.getString("CURRENCY");
                taximeterButton.updateState(cost, isWorking);
            }


        });
    }

    /**
     * Returns at once when there is no activity or the driver is not fully authorized. On the UI
     * thread it updates the display-filter label and three badges, for bourse orders, own orders
     * and active subscriptions. A badge with a count of 0 or less is made invisible, and a count
     * such as 7 is shown as "7" in the button text size. Errors are logged.
     */
    public void updateDinamicalViews() {
        if(mMainView == null || !SeDiDriverClient.IsFullAuthorized) return;

        mMainView.runOnUiThread(() -> {
            try {
                TextView tvDisplayFilterEnabled = ((TextView) mMainView.findViewById(R.id.tvDisplayFilterEnabled));

                DisplayFilters displayFilter = BourseManager.getInstance().getDisplayFilters();

                if (tvDisplayFilterEnabled != null) {
                    tvDisplayFilterEnabled.setText(displayFilter.toString(mMainView));
                    tvDisplayFilterEnabled.setVisibility((displayFilter.isEnabled()) ? View.VISIBLE : View.GONE);
                }

                int size = BourseManager.getInstance().getAdapterItemCount();
                // This latch needs more than 20 bourse items, no active display filter, GPS
                // enabled and a build type other than the excluded one. It is set only once.
                if (!filterAutoEnabledShowOnce && !Application.isBuildType(BuildTypes.LiveTaxi) &&
                        size > 20 && !displayFilter.isEnabled() && LocationService.me().isGpsEnabled()){
                    filterAutoEnabledShowOnce = true;
                }


                if (mMainView.findViewById(R.id.llBourseOrderCount) != null) {
                    if (size <= 0) {
                        mMainView.findViewById(R.id.llBourseOrderCount).setVisibility(View.INVISIBLE);
                    } else {
                        mMainView.findViewById(R.id.llBourseOrderCount).setVisibility(View.VISIBLE);
                        ((TextView) mMainView.findViewById(R.id.tvBourseOrderCount)).setText(String.valueOf(size));
                        ((TextView) mMainView.findViewById(R.id.tvBourseOrderCount)).setTextSize(ThemeSelector.getButtonTextSize());
                    }
                }

                size = OrderManager.getInstance().getAllOrders().length;
                if (mMainView.findViewById(R.id.llMyOrderCount) != null) {
                    if (size <= 0) {
                        mMainView.findViewById(R.id.llMyOrderCount).setVisibility(View.INVISIBLE);
                    } else {
                        mMainView.findViewById(R.id.llMyOrderCount).setVisibility(View.VISIBLE);
                        ((TextView) mMainView.findViewById(R.id.tvMyOrderCount)).setText(String.valueOf(size));
                        ((TextView) mMainView.findViewById(R.id.tvMyOrderCount)).setTextSize(ThemeSelector.getButtonTextSize());
                    }
                }

                size = SubscriptionManager.GetInstance().GetActiveSubscription().size();
                if (mMainView.findViewById(R.id.llSubscriptionCount) != null) {
                    if (size <= 0) {
                        mMainView.findViewById(R.id.llSubscriptionCount).setVisibility(View.INVISIBLE);
                    } else {
                        mMainView.findViewById(R.id.llSubscriptionCount).setVisibility(View.VISIBLE);
                        ((TextView) mMainView.findViewById(R.id.tvSubscriptionCount)).setText(String.valueOf(size));
                        ((TextView) mMainView.findViewById(R.id.tvSubscriptionCount)).setTextSize(ThemeSelector.getButtonTextSize());
                    }
                }
            } catch (Exception e) {
                LogUtil.log(LogUtil.ERROR, e.getMessage());
            }
        });
    }

    /**
     * On confirmation it turns on the only-best display filter, saves the filters under two
     * preference keys, applies them, stores 4 under ITEM_POSITION and redraws the bourse list.
     * Cancel changes nothing.
     */
    private void showBestOrdersEnabledMessage(){
        new AlertDialog.Builder(mMainView)
                .setMessage(R.string.fifteen_best_message)
                .setCancelable(true)
                .setPositiveButton(R.string.On, (dialog, which) -> {
                    DisplayFilters filters = BourseManager.getInstance().getDisplayFilters();
                    filters.setOnlyBest(true);
                    filters.setEnabled(true);
                    filters.save("DISPLAY_FILTER");
                    filters.save("DISPLAY_FILTER_INDIVIDUAL");
                    filters.update();
                    Prefs.setValue("ITEM_POSITION", 4);
                    BourseManager.getInstance().notifyAdapter();
                }).setNegativeButton(R.string.Cancel, null).create().show();
    }

    /**
     * The list is looked up while the field is null, and it gets its layout manager and scroll
     * listener only then, so they are never added twice. The result is null when there is no
     * activity or the view is missing, and the next call tries again.
     */
    public RecyclerView getMainRecyclerView() {
        if(recyclerView == null){
            if(mMainView != null)
                recyclerView = mMainView.findViewById(R.id.rvMainLfist);
            if(recyclerView != null) {
                recyclerView.setLayoutManager(new LinearLayoutManager(mMainView));
                recyclerView.addOnScrollListener(getMessageListScrollListener());
            }
        }
        return recyclerView;
    }

    public void setDriverFilter(MobileDriverFilter filter) {
        mDriverFilter = filter;
    }

    /**
     * Finds the button through SeDiDriverClient.Instance, not through mMainView, and does nothing
     * when the button is absent.
     */
    public void flashOrderButton(){
        RelativeLayout rlOrderButton = (RelativeLayout) SeDiDriverClient.Instance.findViewById(R.id.rlOrderButton);
        if(rlOrderButton != null)
            ThemeSelector.FlashingButton(rlOrderButton);
    }

    /**
     * Posts to the main thread, because the form may be shown from a click or from background
     * code.
     */
    public void showTaximeterForm(){
        AsyncAction.runInMainThread(() -> GetTaximeterForm().showForm());
    }

    /**
     * Formats the available balance and the CURRENCY preference with the balance_format_1
     * resource. The result is applied through updateBalanceView, which returns early until both
     * balance views exist.
     */
    public void updateBalance() {
        if( mMainView == null)
            return;

        double availableBalance = Driver.me().getAvailableBalance();

        String text = mMainView.getString(R.string.balance_format_1,
                Utils.toStringWithFormat(availableBalance),
                Prefs.getString("CURRENCY"));

        GetInstance().updateBalanceView(text);
    }


    /**
     * The order-information line is shown only when both rating colours are present. Each colour
     * is stored without a leading '#', so one is added before Color.parseColor; for example,
     * "4CAF50" becomes "#4CAF50". The rating text is blank when the rating_format resource is
     * empty. The rating layout is invisible for a mark of 0 or less, and tapping the text opens
     * the description dialog.
     */
    public void updateRatingView() {
        if( mMainView == null)
            return;
        double rating = 0;
        if(tvRating == null)
            tvRating = mMainView.findViewById(R.id.tvRating);
        if(llRatingLayout == null)
            llRatingLayout = mMainView.findViewById(R.id.ll_rating_layout);
        DriverRating driverRating = Driver.me().getRating();

        rating = driverRating.getMark();

        if(mLinearLayoutOrderInformationLine == null){
            mLinearLayoutOrderInformationLine = mMainView.findViewById(R.id.llOrderInformationLine);
        }

        if(driverRating.getOrderTakingRatingColor() != null &&  driverRating.getExecutionOrdersRatingColor() != null){
            if(mLinearLayoutOrderInformationLine != null)
                mLinearLayoutOrderInformationLine.setVisibility(View.VISIBLE);

            if (mViewExecutionOrderRating == null)
                mViewExecutionOrderRating = mMainView.findViewById(R.id.v_execution_status);
            if (mViewtakedOrderRating == null){
                mViewtakedOrderRating = mMainView.findViewById(R.id.v_order_taking_status);
            }
            if (mViewExecutionOrderRating != null) mViewExecutionOrderRating.setBackgroundColor(Color.parseColor("#" + driverRating.getExecutionOrdersRatingColor()));
            if (mViewtakedOrderRating != null) mViewtakedOrderRating.setBackgroundColor(Color.parseColor("#" + driverRating.getOrderTakingRatingColor()));
        } else {
            if(mLinearLayoutOrderInformationLine != null)
                mLinearLayoutOrderInformationLine.setVisibility(View.GONE);
        }

        if(tvRating != null) {
            if (Application.getContext().getResources().getString(R.string.rating_format).equalsIgnoreCase(""))
                tvRating.setText("");
            else {
                tvRating.setText(Utils.fromHtml(mMainView.getString(R.string.rating_format, Utils.toStringWithFormat(rating))));
            }
            tvRating.setOnClickListener((it) -> showRatingDescriptionDialog(driverRating));
        }
        if(llRatingLayout != null) llRatingLayout.setVisibility(rating <= 0 ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Formats the mark and the number of marks into rating_desc_format and shows the result in a
     * message dialog.
     */
    private void showRatingDescriptionDialog(DriverRating driverRating){
        String message = mMainView.getString(R.string.rating_desc_format,
                Utils.toStringWithFormat(driverRating.getMark()),
                driverRating.getMarkCount());
        AlertMessage.show(mMainView, message);

    }

    /**
     * Looked up lazily in updateRatingView and reused afterwards.
     */
    private LinearLayout mLinearLayoutOrderInformationLine;
    private View mViewExecutionOrderRating;
    private View mViewtakedOrderRating;

    public MobileDriverFilter getDriverFilter(){
        return mDriverFilter;
    }

    /**
     * Only the bourse page is rebuilt after a configuration change, which gives its list the
     * bourse adapter again. mCurrentPage must be non-null here.
     */
    public void onConfigurationChanged() {
        if (mCurrentPage.equals(PageType.BoursePage))
            showBoursePage();
    }
}
