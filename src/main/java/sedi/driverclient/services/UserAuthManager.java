/*
 * Signs a driver into the dispatch server and keeps the local account list in step with it.
 * getDeviceUsers lists saved accounts or starts an auto-login. getDriverInfo fetches a driver's
 * groups, server and cars, and processedDriverInfoResult routes the answer: to a group choice, a
 * server switch, a registration page, a car choice or straight to firstSignIn. firstSignIn and
 * reconnect both confirm the session with CheckSession2. Shared state lives on the singleton:
 * mDeviceInfo is created by firstSignIn and reused by reconnect, and mTempDriverData holds driver
 * data while the socket reconnects to another server.
 */
package sedi.driverclient.services;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import ru.taxioptimal.driver.R;

import sedi.android.Application;
import sedi.android.async.AsyncAction;
import sedi.android.async.MyAsyncTask.AsyncJob;
import sedi.android.async.ProgressDialogHelper;
import sedi.android.net.remote_command.MobileDriverInfo;
import sedi.android.net.remote_command.ServerProxy;
import sedi.android.net.socket_helper.SocketManager;
import sedi.android.net.transfer_object.DeviceInfo;
import sedi.android.net.transfer_object.PublicOfferShort;
import sedi.android.net.transfer_object.ShortCarInfo;
import sedi.android.net.transfer_object.ShortNameInfo;
import sedi.android.objects.Driver;
import sedi.android.objects.SessionCacheData;
import sedi.android.orders.OrderManager;
import sedi.android.ui.AlertMessage;
import sedi.android.ui.MainViewManager;
import sedi.android.ui.MessageBox;
import sedi.android.ui.ToastHelper;
import sedi.android.ui.UserChoiseListener;
import sedi.android.utils.AutoLoginInfo;
import sedi.android.utils.BourseManager;
import sedi.android.utils.IAction;
import sedi.android.utils.LogUtil;
import sedi.android.utils.PhoneDialer;
import sedi.android.utils.Utils;
import sedi.android.utils.linq.QueryList;
import sedi.configuration.Prefs;
import sedi.driverclient.SeDiDriverClient;
import sedi.driverclient.SelectCarForm;
import sedi.driverclient.activities.browser_activity.BrowserActivity;
import sedi.driverclient.realm_db.data.DeviceUserAccount;

public class UserAuthManager {

    private DeviceInfo mDeviceInfo;

    /**
     * Eagerly created single instance; every caller reaches the same mDeviceInfo and
     * mTempDriverData through me().
     */
    private static UserAuthManager ourInstance = new UserAuthManager();

    public static UserAuthManager me() {
        return ourInstance;
    }

    /**
     * Returns an empty array if preferences are not loaded yet. Returns null, not an array, when a
     * saved auto-login matches the current server, because sign-in has already started. Returns a
     * one-element array when a just-registered user is pending. Otherwise it returns the Realm
     * accounts stored for this server.
     */
    public DeviceUserAccount[] getDeviceUsers() {
        if (Prefs.getPrefs() == null)
            return new DeviceUserAccount[0];

        String serverAddres = Utils.getServerAdress(SeDiDriverClient.Instance, true);
        AutoLoginInfo autoLoginInfo = AutoLoginInfo.Load();
        // Auto-login data saved for a different server is discarded, so it can never sign in
        // against the wrong host.
        if (autoLoginInfo != null && autoLoginInfo.ServerName.equalsIgnoreCase(serverAddres)) {
            firstSignIn(SeDiDriverClient.Instance, autoLoginInfo.toDeviceUserAccount(), autoLoginInfo.Car);
            return null;
        } else
            AutoLoginInfo.Clear();

        DeviceUserAccount newRegisterUser = Application.getNewRegisterUser();
        if (newRegisterUser != null)
            return new DeviceUserAccount[]{newRegisterUser};

        Realm realm;
        try {
            realm = Realm.getDefaultInstance();
        } catch (Exception ex) {
            LogUtil.log(ex);
            // If the default Realm cannot open, a fallback configuration is used that deletes the
            // database when a migration is needed, so stored accounts may be lost rather than
            // crashing here.
            realm = Realm.getInstance(new RealmConfiguration.Builder().deleteRealmIfMigrationNeeded().build());
        }

        RealmResults<DeviceUserAccount> allUsersResult = realm
            .where(DeviceUserAccount.class)
            .equalTo("serverName", serverAddres)
            .findAll();

        // Accounts may have been saved with a "server." prefix on the host, so an empty first
        // query is retried with that form.
        if (allUsersResult.isEmpty()) {
            allUsersResult = realm.where(DeviceUserAccount.class)
                .equalTo("serverName", "server." + serverAddres)
                .findAll();
        }

        // Results are copied out of Realm before close, because managed objects cannot be read
        // after the Realm instance is closed.
        List<DeviceUserAccount> cleanList = realm.copyFromRealm(allUsersResult);
        realm.close();

        return cleanList.toArray(new DeviceUserAccount[0]);
    }

    /**
     * Runs the server request off the main thread behind a progress dialog. A null reply is
     * reported as an error; any other reply goes to processedDriverInfoResult.
     */
    public void getDriverInfo(final Context context, final String licenseKey) {
        new AsyncJob.Builder<MobileDriverInfo>()
            .withProgress(SeDiDriverClient.Instance, R.string.msg_GetDriverInfo)
            .doWork(() -> ServerProxy.GetInstance().GetDriverInfo(licenseKey))
            .onSuccess(driverInfo -> {
                if (driverInfo == null) {
                    AlertMessage.show(SeDiDriverClient.Instance, "Empty server error in driver info");
                    return;
                }
                processedDriverInfoResult(context, licenseKey, driverInfo);
            })
            .onFailure(ex -> {
                String msg = ex.getMessage();
                // нет лицензии - удаляем аккаунт и показываем диалог авторизации по SMS
                if (msg.equalsIgnoreCase("Need licence key") || msg.contains("Licence not found by")) {
                    // The stored account for this key is deleted first, so the same invalid key is
                    // not offered again after SMS authorization.
                    removeFromDb(licenseKey);
                    showSmsAuthDialog(context);
                    return;
                }

                AlertMessage.show(context, msg);
            })
            .buildAndExecute();
    }

    /**
     * Deletes every stored account whose driverKey equals the given key, inside one write
     * transaction; nothing is deleted if none match.
     */
    private void removeFromDb(String licenseKey) {
        Realm realm = Realm.getDefaultInstance();

        realm.beginTransaction();

        RealmResults<DeviceUserAccount> allUsersResult = realm
            .where(DeviceUserAccount.class)
            .equalTo("driverKey", licenseKey)
            .findAll();

        if (!allUsersResult.isEmpty())
            allUsersResult.deleteAllFromRealm();

        realm.commitTransaction();
        realm.close();
    }

    /**
     * Driver data waiting for the socket to reconnect after a server switch. It is set in
     * changeServerAndAuthorized and cleared after a successful sign-in or when an error is shown.
     */
    private MobileDriverInfo mTempDriverData;

    /**
     * Checks run in a fixed order: multiple groups, then error text, then server switch, then
     * registration URL, then car count. The group check comes before the error check, so a reply
     * listing several groups goes to the chooser even when it carries an error.
     */
    public void processedDriverInfoResult(final Context context, final String licenseKey, final MobileDriverInfo driverInfo) {
        ProgressDialogHelper.hide();

        MobileDriverInfo[] driverInfos = driverInfo.getMobileDriverInfos();
        // если пришло несколько групп, то пользователь
        // выбирает, в какой группе он водитель
        if (driverInfos != null && driverInfos.length > 1) {
            showGroupChooseDialog(context, driverInfo);
            return;
        }

        if (!TextUtils.isEmpty(driverInfo.getError())) {
            AlertMessage.show(context, driverInfo.getError());
            mTempDriverData = null;
            return;
        }

        final String serverAddressFromPrefs = Prefs.getString("SERVER_ADDRESS");
        boolean changeServer = false;
        // если пришло приглашение на другой сервер, тогда меняем сервер
        // (кроме случая, когда текущий сервер - тестовый)
        if (driverInfo.getServerDns() != null
                && !driverInfo.getServerDns().equals(serverAddressFromPrefs)
                && !serverAddressFromPrefs.equalsIgnoreCase("test2.dispatch.example")) {
            changeServer = true;
        }

        if (changeServer) {
            DeviceUserAccount deviceUserAccount = driverInfo.toDeviceUserAccount(driverInfo.ServerDns, driverInfo.LicenceKey);
            Driver.me().setNameInfo(deviceUserAccount.getShortNameInfo());

            updateUserAccount(deviceUserAccount);

            // The session is cached with the first car so it can be restored once the client is
            // connected to the new server.
            SessionCacheData sessionData = new SessionCacheData(deviceUserAccount, deviceUserAccount.getDriverCars()[0]);
            Prefs.setValue("SESSION_DATA", sessionData.getDataAsJson(new Gson()));

            // Marks the next authorization as the first one on the new server; firstSignIn resets
            // this flag after success.
            SeDiDriverClient.IsFirstAuthorization = true;
            changeServerAndAuthorized(driverInfo);
            ProgressDialogHelper.show(context);
            return;
        }

        // A registration URL means the driver profile is incomplete, so the user is sent to fill
        // it in instead of signing in.
        if (!TextUtils.isEmpty(driverInfo.getDriverRegistrationUrl())) {
            sendToAccountInfoFill(context, driverInfo);
            return;
        }

        // The account is tied to the current server address and the caller's key, not to the key
        // inside driverInfo.
        DeviceUserAccount deviceUserAccount = driverInfo.toDeviceUserAccount(Utils.getServerAdress(SeDiDriverClient.Instance, true), licenseKey);

        if (deviceUserAccount.isNoCars()) {
            AlertMessage.show(context, context.getString(R.string.no_attached_car_message)
                    + " (UID:" + deviceUserAccount.getDriverId() + " / " + deviceUserAccount.getDriverFullName() + ")");
            return;
        }

        // очищаем сохраненный флаг автоматического логина
        AutoLoginInfo.Clear();

        if (deviceUserAccount.isOneCar()) {
            firstSignIn(context, deviceUserAccount, deviceUserAccount.getDriverCars()[0]);
            return;
        }

        // если машин несколько, пользователь выбирает машину
        AsyncAction.runInMainThread(() -> new SelectCarForm(deviceUserAccount.getDriverCars(), values -> {
			boolean ok = (boolean) values[0];
			firstSignIn(context, deviceUserAccount, (ShortCarInfo) values[1]);
		}).Show());
    }

    /**
     * Stores a pending account for the registration flow, so getDeviceUsers returns it next time.
     * It then opens the registration page in a new task, passing the licence key as the userkey
     * query parameter.
     */
    private void sendToAccountInfoFill(final Context context, final MobileDriverInfo driverInfo) {
        Application.setNewRegisterUser(new DeviceUserAccount(
            driverInfo.DriverId,
            driverInfo.LicenceKey,
            driverInfo.getName(),
            null,
            null,
            null
        ));

        Intent intent = BrowserActivity.getIntent(context, driverInfo.DriverRegistrationUrl + "?userkey=" + driverInfo.LicenceKey);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Narrows the group list and either auto-selects a group, asks for SMS authorization, or shows
     * a picker. Each chosen entry has its nested list cleared before re-entering
     * processedDriverInfoResult, so it is not routed back here.
     */
    private void showGroupChooseDialog(final Context context, MobileDriverInfo driverInfo) {
        QueryList<MobileDriverInfo> driverInfosQuery = new QueryList<>(driverInfo.getMobileDriverInfos()).Where(it -> it.getGroup() != null);

        String brand_group_key = context.getString(R.string.brand_group_key);
        if (!TextUtils.isEmpty(brand_group_key)) {
            // With a brand key configured, only groups whose licence key appears inside it are
            // kept, ignoring case. For example, the brand key "alpha,beta" keeps a group whose key
            // is "Beta".
            driverInfosQuery = driverInfosQuery.Where(it -> !TextUtils.isEmpty(it.getGroupLicenceKey()) && brand_group_key.toLowerCase().contains(it.getGroupLicenceKey().toLowerCase()));

            if (driverInfosQuery.isEmpty()) {
                AlertMessage.show(context, context.getString(R.string.incorrect_groups_app_message, Application.BUILD_TYPE));
                return;
            }
        }

        // A group name remembered from an earlier SMS flow picks that group directly. If it has an
        // error or no licence key, the name is re-saved and SMS authorization is requested
        // instead.
        String dialogGroupName = Application.getAuthorizationGroup();
        if (!TextUtils.isEmpty(dialogGroupName)) {
            MobileDriverInfo selectedGroup = driverInfosQuery.FirstOrDefault(it -> it.getGroup().getName().equals(dialogGroupName) && TextUtils.isEmpty(it.getError()));
            if (selectedGroup != null && !TextUtils.isEmpty(selectedGroup.LicenceKey)) {
                MobileDriverInfo noInfoData = selectedGroup;
                // This clears the nested list on the selected entry itself, since noInfoData is
                // the same object.
                noInfoData.setMobileDriverInfos(null);
                processedDriverInfoResult(context, selectedGroup.LicenceKey, noInfoData);
                return;
            } else if (selectedGroup != null && selectedGroup.getGroup() != null) {
                Application.setAuthorizationGroup(selectedGroup.getGroup().getName());
            }
            showSmsAuthDialog(context);
            return;
        }

        // Only groups with a licence key can sign in. One such group is used without asking, and
        // none shows the server error or a contact-support message.
        QueryList<MobileDriverInfo> param = driverInfosQuery.Where(it -> it.getLicenceKey() != null);

        if (param.size() == 1) {
            MobileDriverInfo noInfoData = param.get(0);
            noInfoData.setMobileDriverInfos(null);
            processedDriverInfoResult(context, noInfoData.LicenceKey, noInfoData);
            return;
        } else if (param.size() == 0) {
            String error = driverInfo.getError();
            AlertMessage.show(context, TextUtils.isEmpty(error) ? context.getString(R.string.msg_ContactVendors) : error);
            mTempDriverData = null;
            return;
        }

        // Group names are added once each, skipping entries that lack a name or licence key.
        List<String> groupArray = new ArrayList<>();
        for (MobileDriverInfo ddi : param)
            if (ddi != null && ddi.Group.getName() != null && ddi.getLicenceKey() != null && !groupArray.contains(ddi.Group.getName()))
                groupArray.add(ddi.Group.getName());

        new AlertDialog.Builder(context)
            .setTitle(R.string.select_group)
            .setItems(groupArray.toArray(new String[groupArray.size()]), (dialog, which) -> {
                MobileDriverInfo noInfoData = param.get(which);

                // A group with an empty key cannot sign in directly, so its name is remembered for
                // the SMS flow.
                if (noInfoData == null || TextUtils.isEmpty(noInfoData.LicenceKey)) {
                    if (noInfoData != null && noInfoData.getGroup() != null) {
                        Application.setAuthorizationGroup(noInfoData.getGroup().getName());
                    }
                    showSmsAuthDialog(context);
                    return;
                }

                String serverName = Utils.getServerAdress(SeDiDriverClient.Instance, true);

                // A group hosted on another server triggers a reconnect to it. Processing then
                // continues through mTempDriverData rather than here.
                if (noInfoData.getServerDns() != null
                        && !noInfoData.getServerDns().equals(serverName)) {
                    changeServerAndAuthorized(noInfoData);
                    ProgressDialogHelper.show(context);
                    return;
                }

                noInfoData.setMobileDriverInfos(null);
                processedDriverInfoResult(context, noInfoData.LicenceKey, noInfoData);
            })
            .create()
            .show();
    }

    /**
     * Saves the new server address, keeps the driver data for after reconnection, and
     * re-initializes the socket before connecting so it picks up the new address.
     */
    private void changeServerAndAuthorized(MobileDriverInfo driverInfo) {
        Prefs.setValue("SERVER_ADDRESS", driverInfo.getServerDns());
        mTempDriverData = driverInfo;
        // переподключение к новому серверу
        SocketManager.GetInstance().Initialize();
        SocketManager.GetInstance().Connect();
    }

    public MobileDriverInfo getTempDriverData() {
        return mTempDriverData;
    }

    private void showSmsAuthDialog(Context context) {
        SeDiDriverClient.Instance.showSmsAuthDialog();
    }

    /**
     * Signs in again with the account and car saved in the cached session.
     */
    public void restoreSession(Context context, SessionCacheData sessionData) {
        LogUtil.log(LogUtil.INFO, "restoreSession");
        // повторная авторизация с сохранёнными данными сессии
        firstSignIn(context, sessionData.getUserAccount(), sessionData.getCarInfo());
    }

    private void firstSignIn(final Context context, final DeviceUserAccount userAccount, final ShortCarInfo carInfo) {
        // Created on each sign-in and kept in the field so reconnect sends the same device data.
        mDeviceInfo = new DeviceInfo(context);

        // установка имени пользователя
        Driver.me().setNameInfo(userAccount.getShortNameInfo());
        // выбранной пользователем машины
        Driver.me().setCarInfo(carInfo);

        new AsyncJob.Builder<Boolean>()
            .withProgress(SeDiDriverClient.Instance, R.string.Authorization)
            .doWork(() -> ServerProxy.GetInstance().CheckSession2(
                userAccount.getDriverId(),
                carInfo.realmGet$CarID(),
                OrderManager.getInstance().getCurrentStatus(),
                BourseManager.getInstance().getBourseOrderIds(),
                userAccount.getDriverKey(),
                mDeviceInfo
            ))
            .onSuccess(res -> {
                // The global authorized flag follows the server's answer even when it is false.
                SeDiDriverClient.IsFullAuthorized = res;

                // если в сессии ошибка
                if (!res) {
                    ToastHelper.showLong("Authorization error on the server");
                    showSmsAuthDialog(context);
                    return;
                }

                //Backup user Account data
                updateUserAccount(userAccount);

                SeDiDriverClient.Instance.onServerConnected();
                // флаг переключения сервера
                SeDiDriverClient.IsFirstAuthorization = false;
                // если всё прошло
                // успешно тогда сохраняем сессию
                SessionCacheData sessionData = new SessionCacheData(userAccount, carInfo);
                // The session is saved as JSON so restoreSession can sign in again later.
                Prefs.setValue("SESSION_DATA", sessionData.getDataAsJson(new Gson()));
                // обновляем главный экран
                MainViewManager.GetInstance().refreshView();
                mTempDriverData = null;

                // проверяем был ли прочитан юзером публичная оферта
                checkOrUpdatePublicOfferWasRead(context);
            })
            .onFailure(err -> {
                String message = err.getMessage();

                // A missing licence goes to SMS authorization without clearing auto-login data;
                // every other error clears it.
                if (message.equalsIgnoreCase("Need licence key")) {
                    showSmsAuthDialog(context);
                    return;
                }

                AutoLoginInfo.Clear();
                // If the error text contains a phone number, the dialog gets a Call button in
                // addition to OK.
                final String phoneRaw = parseNumber(err.getMessage());
                if (phoneRaw != null) {
                    AlertMessage.showSpecific(
                        SeDiDriverClient.Instance,
                        err.getMessage(),
                        "Информация",
                        true,
                        SeDiDriverClient.Instance.getResources().getString(R.string.Call),
                        SeDiDriverClient.Instance.getResources().getString(R.string.Ok),
                        null,
                        new UserChoiseListener() {
                            @Override
                            public void onNeutralClick() {
                                PhoneDialer.GetInstance().callToNumber(SeDiDriverClient.Instance, false, err.getMessage());
                            }
                        });
                } else
                    AlertMessage.show(SeDiDriverClient.Instance, err.getMessage());
            })
            .buildAndExecute();
    }

    /**
     * Takes the text from the last '+' up to the last ';'. For example, "text +100;" gives "+100".
     * A missing '+' or ';', or a ';' before the '+', makes substring throw, so the method returns
     * null.
     */
    private String parseNumber(String value) {
        try {
            String phoneRaw = value.substring(value.lastIndexOf("+"), value.lastIndexOf(";"));
            return phoneRaw;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Without a phone number nothing is stored. Otherwise existing rows with the same phone are
     * replaced, or, if there are none, rows with the same driverKey, keeping one row per driver.
     * Failures are only logged.
     */
    private void updateUserAccount(DeviceUserAccount userAccount) {
        try {
            if (TextUtils.isEmpty(userAccount.getPhone()))
                return;

            Realm realm = Realm.getDefaultInstance();

            realm.beginTransaction();

            RealmResults<DeviceUserAccount> param = realm.where(DeviceUserAccount.class).equalTo("phone", userAccount.getPhone()).findAll();
            if (param.isEmpty())
                param = realm.where(DeviceUserAccount.class).equalTo("driverKey", userAccount.getDriverKey()).findAll();
            param.deleteAllFromRealm();

            realm.copyToRealm(userAccount);
            realm.commitTransaction();
            realm.close();
        } catch (Exception ex) {
            LogUtil.log(ex);
        }
    }

    /**
     * Re-checks the session with the name, car and device data from the last sign-in, with no
     * progress dialog. If the server rejects it, driver info is fetched again with the stored key
     * to restart the flow.
     */
    public void reconnect() {
        ShortNameInfo nameInfo = Driver.me().getNameInfo();
        ShortCarInfo carInfo = Driver.me().getCarInfo();

        new AsyncJob.Builder<Boolean>()
            .doWork(() -> ServerProxy.GetInstance().CheckSession2(
                nameInfo.getId(),
                carInfo.realmGet$CarID(),
                OrderManager.getInstance().getCurrentStatus(),
                BourseManager.getInstance().getBourseOrderIds(),
                nameInfo.getKey(),
                mDeviceInfo
            ))
            .onSuccess(res -> {
                SeDiDriverClient.IsFullAuthorized = res;

                // если в сессии ошибка
                if (!res) {
                    try {
                        getDriverInfo(SeDiDriverClient.Instance, nameInfo.getKey());
                    } catch (Exception ex) {
                        LogUtil.log(ex);
                        MessageBox.show("Authorization error on the server", R.string.Error);
                    }
                }
            })
            .buildAndExecute();
    }

    /**
     * If the public offer is not loaded yet, it is fetched first and the check runs in that
     * fetch's callback; otherwise the check runs at once.
     */
    private void checkOrUpdatePublicOfferWasRead(Context context) {
        if (SeDiDriverClient.PublicOffer == null) {
            SeDiDriverClient.Instance.getPublicOffer(Driver.me().getLicense(), new IAction() {
                @Override
                public void action() {
                    checkPublicOfferWasRead(context);
                }
            });
        } else {
            checkPublicOfferWasRead(context);
        }
    }

    private void checkPublicOfferWasRead(Context context) {
        PublicOfferShort publicOfferShort = SeDiDriverClient.PublicOffer;
        // Nothing is sent when no offer exists or the user has already read it.
        if (publicOfferShort == null || publicOfferShort.WasRead)
            return;

        ProgressDialogHelper.show(context, R.string.msg_SetUserPublicOfferRead);
        ServerProxy
                .GetInstance()
                .SetUserPublicOfferRead(publicOfferShort.Id, (errorResponse, responseObject) -> {
                    ProgressDialogHelper.hide();
                    // A transport error is only logged and not retried.
                    if (errorResponse != null) {
                        LogUtil.log(errorResponse);
                        return;
                    }
                    if (responseObject != null && responseObject) {
                        SeDiDriverClient.PublicOffer.WasRead = true;
                    }
                    else {
                        LogUtil.log(LogUtil.ERROR, context.getString(R.string.msg_SetUserPublicOfferRead_Error));
                        // A false or null answer retries on the main thread after 600000 ms, which
                        // is ten minutes, and keeps retrying until the server confirms.
                        AsyncAction.runInMainThread(() -> checkPublicOfferWasRead(context), 600_000L);
                    }
                });
    }
}
