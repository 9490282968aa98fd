/*
 * Queues incoming order offers and customer auctions and shows them one at a time as dialogs.
 * AddOffer and AddAuctionOffer drop duplicates under a shared lock, then pulse. PulseOffer and
 * PulseAuction each return early unless every gate is open; otherwise they take the head item, let
 * updateDistance call back, and show a form. An offer form's dismiss or cancel clears inProcess
 * and pulses again, so queued offers appear in sequence. All state is static, and create supplies
 * the context the dialogs are built with.
 */
package sedi.android.orders;

import android.content.Context;
import android.util.Log;
import android.widget.RelativeLayout;

import ru.taxioptimal.driver.R;

import sedi.android.async.AsyncAction;
import sedi.android.bourse.BourseOrderInfo;
import sedi.android.net.transfer_object.MobileAuction;
import sedi.android.net.transfer_object.OfferOrder;
import sedi.android.net.transfer_object.OrderType;
import sedi.android.ui.MainViewManager;
import sedi.android.ui.ThemeSelector;
import sedi.android.utils.AppPermissionHelper;
import sedi.android.utils.BourseManager;
import sedi.android.utils.DateHelper;
import sedi.android.utils.Utils;
import sedi.android.utils.linq.QueryList;
import sedi.configuration.MobileDriverFilter;
import sedi.configuration.Prefs;
import sedi.driverclient.NotificationHelper;
import sedi.driverclient.OrderForm;
import sedi.driverclient.SeDiDriverClient;
import sedi.driverclient.activities.TimeFilingCarDialog;
import sedi.driverclient.dialogs.TenderDialog;

public class OrdersOfferManager {
    /**
     * True from the moment an offer is taken until its form closes or fails to show; while set,
     * PulseOffer returns at once.
     */
    public static boolean inProcess = false;
    private static Context mContext;
    private static TenderDialog mCustomerAuctionDialog;
    private final static QueryList<OfferOrder> m_offerQueue = new QueryList<>();
    private final static QueryList<MobileAuction> m_auctionOfferQueue = new QueryList<>();
    /**
     * Auction ids that AddAuctionOffer refuses; RemoveAllOffer does not clear this list.
     */
    private final static QueryList<Integer> mIgnoredAuction = new QueryList<>();
    /**
     * While true, PulseOffer shows nothing; ShowHideOffer and CloseLastOffer set it back to false
     * and pulse.
     */
    private static boolean m_hideToCompletionOrder = false;
    /**
     * Set while an auction's distance is computed and its dialog built, so overlapping pulses do
     * not start a second one.
     */
    private static boolean mAuctionInProcess = false;
    /**
     * Held by the add and remove methods; the pulse methods do not take it themselves.
     */
    private final static Object lock = new Object();

    public static void create(Context context) {
        mContext = context;
    }

    public static void AddOffer(final OfferOrder offerOrder) {
        synchronized (lock) {
            // An offer whose OrderId is already queued is dropped without pulsing.
            if (m_offerQueue.Contains(offer -> (offer.OrderId == offerOrder.OrderId)))
                return;

            m_offerQueue.add(offerOrder);
            PulseOffer();
        }
    }

    public static void AddAuctionOffer(final MobileAuction auction) {
        synchronized (lock) {
            if (m_auctionOfferQueue.Contains(temp -> temp.AuctionId == auction.AuctionId) ||
                    mIgnoredAuction.Contains(id -> id == auction.AuctionId)) {
               return;
            }

            m_auctionOfferQueue.add(auction);
            PulseAuction();
        }
    }

    /**
     * An ignored id stays ignored for the life of the process.
     */
    public static void AddIgnoredAuctionId(final int auctionId) {
        mIgnoredAuction.add(auctionId);
    }

    private static void PulseAuction() {
        if (MainViewManager.GetInstance().GetTaximeterForm().isShowing())
            return;

        if (mCustomerAuctionDialog != null && mCustomerAuctionDialog.isShowing())
            return;

        if (mAuctionInProcess)
            return;

        if (m_auctionOfferQueue.isEmpty())
            return;

        // With the offer-window preference on and the bourse page not open, only the bourse button
        // flashes; the item stays queued for a later pulse.
        if (Prefs.getBool("SHOW_OFFER_WINDOW") && !MainViewManager.GetInstance().isBoursePage()) {
            RelativeLayout rlBourseButton = (RelativeLayout) SeDiDriverClient.Instance.findViewById(R.id.rlBourseButton);
            ThemeSelector.FlashingButton(rlBourseButton);
            return;
        }

        final MobileAuction auction = m_auctionOfferQueue.FirstOrDefault();
        if (auction == null)
            return;

        // An auction already on the bourse is dropped unshown; unlike PulseOffer this does not
        // pulse again, so the next auction waits for the next pulse.
        if (BourseManager.getInstance().containsOrderById(auction.AuctionId)) {
            m_auctionOfferQueue.remove(auction);
            return;
        }

        // Set before the asynchronous distance call so a pulse arriving meanwhile returns early.
        mAuctionInProcess = true;
        final BourseOrderInfo info = auction.toBourseOrder();
        // The distance result is not read here; the dialog is built on the main thread once
        // updateDistance calls back.
        info.updateDistance(BourseManager.getInstance().getOsmr(), result ->
                AsyncAction.runInMainThread(() -> {
                    try {
                        NotificationHelper.getInstance().auctionNotification(auction.Description);
                        mCustomerAuctionDialog = new TenderDialog(mContext, info);
                        mCustomerAuctionDialog.show();
                        Remove(auction.AuctionId);
                    } finally {
                        // Cleared even when the notification or dialog throws; if that happens
                        // before Remove, the auction stays queued.
                        mAuctionInProcess = false;
                    }
                }));
    }

    private static void PulseOffer() {
        if (MainViewManager.GetInstance().GetTaximeterForm().isShowing())
            return;

        if (m_hideToCompletionOrder || inProcess || TimeFilingCarDialog.isShowing)
            return;

        if (m_offerQueue.size() == 0)
            return;

        if (Prefs.getBool("SHOW_OFFER_WINDOW") && !MainViewManager.GetInstance().isBoursePage()) {
            RelativeLayout rlBourseButton = (RelativeLayout) SeDiDriverClient.Instance.findViewById(R.id.rlBourseButton);
            ThemeSelector.FlashingButton(rlBourseButton);
            return;
        }

        final OfferOrder order = m_offerQueue.FirstOrDefault();
        if (order == null)
            return;

        // Offers already on the bourse are removed and the next head is tried at once, so a run of
        // them is drained in one call.
        if (BourseManager.getInstance().containsOrderById(order.OrderId)) {
            m_offerQueue.remove(order);
            PulseOffer();
            return;
        }

        inProcess = true;
        final BourseOrderInfo info = order.toBourserOrder();
        // The application context is used only when isAlertWindowEnabled allows showing above
        // other windows.
        final Context finalContext = isAlertWindowEnabled(mContext) ? mContext.getApplicationContext() : mContext;
        info.updateDistance(BourseManager.getInstance().getOsmr(), result -> {
            MobileDriverFilter driverFilter = MainViewManager.GetInstance().getDriverFilter();
            // Rush offers farther than the filter's maximum are dropped unshown, e.g. max 3000 and
            // result 4500. A result of 0 or less, a zero maximum or no filter skips the check. No
            // further pulse follows.
            if (info.getOrderType().equals(OrderType.Rush) &&
                    result > 0 && driverFilter != null && driverFilter.getMaxDistanceToOrder() > 0 &&
                    driverFilter.getMaxDistanceToOrder() < result) {
                Remove(order.OrderId);
                inProcess = false;
                return;
            }

            OrderForm of = null;
            try {
                of = new OrderForm(finalContext, info, order.HideOffer);

                // Both listeners release inProcess and pulse, so the next queued offer appears
                // however the form closes.
                of.setOnDismissListener(dialogInterface -> {
                    inProcess = false;
                    PulseOffer();
                });

                of.setOnCancelListener(dialogInterface -> {
                    inProcess = false;
                    PulseOffer();
                });

                of.show();

                order.WasNotise = true;
                Remove(order.OrderId);

                boolean isPreliminary = order.Type == OrderType.Preliminary;
                String orderTime = Utils.getTextByKey(order.OfferOrderMessage, OrderFieldPosition.OrderTime);
                // The alarm flag is true only when the order time read from the offer message
                // falls on today.
                boolean alarm = DateHelper.isToday(orderTime);

                NotificationHelper.getInstance().orderNotification(order.OfferOrderMessage,
                        isPreliminary,
                        alarm,
                        order.getProviderType());
            }
            catch (Exception e) {
                Log.e("OrdersOfferManager", "Failed to show order offer", e);
                // A failure releases inProcess unless the form is already visible, so later pulses
                // can continue. If it happens before Remove, the offer stays queued.
                if (of == null || !of.isShowing())
                    inProcess = false;
            }
        });
    }

    /**
     * The two pulses have separate gates, so an auction dialog and an offer form can be open at
     * once.
     */
    public static void Pulse() {
        PulseAuction();
        PulseOffer();
    }

    /**
     * One id is matched against both OrderId and AuctionId. Matches are collected first and then
     * removed, so the list is not changed while Where scans it.
     */
    public static void Remove(int OrderId) {
        synchronized (lock) {
            QueryList<OfferOrder> offerOrders = m_offerQueue.Where(temp -> temp.OrderId == OrderId);
            if (!offerOrders.isEmpty())
                m_offerQueue.removeAll(offerOrders);

            QueryList<MobileAuction> mobileAuctions = m_auctionOfferQueue.Where(temp -> temp.AuctionId == OrderId);
            if (!mobileAuctions.isEmpty())
                m_auctionOfferQueue.removeAll(mobileAuctions);
        }
    }

    public static void RemoveAllOffer() {
        synchronized (lock) {
            m_offerQueue.clear();
            m_auctionOfferQueue.clear();
        }
    }

    /**
     * Keeps only offers whose OrderId is in ids. Queued offers 5, 7 and 9 with ids {7} leave only
     * 7. Remove also drops any auction sharing a removed id. Calling Remove inside this lock works
     * because Java monitors are reentrant.
     */
    public static void RemoveAllExceptedIds(final int[] ids) {
        synchronized (lock) {
            QueryList<Integer> exceptedIds = new QueryList<>();
            for (int id : ids ) {
                exceptedIds.add(id);
            }

            QueryList<OfferOrder> offerOrders = m_offerQueue.Where(offer -> !exceptedIds.Contains(id -> offer.OrderId == id));
            if (!offerOrders.isEmpty())
                for (OfferOrder offer : offerOrders) {
                    Remove(offer.OrderId);
                }
        }
    }

    public static void ShowHideOffer() {
        m_hideToCompletionOrder = false;
        Pulse();
    }

    /**
     * Same effect as ShowHideOffer, but also holds the class monitor, which is distinct from lock.
     */
    public static synchronized void CloseLastOffer() {
        m_hideToCompletionOrder = false;
        Pulse();
    }

    /**
     * Devices excluded by AppPermissionHelper always get false; others need both the preference
     * and the granted permission.
     */
    private static boolean isAlertWindowEnabled(Context context) {
        if (AppPermissionHelper.isExcludeAlertWindowDevice())
            return false;

        return (Prefs.getBool("PROPERTY_SHOW_ORDER_ABOVE_OTHER_WINDOWS") &&
                AppPermissionHelper.systemAlertPermissionIsEnabled(context));
    }

    /**
     * Returns the queue object itself, so callers see later changes and their own changes reach
     * the queue.
     */
    public static QueryList<OfferOrder> GetAllOffers() {
        return m_offerQueue;
    }
}
