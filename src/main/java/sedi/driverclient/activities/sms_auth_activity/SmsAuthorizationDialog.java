/*
 * Runs the driver's phone sign-in as a dialog. The user enters a country code and phone number,
 * and the server reports which account and server match that phone. Depending on the answer, the
 * dialog switches server, lets the user pick a group, offers registration in a browser, or asks
 * the server to send a confirmation key. When the key arrives by SMS or push, the same action
 * button submits it. A successful check hands the returned licence key to UserAuthManager and
 * closes the dialog. Whether the key field is visible decides what the action button does. The
 * static isShowing flag and a local broadcast on REFRESH_LOGIN_DIALOG let other code see the
 * dialog's state and close it.
 */
package sedi.driverclient.activities.sms_auth_activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.DataFormatException;

import ru.taxioptimal.driver.R;

import sedi.android.Application;
import sedi.android.async.AsyncAction;
import sedi.android.async.MyAsyncTask.AsyncJob;
import sedi.android.async.ProgressDialogHelper;
import sedi.android.consts.SendingWay;
import sedi.android.fabrics.BuildTypes;
import sedi.android.geo_location.LocationService;
import sedi.android.gps.MobileLocation;
import sedi.android.http_server_client.HttpServerManager;
import sedi.android.net.remote_command.ServerProxy;
import sedi.android.net.socket_helper.SocketManager;
import sedi.android.net.transfer_object.AuthenticationResult;
import sedi.android.net.transfer_object.MobileAuthenticationInfo;
import sedi.android.net.transfer_object.PublicOfferShort;
import sedi.android.net.transfer_object.ShortNameInfo;
import sedi.android.net.transfer_object.UserRoleStatus;
import sedi.android.ui.AlertMessage;
import sedi.android.ui.ChoiceDialog;
import sedi.android.ui.MessageBox;
import sedi.android.ui.ThemeSelector;
import sedi.android.ui.UserChoiseListener;
import sedi.android.utils.CountryCodes;
import sedi.android.utils.LogUtil;
import sedi.android.utils.PhoneDialer;
import sedi.android.utils.Utils;
import sedi.android.utils.Validator;
import sedi.android.utils.linq.QueryList;
import sedi.configuration.Prefs;
import sedi.driverclient.SeDiDriverClient;
import sedi.driverclient.activities.browser_activity.BrowserActivity;
import sedi.driverclient.services.UserAuthManager;

public class SmsAuthorizationDialog extends ChoiceDialog {
    /**
     * Shared by every instance: set to true in Show before the window is posted, and reset to
     * false in both close and dismiss.
     */
    public static boolean isShowing = false;
    /**
     * Action of the local broadcast that makes an open instance dismiss itself. The receiver is
     * registered in the constructor and removed in dismiss.
     */
    public static final String REFRESH_LOGIN_DIALOG = "REFRESH_LOGIN_DIALOG";
    public static final String DEFAULT_PRIVACY_URL = "https://vendor.example/m/apps/privacy/driver.html";
    public static final String SEDI_RULES_URL = "https://vendor.example/m/apps/rules/bourse.html";
    /**
     * Released in dismiss, so the bound view fields must not be used after the dialog has been
     * dismissed.
     */
    private final Unbinder mUnbinder;
    /**
     * Show casts this to Activity, so callers must pass an Activity rather than an application
     * context.
     */
    private Context mContext;
    @BindView(R.id.cbPrivacyAgree) CheckBox cbPrivacyAgree;

    @BindView(R.id.btnAction) Button btnAction;

    @BindView(R.id.btnRepeat) Button btnRepeat;

    @BindView(R.id.etSmsKey) EditText etSmsKey;

    @BindView(R.id.etPhone) EditText etPhone;

    @BindView(R.id.etCode) EditText etCode;

    private BroadcastReceiver dismissReceiver;
    /**
     * A single watcher instance, so updateViewElement can remove it before adding it and the field
     * never carries two copies.
     */
    private final TextWatcher smsKeyWatcher = getSmsFieldTextWather();
    /**
     * Holds the "call this number" dialog from receiveSmsKey, so dismiss can close it and clear
     * its preference flag.
     */
    AlertDialog mCallFromUserDialog = null;


    /**
     * The order matters: setDialogView must come before findViewById and ButterKnife.bind because
     * both look up views in that layout. init runs last because it reads the bound fields.
     */
    public SmsAuthorizationDialog(Context context) {
        super(context, R.style.TitleDialog);

        mContext = context;

        setDialogView(R.layout.activity_sms_auth);
        // The row is forced left-to-right so the country code stays before the phone number in
        // right-to-left locales. If the view is absent, the NullPointerException is only logged
        // and construction continues.
        try {
            final LinearLayout layout = (LinearLayout) this.findViewById(R.id.ll_horizontal);
            layout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        } catch(NullPointerException e) {
            LogUtil.log(Log.VERBOSE,e.getMessage());
        }

        setDialogTitle(R.string.Authorization);

        mUnbinder = ButterKnife.bind(this);

        registerDismissReceiver();

        init();
    }

    private void registerDismissReceiver() {
        dismissReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                dismiss();
            }
        };
        // Registered with the same context that dismiss later uses to unregister it.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(dismissReceiver, new IntentFilter(REFRESH_LOGIN_DIALOG));
    }

    private void init() {
        boolean nigeriaBuild = Application.isBuildType(BuildTypes.LiveTaxi);
        boolean belarusBuild = Application.isBuildType(BuildTypes.Freedom);

        // LiveTaxi builds get a fixed code and all other builds ask CountryCodes. Freedom builds
        // then overwrite the field with "375", so for them the first value never sticks.
        etCode.setText(nigeriaBuild ? "41" : CountryCodes.getCode(mContext));
        if (belarusBuild) {
            etCode.setText("375");
        }

        cbPrivacyAgree.setMovementMethod(LinkMovementMethod.getInstance());
        // The localized format string receives the privacy URL and is rendered as HTML.
        // LinkMovementMethod makes the embedded link tappable inside the checkbox label.
        cbPrivacyAgree.setText(Html.fromHtml(String.format(mContext.getString(R.string.msg_PrivacyAgreeFormat), Utils.getPrivacyURL())));

        // The button has two roles. While the key field is GONE (the state init leaves it in), a
        // tap requests a key. Once receiveSmsKey has made the field visible, a tap submits the
        // entered key.
        btnAction.setOnClickListener(v -> {
            if (etSmsKey.getVisibility() == View.GONE) {
                doReceiveSmsKey();
            } else {
                doAuthorization();
            }
        });

        // Repeating runs the full request flow again, including phone validation and the server
        // lookup, not just a resend.
        btnRepeat.setOnClickListener(v -> doReceiveSmsKey());
        updateViewElement(false, SendingWay.BySms);
    }

    /**
     * Validation comes first: a malformed phone throws DataFormatException, and its message
     * becomes the alert. The privacy checkbox is then enforced, and only after that is the server
     * queried on a background job. A successful answer goes to processResult; a failure shows the
     * exception message.
     */
    private void doReceiveSmsKey() {
        String phone = "";
        try {
            phone = getPhoneNumber();
        } catch (DataFormatException e) {
            AlertMessage.show(mContext, e.getMessage());
            return;
        }

        if (!cbPrivacyAgree.isChecked()) {
            AlertMessage.show(mContext, mContext.getString(R.string.msg_YouMustAgreeWithPrivacy));
            return;
        }

        // The lambdas below need an effectively final copy, because phone is reassigned inside the
        // try block.
        String finalPhone = phone;
        new AsyncJob.Builder<MobileAuthenticationInfo>()
                .withProgress(mContext, R.string.msg_CheckDriverAndCorrectServer2)
                .doWork(() -> ServerProxy.GetInstance().CheckDriverAndCorrectServer2(finalPhone))
                .onSuccess(mobileAuthenticationInfo -> processResult(finalPhone, mobileAuthenticationInfo))
                .onFailure(exception -> AlertMessage.show(mContext, exception.getMessage()))
                .buildAndExecute();
    }

    /**
     * Central dispatcher for a lookup answer. It is also re-entered with a single chosen
     * authentication from the group pickers. It runs in a fixed order: null answer, multi-group
     * choice, missing registration data, role check, then a switch on the result code.
     */
    private void processResult(String phone, MobileAuthenticationInfo mobileAuthenticationInfo) {
        if (mobileAuthenticationInfo == null) {
            AlertMessage.show(mContext, R.string.msg_EmptyServerResponse);
            return;
        }

        // The picker opens only when there are at least two authentications and at least one of
        // them has a group. For example, three entries with two grouped opens the picker. Two
        // entries with no group fall through to the checks below.
        if (mobileAuthenticationInfo.getAuthentications() != null
                && mobileAuthenticationInfo.getAuthentications().length > 1) {
            QueryList<MobileAuthenticationInfo> groupedAuth = new QueryList<>(mobileAuthenticationInfo.getAuthentications())
                    .Where(m -> m.getGroup() != null);
            if (groupedAuth != null && groupedAuth.size() > 0) {
                showChooseServerDialog(mobileAuthenticationInfo, phone);
                return;
            }
        }

        //check enough data to work
        if (mobileAuthenticationInfo.isNotEnoughDataToWork()) {
            // The server's licence key is used as the userkey parameter of the registration page,
            // opened only if the user confirms.
            processNeedRegistration(mobileAuthenticationInfo.getLicenseKey());
            return;
        }

        // If a brand key is configured and none of the groups match it, isBrandedGroupExists has
        // already shown an alert. In that case results other than UserNotFound and
        // GroupWithDirectRegistrationFound stop here. With no brand key, every result passes this
        // test.
        if (mobileAuthenticationInfo.getResult() == AuthenticationResult.GroupWithDirectRegistrationFound
            || mobileAuthenticationInfo.getResult() == AuthenticationResult.UserNotFound
            || isBrandedGroupExists(mContext, mobileAuthenticationInfo)) {

            // A known user whose role is not approved gets the dispatcher phone, group site and
            // email instead of a key. The neutral button dials the dispatcher directly.
            if (mobileAuthenticationInfo.getResult() != AuthenticationResult.UserNotFound
                    && mobileAuthenticationInfo.getUserRoleStatus() == UserRoleStatus.RoleNotApproved) {
                String unknown = SeDiDriverClient.Instance.getResources().getString(R.string.unknown);
                AlertMessage.showSpecific(
                        mContext,
                        String.format(
                                getContext().getResources().getString(R.string.no_permissions_for_work),
                                mobileAuthenticationInfo.getDriverDispatcherPhone(),
                                mobileAuthenticationInfo.getGroupSite(unknown),
                                mobileAuthenticationInfo.getEmail(unknown)),
                        "Информация",
                        true,
                        getContext().getResources().getString(R.string.Call),
                        getContext().getResources().getString(R.string.Ok),
                        null,
                        new UserChoiseListener() {
                            @Override
                            public void onNeutralClick() {
                                PhoneDialer.GetInstance()
                                        .callToNumber(
                                                SmsAuthorizationDialog.this.getContext(),
                                                false,
                                                mobileAuthenticationInfo.getDriverDispatcherPhone());
                            }
                        });

                return;
            }

            switch (mobileAuthenticationInfo.getResult()) {
                case UserFoundOnServer:
                    // Only a user who is already on the currently selected server goes straight to
                    // the group check and key request.
                    checkGroupAndReceiveSmsKey(mobileAuthenticationInfo, phone);
                    break;
                case UserFoundOnOtherServer:
                    // An empty server list means there is nowhere to switch to, so this is
                    // reported as user not found. Otherwise the first listed server is used.
                    if(mobileAuthenticationInfo.getServerName().length == 0) {
                        AlertMessage.show(mContext, R.string.user_not_found);
                        return;
                    }
                    changeSettingAndReceiveSmsKey(mobileAuthenticationInfo, mobileAuthenticationInfo.getServerName()[0], phone);
                    break;
                case UserNotFound:
                case GroupWithDirectRegistrationFound:
                    // UserNotFound, GroupWithDirectRegistrationFound and InvitationFound all take
                    // the same path: look up service groups near the registration location.
                    MobileLocation location = LocationService.me().getRegistrationLocation();
                    requestServiceGroups(location, phone);
                    break;
                case InvitationFound:
                    location = LocationService.me().getRegistrationLocation();
                    requestServiceGroups(location, phone);
                    break;
                default:
                    // A null result is shown with an empty name, so the message still formats
                    // instead of throwing.
                    String name = mobileAuthenticationInfo.getResult() != null? mobileAuthenticationInfo.getResult().name() : "";
                    AlertMessage.show(getContext(), getContext().getString(R.string.unknown_command_format, name));
                    break;
            }
        }
    }

    /**
     * Asks the HTTP server for service group ids near the location. SeDi builds send no brand key,
     * and all other builds send their brand_group_key. An empty id list means the phone cannot be
     * registered there. Otherwise direct registration is offered with those ids.
     */
    private void requestServiceGroups(MobileLocation location, String phone) {
        new AsyncJob.Builder<int[]>()
                .withProgress(mContext, R.string.msg_getGroupsByLocation)
                .doWork(() -> HttpServerManager.GetInstance()
                        .getGroupsByLocation(
                                location,
                                Application.isBuildType(BuildTypes.SeDi) ? null : mContext.getString(R.string.brand_group_key)))
                .onSuccess(ids -> {
                    if (ids.length == 0) {
                        AlertMessage.show(getContext(), getContext().getString(R.string.user_not_found_cant_register, phone));
                        return;
                    }
                    processDirectRegistration(phone, ids, location);
                })
                .onFailure(ex -> showMessage(ex.getMessage()))
                .buildAndExecute();
    }

    /**
     * Confirmation step before leaving the app. "No" only closes this small dialog and keeps the
     * sign-in dialog open.
     */
    private void processNeedRegistration(String registrationUID) {
        String message = mContext.getResources().getString(R.string.EnoughDataToWork);

        new AlertDialog.Builder(getContext())
                .setMessage(message)
                .setPositiveButton(R.string.Yes, (dlg, wh) -> {
                    String registrationAddress = getRegistrationUrlByUserKey(registrationUID);
                    getContext().startActivity(BrowserActivity.getIntent(getContext(), registrationAddress));
                })
                .setNegativeButton(R.string.No, null)
                .create()
                .show();
    }

    private String getRegistrationUrlByUserKey(String userKey) {
        String brandGroupKey = getFirstOrDefaultGroupKey();
        boolean noBrandedGroups = TextUtils.isEmpty(brandGroupKey);
        String url = "https://" + Utils.getServerAdress(SeDiDriverClient.Instance, false) + "/m/apps/";

        // ServiceDirect builds always use reggroup.htm, whether or not a brand key exists. The
        // apikey parameter still depends on the brand key alone.
        if (Application.isBuildType(BuildTypes.ServiceDirect)) {
            url = url + "reggroup.htm";
        } else {
            url = url + (noBrandedGroups ? "registration.htm" : "registration_group.htm");
        }

        url += "?userkey=" + userKey;

        if (!noBrandedGroups) {
            url += "&apikey=" + brandGroupKey;
        }
        url += "&lang=" + Prefs.getString("LANGUAGE");
        return url;
    }

    /**
     * Plain one-button message dialog, used for failures of the group lookup.
     */
    private void showMessage(String msg) {
        new AlertDialog.Builder(mContext)
                .setMessage(msg)
                .setPositiveButton(R.string.Ok, null)
                .create()
                .show();
    }

    /**
     * Offers registration for an unknown phone and opens the resulting URL in BrowserActivity only
     * after the user agrees.
     */
    private void processDirectRegistration(String phone, int[] ids, MobileLocation mLocation) {
        //offer direct registration, then open the registration page in the browser
        String message = getContext().getString(R.string.registration_available_format, phone);

        new AlertDialog.Builder(getContext())
                .setMessage(message)
                .setPositiveButton(R.string.Yes, (dlg, wh) -> {
                    String registrationAddress = getRegistrationUrlByPhoneNumber(phone, ids, mLocation);
                    getContext().startActivity(BrowserActivity.getIntent(getContext(), registrationAddress));
                })
                .setNegativeButton(R.string.No, null)
                .create()
                .show();
    }

    /**
     * Same page choice as getRegistrationUrlByUserKey, but it identifies the user by the encoded
     * phone and adds the nearby group ids and coordinates. mLocation is dereferenced without a
     * check, so it must not be null.
     */
    private String getRegistrationUrlByPhoneNumber(String phone, int[] ids, MobileLocation mLocation) {
        String brandGroupKey = getFirstOrDefaultGroupKey();
        boolean noBrandedGroups = TextUtils.isEmpty(brandGroupKey);

        String url = "https://" + Utils.getServerAdress(SeDiDriverClient.Instance, false) + "/m/apps/";

        if (Application.isBuildType(BuildTypes.ServiceDirect)) {
            url = url + "reggroup.htm";
        } else {
            url = url + (noBrandedGroups ? "registration.htm" : "registration_group.htm");
        }

        url += "?userphone=" + Utils.tryEncodeString(phone);

        if (!noBrandedGroups) {
            url += "&apikey=" + brandGroupKey;
        }

        // Joins the ids with commas and no trailing comma. For example, {12, 34, 56} gives
        // servicegroups=12,34,56 and {7} gives servicegroups=7. The test i < ids.length - 1
        // already implies more than one id.
        if (ids.length > 0) {
            StringBuilder groups = new StringBuilder();
            for (int i = 0; i < ids.length; i++) {
                groups.append(ids[i]);
                if (i < ids.length - 1 && ids.length > 1)
                    groups.append(",");
            }

            url += "&servicegroups=" + groups.toString();
        }

        url += "&lat=" + mLocation.getLatitude();
        url += "&lon=" + mLocation.getLongitude();

        url += "&lang=" + Prefs.getString("LANGUAGE");

        return url;
    }

    /**
     * Uses group id -1 when the answer has no group. If the first listed server is non-empty and
     * differs, ignoring case, from the current address, it switches server first. Otherwise it
     * requests the key on the current server.
     */
    private void processInvitationResult(String phone, MobileAuthenticationInfo mobileAuthenticationInfo) {
        int groupId = mobileAuthenticationInfo.getGroup() != null ? mobileAuthenticationInfo.getGroup().getId() : -1;

        if (mobileAuthenticationInfo.getServerName() != null
                && mobileAuthenticationInfo.getServerName().length > 0) {
            String serverName = mobileAuthenticationInfo.getServerName()[0];

            if (!TextUtils.isEmpty(serverName)) {
                String currentServer = Utils.getServerAdress(SeDiDriverClient.Instance, false);

                if (!currentServer.equalsIgnoreCase(serverName)) {
                    changeSettingAndReceiveSmsKey(mobileAuthenticationInfo, serverName, phone);
                    return;
                }
            }
        }

        receiveSmsKey(phone, groupId);
    }

    /**
     * Also the continuation after a server switch. Hiding the progress dialog here closes the one
     * changeSettingAndReceiveSmsKey showed. A null info is ignored silently.
     */
    private void checkGroupAndReceiveSmsKey(MobileAuthenticationInfo info, String phone){
        ProgressDialogHelper.hide();
        if (info == null) return;

        String brandGroupKey = mContext.getString(R.string.brand_group_key);
        String selectedServer = Utils.getServerAdress(SeDiDriverClient.Instance, true);

        //a single authentication
        if (info.getAuthentications().length <= 1) {
            int groupId = -1;
            if (info.getGroup() != null) {
                groupId = info.getGroup().getId();
            }

            if (Application.isBuildType(BuildTypes.LiveTaxi)) {
                String licence = info.getLicenseKey();
                getPublicOfferAndThenReceiveSmsKey(licence.isEmpty() ? info.GroupLicenceKey
                        : licence, phone, groupId);
            } else if (isBrandedGroupExists(mContext, info)) {
                String licence = info.getLicenseKey();
                getPublicOfferAndThenReceiveSmsKey(licence.isEmpty() ? info.GroupLicenceKey
                        : licence, phone, groupId);
            }
        } else { //several authentications: keep the named groups of the current server
            // Keeps only entries with a named group whose first server equals the selected server
            // address. Entries with an empty server list are dropped before index 0 is read.
            QueryList<MobileAuthenticationInfo> authentications = new QueryList<>(info.getAuthentications())
                    .Where(m -> m.getGroup() != null && !TextUtils.isEmpty(m.getGroup().getName())
                    && m.getServerName().length > 0 && m.getServerName()[0].equals(selectedServer));

            // The brand restriction applies only when a brand key is configured. When it fails,
            // the helper has already shown the incorrect-groups message.
            if (!TextUtils.isEmpty(brandGroupKey) && !isBrandedGroupExists(mContext, authentications)) {
                return;
            }

            //check if previous choosed
            String authGroup = Application.getAuthorizationGroup();
            if (!TextUtils.isEmpty(authGroup)) {
                MobileAuthenticationInfo m = authentications.FirstOrDefault(a -> a.getGroup().getName().equals(authGroup));

                processResult(phone, m);
                return;
            }

            // With exactly one matching group there is nothing to choose, so that entry is
            // processed directly.
            if (authentications.size() == 1) {
                MobileAuthenticationInfo m = authentications.tryGet(0);

                processResult(phone, m);
                return;
            }

            // Distinct group names in encounter order. The tapped position in the picker indexes
            // this same list.
            ArrayList<String> groups = new ArrayList<>();
            for (MobileAuthenticationInfo a : authentications) {
                ShortNameInfo shortName = a.getGroup();
                if (shortName != null && shortName.getName() != null && !groups.contains(shortName.getName())) {
                    groups.add(shortName.getName());
                }
            }
            String[] groupNames = new String[groups.size()];
            groupNames = groups.toArray(groupNames);

            new AlertDialog.Builder(mContext)
                    .setTitle(R.string.select_group)
                    .setItems(groupNames, (dlg, pos) -> {
                        MobileAuthenticationInfo m = authentications.FirstOrDefault(a -> a.getGroup() != null
                                && groups.get(pos).equals(a.getGroup().getName()));
                        if (m.getGroup() == null) {
                            String errorMsg = m.getMessage();
                            if(TextUtils.isEmpty(errorMsg))
                                errorMsg = mContext.getString(R.string.msg_RoleFailure);
                            AlertMessage.show(mContext, errorMsg);
                            return;
                        }
                        Application.setAuthorizationGroup(m.getGroup().getName());

                        processResult(phone, m);
                    })
                    .create()
                    .show();
        }
    }

    /**
     * Case-insensitive substring test against the whole brand key string. Example: brand key
     * "AbC;DeF" with licence "def" gives true. An empty licence key always gives false.
     */
    private boolean isBrandedGroup(Context context, String licenceKey) {
        String brandGroupKey = context.getString(R.string.brand_group_key);
        return !TextUtils.isEmpty(licenceKey) && brandGroupKey.toLowerCase().contains(licenceKey.toLowerCase());
    }

    /**
     * No configured brand key means no restriction, so this returns true. Otherwise it checks the
     * grouped authentications. If none are grouped, it checks the answer itself.
     */
    private boolean isBrandedGroupExists(Context context, MobileAuthenticationInfo mobileAuthenticationInfo) {
        if (TextUtils.isEmpty(context.getString(R.string.brand_group_key)))
            return true;

        QueryList<MobileAuthenticationInfo> groupedAuthes = new QueryList<>(mobileAuthenticationInfo.getAuthentications())
                .Where(m -> m.getGroup() != null);

        if (groupedAuthes.size() == 0) {
            groupedAuthes.add(mobileAuthenticationInfo);
        }

        return isBrandedGroupExists(context, groupedAuthes);
    }

    /**
     * Returns false only when a brand key is set and no entry's GroupLicenceKey matches it. It
     * shows the incorrect-groups alert itself, so callers just stop.
     */
    private boolean isBrandedGroupExists(Context context, QueryList<MobileAuthenticationInfo> groupedAuthes) {
        if (!TextUtils.isEmpty(context.getString(R.string.brand_group_key))
                && groupedAuthes
                .Where(m -> isBrandedGroup(mContext, m.GroupLicenceKey))
                .isEmpty()) {

            String message = getContext().getString(R.string.incorrect_groups_app_message, Application.BUILD_TYPE);
            AlertMessage.show(getContext(), message);
            return false;
        }

        return true;
    }

    private String getBrandGroupKey() {
        return getContext().getString(R.string.brand_group_key);
    }

    /**
     * Lets the user pick among grouped authentications and then switches to the chosen entry's
     * server. When a brand key is set, entries must contain their GroupLicenceKey as a
     * case-sensitive substring of it. This is stricter than the case-insensitive isBrandedGroup.
     */
    private void showChooseServerDialog(MobileAuthenticationInfo mobileAuthenticationInfo, String phone) {
        QueryList<MobileAuthenticationInfo> authentications = new QueryList<>(mobileAuthenticationInfo.getAuthentications())
                .Where(authenticationInfo -> authenticationInfo.getGroup() != null);

        if (!TextUtils.isEmpty(getBrandGroupKey())) {
            authentications = authentications.Where(authenticationInfo -> authenticationInfo.getGroupLicenceKey() != null
                    && getBrandGroupKey().contains(authenticationInfo.getGroupLicenceKey()));
        }

        // When a brand key is set and the filter above left nothing, this already alerts and
        // returns. So the no-permission message below appears only when no brand key is
        // configured.
        if (!isBrandedGroupExists(mContext, authentications))
            return;

        if (authentications.isEmpty()) {
            AlertMessage.show(getContext(), R.string.no_work_permission_error);
            return;
        }

        // A single candidate goes back through processResult instead of switching server here.
        if (authentications.size() == 1) {
            MobileAuthenticationInfo authenticationInfo = authentications.tryGet(0);

            processResult(phone, authenticationInfo);

            return;
        }
        final List<String> groupNames = new ArrayList<>();
        for (MobileAuthenticationInfo authenticationInfo : authentications) {
            if (authenticationInfo.getGroup() != null
                    && !groupNames.contains(authenticationInfo.getGroup().getName())) {
                groupNames.add(authenticationInfo.getGroup().getName());
            }
        }

        // Effectively final alias for the lambda, because authentications may have been reassigned
        // above.
        QueryList<MobileAuthenticationInfo> list = authentications;

        new AlertDialog.Builder(mContext)
                .setSingleChoiceItems(groupNames.toArray(new String[groupNames.size()]), 0, (dialogInterface, i) -> {
                    String groupName = groupNames.get(i);
                    Application.setAuthorizationGroup(groupName);

                    MobileAuthenticationInfo authenticationInfoLocal = list
                            .FirstOrDefault(x -> x.getGroup().getName().equals(groupName));

                    changeSettingAndReceiveSmsKey(authenticationInfoLocal, authenticationInfoLocal.getServerName()[0], phone);

                    dialogInterface.dismiss();
                })
                .setTitle(mContext.getString(R.string.select_group))
                .create()
                .show();
    }

    /**
     * A blank server is rejected with an alert. If the target matches the selected server,
     * ignoring case, the group check runs at once. Otherwise both address preferences are
     * rewritten, the socket is rebuilt and reconnected, and the group check runs only after the
     * connection is up.
     */
    private void changeSettingAndReceiveSmsKey(MobileAuthenticationInfo info, String server, String phone) {
        if (TextUtils.isEmpty(server)) {
            AlertMessage.show(mContext, mContext.getString(R.string.server_not_found));
            return;
        }

        String currentServer = Utils.getServerAdress(SeDiDriverClient.Instance, true);
        if (currentServer.equalsIgnoreCase(server)) {
            checkGroupAndReceiveSmsKey(info, phone);
            return;
        }

        ProgressDialogHelper.show(mContext);

        Prefs.setValue("SERVER_ADDRESS", server);
        Prefs.setValue("SEDI_API_URL", server);

        SocketManager.GetInstance().Initialize();
        SocketManager.GetInstance().Connect();

        // A one-element array, so the background lambda can clear the flag that ends its loop.
        boolean[] serverAdressChanged = {true};
        AsyncAction
                .run(() -> {
                    // Polls on a background thread until IsConnected reports true. The group check
                    // is then posted back to the main thread because it builds dialogs.
                    while (serverAdressChanged[0]) {
                        if (SocketManager.GetInstance().IsConnected()) {
                            AsyncAction.runInMainThread(() -> checkGroupAndReceiveSmsKey(info, phone));
                            serverAdressChanged[0] = false;
                        }
                    }
                    return null;
                });
    }

    /**
     * Asks the server to deliver a key to this phone for the given group, passing the stored
     * Firebase key. The callback takes one of three paths: an error alert, a "call this number"
     * dialog, or switching the form to key entry with the reported sending way.
     */
    final void receiveSmsKey(String username, int groupId){
        ProgressDialogHelper.show(getContext(), R.string.msg_SendRegistrationDataNew);

        String firebaseKey = Prefs.getString("FIREBASE_KEY");

        ServerProxy
                .GetInstance()
                .SendRegistrationData2(username, groupId, firebaseKey, (e, result) -> {
                    ProgressDialogHelper.hide();

                    if (e != null) {
                        AlertMessage.show(mContext, e.getMessage());
                        return;
                    }

                    // For CallFromUser the server expects the driver to place a call, and
                    // AdditionalInfo holds the number to dial. No key field is shown in this case.
                    if(result.SendingWay == SendingWay.CallFromUser) {
                        mCallFromUserDialog = new AlertDialog.Builder(getContext())
                                .setTitle(R.string.information_for_driver)
                                .setMessage(mContext.getString(R.string.callFromUser, mContext.getString(R.string.Call), result.AdditionalInfo))
                                .setPositiveButton(R.string.Call, null)
                                .setNegativeButton(R.string.Cancel, null)
                                .create();
                        // The buttons are wired in OnShowListener because an AlertDialog's buttons
                        // exist only once it is shown. A listener set directly on the button
                        // replaces the default close, so Call keeps the dialog open for retries.
                        mCallFromUserDialog.setOnShowListener(dialog -> {
                            Button b = mCallFromUserDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            b.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    PhoneDialer.GetInstance().callToNumber(getContext(), false, result.AdditionalInfo);
                                }
                            });
                            b.setTextSize(TypedValue.COMPLEX_UNIT_SP, ThemeSelector.getButtonTextSize());
                            mCallFromUserDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Prefs.setValue("CALL_TO_ROBOT_PROCESSING", false);
                                    mCallFromUserDialog.dismiss();
                                }
                            });

                        });
                        // Set before showing. Only Cancel or dismissing this sign-in dialog sets
                        // it back to false.
                        Prefs.setValue("CALL_TO_ROBOT_PROCESSING", true);
                        mCallFromUserDialog.show();
                    }
                    else {
                        // Once a key has been sent, the validated phone is stored under this
                        // preference before the form switches to key entry.
                        Prefs.setValue("QIWI_WALLET_PAYMENT_PHONE", username);
                        updateViewElement(true, result.SendingWay);
                    }
                });
    }

    /**
     * Switches between phone entry (false) and key entry (true). In key entry, the code and phone
     * fields are locked, Repeat and the key field appear, and the key field is cleared.
     */
    private void updateViewElement(boolean showCodeInputControl, SendingWay sendingWay) {
        btnAction.setText(mContext.getString(showCodeInputControl ? R.string.Authorization : R.string.confirm));

        etCode.setEnabled(!showCodeInputControl);
        etPhone.setEnabled(!showCodeInputControl);
        etPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String text = charSequence.toString();
                // Fires only for an insertion at position 0 that replaced nothing, such as pasting
                // into an empty field, and only for text longer than 2 that starts with "+". It
                // strips "+", or "+8"/"+0", because the country code lives in its own field. For
                // example, "+79991234567" becomes "79991234567" and "+8999123" becomes "999123".
                if (i == 0 && i1 == 0 && text.length()>2 && text.startsWith("+")){
                    char[] chars = text.toCharArray();
                    int removePrefixCount = 1;
                    if(chars[1] == '8' || chars[1] == '0')
                        removePrefixCount = 2;
                    etPhone.setText(text.substring(removePrefixCount));
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        btnRepeat.setVisibility(showCodeInputControl ? View.VISIBLE : View.GONE);

        etSmsKey.setText("");
        etSmsKey.setVisibility(showCodeInputControl ? View.VISIBLE : View.GONE);

        if (showCodeInputControl) {
            // Only Push and BySms change the hint. Any other sending way keeps the hint already
            // set.
            if (sendingWay == SendingWay.Push) {
                etSmsKey.setHint(R.string.PushKeyCaption);
            }

            if (sendingWay == SendingWay.BySms) {
                etSmsKey.setHint(R.string.SmsKeyCaption);
            }

            // Removing before adding keeps exactly one copy of the auto-submit watcher across
            // repeated switches to key entry.
            etSmsKey.removeTextChangedListener(smsKeyWatcher);
            etSmsKey.addTextChangedListener(smsKeyWatcher);
            etSmsKey.requestFocus();

            // The 200 ms delay lets the focus change settle before the keyboard is requested.
            etSmsKey.postDelayed(() -> Utils.showKeyboard(getContext(), etSmsKey), 200);
        }
    }

    /**
     * A key shorter than 4 characters is rejected, and the error is shown on the phone field. The
     * privacy checkbox is checked again before the key goes to the server.
     */
    private void doAuthorization() {
        final String smsKey = etSmsKey.getText().toString();

        if (TextUtils.isEmpty(smsKey) || smsKey.length() < 4) {
            etPhone.setError(Application.getInstance().getString(R.string.IncorrectSmsKey));

            return;
        }

        if (!cbPrivacyAgree.isChecked()) {
            AlertMessage.show(mContext, mContext.getString(R.string.msg_YouMustAgreeWithPrivacy));
            return;
        }

        Utils.hideKeyboard(getContext(), etSmsKey.getWindowToken());
        doAuthorizationOnServer(smsKey);
    }

    /**
     * Sends the key with the device id and app version. On success UserAuthManager loads the
     * driver by the returned licence key and the dialog closes. Errors leave the dialog open for
     * another attempt.
     */
    private void doAuthorizationOnServer(String smsKey){
        ProgressDialogHelper.show(mContext, R.string.msg_GetAuthenticationData);

        ServerProxy
                .GetInstance()
                .GetAuthenticationData(smsKey, SeDiDriverClient.GetDeviceId(), SeDiDriverClient.APP_VERSION,
                        (e, driverInfo) -> {
                            ProgressDialogHelper.hide();

                            if (e != null) {
                                MessageBox.show(e.getMessage());
                                return;
                            }

                            if (driverInfo == null) {
                                AlertMessage.show(mContext, "Empty server error in driver info");
                                return;
                            }

                            UserAuthManager.me().getDriverInfo(mContext, driverInfo.LicenceKey);
                            dismiss();
                        });

    }

    @Override
    public void close() {
        isShowing = false;
        super.close();
    }

    /**
     * Besides closing, this clears isShowing, closes a pending call dialog and resets its flag,
     * and unregisters the broadcast receiver. It also unbinds the views, so the dialog should not
     * be reused afterwards.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        isShowing = false;
        if (mCallFromUserDialog != null && mCallFromUserDialog.isShowing()) {
            Prefs.setValue("CALL_TO_ROBOT_PROCESSING", false);
            mCallFromUserDialog.dismiss();
        }
        if (dismissReceiver != null)
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(dismissReceiver);
        mUnbinder.unbind();
    }

    @Override
    public void Show() {
        if(((Activity)mContext).isFinishing())
            return;

        isShowing = true;
        AsyncAction.runInMainThread(() -> {
            if (getWindow() == null)
                return;

            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();

            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getWindow().setAttributes(layoutParams);

            setCanceledOnTouchOutside(false);

            show();
        });
    }

    /**
     * Auto-submits when the key reaches exactly 4 characters, which also satisfies
     * doAuthorization's minimum length. Longer keys need the action button.
     */
    private TextWatcher getSmsFieldTextWather(){
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length() == 4)
                    doAuthorization();
            }
        };
    }

    /**
     * Builds "+" + code + number and requires 9 to 15 digits after the plus. For example, code "7"
     * and number "9991234567" give "+79991234567", which has 11 digits and passes. An empty field
     * gets focus and raises DataFormatException with a localized message.
     */
    private String getPhoneNumber() throws DataFormatException {
        String countryCode = etCode.getText().toString();

        if (TextUtils.isEmpty(countryCode)) {
            etCode.requestFocus();

            throw new DataFormatException(mContext.getString(R.string.msg_InputInternationCode));
        }

        String phoneNumber = etPhone.getText().toString();

        if (TextUtils.isEmpty(phoneNumber)) {
            etPhone.requestFocus();

            throw new DataFormatException(mContext.getString(R.string.msg_EmptyPhoneNumber));
        }

        phoneNumber = String.format("+%s%s", countryCode, phoneNumber);
        if(!Validator.valid("^[+][0-9]{9,15}$", phoneNumber)){
            etPhone.requestFocus();

            throw new DataFormatException(mContext.getString(R.string.IncorrerctPhoneOrMail));
        }

        return phoneNumber;
    }

    /**
     * Returns the part of the brand key before the first ';', or null when none is configured. For
     * example, "A;B" gives "A". A key of ";" splits into an empty array, so this also returns
     * null.
     */
    private String getFirstOrDefaultGroupKey() {
        String brandGroupKey = getContext().getString(R.string.brand_group_key);
        if (TextUtils.isEmpty(brandGroupKey))
            return null;

        String[] splitKeys = brandGroupKey.split(";");
        return splitKeys.length >= 1 ? splitKeys[0] : null;
    }

    /**
     * Loads the group's public offers and stores the first one globally. If that offer is unread,
     * the key is requested only after the user agrees. Otherwise, or when loading fails, the key
     * is requested straight away. An exception while building the job is only logged.
     */
    private void getPublicOfferAndThenReceiveSmsKey(String groupKey, String phone, int groupId) {
        try {
            new AsyncJob.Builder<PublicOfferShort[]>()
                    .withProgress(mContext, R.string.msg_GetUserPublicOffers)
                    .doWork(() -> HttpServerManager.GetInstance().getPublicOfferTaxiDrivers(groupKey))
                    .onSuccess(pubOfferCommissions -> {
                        if (pubOfferCommissions.length > 0) {
                            SeDiDriverClient.PublicOffer = pubOfferCommissions[0];
                        }

                        if (SeDiDriverClient.PublicOffer != null && !SeDiDriverClient.PublicOffer.WasRead) {
                            MessageBox.show(
                                    mContext,
                                    Html.fromHtml(mContext.getString(R.string.msg_YouMustAgreeWithPublicOfferForContinueFormat, SeDiDriverClient.PublicOffer.Link)),
                                    null,
                                    new UserChoiseListener() {
                                        @Override
                                        public void OnOkClick() {
                                            receiveSmsKey(phone, groupId);
                                        }
                                    },
                                    true,
                                    new int[]{R.string.IAgree, R.string.No},
                                    true);
                            return;
                        }
                        receiveSmsKey(phone, groupId);
                    })
                    .onFailure(ex -> {
                        LogUtil.log(ex);
                        receiveSmsKey(phone, groupId);
                    })
                    .buildAndExecute();
        } catch (Exception e) {
            LogUtil.log(e);
        }
    }
}
