/*
 * Turns remote commands into local actions through a lazily created singleton. Each public method
 * carries a RemoteCommandParametersInfo annotation listing parameter names. Handlers forward work
 * to SeDiDriverClient.Instance, BourseManager, OrdersOfferManager, SubscriptionManager or
 * OrderManager, or post events on SediBus for subscribers elsewhere. Many wrap their call in
 * try/catch and show a failure as an error toast instead of letting it escape, and a few hop to
 * the main thread with AsyncAction.runInMainThread first. Apart from the singleton reference, the
 * class keeps no state of its own.
 */
package sedi.android.net.remote_command;

import org.joda.time.DateTime;

import sedi.android.async.AsyncAction;
import sedi.android.consts.ClientStatus;
import sedi.android.consts.DriverMessageType;
import sedi.android.messaging.Contact;
import sedi.android.messaging.MessageInfo;
import sedi.android.messaging.MessageStatus;
import sedi.android.net.transfer_object.DriverRating;
import sedi.android.net.transfer_object.MobileAuction;
import sedi.android.net.transfer_object.MobileOrderInfo;
import sedi.android.net.transfer_object.OfferExternalOrder;
import sedi.android.net.transfer_object.OfferOrder;
import sedi.android.net.transfer_object.OrderType;
import sedi.android.net.transfer_object.PhotoControlInfo;
import sedi.android.orders.OrderManager;
import sedi.android.orders.OrdersOfferManager;
import sedi.android.otto.Events.BalanceUpdateEvent;
import sedi.android.otto.Events.CancelPhotoControlEvent;
import sedi.android.otto.Events.OsmrUpdateUriEvent;
import sedi.android.otto.Events.PhotocontrolEvent;
import sedi.android.otto.Events.RatingUpdateEvent;
import sedi.android.otto.Events.SendMessageEvent;
import sedi.android.otto.Events.SendOldCommandEvent;
import sedi.android.otto.Events.SendSMSEvent;
import sedi.android.otto.Events.ServerInformationEvent;
import sedi.android.otto.SediBus;
import sedi.android.subscription.MobileDriverSubscriptionForOrder;
import sedi.android.subscription.SubscriptionManager;
import sedi.android.ui.AlertMessage;
import sedi.android.ui.MainViewManager;
import sedi.android.ui.ToastHelper;
import sedi.android.utils.BourseManager;
import sedi.android.utils.LogUtil;
import sedi.driverclient.SeDiDriverClient;
import sedi.driverclient.activities.OrderConfirmationDialog;
import sedi.driverclient.activities.base_activity.BaseActivity;

public class ServerService {

    /**
     * Volatile, so a thread that reads a non-null reference outside the lock sees a fully
     * constructed object.
     */
    private static volatile ServerService instance;

    /**
     * Double-checked locking: the unlocked check skips synchronization once the instance exists,
     * and the second check inside the lock stops two threads that both saw null from creating two
     * instances.
     */
    public static ServerService GetInstance() {
        if (instance == null) {
            synchronized (ServerService.class) {
                if (instance == null)
                    instance = new ServerService();
            }
        }

        return instance;
    }

    @RemoteCommandParametersInfo(parameters = {"messageId", "from", "fromId", "messageType", "messageText", "voiceFile"})
    public void SendMessage(int messageId, String from, int fromId, String messageTypeGetter, String messageText, String voiceFile) {
        LogUtil.log(LogUtil.INFO, "Server Service -> SendMessage()");
        DriverMessageType messageType;
        // Maps the type string to DriverMessageType by exact, case-sensitive match; any other
        // text, for example "chat", leaves messageType null.
        switch (messageTypeGetter) {
            case "Announcement":
                messageType = DriverMessageType.Announcement;
                break;
            case "Chat":
                messageType = DriverMessageType.Chat;
                break;
            case "MajorAnnouncement":
                messageType = DriverMessageType.MajorAnnouncement;
                break;
            case "MessageTopMost":
                messageType = DriverMessageType.MessageTopMost;
                break;
            case "LinkTopMost":
                messageType = DriverMessageType.LinkTopMost;
                break;
            default:
                messageType = null;
                break;
        }

        // A voice file overrides both values: the type becomes AudioChat and the message text is
        // replaced by voiceFile, whatever the type string said.
        if (voiceFile != null) {
            messageType = DriverMessageType.AudioChat;
            messageText = voiceFile;
        }

        // The message is stamped with the local receive time and marked Received, and the sender
        // becomes a Contact built from the given name and id before the event is posted.
        MessageInfo messageInfo = new MessageInfo(messageId, messageText, DateTime.now(), true, MessageStatus.Received, messageType);
        Contact contact = new Contact();
        contact.SetName(from);
        contact.setId(fromId);
        messageInfo.SetParentContact(contact);

        SediBus.getInstance().post(new SendMessageEvent(messageInfo));
    }

    @RemoteCommandParametersInfo(parameters = {"currentOrderId", "newStatus"})
    public void SetDriverState(int currentOrderId, ClientStatus newStatus) {
        SeDiDriverClient.Instance.SetDriverState(currentOrderId, newStatus);
    }

    @RemoteCommandParametersInfo(parameters = { "offerOrder" })
    public void SendOfferOrder(OfferOrder offerOrder) {
        BourseManager.getInstance().onOrderReceived(offerOrder);
    }

    @RemoteCommandParametersInfo(parameters = {"order", "orderId", "currentOrderId", "newStatus", "message"})
    public void TransferOrderWithoutOffering(MobileOrderInfo order, int orderId, int currentOrderId, ClientStatus newStatus, String message) {
        // Failures are caught and shown as an error toast, so they do not propagate.
        try {
            SeDiDriverClient.Instance.transferOrderWithoutOffering(order, orderId, currentOrderId, newStatus, message);
        } catch (Exception e) {
            ToastHelper.showError(69, e);
        }
    }

    @RemoteCommandParametersInfo(parameters = {"orderId", "typeOrder", "orderMessage"})
    public void SendOrderIsNotYoursMessage(int orderId, OrderType typeOrder, String orderMessage) {
        try {
            SeDiDriverClient.Instance.orderIsNotYoursReceived(orderId, orderMessage);
        } catch (Exception e) {
            ToastHelper.showError(68, e);
        }
    }

    @RemoteCommandParametersInfo(parameters = {"message", "needRefreshOrder"})
    public void ChangeOrder(String message, boolean needRefreshOrder) {
        try {
            SeDiDriverClient.Instance.changeOrder(message, needRefreshOrder);
        } catch (Exception e) {
            ToastHelper.showError(58, e);
        }
    }

    @RemoteCommandParametersInfo
    public void OfferSendMessageToCustomer() {
        // Both the client call and its error toast run on the main thread.
        AsyncAction.runInMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SeDiDriverClient.Instance.OfferSendMessageToCustomer();
                } catch (Exception e) {
                    ToastHelper.showError(62, e);
                }
            }
        });
    }

    @RemoteCommandParametersInfo(parameters = { "orderId" })
    public void RemoveBourseOrder(int orderId) {
        try {
            BourseManager.getInstance().removeOrder(orderId, false);
        } catch (Exception e) {
            ToastHelper.showError(64, e);
        }
    }

    @RemoteCommandParametersInfo(parameters = {"auction"})
    public void AddAuction(MobileAuction auction) {
        try {
            BourseManager.getInstance().addAuction(auction);
        } catch (Exception e) {
            ToastHelper.showError(57, e);
        }
    }

    @RemoteCommandParametersInfo(parameters = {"auctionId"})
    public void RemoveAuction(int auctionId) {
        try {
            BourseManager.getInstance().removeAuction(auctionId);
        } catch (Exception e) {
            ToastHelper.showError(63, e);
        }
    }

    @RemoteCommandParametersInfo(parameters = {"result"})
    public void IssueQiwiBillResult(String result) {
        // Unlike the handlers wrapped in runInMainThread, this calls AlertMessage.show directly
        // with the current BaseActivity.Instance.
        AlertMessage.show(BaseActivity.Instance, result);
    }

    @RemoteCommandParametersInfo(parameters = { "command" })
    public void SendOldCommand(byte[] command) {
        LogUtil.log(LogUtil.INFO, "endOldCommand");
        // The raw command bytes are wrapped unchanged for bus subscribers to process.
        SediBus.getInstance().post(new SendOldCommandEvent(command));
    }

    @RemoteCommandParametersInfo(parameters = {"offerExternalOrders"})
    public void SendOfferExternalOrders(OfferExternalOrder[] offerExternalOrders) {
        try {
            SeDiDriverClient.Instance.sendOfferExternalOrders(offerExternalOrders);
        } catch (Exception e) {
            ToastHelper.showError(66, e);
        }
    }

    @RemoteCommandParametersInfo(parameters = {"deletedIds"})
    public void DeleteExternalOrders(int[] deletedIds) {
        try {
            // Null or empty id arrays are ignored, so removeExternalOrders is only called with at
            // least one id.
            if (deletedIds != null && deletedIds.length > 0)
                BourseManager.getInstance().removeExternalOrders(deletedIds);
        } catch (Exception e) {
            ToastHelper.showError(60, e);
        }
    }

    @RemoteCommandParametersInfo(parameters = {"orderId", "result"})
    public void ResultConfirmExternalOrder(int orderId, String result) {
        // The anonymous Runnable can read orderId and result because they are effectively final.
        AsyncAction.runInMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SeDiDriverClient.Instance.resultConfirmExternalOrder(orderId, result);
                } catch (Exception e) {
                    ToastHelper.showError(65, e);
                }
            }
        });
    }

    @RemoteCommandParametersInfo(parameters = {"orderId", "message"})
    public void ConfirmOrderInWay(final int orderId, final String message) {
        // The confirmation dialog is created and shown on the main thread, with the client
        // instance passed to it.
        AsyncAction.runInMainThread(() -> new OrderConfirmationDialog(SeDiDriverClient.Instance, orderId, message).show());
    }

    @RemoteCommandParametersInfo(parameters = {"orderIds", "externalOrderIds"})
    public void SendShowOrderIds(int[] orderIds, int[] externalOrderIds) throws InterruptedException {
        // Blocks the calling thread for one second before reconciling local orders with the
        // server's list of ids.
        Thread.sleep(1000);
        // A null or empty list clears every regular order and offer; otherwise anything whose id
        // is absent is removed, and ids not held locally are requested via requestMissingOrders.
        if (orderIds == null || orderIds.length == 0) {
            BourseManager.getInstance().removeAllOrders();
            OrdersOfferManager.RemoveAllOffer();
        } else {
            BourseManager.getInstance().removeAllExceptOrderIds(orderIds);
            OrdersOfferManager.RemoveAllExceptedIds(orderIds);
            BourseManager.getInstance().requestMissingOrders(orderIds);
        }
        // External orders follow the same rule, independently of regular ones.
        if (externalOrderIds == null || externalOrderIds.length == 0) {
            BourseManager.getInstance().removeAllExternalOrders();
        } else {
            BourseManager.getInstance().removeAllExternalOrdersExceptOrderIds(externalOrderIds);
        }

        // Remove extra orders again if the local count still differs from the server's
        if (BourseManager.getInstance().getAllOrders().length != (orderIds == null ? 0 : orderIds.length) + (externalOrderIds == null ? 0 : externalOrderIds.length)) {
            // With three order ids and no external ids the expected count is 3; if getAllOrders
            // reports 5 entries, the regular-order removal runs once more.
            BourseManager.getInstance().removeAllExceptOrderIds(orderIds);
        }
    }

    @RemoteCommandParametersInfo(parameters = {"dnsName", "port"})
    public void ChangeConnectToAnotherServer(String dnsName, int port) {
        // Forwards the new host name and port to the client; nothing is validated here.
        SeDiDriverClient.Instance.ChangeConnectToAnotherServer(dnsName, port);
    }

    @RemoteCommandParametersInfo(parameters = {"canComplete"})
    public void SendOrderCardPaymentResult(boolean canComplete) {
        // True completes the card order through OrderManager; false posts a fixed Russian-language
        // notice telling the driver that the customer declined card payment.
        if (canComplete) {
            OrderManager.getInstance().completeCardOrder(SeDiDriverClient.Instance);
        } else {
            SediBus.getInstance().post(new ServerInformationEvent("Заказчик отказался произвести оплату картой."));
        }
    }

    @RemoteCommandParametersInfo(parameters = {"data"})
    public void Initialize(DriverClientInitializationData data) {
        // Null data is ignored, so initialize never receives null from this path.
        if (data == null) return;

        SeDiDriverClient.Instance.initialize(data);
    }

    @RemoteCommandParametersInfo(parameters = {"allDriverSubscriptions"})
    public void UpdateSubscriptions(MobileDriverSubscriptionForOrder[] subscriptions) {
        // A null array is ignored; otherwise subscriptions are added before dynamic views are
        // refreshed, so the refresh sees the new subscriptions.
        if (subscriptions == null) return;

        SubscriptionManager.GetInstance().AddSubscriptions(subscriptions);

        MainViewManager.GetInstance().updateDinamicalViews();
    }

    @RemoteCommandParametersInfo(parameters = {"orderId"})
    public void DeleteGreenOrder(int orderId) {
        BourseManager.getInstance().removeGreenOrder(orderId);
    }

    @RemoteCommandParametersInfo(parameters = {"messageText"})
    public void InformDriver(String messageText) {
        SediBus.getInstance().post(new ServerInformationEvent(messageText));
    }

    @RemoteCommandParametersInfo(parameters = {"message", "photoControlInfo"})
    public void NeedPhotoControl(String message, PhotoControlInfo photoControlInfo) {
        SediBus.getInstance().postAfterDelay(new PhotocontrolEvent(message, photoControlInfo), 10);
    }

    @RemoteCommandParametersInfo(parameters = {"osrmServiceUri"})
    public void SendOsrmServiceUri(String osrmServiceUri) {
        // Like the other bus-only handlers here, the value is posted unchanged on SediBus and
        // handled by whoever subscribes.
        SediBus.getInstance().post(new OsmrUpdateUriEvent(osrmServiceUri));
    }

    @RemoteCommandParametersInfo(parameters = {"balance", "credit", "lockedBalance", "bonus"})
    public void SendBalanceUpdate(double balance, double credit, double lockedBalance, double bonus) {
        SediBus.getInstance().post(new BalanceUpdateEvent(balance, credit, lockedBalance, bonus));
    }

    @RemoteCommandParametersInfo(parameters = {"raiting"})
    public void SendDriverRaiting(DriverRating driverRating) {
        SediBus.getInstance().post(new RatingUpdateEvent(driverRating));
    }

    @RemoteCommandParametersInfo(parameters = {"messageId", "messageText", "phoneTo", "messageType"})
    public void TrySendMessageByPhone(int messageId, String messageText, String phone, String messageType) {
        SediBus.getInstance().post(new SendSMSEvent(messageId, messageText, phone, messageType));
    }

    @RemoteCommandParametersInfo(parameters = {"photoControlId"})
    public void CancelPhotoControl(int photoControlId) {
        SediBus.getInstance().post(new CancelPhotoControlEvent(photoControlId));
    }

    @RemoteCommandParametersInfo(parameters = {"authKey"})
    public void SendAuthKey(String authKey) {
        // Passes the key to sendAuthData on the calling thread, without error handling.
        SeDiDriverClient.Instance.sendAuthData(authKey);
    }

}
