/*
 * A side drawer menu: inflates main_menu_layout into the given container, wires every item to one
 * shared click handler, and shows or hides items by preferences, build type, authorization, work
 * status and driver settings. openMenu recomputes visibility on each call before opening the
 * drawer at the END edge, so the values set during initializeMenu only hold until the first open.
 * Each click launches an activity, a web page or a server action and then closes the drawer. Only
 * the three-argument constructor sets up the drawer, host activity and items the other methods
 * use.
 */
package sedi.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import ru.taxioptimal.driver.R;

import sedi.android.Application;
import sedi.android.async.AsyncAction;
import sedi.android.fabrics.BuildTypes;
import sedi.android.net.remote_command.DriverClientInitializationData;
import sedi.android.net.remote_command.DriverOptimalTariffSettings;
import sedi.android.net.remote_command.ServerProxy;
import sedi.android.objects.Driver;
import sedi.android.utils.BourseManager;
import sedi.android.utils.LogUtil;
import sedi.android.utils.Utils;
import sedi.configuration.Prefs;
import sedi.driverclient.SeDiDriverClient;
import sedi.driverclient.activities.GroupingActivity.GroupingActivity;
import sedi.driverclient.activities.additionality.AdditionalActivity;
import sedi.driverclient.activities.bonus_activity.Bonus_Activity;
import sedi.driverclient.activities.browser_activity.BrowserActivity;
import sedi.driverclient.activities.loyalty_activity.LoyaltyActivity;
import sedi.driverclient.activities.partner_program_activity.PartnerProgramActivity;
import sedi.driverclient.activities.payment_activity.PaymentActivity;
import sedi.driverclient.activities.settings.SettingActivity;
import sedi.driverclient.activities.subscription_activity.SubscriptionListActivity;
import sedi.driverclient.activities.withdrawal_activity.WithdrawalActivity;

public class SlidingMenu extends RelativeLayout {

    private LinearLayout menu_charge_balance;
    private LinearLayout menu_user_center;
    private LinearLayout menu_register_order;
    private LinearLayout menu_partner_programm;
    private LinearLayout menu_subscription;
    private LinearLayout menu_bonus;
    private LinearLayout menu_change_user;
    private LinearLayout menu_exit;
    private LinearLayout menu_update_order;
    private LinearLayout menu_additionally;
    private LinearLayout menu_settings;
    private LinearLayout menu_loyalty;
    private LinearLayout menu_add_cards;
    private LinearLayout menu_withdraw_money;
    private LinearLayout menu_help;

    private RelativeLayout viewMenu;
    private DrawerLayout mDrawerLayout;
    /**
     * One listener instance serves every item and tells them apart by view id.
     */
    private EventHandler eventHandler = new EventHandler();
    private Activity activity;

    public SlidingMenu(Context context) {
        // Leaves drawer, activity and items unset, so menu methods cannot be used on an instance
        // built this way.
        super(context);

    }

    public SlidingMenu(Context context, RelativeLayout viewmenu, DrawerLayout mDrawerLayout) {
        super(context);
        // The context must be an Activity; any other context throws ClassCastException here.
        activity = ((Activity) context);
        viewMenu = viewmenu;
        this.mDrawerLayout = mDrawerLayout;

        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot true, inflate returns viewmenu itself, so the item lookups below
        // search the whole container.
        initializeMenu(inflater.inflate(R.layout.main_menu_layout, viewmenu, true));
    }

    public boolean menuIsOpen() {
        return mDrawerLayout.isDrawerOpen(GravityCompat.END);
    }

    private boolean showAddBalance(){
        // Preference flags deciding whether balance top-up and card entries may appear at all;
        // openMenu also requires work status.
        return Prefs.getBool("SHOW_ADD_BALANCE");
    }

    private boolean showAddCards(){
        return Prefs.getBool("SHOW_ADD_CARDS");
    }

    private void initializeMenu(View view) {
        LogUtil.log(LogUtil.INFO,"initializeMenu() -> View tag: " + view.getTag());
        menu_charge_balance = (LinearLayout) view.findViewById(R.id.menu_charge_balance);
        menu_charge_balance.setOnClickListener(eventHandler);
        menu_charge_balance.setVisibility(showAddBalance() ? VISIBLE : GONE);

        menu_add_cards = (LinearLayout) view.findViewById(R.id.menu_add_cards);
        menu_add_cards.setOnClickListener(eventHandler);
        menu_add_cards.setVisibility(showAddCards() ? VISIBLE : GONE);

        menu_withdraw_money = (LinearLayout) view.findViewById(R.id.menu_withdraw_money);
        menu_withdraw_money.setOnClickListener(eventHandler);

        menu_user_center = (LinearLayout) view.findViewById(R.id.menu_user_center);
        menu_user_center.setOnClickListener(eventHandler);

        menu_update_order = (LinearLayout) view.findViewById(R.id.menu_update_order);
        menu_update_order.setOnClickListener(eventHandler);

        // The refresh-orders entry is hidden in the LiveTaxi build from the start; openMenu never
        // touches it there.
        menu_update_order.setVisibility(Application.isBuildType(BuildTypes.LiveTaxi) ? View.GONE : View.VISIBLE);

        menu_additionally = (LinearLayout) view.findViewById(R.id.menu_additionally);
        menu_additionally.setOnClickListener(eventHandler);

        // Hidden before full authorization, but openMenu later sets it from work status alone
        // unless its build-type block hides it again.
        if (!SeDiDriverClient.IsFullAuthorized)
            menu_additionally.setVisibility(GONE);

        menu_partner_programm = (LinearLayout) view.findViewById(R.id.menu_partner_programm);
        menu_partner_programm.setOnClickListener(eventHandler);

        menu_subscription = (LinearLayout) view.findViewById(R.id.menu_subscription);
        menu_subscription.setOnClickListener(eventHandler);

        menu_register_order = (LinearLayout) view.findViewById(R.id.menu_register_order);
        menu_register_order.setOnClickListener(eventHandler);

        menu_settings = (LinearLayout) view.findViewById(R.id.menu_settings);
        menu_settings.setOnClickListener(eventHandler);

        menu_loyalty = (LinearLayout) view.findViewById(R.id.menu_loyalty);
        menu_loyalty.setOnClickListener(eventHandler);

        menu_help = (LinearLayout) view.findViewById(R.id.menu_help);
        menu_help.setOnClickListener(eventHandler);

        // Help is hidden for LiveTaxi and MyTaxiPro here; the next check also hides it for
        // ServiceDirect, together with the additional entry.
        menu_help.setVisibility(Application.isBuildType(BuildTypes.LiveTaxi) || Application.isBuildType(BuildTypes.MyTaxiPro) ? GONE : VISIBLE);

        if (Application.isBuildType(BuildTypes.ServiceDirect) || Application.isBuildType(BuildTypes.LiveTaxi)){
            menu_help.setVisibility(GONE);
            menu_additionally.setVisibility(GONE);
        }

        menu_change_user = (LinearLayout) view.findViewById(R.id.menu_change_user);
        menu_change_user.setOnClickListener(eventHandler);

        menu_exit = (LinearLayout) view.findViewById(R.id.menu_exit);
        menu_exit.setOnClickListener(eventHandler);

        menu_bonus = (LinearLayout) view.findViewById(R.id.menu_bonus_user);
        menu_bonus.setOnClickListener(eventHandler);
    }

    /**
     * Closes the drawer only if it is open, so items handled while it is closed cause no extra
     * drawer call.
     */
    private void actionAfterClick() {
        if (menuIsOpen()) {
            closeMenu();
        }
    }

    public void closeMenu() {
        mDrawerLayout.closeDrawer(GravityCompat.END);
    }

    /**
     * Order matters: the build-type block further down overrides earlier assignments. Example: in
     * MyTaxiPro while working, the additional entry is first made VISIBLE and then GONE, and
     * subscription is computed from the tariff settings and then forced GONE.
     */
    public void openMenu(boolean isInWorkStatus) {
        boolean isDispatcher = Driver.me().isMobileDispatcher();

        menu_user_center.setVisibility(isInWorkStatus ? View.VISIBLE : View.GONE);
        menu_charge_balance.setVisibility(isInWorkStatus && showAddBalance() ? View.VISIBLE : View.GONE);
        menu_add_cards.setVisibility(isInWorkStatus && showAddCards() ? VISIBLE : GONE);
        menu_register_order.setVisibility(isInWorkStatus && isDispatcher ? VISIBLE : GONE);
        menu_partner_programm.setVisibility(isInWorkStatus ? VISIBLE : GONE);
        menu_additionally.setVisibility(isInWorkStatus ? VISIBLE:GONE);

        if (!Application.isBuildType(BuildTypes.LiveTaxi)){
            menu_update_order.setVisibility(isInWorkStatus ? VISIBLE : GONE);
            // Subscription appears only when working and the tariff check below is true; bonus is
            // used only in LiveTaxi, so it is hidden in every other build.
            menu_subscription.setVisibility(isInWorkStatus && isNotUseOptimalTariff() ? VISIBLE:GONE);
            menu_bonus.setVisibility(GONE);
        }else {
            menu_bonus.setVisibility(isInWorkStatus ? VISIBLE:GONE);
        }

        if (Application.isBuildType(BuildTypes.ServiceDirect) || Application.isBuildType(BuildTypes.LiveTaxi) || Application.isBuildType(BuildTypes.MyTaxiPro)){
            menu_help.setVisibility(GONE);
            menu_additionally.setVisibility(GONE);
            menu_subscription.setVisibility(GONE);
        }

        // Loyalty exists only in the Taxphone build and only while working.
        menu_loyalty.setVisibility((Application.isBuildType(BuildTypes.Taxphone) && isInWorkStatus) ? View.VISIBLE : View.GONE);
        // Withdrawal ignores work status: it shows whenever withdrawal settings exist.
        menu_withdraw_money.setVisibility(Driver.me().getWithdrawalSettings() == null ? GONE : VISIBLE);
        mDrawerLayout.openDrawer(GravityCompat.END);
    }

    /**
     * True only when initialization data exists and its OptimalTariffSettings is anything other
     * than Disabled; false when the data is null.
     */
    private boolean isNotUseOptimalTariff(){
        DriverClientInitializationData data = Driver.me().getInitializationData();
        return data != null && !data.OptimalTariffSettings.equals(DriverOptimalTariffSettings.Disabled);
    }

    private boolean checkConnect() {
        return SeDiDriverClient.Instance.isServerConnected();
    }

    public void startNewActivity(Class activityClass) {
        // Plain explicit intent started from the host activity, with no extras.
        Intent intent = new Intent(activity, activityClass);
        activity.startActivity(intent);
    }

    public void openBankCardsWeb() {
        // The intent is built with the application instance as context but started from the host
        // activity; the URL comes from Utils.
        Intent intent = BrowserActivity.getIntent(SeDiDriverClient.Instance,
                Utils.getBankCardsWebUrl(activity.getApplicationContext()));
        activity.startActivity(intent);
    }

    private void showGroupingActivity(String caller) {
        // The caller tag, "USER_CENTER" or "HELP" here, is passed to GroupingActivity to tell it
        // which entry opened it.
        Intent intent = GroupingActivity.getIntent(activity, caller);
        activity.startActivity(intent);
    }

    /**
     * Every branch, including the early break when the server is unreachable, leaves the switch
     * and reaches actionAfterClick, so any click closes the drawer.
     */
    private class EventHandler implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.menu_register_order:
                    // The group API key is cached in preferences; when it is empty it is fetched
                    // for the driver's group, stored, and the order-registration page opens in the
                    // callback. The Driver object is captured before the request and reused in the
                    // callback.
                    String apiKey = Prefs.getString("API_KEY");
                    Driver driver = Driver.me();
                    if (TextUtils.isEmpty(apiKey)) {
                        ServerProxy.GetInstance().GetGroupApiKey(activity, Driver.me().getGroupId(), (result) -> {
                            Prefs.setValue("API_KEY", result);
                            activity.startActivity(BrowserActivity.getIntent(activity, BrowserActivity.getOrderRegisterUrl(result, driver)));
                        });
                    } else {
                        activity.startActivity(BrowserActivity.getIntent(activity, BrowserActivity.getOrderRegisterUrl(apiKey, driver)));
                    }
                    break;
                case R.id.menu_settings:
                    startNewActivity(SettingActivity.class);
                    break;
                case R.id.menu_partner_programm:
                    startNewActivity(PartnerProgramActivity.class);
                    break;
                case R.id.menu_subscription:
                    startNewActivity(SubscriptionListActivity.class);
                    break;
                case R.id.menu_charge_balance:
                    startNewActivity(PaymentActivity.class);
                    break;
                case R.id.menu_bonus_user:
                    startNewActivity(Bonus_Activity.class);
                    break;
                case R.id.menu_update_order:
                    // Without a server connection the refresh is skipped; only the drawer closes.
                    if (!checkConnect()) break;
                    // Hands the refresh to AsyncAction.run: orders are updated first, then bourse
                    // orders and auctions are refilled, in that order.
                    AsyncAction.run(() -> {
                        SeDiDriverClient.Instance.updateOrders(true);
                        BourseManager.getInstance().fillBourseOrders(null);
                        BourseManager.getInstance().fillAuctions();
                        return null;
                    });
                    break;
                case R.id.menu_change_user:
                    try {
                        // On first authorization the user is changed at once; otherwise a
                        // confirmation box asks first and only its OK runs tryChangeUser, before
                        // the base OK handling.
                        if (SeDiDriverClient.IsFirstAuthorization){
                            SeDiDriverClient.Instance.tryChangeUser();
                            break;
                        }

                        MessageBox.show(SeDiDriverClient.Instance.getString(R.string.ChangeUserQuery), null,
                                new UserChoiseListener() {
                                    @Override
                                    public void OnOkClick() {
                                        SeDiDriverClient.Instance.tryChangeUser();
                                        super.OnOkClick();
                                    }
                                },
                                true);

                    } catch (Exception ex) {
                        // Failures while changing user are reported through ToastHelper with code
                        // 211 and printed, and the drawer still closes.
                        ToastHelper.showError(211, ex);
                        ex.printStackTrace();
                    }
                    break;
                case R.id.menu_exit:
                    SeDiDriverClient.Instance.tryExit();
                    break;
                case R.id.menu_additionally:
                    startNewActivity(AdditionalActivity.class);
                    break;
                case R.id.menu_loyalty:
                    // Checks the build type again, so a click only opens the loyalty screen in the
                    // Taxphone build.
                    if(Application.isBuildType(BuildTypes.Taxphone)){
                        activity.startActivity(LoyaltyActivity.getIntent(activity));
                    }
                    break;
                case R.id.menu_user_center:
                    showGroupingActivity("USER_CENTER");
                    break;
                case R.id.menu_help:
                    showGroupingActivity("HELP");
                    break;
                case R.id.menu_add_cards:
                    openBankCardsWeb();
                    break;
                case R.id.menu_withdraw_money:
                    // The withdrawal case falls through into default, which only breaks.
                    startNewActivity(WithdrawalActivity.class);
             default:
             break;
            }
            actionAfterClick();
        }
    }
}
