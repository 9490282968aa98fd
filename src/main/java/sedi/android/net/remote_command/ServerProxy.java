/*
 * Turns each server API call into a remote command: it checks access, gives the command a random
 * UUID as messageId, serializes it with RemoteCommandHelper and writes it to the shared socket as
 * a length-prefixed frame. There are three dispatch modes. Blocking calls register a
 * RemoteCommandSynchronizer and wait up to 40 seconds for its reply. Callback calls register a
 * synchronizer that holds the callback and return at once. Fire-and-forget calls only write the
 * frame. All modes share SocketManager, RemoteCommandSynchronizerCollection and the
 * SeDiDriverClient.IsFullAuthorized flag, which decides whether commands outside the login and
 * registration set may be sent.
 */
package sedi.android.net.remote_command;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

import org.joda.time.DateTime;

import ru.taxioptimal.driver.R;

import sedi.android.Application;
import sedi.android.async.AsyncAction;
import sedi.android.async.IFunc;
import sedi.android.async.MyAsyncTask.AsyncJob;
import sedi.android.async.MyAsyncTask.IOnSuccessListener;
import sedi.android.consts.ClientStatus;
import sedi.android.error_journal.ErrorEntry;
import sedi.android.geo_location.LocationProviderState;
import sedi.android.messaging.MessageStatus;
import sedi.android.messaging.MobileMessage;
import sedi.android.messaging.UserRoleType;
import sedi.android.net.remote_command.Exceptions.ServiceConnectionException;
import sedi.android.net.remote_command.ServiceDiagnostics.ServiceDiagnosticsHelper;
import sedi.android.net.remote_command.ServiceDiagnostics.ServiceDiagnosticsItem;
import sedi.android.net.remote_command.ServiceDiagnostics.ServiceErrorType;
import sedi.android.net.socket_helper.SocketManager;
import sedi.android.net.transfer_object.AuctionOfferResult;
import sedi.android.net.transfer_object.AuctionUnit;
import sedi.android.net.transfer_object.ClientStatusResult;
import sedi.android.net.transfer_object.DeviceInfo;
import sedi.android.net.transfer_object.DistrictM;
import sedi.android.net.transfer_object.GPSStatus;
import sedi.android.net.transfer_object.LatLong;
import sedi.android.net.transfer_object.MobileAuction;
import sedi.android.net.transfer_object.MobileAuthenticationInfo;
import sedi.android.net.transfer_object.MobileCharterContract;
import sedi.android.net.transfer_object.MobileCustomerData;
import sedi.android.net.transfer_object.MobileDriverRating;
import sedi.android.net.transfer_object.MobileOrderInfo;
import sedi.android.net.transfer_object.OfferOrder;
import sedi.android.net.transfer_object.OrderConfirmationResultInfo;
import sedi.android.net.transfer_object.OrderStatus;
import sedi.android.net.transfer_object.PaymentCardType;
import sedi.android.net.transfer_object.PaymentManner;
import sedi.android.net.transfer_object.PhotoControlRequestResult;
import sedi.android.net.transfer_object.PublicOfferShort;
import sedi.android.net.transfer_object.PublicOfferType;
import sedi.android.net.transfer_object.ReasonChangeCost;
import sedi.android.net.transfer_object.ReferencedCardShortInfo;
import sedi.android.net.transfer_object.RegistrationDataResult;
import sedi.android.net.transfer_object.RouteChangeType;
import sedi.android.net.transfer_object.ShortCarInfo;
import sedi.android.net.transfer_object.ShortNameInfo;
import sedi.android.objects.DriverBadge;
import sedi.android.objects.DriverOrderRegistration;
import sedi.android.objects.MobileAuthenticationData;
import sedi.android.objects.server_objects.MobileOrderDisplayFilters;
import sedi.android.subscription.MobileDriverSubscriptionForOrder;
import sedi.android.taximeter.MobileTariffInfo;
import sedi.android.ui.AlertMessage;
import sedi.android.utils.LogUtil;
import sedi.configuration.MobileDriverFilter;
import sedi.driverclient.SeDiDriverClient;
import sedi.driverclient.activities.payment_activity.QiwiWalletDetailedPaymentInfo;
import sedi.tinytinarytormatter.BinaryConverter;

/**
 * Реализация IServerProxy
 */
public class ServerProxy implements IServerProxy
{
    // Реализация singleton
    private static volatile ServerProxy instance;
    /**
     * Lazily creates the shared proxy with double-checked locking. The unsynchronized null test
     * keeps later calls lock-free. The second test inside the lock stops two threads that both saw
     * null from each creating an instance. The field is volatile so no thread sees a reference to
     * a partly built object. The constructor is public, so this sharing holds only for callers
     * that go through GetInstance.
     */
    public static ServerProxy GetInstance()
    {
        if (instance == null)
        {
            synchronized (ServerProxy.class) {
                if (instance == null) {
                    instance = new ServerProxy();
                }
            }
        }
        return instance;
    }


    /**
     * Wait limit for the two blocking paths, passed to waitSync and waitResultSync. 40 * 1000 =
     * 40000 ms, so each blocking command may hold its thread for up to 40 seconds. Callback and
     * fire-and-forget commands do not use it in this class.
     */
    private final int Timeout = 40 * 1000;// Таймаут на ожидание ответа от сервера, в миллисекундах

    public ServerProxy()
    {
    }

    /**
     * Frames a serialized command and writes it to the shared socket; every dispatch path in this
     * class ends here. Despite the throws clause, any exception from framing or sending is
     * printed, saved through ServiceDiagnosticsHelper as ServerIsUnavailable together with the raw
     * payload, and then swallowed. Callers therefore continue as though the write happened.
     */
    public void SendRemoteCommandData(byte[] data) throws Exception
    {
        try
        {
            // Every send pauses the calling thread for 50 ms before writing. Ten commands sent
            // back to back from one thread therefore spend at least half a second sleeping.
            Thread.sleep(50);
            // The frame is a length prefix followed by the payload, with four bytes reserved for
            // the prefix. A 100-byte command becomes a 104-byte frame whose first part encodes
            // 100.
            ByteBuffer buffer = ByteBuffer.allocate(data.length + 4);
            buffer.put(BinaryConverter.ToBinary(data.length));// Длина данных
            buffer.put(data);// Сами данные
            // The buffer was allocated at exactly prefix size plus payload size, so its backing
            // array is the whole frame and needs no slicing or flip before it is handed to
            // SocketManager.
            byte[] dataToSend = buffer.array();
            SocketManager.GetInstance().SendCommand(dataToSend);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            ServiceDiagnosticsHelper.Save(data, ServiceErrorType.ServerIsUnavailable);
        }
    }

    /**
     * Blocking send for commands whose reply carries no value. It fails fast when the socket is
     * down. Otherwise it registers a RemoteCommandSynchronizer under messageId, writes the frame
     * and waits on that synchronizer for up to Timeout. The typed overload below follows the same
     * steps and differs only in asking for a converted result.
     */
    private void SendRemoteCommandDataSynch(byte[] data, String messageId, RemoteCommands command) throws Exception
    {
        // A closed socket is saved to diagnostics and reported as ServiceConnectionException
        // before anything is registered. No synchronizer is then left waiting for a reply to a
        // frame that was never written.
        if (!SocketManager.GetInstance().IsConnected())
        {
            ServiceDiagnosticsHelper.Save(data, ServiceErrorType.ServerIsUnavailable);
            throw new ServiceConnectionException();
        }
        else
        {
            RemoteCommandSynchronizer sync = new RemoteCommandSynchronizer(data, messageId, command);
            // The synchronizer is added to the shared collection before the write, so it is
            // already registered by the time any reply carrying this messageId can be matched.
            RemoteCommandSynchronizerCollection.GetInstance().Add(sync);
            try
            {
                // Отправляем данные на сервер
                SendRemoteCommandData(data);
                // Blocks the calling thread for at most Timeout, that is 40 s. Because
                // SendRemoteCommandData swallows its own send errors, a failed write still leads
                // into this wait.
                sync.waitSync(Timeout);
            }
            finally
            {
                // Removal in finally runs on a normal return, on an exception from the wait and on
                // an interrupt alike, so the shared collection does not keep a finished blocking
                // request.
                RemoteCommandSynchronizerCollection.GetInstance().Remove(sync);
            }
        }
    }

    /**
     * Typed blocking send with the same connection check, registration and cleanup as the void
     * overload. Here waitResultSync converts the reply to returnType and returns it as Object.
     * Callers cast that Object, and a primitive cast such as (boolean) or (long) throws
     * NullPointerException if the returned value is null.
     */
    private Object SendRemoteCommandDataSynch(byte[] data, String messageId, Class<?> returnType, RemoteCommands command) throws Exception
    {
        // Проверка на то, что соединение с сервером не разорвано
        if (!SocketManager.GetInstance().IsConnected())
        {
            ServiceDiagnosticsHelper.Save(data, ServiceErrorType.ServerIsUnavailable);
            throw new ServiceConnectionException();
        }
        else
        {
            RemoteCommandSynchronizer sync = new RemoteCommandSynchronizer(data, messageId, command);
            RemoteCommandSynchronizerCollection.GetInstance().Add(sync);
            try
            {
                // Отправляем данные на сервер
                SendRemoteCommandData(data);
                // The result is computed first, and the finally clause then removes the
                // synchronizer before the value reaches the caller.
                return sync.waitResultSync(Timeout, returnType);
            }
            finally
            {
                RemoteCommandSynchronizerCollection.GetInstance().Remove(sync);
            }
        }
    }

    /**
     * Blocking entry point for commands without a result. It runs the access check, creates a
     * fresh random UUID string as messageId, serializes through RemoteCommandHelper and sends
     * synchronously. The UUID ties the reply to this call's synchronizer, so two concurrent calls
     * of the same command are told apart.
     */
    private void ExecuteCommand(RemoteCommands command, RemoteParameter... arg) throws Exception
    {
        // CheckAccess runs before serialization, so an unauthorized call throws without building
        // or sending any bytes.
        CheckAccess(command);
        String messageId = UUID.randomUUID().toString();
        byte[] data = RemoteCommandHelper.GetRemoteCommand(command, messageId, arg);
        SendRemoteCommandDataSynch(data, messageId, command);
    }

    /**
     * Blocking entry point that returns the reply converted to returnType. Every method here that
     * hands a value straight back to its caller goes through this path, for example Ping,
     * GetPhotoId and CheckDriverAndCorrectServer2.
     */
    private Object ExecuteCommand(RemoteCommands command, Class<?> returnType, RemoteParameter... arg) throws Exception
    {
        CheckAccess(command);
        String messageId = UUID.randomUUID().toString();
        byte[] data = RemoteCommandHelper.GetRemoteCommand(command, messageId, arg);
        return SendRemoteCommandDataSynch(data, messageId, returnType, command);
    }

    /**
     * Non-blocking dispatch. It registers a synchronizer carrying returnType, the callback and the
     * deferredQueue flag, writes the frame and returns without waiting. No exception leaves this
     * method: a failed access check, a serialization error or a missing connection is passed to
     * callback.Callback(exception, null) on the calling thread. For example, SetOrderStatus while
     * disconnected receives ServiceConnectionException through its callback before this method
     * returns.
     */
    private void ExecuteCommandAsyncWithCallback(RemoteCommands command, Class<?> returnType, final IRemoteCallback callback, boolean deferredQueue, RemoteParameter... arg)
    {
        try
        {
            // The check is skipped only when deferredQueue is true and the client is fully
            // authorized. In every other case it runs, so an unauthorized client still gets the
            // NeedRegistration exception for a non-exempt command, delivered through the callback.
            if (!deferredQueue || !SeDiDriverClient.IsFullAuthorized)
            {
                CheckAccess(command);
            }

            String messageId = UUID.randomUUID().toString();
            byte[] data = RemoteCommandHelper.GetRemoteCommand(command, messageId, arg);
            // A closed socket fails the call at once only for non-deferred commands. A deferred
            // command is still registered and passed to SendRemoteCommandData, which records a
            // failed write in diagnostics instead of throwing.
            if (!SocketManager.GetInstance().IsConnected() && !deferredQueue)
            {
                ServiceDiagnosticsHelper.Save(data, ServiceErrorType.ServerIsUnavailable);
                throw new ServiceConnectionException();
            }
            else
            {
                // Unlike the blocking paths, nothing here removes the synchronizer. It stays in
                // the shared collection holding the callback and the return type for the reply.
                RemoteCommandSynchronizer sync = new RemoteCommandSynchronizer(data, messageId, returnType, callback, deferredQueue, command);
                RemoteCommandSynchronizerCollection.GetInstance().Add(sync);
                SendRemoteCommandData(data);
            }
        }
        catch (Exception exception)
        {
            // The inner try keeps an exception thrown by the callback itself from escaping. That
            // includes the NullPointerException raised when callback is null. Such an exception is
            // only printed.
            try
            {
                callback.Callback(exception, null);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Fire-and-forget dispatch: after the access check it serializes and writes the command with
     * no connection check, no synchronizer and no reply handling. A closed socket shows up only as
     * a diagnostics entry from SendRemoteCommandData. The caller sees only an exception from the
     * access check or from serialization.
     */
    private void ExecuteCommandAsync(RemoteCommands command, RemoteParameter... arg) throws Exception
    {
        CheckAccess(command);
        String messageId = UUID.randomUUID().toString();
        byte[] data = RemoteCommandHelper.GetRemoteCommand(command, messageId, arg);
        SendRemoteCommandData(data);
    }

    /**
     * Gate used by every dispatch path. It returns at once for the fifteen login, registration,
     * session, car-list, ping and driver-info commands listed below, which must work before
     * authorization. For any other command it throws a plain Exception while
     * SeDiDriverClient.IsFullAuthorized is false. Once that flag is true, every command passes.
     */
    private void CheckAccess(RemoteCommands command) throws Exception
    {
        // Для пары авторизационных команд проверка не нужна
        if (command == RemoteCommands.Login
                || command == RemoteCommands.CheckDriverAndCorrectServer2
                || command == RemoteCommands.Autorization
                || command == RemoteCommands.CheckSession
                || command == RemoteCommands.CheckSession2
                || command == RemoteCommands.GetCars
                || command == RemoteCommands.Ping
                || command == RemoteCommands.SendOldCommand
                || command == RemoteCommands.Authentication
                || command == RemoteCommands.SendRegistrationData
                || command == RemoteCommands.GetAuthenticationData
                || command == RemoteCommands.SendRegistrationDataNew
                || command == RemoteCommands.GetDriverInfo2
                || command == RemoteCommands.GetDriverInfo
                || command == RemoteCommands.SendRegistrationData2
                )
        {
            return;
        }

        if (!SeDiDriverClient.IsFullAuthorized)
        {
            // The message is the localized NeedRegistration text followed by " Command: " and the
            // command name. For SendStatus called before full authorization, it ends with "
            // Command: SendStatus".
            throw new Exception(Application.getInstance().getString(R.string.NeedRegistration) + " Command: " + command);
        }
    }

    /**
     * Exempt from CheckAccess, so it works before authorization. Because it is not deferred, a
     * closed socket reaches the callback immediately as ServiceConnectionException.
     */
    @Override
    public void GetCars(int driverId, String licenceKey, final IRemoteCallback<ShortCarInfo[]> callback)
    {
        ExecuteCommandAsyncWithCallback(RemoteCommands.GetCars, ShortCarInfo[].class, callback, false, new RemoteParameter("driverId", driverId),
                new RemoteParameter("licenceKey", licenceKey));
    }

    /**
     * Exempt from the access check but sent on the blocking path, so the caller waits up to 40 s.
     * The (boolean) cast unboxes the Object result.
     */
    @Override
    public boolean Authentication(final int carId) throws Exception
    {
        return (boolean) ExecuteCommand(RemoteCommands.Authentication, boolean.class, new RemoteParameter("carId", carId));
    }

    /**
     * Goes out under the command constant Autorization, which is on the exempt list. Besides the
     * credentials it always attaches the device id, platform "Android", the app version and client
     * type "Mobile".
     */
    @Override
    public void Authorization(String login, String password, final IRemoteCallback<ShortNameInfo> callback)
    {
        ExecuteCommandAsyncWithCallback(RemoteCommands.Autorization, ShortNameInfo.class, callback, false, new RemoteParameter("deviceId", SeDiDriverClient.GetDeviceId()),
                new RemoteParameter("platform", "Android"), new RemoteParameter("version", SeDiDriverClient.APP_VERSION),
                new RemoteParameter("clientType", "Mobile"), new RemoteParameter("login", login), new RemoteParameter("password", password));
    }

    /**
     * Blocking session check sent before full authorization is required. It reports the driver's
     * last status, pending offer ids, licence key and device data, and adds the name() of
     * Application.BUILD_TYPE as brand. The boolean reply is unboxed by the cast.
     */
    public boolean CheckSession2(final int driverId, final int carId, final ClientStatus driverLastStatus,
                                 final Integer[] offerOrderIds, final String licenceKey, final DeviceInfo deviceInfo) throws Exception
    {
        return (boolean) ExecuteCommand(RemoteCommands.CheckSession2, boolean.class, new RemoteParameter("deviceId", SeDiDriverClient.GetDeviceId()),
                new RemoteParameter("driverId", driverId),
                new RemoteParameter("carId", carId),
                new RemoteParameter("driverLastStatus", driverLastStatus),
                new RemoteParameter("offerOrderIds", offerOrderIds),
                new RemoteParameter("version", SeDiDriverClient.APP_VERSION),
                new RemoteParameter("clientType", "Mobile"),
                new RemoteParameter("licenceKey", licenceKey),
                new RemoteParameter("deviceInfo", deviceInfo),
                new RemoteParameter("brand", Application.BUILD_TYPE.name()));
    }

    /**
     * Registration calls are exempt from CheckAccess and non-deferred. This variant sends the
     * phone number, group id and app version and expects a boolean reply.
     */
    @Override
    public void SendRegistrationData(String phoneNumber, int groupId, IRemoteCallback<Boolean> callback)
    {
        ExecuteCommandAsyncWithCallback(RemoteCommands.SendRegistrationData, boolean.class, callback, false, new RemoteParameter("phoneNumber", phoneNumber),
                new RemoteParameter("groupId", groupId), new RemoteParameter("version", SeDiDriverClient.APP_VERSION));
    }

    /**
     * Same parameters as SendRegistrationData with an added pushToken.
     */
    @Override
    public void SendRegistrationDataNew(String phoneNumber, int groupId, String pushToken, IRemoteCallback<Boolean> callback)
    {
        ExecuteCommandAsyncWithCallback(RemoteCommands.SendRegistrationDataNew, boolean.class, callback, false, new RemoteParameter("phoneNumber", phoneNumber),
                new RemoteParameter("groupId", groupId), new RemoteParameter("version", SeDiDriverClient.APP_VERSION),
                new RemoteParameter("pushToken", pushToken));
    }

    /**
     * Same parameters as SendRegistrationDataNew, but the reply is converted to a
     * RegistrationDataResult object instead of a bare boolean.
     */
    @Override
    public void SendRegistrationData2(String phoneNumber, int groupId, String pushToken,
                                      IRemoteCallback<RegistrationDataResult> callback)
    {
        ExecuteCommandAsyncWithCallback(RemoteCommands.SendRegistrationData2, RegistrationDataResult.class, callback, false,
                new RemoteParameter("phoneNumber", phoneNumber),
                new RemoteParameter("groupId", groupId),
                new RemoteParameter("version", SeDiDriverClient.APP_VERSION),
                new RemoteParameter("pushToken", pushToken));
    }

    /**
     * Exempt from CheckAccess. phoneNumber is sent under the key activationKey and protocolVersion
     * under version.
     */
    @Override
    public void GetAuthenticationData(String phoneNumber, String verificationCode, String protocolVersion, IRemoteCallback<MobileAuthenticationData> callback)
    {
        ExecuteCommandAsyncWithCallback(RemoteCommands.GetAuthenticationData, MobileAuthenticationData.class, callback, false,
                new RemoteParameter("activationKey", phoneNumber), new RemoteParameter("version", protocolVersion));
    }

    /**
     * status.toString() is evaluated while the parameters are built, so a null status throws
     * NullPointerException before any socket work. The Boolean reply is returned boxed, without
     * unboxing.
     */
    @Override
    public Boolean SendStatus(final ClientStatus status) throws Exception
    {
        return (Boolean) ExecuteCommand(RemoteCommands.SendStatus, Boolean.class, new RemoteParameter("status", status.toString()));
    }

    /**
     * Sends no parameters. Because it is not deferred, a closed socket fails straight to the
     * callback.
     */
    @Override
    public void CancelAlarm(final IRemoteCallback<ClientStatusResult> callback)
    {
        ExecuteCommandAsyncWithCallback(RemoteCommands.CancelAlarm, ClientStatusResult.class, callback, false);
    }

    @Override
    public void SetOrderStatus(final int orderId, final OrderStatus orderStatus, IRemoteCallback<Boolean> callback) throws Exception
    {
        ExecuteCommandAsyncWithCallback(RemoteCommands.SetOrderStatus, boolean.class, callback, false, new RemoteParameter("orderId", orderId),
                new RemoteParameter("status", orderStatus));
    }

    /**
     * Sends the CompleteOrderNew command with deferredQueue true, so a missing connection does not
     * fail the call at once. All eight completion values, from orderId to bonusToBalance, travel
     * as named parameters.
     */
    @Override
    public void CompleteOrder(final int orderId,
        final double cost,
        final ReasonChangeCost reasonChangeCost, final String taximeterDetails, final PaymentManner manner,
        final double distance, final int duration, boolean bonusToBalance, IRemoteCallback<Boolean> callback) throws Exception
    {
        ExecuteCommandAsyncWithCallback(RemoteCommands.CompleteOrderNew, boolean.class, callback, true, new RemoteParameter("orderId", orderId), new RemoteParameter("cost", cost),
                new RemoteParameter("reason", reasonChangeCost), new RemoteParameter("taximeterDetails", taximeterDetails), new RemoteParameter("manner", manner),
                new RemoteParameter("distance", distance), new RemoteParameter("duration", duration), new RemoteParameter("bonusToBalance", bonusToBalance));
    }

    /**
     * Fire-and-forget with no parameters. No reply is awaited, so nothing here confirms that the
     * server acted on it.
     */
    @Override
    public void UpdateDriverState() throws Exception
    {
        ExecuteCommandAsync(RemoteCommands.UpdateDriverState);
    }

    @Override
    public void GetAllDriverOrders(final IRemoteCallback<MobileOrderInfo[]> callback) throws Exception
    {
        ExecuteCommandAsyncWithCallback(RemoteCommands.GetAllDriverOrders, MobileOrderInfo[].class, callback, false);
    }

    /**
     * Deferred and parameterless; the boolean reply goes to the callback.
     */
    @Override
    public void SendMessageToCustomer(final IRemoteCallback<Boolean> callback)
    {
        ExecuteCommandAsyncWithCallback(RemoteCommands.SendMessageToCustomer, boolean.class, callback, true);
    }

    /**
     * The callback is raw-typed and the reply is requested as Boolean. It is deferred, so a closed
     * socket does not fail it immediately.
     */
    @Override
    public void TakeBourseOrder(final int orderId, final boolean filterByWorkingTime, final IRemoteCallback callback) throws Exception
    {
        ExecuteCommandAsyncWithCallback(RemoteCommands.TakeBourseOrder, Boolean.class, callback, true, new RemoteParameter("orderId", orderId),
                new RemoteParameter("filterByWorkingTime", filterByWorkingTime));
    }

    /**
     * waitingTime is always sent as 0, and offerExternalId goes under the key externalSystem. The
     * reply is converted to AuctionOfferResult.
     */
    @Override
    public void MakeAuctionOfferNew(int auctionId, double totalCharge, AuctionUnit unit, String offerExternalId,
                                    final IRemoteCallback<AuctionOfferResult> callback) throws Exception
    {
        ExecuteCommandAsyncWithCallback(RemoteCommands.MakeAuctionOfferNew, AuctionOfferResult.class, callback, true, new RemoteParameter("auctionId", auctionId),
                new RemoteParameter("totalCharge", totalCharge), new RemoteParameter("unit", unit),
                new RemoteParameter("waitingTime", 0), new RemoteParameter("externalSystem", offerExternalId));
    }

    /**
     * quantity is sent as maxBourseOrders and additionalOfferIds as orderIds. Because it is not
     * deferred, a closed socket fails at once through the callback.
     */
    @Override
    public void LoadBourseOrderOffers(int quantity, Integer[] additionalOfferIds,
            final IRemoteCallback<OfferOrder[]> callback) throws Exception
    {
        ExecuteCommandAsyncWithCallback(RemoteCommands.LoadBourseOrderOffers, OfferOrder[].class, callback, false, new RemoteParameter("maxBourseOrders", quantity),
                new RemoteParameter("orderIds", additionalOfferIds));
    }

    /**
     * quantity is sent as maxAuctions; it is non-deferred like LoadBourseOrderOffers.
     */
    @Override
    public void LoadAuctions(int quantity, final IRemoteCallback<MobileAuction[]> callback) throws Exception
    {
        ExecuteCommandAsyncWithCallback(RemoteCommands.LoadAuctions, MobileAuction[].class, callback, false, new RemoteParameter("maxAuctions", quantity));
    }

    /**
     * Blocking call that waits up to 40 s and returns the reply as a String.
     */
    @Override
    public String IssueQiwiBill(double amount, String phoneNumber) throws Exception
    {
        return (String) ExecuteCommand(RemoteCommands.IssueQiwiBill, String.class, new RemoteParameter("amount", amount), new RemoteParameter("phoneNumber", phoneNumber));
    }

    /**
     * Fire-and-forget. If this send fails, SendRemoteCommandData records the failure through
     * ServiceDiagnosticsHelper again.
     */
    @Override
    public void SendServiceDiagnosticsData(ServiceDiagnosticsItem[] diagnosticsItems) throws Exception
    {
        ExecuteCommandAsync(RemoteCommands.SendServiceDiagnosticsData, new RemoteParameter("diagnosticsItems", diagnosticsItems));
    }

    /**
     * Exempt from the access check, so it can probe the link before login. The checkAuthorization
     * flag is sent along as a parameter. The (long) cast unboxes the Long reply.
     */
    @Override
    public long Ping(final long millisecond, boolean checkAuthorization) throws Exception
    {
        return (long) ExecuteCommand(RemoteCommands.Ping, Long.class, new RemoteParameter("millisecond", millisecond),
                new RemoteParameter("checkAuthorization", checkAuthorization));
    }

    /**
     * Wraps an already serialized byte array as the single parameter named command inside a new
     * frame. It is exempt from CheckAccess.
     */
    @Override
    public void SendOldCommand(byte[] data) throws Exception
    {
        //будем посылать данные без контроля через TCP
        ExecuteCommandAsync(RemoteCommands.SendOldCommand, new RemoteParameter("command", data));
    }

    /**
     * Fire-and-forget but subject to CheckAccess, so it throws while the client is not fully
     * authorized.
     */
    @Override
    public void RemoveDriverFromDevice() throws Exception
    {
        ExecuteCommandAsync(RemoteCommands.RemoveDriverFromDevice);
    }

    /**
     * Fire-and-forget with no delivery confirmation; a closed socket appears only in diagnostics.
     */
    public void SendMessage(int recipientId, String messageText) throws Exception
    {
        ExecuteCommandAsync(RemoteCommands.SendMessage, new RemoteParameter("recipientId", recipientId), new RemoteParameter("message", messageText));
    }

    /**
     * Fire-and-forget position report. gpsDate is the caller's string as given, and
     * usedForFixSattelitesCount is sent under activeSatelites.
     */
    @Override
    public void UpdateGpsData2(LatLong latLong, int speed, String gpsDate, GPSStatus gpsStatus,
        int usedForFixSattelitesCount, int accuracy) throws Exception
    {
        ExecuteCommandAsync(RemoteCommands.UpdateGpsData2, new RemoteParameter("position", latLong), new RemoteParameter("speed", speed),
                new RemoteParameter("gpsDate", gpsDate), new RemoteParameter("gpsStatus", gpsStatus), new RemoteParameter("activeSatelites", usedForFixSattelitesCount),
                new RemoteParameter("accuracy", accuracy));
    }

    /**
     * Подтверждения факта ознакомления с сообщением присланным сервером
     *
     */
    public void SendMessageStatus(int messageId, MessageStatus status) throws Exception
    {
        // The early return turns the call into a silent no-op before full authorization instead of
        // letting CheckAccess throw.
        if (!SeDiDriverClient.IsFullAuthorized)
        {
            return; // Если не авторизован, не шлем в ядро
        }

        ExecuteCommandAsync(RemoteCommands.SendMessageStatus, new RemoteParameter("messageId", messageId), new RemoteParameter("status", status));
    }

    /**
     * Deferred; the int array is sent under the key ids and the reply is converted to DistrictM[].
     */
    @Override
    public void GetDistrictsByIds(int[] districtIds, final IRemoteCallback<DistrictM[]> callback) throws Exception
    {
        ExecuteCommandAsyncWithCallback(RemoteCommands.GetDistrictsByIds, DistrictM[].class, callback, true, new RemoteParameter("ids", districtIds));
    }

    /**
     * Deferred; the reply is requested as Boolean for a raw-typed callback.
     */
    @Override
    public void ConfirmOrderInWay(int orderId, final IRemoteCallback callback)
    {
        ExecuteCommandAsyncWithCallback(RemoteCommands.ConfirmOrderInWay, Boolean.class, callback, true, new RemoteParameter("orderId", orderId));
    }

    /**
     * Same shape as ConfirmOrderInWay, with a different command.
     */
    @Override
    public void SendReadReceiveOrder(int orderId, final IRemoteCallback callback)
    {
        ExecuteCommandAsyncWithCallback(RemoteCommands.SendReadReceiveOrder, Boolean.class, callback, true, new RemoteParameter("orderId", orderId));
    }
    /**
     * The dispatch is wrapped in an IFunc handed to AsyncAction.run instead of being made in this
     * method's own body. Returning null satisfies IFunc<Object>. Failures still reach the callback
     * through ExecuteCommandAsyncWithCallback.
     */
    @Override
    public void GetDriverFilter(final IRemoteCallback<MobileDriverFilter> callback)
    {
        AsyncAction.run(new IFunc<Object>()
        {
            @Override
            public Object Func() throws Exception
            {
                ExecuteCommandAsyncWithCallback(RemoteCommands.GetDriverFilter, MobileDriverFilter.class, callback, true);
                return null;
            }
        });
    }

    /**
     * Same wrapping as GetDriverFilter. This command is not deferred, so a closed socket reports
     * ServiceConnectionException to the callback.
     */
    @Override
    public void SaveDriverFilter(final MobileDriverFilter filter, final IRemoteCallback callback) throws Exception
    {
        AsyncAction.run(new IFunc<Object>()
        {
            @Override
            public Object Func() throws Exception
            {
                ExecuteCommandAsyncWithCallback(RemoteCommands.SaveDriverFilter, Boolean.class, callback, false, new RemoteParameter("filter", filter));
                return null;
            }
        });
    }

    /**
     * Flattens MobileOrderDisplayFilters into separate parameters alongside driverId and sends
     * them fire-and-forget. A null filters argument throws NullPointerException while the
     * parameters are being built.
     */
    public void SendDriverFilter(MobileOrderDisplayFilters filters, int driverId) throws Exception {
        ExecuteCommandAsync(RemoteCommands.SendDriverFilter,  new RemoteParameter("driverId", driverId),
                new RemoteParameter("isEnabled ", filters.IsEnabled),
                new RemoteParameter("radius ", filters.Radius),
                new RemoteParameter("orderType", filters.OrderType),
                new RemoteParameter("minTimeToOrder ", filters.MinTimeToOrder),
                new RemoteParameter("maxTimeToOrder ", filters.MaxTimeToOrder),
                new RemoteParameter("maxHoldingPercent", filters.MaxHoldingPercent),
                new RemoteParameter("onlyBest", filters.OnlyBest));

    }

    /**
     * Fire-and-forget; subject to the access check.
     */
    public void HideOrderFromList(int driverId, int orderId) throws Exception {
        ExecuteCommandAsync(RemoteCommands.HideOrderFromList, new RemoteParameter("driverId", driverId), new RemoteParameter("orderId", orderId));
    }

    /**
     * Blocks for up to 40 s while waiting for the server's acknowledgement, and returns no value.
     */
    @Override
    public void ChangeMobileDriverSubscriptionForOrder(final int driverId, final MobileDriverSubscriptionForOrder subscription) throws Exception {
        ExecuteCommand(RemoteCommands.ChangeMobileDriverSubscriptionForOrder, new RemoteParameter("driverId", driverId), new RemoteParameter("subscription", subscription));
    }

    /**
     * The callback comes first in the parameter list here; the call is deferred and the reply is
     * converted to an array of subscriptions.
     */
    @Override
    public void GetMobileDriverSubscriptionsForOrder(final IRemoteCallback<MobileDriverSubscriptionForOrder[]> callback, int driverId) throws Exception {
        ExecuteCommandAsyncWithCallback(RemoteCommands.GetMobileDriverSubscriptionsForOrder,
                MobileDriverSubscriptionForOrder[].class,
                callback, true, new RemoteParameter("driverId", driverId));
    }

    /**
     * Deferred; orderId and offeredValue are sent as ints.
     */
    @Override
    public void MakeOrderOffer(final IRemoteCallback callback, int orderId, int offeredValue)
    {
        ExecuteCommandAsyncWithCallback(RemoteCommands.MakeOrderOffer, Boolean.class, callback, true, new RemoteParameter("orderId", orderId), new RemoteParameter("offeredValue", offeredValue));
    }

    /**
     * Passes an empty callback, so the Boolean reply and any error are discarded. That includes a
     * failed access check or a closed socket. The caller gets no signal either way.
     */
    @Override
    public void SendMessageForRoule(UserRoleType userRoleType, String message) throws Exception
    {
        ExecuteCommandAsyncWithCallback(RemoteCommands.SendMessageForRoule, Boolean.class, new IRemoteCallback()
        {
            @Override
            public void Callback(Exception ex, Object result) throws Exception
            {

            }
        }, true, new RemoteParameter("roleType", userRoleType), new RemoteParameter("message", message));
    }

    /**
     * Deferred; sends only orderId and cost.
     */
    @Override
    public void TryCompleteOrderWithCard(int orderId, double cost, IRemoteCallback<Boolean> callback)
    {
        ExecuteCommandAsyncWithCallback(RemoteCommands.TryCompleteOrderWithCard, Boolean.class, callback, true, new RemoteParameter("orderId", orderId), new RemoteParameter("cost", cost));
    }

    /**
     * Sends taximeterDetails as an empty string and, unlike CompleteOrder, no payment manner,
     * distance or duration.
     */
    @Override
    public void CompleteOrderWithCard(int orderId, double cost, ReasonChangeCost reasonChangeCost, final IRemoteCallback<Boolean> callback)
    {
        ExecuteCommandAsyncWithCallback(RemoteCommands.CompleteOrderWithCard, Boolean.class, callback, true, new RemoteParameter("orderId", orderId),
                new RemoteParameter("cost", cost), new RemoteParameter("reason", reasonChangeCost),
                new RemoteParameter("taximeterDetails", ""));
    }

    /**
     * Deferred; the reply is requested as a String.
     */
    @Override
    public void GetFineSumRangeForRefusalOfOrder(int orderId, IRemoteCallback callback) throws Exception
    {
        ExecuteCommandAsyncWithCallback(RemoteCommands.GetFineSumRangeForRefusalOfOrder, String.class, callback, true, new RemoteParameter("orderId", orderId));
    }

    @Override
    public void GetDriverBadge(final IRemoteCallback<DriverBadge> callback) throws Exception
    {
        ExecuteCommandAsyncWithCallback(RemoteCommands.GetDriverBadge, DriverBadge.class, callback, true);
    }

    /**
     * The raw photo bytes become one parameter of the frame, so the frame length grows with the
     * image size.
     */
    @Override
    public void SetPhoto(byte[] photo, IRemoteCallback callback) throws Exception
    {
        ExecuteCommandAsyncWithCallback(RemoteCommands.SetPhoto, Boolean.class, callback, true, new RemoteParameter("photo", photo));
    }

    @Override
    public void RefuseDriverOrder(int orderId, IRemoteCallback<Boolean> callback) throws Exception
    {
        ExecuteCommandAsyncWithCallback(RemoteCommands.RefuseDriverOrder, Boolean.class, callback, true, new RemoteParameter("orderId", orderId));
    }

    /**
     * Deferred; the call start and end times are sent as DateTime values together with the phone
     * number, duration and order id.
     */
    @Override
    public void SaveEventDurationCallDriverToCustomer(final IRemoteCallback callback, final String phoneNumber, final int duration,
                                                      final int orderId, final DateTime callStartTime, final DateTime callEndTime) throws Exception
    {
        ExecuteCommandAsyncWithCallback(RemoteCommands.SaveEventDurationCallDriverToCustomer, Boolean.class, callback, true,
                new RemoteParameter("phoneNumber", phoneNumber),
                new RemoteParameter("duration", duration),
                new RemoteParameter("orderId", orderId),
                new RemoteParameter("callStartTime", callStartTime),
                new RemoteParameter("callEndTime", callEndTime));
    }

    /**
     * Blocking; the Boolean reply is returned boxed.
     */
    @Override
    public Boolean RegisterNewOrder(DriverOrderRegistration order) throws Exception {
        return (Boolean) ExecuteCommand(RemoteCommands.RegisterNewOrder, Boolean.class, new RemoteParameter("order", order));
    }

    /**
     * Deferred; cost is sent as amount and customerPhone as phoneFrom.
     */
    @Override
    public void GetQiwiPhoneForPaymentNew(IRemoteCallback<QiwiWalletDetailedPaymentInfo> callback, double cost, String customerPhone) throws Exception {
        ExecuteCommandAsyncWithCallback(RemoteCommands.GetQiwiPhoneForPaymentNew, QiwiWalletDetailedPaymentInfo.class, callback, true,
                new RemoteParameter("amount", cost),
                new RemoteParameter("phoneFrom", customerPhone));
    }

    /**
     * getRealTariff is sent under the key defaultTariff; deferred.
     */
    @Override
    public void GetTariff2(boolean getRealTariff, IRemoteCallback<MobileTariffInfo> callback)
    {
        ExecuteCommandAsyncWithCallback(RemoteCommands.GetTariff2, MobileTariffInfo.class, callback, true,  new RemoteParameter("defaultTariff", getRealTariff));
    }

    /**
     * expectedTimeOfFilingCarInMinutes goes under timeOfFilingCar; for a car expected in seven
     * minutes the value is 7.
     */
    @Override
    public void ConfirmOrder(int orderId, int expectedTimeOfFilingCarInMinutes, IRemoteCallback<OrderConfirmationResultInfo> callback) throws Exception
    {
        ExecuteCommandAsyncWithCallback(RemoteCommands.ConfirmOrder, OrderConfirmationResultInfo.class, callback, true,
                new RemoteParameter("orderId", orderId),
                new RemoteParameter("timeOfFilingCar", expectedTimeOfFilingCarInMinutes));
    }

    /**
     * Same as ConfirmOrder, except that the order is identified by the string externalOrderId,
     * sent as fullOrderId.
     */
    @Override
    public void ConfirmExternalOrderNew(String externalOrderId, int expectedTimeOfFilingCarInMinutes, IRemoteCallback<OrderConfirmationResultInfo> callback)
    {
        ExecuteCommandAsyncWithCallback(RemoteCommands.ConfirmExternalOrderNew, OrderConfirmationResultInfo.class, callback, true,
                new RemoteParameter("fullOrderId", externalOrderId),
                new RemoteParameter("timeOfFilingCar", expectedTimeOfFilingCarInMinutes));
    }

    /**
     * Deferred; the reply is converted to Integer.
     */
    @Override
    public void GetCarPhotoId(String registrationNumber, IRemoteCallback<Integer> callback)
    {
        ExecuteCommandAsyncWithCallback(RemoteCommands.GetCarPhotoId, Integer.class, callback, true, new RemoteParameter("photoType", registrationNumber));
    }

    /**
     * Blocking and parameterless; the result is cast to PhotoControlRequestResult.
     */
    @Override
    public PhotoControlRequestResult RequestPhotoControl()  throws Exception
    {
        return (PhotoControlRequestResult) ExecuteCommand(RemoteCommands.RequestPhotoControl, PhotoControlRequestResult.class);
    }

    /**
     * Exempt from CheckAccess and blocking; it sends the phone number with the app version.
     */
    @Override
    public MobileAuthenticationInfo CheckDriverAndCorrectServer2(String phoneNumber) throws Exception {
        return (MobileAuthenticationInfo) ExecuteCommand(RemoteCommands.CheckDriverAndCorrectServer2, MobileAuthenticationInfo.class,
                new RemoteParameter("phoneNumber", phoneNumber), new RemoteParameter("version", SeDiDriverClient.APP_VERSION));
    }


    /**
     * routeChangeType.toString() is sent as reason, so a null value throws before any socket work.
     */
    @Override
    public void ChangeOrderRouteEvent(int orderId, RouteChangeType routeChangeType) throws Exception {
        ExecuteCommandAsync(RemoteCommands.ChangeOrderRouteEvent, new RemoteParameter("orderId", orderId), new RemoteParameter("reason", routeChangeType.toString()));
    }


    /**
     * Deferred and parameterless.
     */
    @Override
    public void GetDriverCompanyInfo(IRemoteCallback<MobileDriverRating> callback) throws Exception {
        ExecuteCommandAsyncWithCallback(RemoteCommands.GetDriverCompanyInfo, MobileDriverRating.class, callback, true);
    }
    /**
     * orderId is sent under the key billId. Because it is not deferred, a closed socket fails at
     * once.
     */
    @Override
    public void CancelQiwiWalletBill(int orderId, IRemoteCallback<Boolean> callback) throws Exception {
        ExecuteCommandAsyncWithCallback(RemoteCommands.CancelQiwiWalletBill, Boolean.class, callback, false, new RemoteParameter("billId", orderId));
    }

    /**
     * The (int) cast unboxes the Integer reply, so a null result throws NullPointerException.
     */
    @Override
    public int GetPhotoId(String photoName) throws Exception
    {
        return (int) ExecuteCommand(RemoteCommands.GetPhotoId, Integer.class, new RemoteParameter("photoType", photoName));
    }

    /**
     * Blocking; the Boolean reply is unboxed by the cast.
     */
    @Override
    public boolean CallToCustomerUsePbx(String customerPhone) throws Exception {
        return (boolean) ExecuteCommand(RemoteCommands.CallToCustomerUsePbx, Boolean.class, new RemoteParameter("phone", customerPhone));
    }

    /**
     * Not deferred; the reply is converted to Double.
     */
    @Override
    public void GetAvailableBonusForOrder(int orderId, IRemoteCallback<Double> callback) throws Exception
    {
        ExecuteCommandAsyncWithCallback(RemoteCommands.GetAvailableBonusForOrder, Double.class, callback, false, new RemoteParameter("orderId", orderId));
    }

    // new GPS- method, which includes azimuth information; satellites count is always sent as -1
    public void UpdateGpsData3(LatLong latLong, int speed, long gpsDateMsUtc, GPSStatus gpsStatus,
                               int accuracyInCentimeters, int azimuth) throws Exception
    {
        // gpsDateMsUtc is a millisecond timestamp sent as a long. Accuracy is in centimetres, so a
        // 5 m fix is sent as 500.
        ExecuteCommandAsync(RemoteCommands.UpdateGpsData3, new RemoteParameter("position", latLong), new RemoteParameter("speed", speed),
                new RemoteParameter("gpsDateMsUrc", gpsDateMsUtc), new RemoteParameter("gpsStatus", gpsStatus), new RemoteParameter("activeSatelites", -1),
                new RemoteParameter("accuracy", accuracyInCentimeters), new RemoteParameter("azimuth", azimuth));
    }

    /**
     * Callback variant: deferred, with the String reply going to the callback.
     */
    public void GetGroupApiKey(int groupId, IRemoteCallback<String> callback)
    {
        ExecuteCommandAsyncWithCallback(RemoteCommands.GetGroupApiKey, String.class,  callback, true, new RemoteParameter("groupId", groupId));
    }

    /**
     * Blocking variant run through an AsyncJob. doWork calls the synchronous ExecuteCommand, a
     * progress indicator is tied to context, the String result goes to successListener, and any
     * failure is shown as an alert with the exception's message.
     */
    public void GetGroupApiKey(final Context context, final int groupId, IOnSuccessListener<String> successListener)
    {
        new AsyncJob.Builder<String>()
                .withProgress(context, null)
                .doWork(() -> ((String) ExecuteCommand(RemoteCommands.GetGroupApiKey, String.class, new RemoteParameter("groupId", groupId))))
                .onSuccess(successListener)
                .onFailure((exception) -> AlertMessage.show(context, exception.getMessage()))
                .buildAndExecute();
    }

    /**
     * Blocking; the reply is cast to MobileCustomerData.
     */
    public MobileCustomerData GetOrderData(int orderId) throws Exception {
        return (MobileCustomerData) ExecuteCommand(RemoteCommands.GetOrderData, MobileCustomerData.class, new RemoteParameter("orderId", orderId));
    }

    /**
     * currentOrderId is sent as userId, messagesCountToReturn as maximum and timeOfLatestMessage
     * as upperBound.
     */
    public MobileMessage[] GetMessagesByCount(int currentOrderId, int messagesCountToReturn, DateTime timeOfLatestMessage) throws Exception {
        return (MobileMessage[]) ExecuteCommand(RemoteCommands.GetMessagesByCount,
                MobileMessage[].class,
                new RemoteParameter("userId", currentOrderId),
                new RemoteParameter("maximum", messagesCountToReturn),
                new RemoteParameter("upperBound", timeOfLatestMessage));
    }

    /**
     * Sends GetDriverInfo2, which is exempt from the access check; controlKey travels as
     * licenceKey along with the app version.
     */
    public MobileDriverInfo GetDriverInfo(String controlKey) throws Exception {
       return (MobileDriverInfo) ExecuteCommand(RemoteCommands.GetDriverInfo2,
                                                        MobileDriverInfo.class,
                                                        new RemoteParameter("licenceKey", controlKey),
                                                        new RemoteParameter("version", SeDiDriverClient.APP_VERSION));
    }

    public void RemoveMessage(int currentUserId, int messageId) throws Exception {
        ExecuteCommandAsync(RemoteCommands.RemoveMessage, new RemoteParameter("messageId", currentUserId), new RemoteParameter("contactId", messageId));
    }

    /**
     * Blocking, so the caller waits up to 40 s for acknowledgement; it needs full authorization.
     */
    public void Exit() throws Exception {
        ExecuteCommand(RemoteCommands.Exit);
    }

    /**
     * Blocking; the whole name array is sent as one parameter.
     */
    public void SetSelectedSpecialServices(String[] servicesNames) throws Exception {
        ExecuteCommand(RemoteCommands.SetSelectedSpecialServices, new RemoteParameter("serviceNames", servicesNames));
    }

    /**
     * state.name() sends the enum constant's declared name rather than any toString override.
     */
    public void ChangeLocationProviderState(String provider, LocationProviderState state) throws Exception
    {
        ExecuteCommandAsync(RemoteCommands.ChangeLocationProviderState, new RemoteParameter("provider", provider),
                new RemoteParameter("state", state.name()));
    }

    /**
     * Silently skipped before full authorization. Otherwise it blocks for up to 40 s while the
     * error's name and stack are sent.
     */
    public void SaveError(ErrorEntry error) throws Exception
    {
        if (!SeDiDriverClient.IsFullAuthorized)
        {
            return;
        }
        ExecuteCommand(RemoteCommands.SaveError, new RemoteParameter("methodName", error.getName()), new RemoteParameter("error", error.getStack()));
    }

    /**
     * Fire-and-forget.
     */
    public void SetActiveOrderId(int activeOrderId) throws Exception
    {
        ExecuteCommandAsync(RemoteCommands.SetActiveOrderId, new RemoteParameter("orderId", activeOrderId));
    }

    /**
     * Blocking, with no returned value.
     */
    public void ChangeOptimalTariffSettings(boolean disallowOptimalTariff) throws Exception {
        ExecuteCommand(RemoteCommands.ChangeOptimalTariffSettings, new RemoteParameter("disallowOptimalTariff", disallowOptimalTariff));
    }

    /**
     * Deferred; the reply is converted to boolean for the callback.
     */
    @Override
    public void RefuseOrderOffer(int offerOrderId, IRemoteCallback<Boolean> callback) throws Exception
    {
        ExecuteCommandAsyncWithCallback(RemoteCommands.RefuseOrderOffer, boolean.class, callback, true, new RemoteParameter("orderId", offerOrderId));
    }

    /**
     * Deferred; reportResult is sent under the key result.
     */
    public void SendDeliveryReport(int messageId, boolean reportResult, IRemoteCallback<Boolean> callback) throws Exception
    {
        ExecuteCommandAsyncWithCallback(RemoteCommands.SendDeliveryReport, boolean.class, callback, true, new RemoteParameter("messageId", messageId),
                new RemoteParameter("result", reportResult));
    }

    /**
     * Fire-and-forget.
     */
    public void WriteGpsTrackToFile(boolean isChangeFileName) throws Exception {
        ExecuteCommandAsync(RemoteCommands.WriteGpsTrackToFile, new RemoteParameter("success", isChangeFileName));
    }

    /**
     * Fire-and-forget.
     */
    public void SendGpsTrackToServer(boolean isChangeFileName) throws Exception {
        ExecuteCommandAsync(RemoteCommands.SendGpsTrackToServer, new RemoteParameter("success", isChangeFileName));
    }

    /**
     * Logs the full state text at INFO level before sending it.
     */
    public void SendTaximeterState(String info) throws Exception  {
        LogUtil.log(LogUtil.INFO, "Taximeter info: " + "\n" + info);
        ExecuteCommandAsync(RemoteCommands.SendTaximeterState, new RemoteParameter("state", info));
    }

    /**
     * The log line does not include the description; only the sent parameter carries it.
     */
    public void SendSystemEvent(String eventDescription) throws Exception  {
        LogUtil.log(LogUtil.INFO, "Send System event" + "\n");
        ExecuteCommandAsync(RemoteCommands.SendSystemEvent, new RemoteParameter("systemEvent", eventDescription));
    }


    /**
     * Not deferred and parameterless; the reply is converted to ShortNameInfo[].
     */
    @Override
        public void GetBanks(IRemoteCallback<ShortNameInfo[]> callback) throws Exception
        {
            ExecuteCommandAsyncWithCallback(RemoteCommands.GetBanks, ShortNameInfo[].class,
                    callback, false);
        }


    /**
     * Logs the phone number, then blocks for up to 40 s.
     */
    public void DeleteDriverPurse(String phone) throws Exception
    {
        LogUtil.log(LogUtil.INFO, "DeleteDriverPurse: " + phone);
        ExecuteCommand(RemoteCommands.DeleteDriverPurse, new RemoteParameter("phoneNumber", phone));
    }

    /**
     * Logs both arguments, then blocks for up to 40 s.
     */
    @Override
    public void AddDriverPurse(String phoneNumber, int bankId) throws Exception
    {
        LogUtil.log(LogUtil.INFO, "AddDriverPurse(" + phoneNumber + "," + bankId + ")");
        ExecuteCommand(RemoteCommands.AddDriverPurse, new RemoteParameter("phoneNumber", phoneNumber),
                new RemoteParameter("bankId", bankId));
    }

    /**
     * Logs the sum, then blocks; no result is returned.
     */
    @Override
    public void WithdrawMoney(double sum) throws Exception {
        LogUtil.log(LogUtil.INFO, "WithdrawMoney(" + sum + ")");
        ExecuteCommand(RemoteCommands.WithdrawMoney, new RemoteParameter("sum", sum));
    }

    /**
     * Logs the card id, then sends a deferred callback command.
     */
    public void DeletePaymentCard(int cardId, IRemoteCallback<Boolean> callback)
    {
        LogUtil.log(LogUtil.INFO, "DeletePaymentCard(" + cardId + ")");
        ExecuteCommandAsyncWithCallback(RemoteCommands.DeletePaymentCard, Boolean.class,
                callback, true,
                new RemoteParameter("cardId", cardId));
    }

    @Override
    public void GetPaymentCards(PaymentCardType[] cardTypes, IRemoteCallback<ReferencedCardShortInfo[]> callback)
    {
        // Arrays.toString renders the array for the log as a bracketed list, or as "null" for a
        // null array.
        LogUtil.log(LogUtil.INFO, "GetPaymentCards(" + Arrays.toString(cardTypes) + ")");
        ExecuteCommandAsyncWithCallback(RemoteCommands.GetPaymentCards, ReferencedCardShortInfo[].class,
                callback, true,
                new RemoteParameter("cardTypes", cardTypes));
    }

    /**
     * Deferred and parameterless; the reply is a String.
     */
    public void AddCardForWithdrawal(IRemoteCallback<String> callback)
    {
        LogUtil.log(LogUtil.INFO, "AddCardForWithdrawal()");
        ExecuteCommandAsyncWithCallback(RemoteCommands.AddCardForWithdrawal, String.class, callback,
                true);
    }

    @Override
    public void GetUserPublicOffers(PublicOfferType[] showTypes, IRemoteCallback<PublicOfferShort[]> callback)
    {
        // Logs the offer types with Arrays.toString, then sends them as offerTypes.
        LogUtil.log(LogUtil.INFO, "GetUserPublicOffers(" + Arrays.toString(showTypes) + ")");
        ExecuteCommandAsyncWithCallback(RemoteCommands.GetUserPublicOffers, PublicOfferShort[].class,
                callback, true,
                new RemoteParameter("offerTypes", showTypes));
    }

    @Override
    public void SetUserPublicOfferRead(int notificationId, IRemoteCallback<Boolean> callback)
    {
        // notificationId is sent under the key publicOfferId.
        LogUtil.log(LogUtil.INFO, "SetUserPublicOfferRead(" + notificationId + ")");
        ExecuteCommandAsyncWithCallback(RemoteCommands.SetUserPublicOfferRead, Boolean.class,
                callback, true,
                new RemoteParameter("publicOfferId", notificationId));
    }

    /**
     * Deferred; the reply is converted to MobileCharterContract.
     */
    public void GetCharterContract(int orderId, IRemoteCallback<MobileCharterContract> callback)
    {
        LogUtil.log(LogUtil.INFO, "GetCharterContract()");
        ExecuteCommandAsyncWithCallback(RemoteCommands.GetCharterContract, MobileCharterContract.class,
                callback, true,
                new RemoteParameter("orderId", orderId));
    }

    /**
     * Logs, then blocks for up to 40 s; no result is returned.
     */
    public void NotifyCallOrder(int orderId) throws Exception
    {
        LogUtil.log(LogUtil.INFO, "NotifyCallOrder(" + orderId + ")");
        ExecuteCommand(RemoteCommands.NotifyCallOrder, new RemoteParameter("orderId", orderId));
    }

    @Override
    public void SendSms(String phoneNumber, String text, IRemoteCallback<Boolean> callback) throws Exception {
    }
}
