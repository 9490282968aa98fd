/*
 * Keeps one shared list of bourse orders and auctions for a recycler view, and adds, replaces,
 * hides and removes entries as offers arrive from the server or are withdrawn. Incoming offers and
 * auctions enter through onOrderReceived, fillBourseOrders, fillAuctions or addAuction and reach
 * addOrder. addOrder either replaces a matching entry in place or waits for a route distance
 * computed asynchronously and then inserts the new entry at the top. Each list change ends in
 * notifyAdapter, which refilters the adapter and sends ORDER_CHANGE_ACTION as a local broadcast;
 * removals also broadcast their own action with the id. initialize must run first, because the
 * distance manager and the broadcast manager are created there.
 */
package sedi.android.utils;

import android.content.Context;
import android.content.Intent;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.apache.commons.lang3.ArrayUtils;

import ru.taxioptimal.driver.R;

import sedi.android.Application;
import sedi.android.async.AsyncAction;
import sedi.android.bourse.BourseOrderInfo;
import sedi.android.bourse.BourseOrderType;
import sedi.android.geo_location.SediOsrmManager;
import sedi.android.media.MediaHelper;
import sedi.android.net.remote_command.ServerProxy;
import sedi.android.net.transfer_object.AuctionType;
import sedi.android.net.transfer_object.DriverOrderPaymentType;
import sedi.android.net.transfer_object.MobileAuction;
import sedi.android.net.transfer_object.OfferOrder;
import sedi.android.net.transfer_object.OrderType;
import sedi.android.objects.Driver;
import sedi.android.orders.OrderFieldPosition;
import sedi.android.orders.OrdersOfferManager;
import sedi.android.save_data_helpers.MobileOrderSaveHelper;
import sedi.android.ui.MainViewManager;
import sedi.android.ui.MessageBox;
import sedi.android.ui.PageType;
import sedi.android.ui.ThemeSelector;
import sedi.android.ui.ToastHelper;
import sedi.android.ui.UserChoiseListener;
import sedi.android.ui.adapters.RVBourseAdapter;
import sedi.android.utils.linq.QueryList;
import sedi.configuration.MobileDriverFilter;
import sedi.configuration.Prefs;
import sedi.driverclient.NotificationHelper;
import sedi.driverclient.SeDiDriverClient;

public class BourseManager {
    /**
     * Local broadcast actions. The two removal actions carry the removed order or auction id in
     * the "ID" extra, and ORDER_CHANGE_ACTION carries no extras.
     */
    public static final String REMOVE_ORDER_ACTION = "REMOVE_ORDER_ACTION";
    public static final String ORDER_CHANGE_ACTION = "ORDER_CHANGE_ACTION";
    public static final String REMOVE_AUCTION_ACTION = "REMOVE_AUCTION_ACTION";

    /**
     * Counter behind internal ids. It is incremented under mSyncObject in the private addOrder, so
     * each inserted order gets a distinct value for the life of the process.
     */
    private static int mInternalIdCounter;
    /**
     * Eagerly created shared instance. The class refers back to itself through getInstance, so a
     * separately constructed instance would keep its own list that those calls never touch.
     */
    private static BourseManager mInstance = new BourseManager();
    private DisplayFilters mDisplayFilters;

    /**
     * The adapter is built over this same list instance, so it is cleared, filled and edited in
     * place and never reassigned.
     */
    private QueryList<BourseOrderInfo> mBourseOrders;
    private RVBourseAdapter mBourseAdapter;
    private SediOsrmManager mOsmrManager;
    private LocalBroadcastManager mBroadcastManager;

    /**
     * Set when an order arrives while another page is showing. hasNewOrder flashes the bourse
     * button only while it is set, and setReadOrderFlag clears it.
     */
    private boolean mHasNonReadOrderFlag;
    /**
     * Lock for lookups, insertion and the remove-all loops; the list edits that removeOrder,
     * removeAuction, setOrder and setVisibilityOrderById post to the main thread run outside it.
     */
    private final Object mSyncObject = new Object();

    /**
     * Order id waiting for a one-time cashless payment notice, where -1 means none is waiting. A
     * new id is recorded only while none is waiting, so at most one notice of each kind is pending
     * at a time.
     */
    public int IsNeededShowMessageAboutCashlessToCardOrderId = -1;
    public int IsNeededShowMessageAboutCashlessNoCardOrderId = -1;

    public BourseManager() {
        mBourseOrders = new QueryList<>();
        mHasNonReadOrderFlag = false;
        mBourseAdapter = new RVBourseAdapter(mBourseOrders);
    }

    public static BourseManager getInstance() {
        return mInstance;
    }

    /**
     * mOsmrManager and mBroadcastManager stay null until this runs, so adding or removing an order
     * before it has no distance source and nothing to broadcast through.
     */
    public void initialize(Context context) {
        mOsmrManager = new SediOsrmManager(context,true);
        mBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    /**
     * Entries match only when auction id, order id and external flag all agree, so one order id
     * listed once as internal and once as external gives two entries. callback runs only on the
     * insert path, just before the insertion.
     */
    public void addOrder(BourseOrderInfo newBourseOrder, Callback callback) {
        if (newBourseOrder == null)
            return;

        BourseOrderInfo oldOrder = mBourseOrders.FirstOrDefault(x -> x.GetAuctionID() == newBourseOrder.GetAuctionID() && x.getOrderId() == newBourseOrder.getOrderId() && x.isExternalOrder() == newBourseOrder.isExternalOrder());
        if (oldOrder == null) {
            // The distance arrives asynchronously and insertion waits for it. A second copy
            // arriving in that gap also passes the oldOrder check, so the order id is checked
            // again inside the callback.
            newBourseOrder.updateDistance(mOsmrManager, distance -> {
                MobileDriverFilter driverFilter = MainViewManager.GetInstance().getDriverFilter();
                // A Rush order farther than the driver filter's limit is dropped: with a limit of
                // 5 and a distance of 7.2 it returns without adding. A distance of 0 or less, no
                // filter, or a limit of 0 skips the check.
                if (newBourseOrder.getOrderType().equals(OrderType.Rush) && distance > 0 && driverFilter != null && driverFilter.getMaxDistanceToOrder() > 0) {
                    if (driverFilter != null && driverFilter.getMaxDistanceToOrder() > 0 && driverFilter.getMaxDistanceToOrder() < distance)
                        return;
                }
                if (BourseManager.getInstance().containsOrderById(newBourseOrder.getOrderId()))
                    return;

                addOrder(newBourseOrder, callback, distance);
            });
        } else
            setOrder(newBourseOrder, oldOrder);
    }

    /**
     * Copies visibility, the staked flag and the distance from the old entry so that a server
     * update does not reset them. The fixed-cost flag stays true once set and is always true for
     * GeneralOrder.
     */
    private void setOrder(BourseOrderInfo newBourseOrder, BourseOrderInfo oldOrder) {
        newBourseOrder.VisibleOnBourseList = oldOrder.VisibleOnBourseList;
        newBourseOrder.setTakeFixedCost(oldOrder.GetTakeFixedCost() || newBourseOrder.GetBourseOrderType() == BourseOrderType.GeneralOrder);
        newBourseOrder.SetStakedGreenOrder(oldOrder.IsStakedGreenOrder());
        newBourseOrder.setDistanceToOrder(oldOrder.getDistanceToOrder());

        AsyncAction.runInMainThread(() -> {
            try {
                // The old entry is looked up again on the main thread because it may have been
                // removed in the meantime; if it is gone, the update is dropped.
                int idx =mBourseOrders.indexOf(oldOrder);
                if (idx < 0)
                    return;

                mBourseOrders.set(idx, newBourseOrder);
                notifyAdapter();
            } catch (Exception e) {
                LogUtil.log(e);
            }
        });
    }

    /**
     * Inserting at index 0 puts the newest order first in the raw list. callback runs before the
     * add, so containsOrderById called inside it still reports the order as absent.
     */
    private void addOrder(BourseOrderInfo newBourseOrder, Callback callback, Double distance) {
        try {
            synchronized (mSyncObject) {
                if (callback != null)
                    callback.action();

                newBourseOrder.setInternalId(mInternalIdCounter++);
                mBourseOrders.add(0, newBourseOrder);
                notifyAdapter();
            }
        } catch (Exception e) {
            LogUtil.log(e);
        }
    }

    /**
     * Converts the offer and adds it. The callback notifies only for an offer that is not yet
     * listed, has an order time and has not been notified before; setting WasNotise keeps the same
     * OfferOrder object from notifying twice.
     */
    public void addOrder(OfferOrder offerOrder) {
        try {
            BourseOrderInfo newBourseOrder = offerOrder.toBourserOrder();
            addOrder(newBourseOrder, () -> {
                if (!BourseManager.getInstance().containsOrderById(offerOrder.OrderId) && offerOrder.OrderTime != null) {
                    if (!offerOrder.WasNotise && offerOrder.OrderTime != null) {
                        offerOrder.WasNotise = true;
                        boolean isPreliminary = offerOrder.Type == OrderType.Preliminary;
                        // Only the day and month of the order-time field in the offer message are
                        // compared with today.
                        boolean isToday = DateHelper.isToday(Utils.getTextByKey(offerOrder.OfferOrderMessage, OrderFieldPosition.OrderTime));

                        // Remembers the first cashless-to-card order while the preference still
                        // allows the notice. It is shown right away on the bourse page, otherwise
                        // later through setReadOrderFlag.
                        if (offerOrder.OrderPaymentType != null && offerOrder.OrderPaymentType.equals(DriverOrderPaymentType.CashlessToCard)) {
                            if (Prefs.getBool("SHOW_MSG_CASHLESS_TO_CARD") && IsNeededShowMessageAboutCashlessToCardOrderId <= 0)
                                IsNeededShowMessageAboutCashlessToCardOrderId = offerOrder.OrderId;
                        }

                        if (offerOrder.OrderPaymentType != null && offerOrder.OrderPaymentType.equals(DriverOrderPaymentType.CashlessNoCard)) {
                            if (Prefs.getBool("SHOW_MSG_CASHLESS_NO_CARD") && IsNeededShowMessageAboutCashlessNoCardOrderId <= 0)
                                IsNeededShowMessageAboutCashlessNoCardOrderId = offerOrder.OrderId;
                        }

                        MainViewManager mainViewManager = MainViewManager.GetInstance();
                        boolean isCurrentPageBourse = mainViewManager.isBoursePage();
                        // When the driver is on another page, the bourse button flashes in place
                        // of dialogs, and the cashless notices wait.
                        if (!isCurrentPageBourse) {
                            mHasNonReadOrderFlag = true;
                            hasNewOrder();
                        } else {
                            showMessagesAboutCashlessOrders();
                        }
                        NotificationHelper.getInstance().orderNotification(offerOrder.OfferOrderMessage, isPreliminary, isToday, newBourseOrder.getProviderType());
                    }
                }
            });
            // This runs after both the insert path and the replace path, so the page switches on
            // updates as well as on new orders.
            if (Prefs.getBool("AUTO_MOVE_BOURSE_PAGE"))
                MainViewManager.GetInstance().ShowPage(PageType.BoursePage);
        } catch (Exception e) {
            ToastHelper.showError(177, e);
        }
    }

    /**
     * Ids below 1 are ignored. The broadcast is sent from a background task and the list edit is
     * posted to the main thread, so listeners can hear of the removal before the entry leaves the
     * list.
     */
    public void removeOrder(int orderId, boolean isExternalOrder) {
        if (orderId < 1)
            return;

        synchronized (mSyncObject) {
            try {
                AsyncAction.run(() -> {
                    Intent intent = new Intent(REMOVE_ORDER_ACTION);
                    intent.putExtra("ID", orderId);
                    mBroadcastManager.sendBroadcast(intent);
                });

                // Only internal orders are withdrawn from OrdersOfferManager here.
                if (!isExternalOrder)
                    OrdersOfferManager.Remove(orderId);

                // The match uses the id and the external flag together, so removing an internal
                // order keeps an external entry that has the same id.
                QueryList<BourseOrderInfo> foundOrder = mBourseOrders.Where(it -> it.getOrderId() == orderId && it.isExternalOrder() == isExternalOrder);
                if (foundOrder.size() > 0)
                    AsyncAction.runInMainThread(() -> {
                        // Only the entries captured in foundOrder are removed, even if the list
                        // has changed by the time this runs.
                        mBourseOrders.removeAll(foundOrder);
                        notifyAdapter();
                    });
            } catch (Exception e) {
                ToastHelper.showError(138, e);
            }
        }
    }

    /**
     * Ids of 0 or less are ignored. Every entry that carries this auction id is removed, whatever
     * its order id or external flag.
     */
    public void removeAuction(int auctionId) {
        if (auctionId <= 0)
            return;

        synchronized (mSyncObject) {
            try {
                AsyncAction.run(() -> {
                    Intent intent = new Intent(REMOVE_AUCTION_ACTION);
                    intent.putExtra("ID", auctionId);
                    mBroadcastManager.sendBroadcast(intent);
                });

                QueryList<BourseOrderInfo> foundOrder = mBourseOrders.Where(it -> it.GetAuctionID() == auctionId);
                if (foundOrder != null)
                    AsyncAction.runInMainThread(() -> {
                        for (BourseOrderInfo orderInfo : foundOrder)
                            mBourseOrders.remove(orderInfo);
                        notifyAdapter();
                    });
            } catch (Exception e) {
                ToastHelper.showError(136, e);
            }
        }
    }

    /**
     * Returns the first entry with this order id, internal or external, or null if none matches.
     */
    public BourseOrderInfo getOrderById(int orderId) {
        synchronized (mSyncObject) {
            return mBourseOrders.FirstOrDefault(it -> it.getOrderId() == orderId);
        }
    }

    /**
     * Used only inside addAuction's callback, which runs before insertion, so an auction seen for
     * the first time reports false and triggers a notification.
     */
    private boolean containsAuctionById(int auctionId) {
        synchronized (mSyncObject) {
            return mBourseOrders.Contains(it -> it.GetAuctionID() == auctionId);
        }
    }

    public boolean containsOrderById(int orderId) {
        synchronized (mSyncObject) {
            return mBourseOrders.Contains(it -> it.getOrderId() == orderId);
        }
    }

    /**
     * Removes only internal BourseOrder and GeneralOrder entries and keeps external entries and
     * other types. Each removeOrder call takes the same lock again, which Java's reentrant
     * synchronized allows on one thread.
     */
    public void removeAllOrders() {
        synchronized (mSyncObject) {
            QueryList<BourseOrderInfo> orders = mBourseOrders.Where(it -> (it.GetBourseOrderType() == BourseOrderType.BourseOrder || it.GetBourseOrderType() == BourseOrderType.GeneralOrder) && !it.isExternalOrder());
            for (BourseOrderInfo order : orders)
                removeOrder(order.getOrderId(), false);
        }
    }

    public void removeAllExternalOrders() {
        synchronized (mSyncObject) {
            QueryList<BourseOrderInfo> orders = mBourseOrders.Where(it -> it.isExternalOrder());
            for (BourseOrderInfo order : orders)
                removeOrder(order.getOrderId(), true);
        }
    }

    /**
     * Keeps the listed ids. For example, internal entries 5, 7 and 9 with orderIds {7} lead to
     * removing 5 and 9. External entries and other types stay.
     */
    public void removeAllExceptOrderIds(final int[] orderIds) {
        QueryList<Integer> ids = new QueryList<>(ArrayUtils.toObject(orderIds));

        synchronized (mSyncObject) {
            QueryList<BourseOrderInfo> orders = mBourseOrders.Where(it -> (it.GetBourseOrderType() == BourseOrderType.BourseOrder || it.GetBourseOrderType() == BourseOrderType.GeneralOrder) && !it.isExternalOrder() && !ids.Contains(id -> it.getOrderId() == id.intValue()));
            for (BourseOrderInfo order : orders)
                removeOrder(order.getOrderId(), false);
        }
    }

    /**
     * Works like removeAllExceptOrderIds but looks only at external entries, whatever their type.
     */
    public void removeAllExternalOrdersExceptOrderIds(final int[] orderIds) {
        QueryList<Integer> bourseOrderIds = new QueryList<>();
        for (int id : orderIds)
            bourseOrderIds.add(id);

        synchronized (mSyncObject) {
            QueryList<BourseOrderInfo> orders = mBourseOrders.Where(it -> it.isExternalOrder() && !bourseOrderIds.Contains(id -> it.getOrderId() == id.intValue()));
            for (BourseOrderInfo order : orders)
                removeOrder(order.getOrderId(), true);
        }
    }

    /**
     * Each id is dropped from OrdersOfferManager and then removed as external. An exception ends
     * the loop, so the remaining ids stay.
     */
    public void removeExternalOrders(int[] orderIds) {
        try {
            for (int id : orderIds) {
                OrdersOfferManager.Remove(id);
                removeOrder(id, true);
            }
        } catch (Exception e) {
            ToastHelper.showError(182, e);
        }
    }

    /**
     * Reruns the adapter filter with an empty constraint and refreshes MainViewManager's dynamic
     * views once it publishes, then broadcasts ORDER_CHANGE_ACTION. The filter finishes
     * asynchronously, so the broadcast can come before the refreshed list.
     */
    public void notifyAdapter() {
        synchronized (mSyncObject) {
            if (mBourseAdapter == null) {
                return;
            }
            mBourseAdapter.getFilter().filter("", count -> MainViewManager.GetInstance().updateDinamicalViews());

            mBroadcastManager.sendBroadcast(new Intent(ORDER_CHANGE_ACTION));

        }
    }

    /**
     * Returns a new array sorted by order id, largest first: ids 3, 10 and 7 come back as 10, 7,
     * 3.
     */
    public BourseOrderInfo[] getAllOrders() {
        synchronized (mSyncObject) {
            return mBourseOrders.OrderByDescending(it -> it.getOrderId()).toArray(new BourseOrderInfo[mBourseOrders.size()]);
        }
    }

    /**
     * Uses the same largest-id-first order, but includes only entries whose visibility flag equals
     * showInBourse.
     */
    public BourseOrderInfo[] getAllOrders(final boolean showInBourse) {
        synchronized (mSyncObject) {
            QueryList<BourseOrderInfo> orders = mBourseOrders.Where((order) -> order.VisibleOnBourseList == showInBourse);
            return orders.OrderByDescending(it -> it.getOrderId()).toArray(new BourseOrderInfo[orders.size()]);
        }
    }

    private void saveOrdersInFile() {
        MobileOrderSaveHelper.Save(Driver.me().getDriverId());
    }

    /**
     * Acts only while the unread flag is set, and does nothing if the main activity has no bourse
     * button view.
     */
    public void hasNewOrder() {
        if (mHasNonReadOrderFlag) {
            RelativeLayout bourseButton = (RelativeLayout) SeDiDriverClient.Instance.findViewById(R.id.rlBourseButton);
            if (bourseButton == null)
                return;

            ThemeSelector.FlashingButton(bourseButton);
        }
    }

    /**
     * Clears the unread flag and then shows any cashless notices that were held back while another
     * page was showing.
     */
    public void setReadOrderFlag() {
        mHasNonReadOrderFlag = false;
        showMessagesAboutCashlessOrders();
    }

    /**
     * Each pending notice opens a dialog with its order id in the text, and both can appear in one
     * call. OK sets the preference to false so no more notices of that kind are queued; cancel
     * only clears the pending id.
     */
    public void showMessagesAboutCashlessOrders() {
        if (IsNeededShowMessageAboutCashlessToCardOrderId > 0) {
            MessageBox.show(String.format(Application.getInstance().getString(R.string.msg_OrderPaymentTypeCashlessToCard), IsNeededShowMessageAboutCashlessToCardOrderId), null, new UserChoiseListener() {
                @Override
                public void OnOkClick() {
                    Prefs.setValue("SHOW_MSG_CASHLESS_TO_CARD", false);
                    IsNeededShowMessageAboutCashlessToCardOrderId = -1;
                    super.OnOkClick();
                }

                @Override
                public void onCancelClick() {
                    IsNeededShowMessageAboutCashlessToCardOrderId = -1;
                    super.onCancelClick();
                }
            }, true, new int[]{R.string.CloseAndDontShow, R.string.Close});
        }

        if (IsNeededShowMessageAboutCashlessNoCardOrderId > 0) {
            MessageBox.show(String.format(Application.getInstance().getString(R.string.msg_OrderPaymentTypeCashlessNoCard), IsNeededShowMessageAboutCashlessNoCardOrderId), null, new UserChoiseListener() {
                @Override
                public void OnOkClick() {
                    Prefs.setValue("SHOW_MSG_CASHLESS_NO_CARD", false);
                    IsNeededShowMessageAboutCashlessNoCardOrderId = -1;
                    super.OnOkClick();
                }

                @Override
                public void onCancelClick() {
                    IsNeededShowMessageAboutCashlessNoCardOrderId = -1;
                    super.onCancelClick();
                }
            }, true, new int[]{R.string.CloseAndDontShow, R.string.Close});
        }
    }

    /**
     * orderId is compared with both the order id and the auction id, so auction entries can be
     * hidden through it too; the first match wins. The flag itself is changed on the main thread.
     */
    public void setVisibilityOrderById(int orderId, boolean showInBourse) {
        synchronized (mSyncObject) {
            BourseOrderInfo order = mBourseOrders.FirstOrDefault(it -> it.getOrderId() == orderId || it.GetAuctionID() == orderId);
            if (order == null) {
                return;
            }
            AsyncAction.runInMainThread(() -> {
                order.VisibleOnBourseList = showInBourse;
                notifyAdapter();
            });
        }
    }

    /**
     * The flags are changed right away under the lock; only the adapter refresh is posted to the
     * main thread.
     */
    public void setVisibilityAllOrder(boolean showInBourse) {
        synchronized (mSyncObject) {
            if (mBourseOrders == null || mBourseOrders.size() < 1) {
                return;
            }

            for (BourseOrderInfo order : mBourseOrders) {
                order.VisibleOnBourseList = showInBourse;
            }

            AsyncAction.runInMainThread(() -> notifyAdapter());
        }
    }

    /**
     * Returns the ids of internal entries only, in list order, which puts the most recently
     * inserted first.
     */
    public Integer[] getBourseOrderIds() {
        synchronized (mSyncObject) {
            QueryList<Integer> ids = mBourseOrders.Where(x -> !x.isExternalOrder()).Select(x->x.getOrderId());
            return ids.toArray(new Integer[ids.size()]);
        }
    }

    /**
     * Removes the internal order and then shows a message formatted with its id on the main
     * thread.
     */
    public void removeGreenOrder(int orderId) {
        removeOrder(orderId, false);
        AsyncAction.runInMainThread(() ->
        {
            MessageBox.show(String.format(Application.getInstance().getString(R.string.mag_GreenOrderSendOtherDriver), orderId), null);
        });
    }

    /**
     * Requests only ids that are neither listed nor held as offers in OrdersOfferManager. For
     * example, ids {4, 5, 6}, with 4 listed and 5 offered, request only 6. A null or empty array
     * does nothing.
     */
    public void requestMissingOrders(int[] orderIds) {
        synchronized (mSyncObject) {
            if (orderIds == null || orderIds.length < 1) {
                return;
            }
            QueryList<Integer> qListSymIds = new QueryList<>();
            for (int orderId : orderIds)
                qListSymIds.add(orderId);

            QueryList<Integer> qListOrderId =
                    qListSymIds
                            .Where(it -> !mBourseOrders.Contains(x -> x.getOrderId() == it.intValue()));

            qListOrderId = qListOrderId.Where(it -> !OrdersOfferManager.GetAllOffers().Contains(x -> x.OrderId == it.intValue()));

            if (!qListOrderId.isEmpty()) {
                fillBourseOrders(qListOrderId.toArray(new Integer[qListOrderId.size()]));
            }
        }
    }

    /**
     * A request error ends in a toast. Otherwise each returned offer goes through
     * addOrder(OfferOrder), and a failure on one offer is reported without stopping the rest.
     */
    public void fillBourseOrders(Integer[] existOrderIds) {
        try {
            ServerProxy.GetInstance().LoadBourseOrderOffers(20, existOrderIds, (e, orders) ->
            {
                if (e != null) {
                    ToastHelper.showError(187, e);
                    return;
                }

                if (orders != null && orders.length > 0) {
                    for (OfferOrder order : orders) {
                        try {
                            BourseManager.getInstance().addOrder(order);
                        } catch (Exception e1) {
                            ToastHelper.showError(188, e1);
                        }
                    }
                }
            });
        } catch (Exception e) {
            ToastHelper.showError(189, e);
        }
    }

    /**
     * Each loaded auction goes through addAuction, which handles BiddingDown auctions separately.
     */
    public void fillAuctions() {
        try {
            ServerProxy.GetInstance().LoadAuctions(10, (e, auctions) ->
            {
                if (e != null) {
                    ToastHelper.showError(184, e);
                    return;
                }

                if (auctions != null && auctions.length > 0) {
                    for (MobileAuction auction : auctions) {
                        BourseManager.getInstance().addAuction(auction);
                    }
                }
            });
        } catch (Exception e) {
            ToastHelper.showError(186, e);
        }
    }

    /**
     * With AUTOADD_ON_LIST every offer is listed. Otherwise only offers already listed, marked as
     * bourse or hidden are listed. isContainsOrder is read before any add, and hidden offers go
     * only to the list, never to OrdersOfferManager.
     */
    public void onOrderReceived(OfferOrder offerOrder) {
        try {
            boolean isContainsOrder = getInstance().containsOrderById(offerOrder.OrderId);
            if (Prefs.getBool("AUTOADD_ON_LIST")) {
                BourseManager.getInstance().addOrder(offerOrder);
            } else if (isContainsOrder || offerOrder.IsBourseOrder || offerOrder.HideOffer) {
                BourseManager.getInstance().addOrder(offerOrder);
            }
            if (!offerOrder.HideOffer) {
                OrdersOfferManager.AddOffer(offerOrder);
            }
        } catch (Exception e) {
            ToastHelper.showError(215, e);
        }
    }

    /**
     * BiddingDown auctions never enter the list: they become an auction offer unless the driver
     * has already bid, and the method returns before the page switch. Other auctions are added,
     * notify when new, and play a sound when the driver takes part, the preference is on and the
     * driver has not bid yet.
     */
    public void addAuction(MobileAuction auction) {
        try {
            BourseOrderInfo auctionOrder = auction.toBourseOrder();
            if (auction.AuctionType_2 == AuctionType.BiddingDown) {
                if (!auction.WasOfferFromDriver) {
                    OrdersOfferManager.AddAuctionOffer(auction);
                }
                return;
            } else {
                addOrder(auctionOrder, () -> {
                    if (!containsAuctionById(auction.AuctionId)) {
                        NotificationHelper.getInstance().auctionNotification(auction.Description);
                    }
                });
                if (auction.TakingPart && Prefs.getBool("AUCTION_NOTIFICATION") && !auction.WasOfferFromDriver)
                    MediaHelper.GetInstance().playMedia(R.raw.notbestprice);
            }
            if (Prefs.getBool("AUTO_MOVE_BOURSE_PAGE"))
                MainViewManager.GetInstance().ShowPage(PageType.BoursePage);
        } catch (Exception e) {
            ToastHelper.showError(176, e);
        }
    }

    public RVBourseAdapter getAdapter() {
        return mBourseAdapter;
    }

    /**
     * Created lazily and updated once, on first access; this method does not update it again after
     * that.
     */
    public DisplayFilters getDisplayFilters() {
        if (mDisplayFilters == null) {
            mDisplayFilters = new DisplayFilters();
            mDisplayFilters.update();
        }
        return mDisplayFilters;
    }

    public SediOsrmManager getOsmr() {
        return mOsmrManager;
    }

    /**
     * Does nothing before initialize has created the manager.
     */
    public void updateOsmrUri(String uri) {
        if (mOsmrManager != null)
            mOsmrManager.updateUri(uri);
    }

    /**
     * Replaces the contents in place so the adapter keeps its reference. No internal ids are
     * assigned here, so entries keep whatever ids they carry.
     */
    public void setOrders(QueryList<BourseOrderInfo> orders) {
        synchronized (mSyncObject) {
            mBourseOrders.clear();
            mBourseOrders.addAll(orders);
            notifyAdapter();
        }
    }

    /**
     * Returns 0 when there is no adapter; otherwise the adapter's own count, which can differ from
     * the list size after filtering.
     */
    public int getAdapterItemCount() {
        return mBourseAdapter == null ? 0 : mBourseAdapter.getItemCount();
    }

}
