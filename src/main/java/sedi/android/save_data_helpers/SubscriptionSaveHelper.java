/*
 * Keeps SubscriptionManager's order subscriptions in Subscriptions.bf and hands them back on load.
 * Save deletes the old file and writes nothing when there are no subscriptions. Otherwise it
 * copies them into a fresh instance, which the asynchronous SaveObjectHelper.Save then writes.
 * Load calls AddSubscription for each stored entry in array order.
 */
package sedi.android.save_data_helpers;

import java.util.Vector;

import sedi.android.subscription.MobileDriverSubscriptionForOrder;
import sedi.android.subscription.SubscriptionManager;
import sedi.android.ui.ToastHelper;
import sedi.android.utils.linq.QueryList;

public class SubscriptionSaveHelper {
    public static final String FileName = "Subscriptions.bf";
    public MobileDriverSubscriptionForOrder[] Subscriptions;

    public static synchronized void Save() {
        try {
            // Deleting first means an empty subscription list leaves no file, so a later Load adds
            // nothing.
            SaveObjectHelper.Delete(FileName);

            QueryList<MobileDriverSubscriptionForOrder> list = SubscriptionManager.GetInstance().GetAllSubscription();
            MobileDriverSubscriptionForOrder[] infos = list.toArray(new MobileDriverSubscriptionForOrder[]{});

            if (infos.length < 1)
                return;

            Vector<MobileDriverSubscriptionForOrder> orders = new Vector<>();

            for (MobileDriverSubscriptionForOrder info : infos) {
                orders.add(info);
            }

            SubscriptionSaveHelper saveHelper = new SubscriptionSaveHelper();
            // The subscriptions are copied into a new array, so adding to or removing from the
            // manager's list before the asynchronous write does not change what gets written.
            saveHelper.Subscriptions = orders.toArray(new MobileDriverSubscriptionForOrder[]{});

            SaveObjectHelper.Save(saveHelper, FileName);
        } catch (Exception e) {
            ToastHelper.showError(95, e);
        }
    }

    public static void Load() {
        try {
            SubscriptionSaveHelper saveHelper = (SubscriptionSaveHelper) SaveObjectHelper.Load(FileName,
                    SubscriptionSaveHelper.class);

            if (saveHelper == null) return;

            MobileDriverSubscriptionForOrder[] infos = saveHelper.Subscriptions;
            // A stored object with a null array restores nothing; an exception from any
            // AddSubscription call stops the loop and is reported.
            if (infos == null) return;

            for (MobileDriverSubscriptionForOrder info : infos) {
                SubscriptionManager.GetInstance().AddSubscription(info);
            }
        } catch (Exception e) {
            ToastHelper.showError(94, e);
        }
    }
}
