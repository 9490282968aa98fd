package sedi.android.subscription;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.Collections;

import org.joda.time.DateTime;

import ru.taxioptimal.driver.R;

import sedi.android.Application;
import sedi.android.async.AsyncAction;
import sedi.android.async.ProgressDialogHelper;
import sedi.android.net.remote_command.ServerProxy;
import sedi.android.objects.Driver;
import sedi.android.save_data_helpers.SubscriptionSaveHelper;
import sedi.android.ui.ToastHelper;
import sedi.android.ui.adapters.RVSubscriptionAdapter;
import sedi.android.utils.Utils;
import sedi.android.utils.linq.IOrderBy;
import sedi.android.utils.linq.QueryList;

/**
 * Process-wide holder of the driver's order subscriptions. The adapter wraps this same list, so
 * every change needs UpdateAdapterAndView before the screen shows it.
 */
public class SubscriptionManager {
    /** Инстант */
    private static final SubscriptionManager m_instance = new SubscriptionManager();
    /** Период актуальности для предзаказа 10 мин*/
    private final int INTERVAL = (60000 * 10);
    
    private QueryList<MobileDriverSubscriptionForOrder> mSubscriptions;
    
    /**
     * Static, but created by the private constructor, so it exists once the singleton is loaded.
     */
    static RVSubscriptionAdapter adapter;

    private SubscriptionManager() {
        mSubscriptions = new QueryList<>();
        adapter = new RVSubscriptionAdapter(mSubscriptions);
    }
    /**
     * гет инстанта
     * @return
     */
    public static SubscriptionManager GetInstance() {
        return m_instance;
    }
    
    /**
     * Получить данные о подписке водителя с сервера
     * @param _activity
     * @param isNeedProgressDialog
     */
    public void GetDriverSubscriptionFromServer(final Context _activity, final boolean isNeedProgressDialog) {
        // The dialog is hidden before the result is handled, on both the error and the success
        // path. Exceptions thrown while sending the request are shown with code 98 instead of 97.
        try {
            if(isNeedProgressDialog) ProgressDialogHelper.show(_activity, Application.getInstance().getString(R.string.Load));
            ServerProxy.GetInstance().GetMobileDriverSubscriptionsForOrder((error, subs) -> {
                if(isNeedProgressDialog) ProgressDialogHelper.hide();
                if(error != null) {
                    ToastHelper.showError(97, error);
                }
                else {
                    // A successful reply replaces the whole local list.
                    AddSubscriptions(subs);
                }
            }, Driver.me().getDriverId());
        }
        catch(Exception error) {
            if(isNeedProgressDialog) ProgressDialogHelper.hide();
            ToastHelper.showError(98, error);
        }
    }
    
    /**
     * Получить подписку по ее ИД
     * @param id
     * @return
     */
    public MobileDriverSubscriptionForOrder GetSubscriptionById(int id) {
        // Ids above 0 are unique here, because AddSubscription removes any existing entry with the
        // same id first.
        return mSubscriptions.FirstOrDefault((t) -> t.SubscriptionId == id);
    }
    
    /**
     * Получить подписку срочных заказов
     * @return
     */
    public MobileDriverSubscriptionForOrder GetRushSubscription() {
        // Rush entries sort first, so this is the head of the list when one exists.
        return mSubscriptions.FirstOrDefault((t) -> t.Type == DriverSubscriptionForOrderType.Rush);
    }
    
    /**
     * Получить адаптер для подписок
     * @return
     */
    public RVSubscriptionAdapter GetSubscriptionAdapter() {
        // Reset to the empty constraint so the returned adapter shows the full list.
        adapter.getFilter().filter("");
        return adapter;
    }

    
    /**
     * Добавить данные о подписке
     * @param subscription
     */
    public void AddSubscription(MobileDriverSubscriptionForOrder subscription) {
        if(subscription == null)
            return;
        
        try {
            // Проверяем,что уже подписаны на данную подписку и удаляем ее для последующего обновления данных этой подписки
            RemoveSubscription(subscription.SubscriptionId);
            mSubscriptions.add(subscription);
            Log.i("SubMngr", String.format("Подписка id: %d успешно добавлена", subscription.SubscriptionId));

            // Ключ сортировки - тип подписки
            IOrderBy<MobileDriverSubscriptionForOrder> predicate = (a) -> {
                // Enum compareTo follows declaration order, so Rush sorts before Preliminary.
                // Collections.sort is stable, so entries of the same type keep their insertion
                // order.
                return a.Type;
            };
            
            // Сортируем подписки по типу
            Collections.sort(mSubscriptions, (MobileDriverSubscriptionForOrder order1, MobileDriverSubscriptionForOrder order2) ->
                predicate.OrderBy(order1).compareTo(predicate.OrderBy(order2)));
            
            // Each single add refreshes the view and writes the file, so a bulk load does both
            // once per element.
            UpdateAdapterAndView();
            SaveSubscriptionInFile();
        }
        catch(Exception e) {
            ToastHelper.showError(96, e);
        }
    }
    
    /** Добавить данные о подписке
     * @param subs
     */
    public void AddSubscriptions(MobileDriverSubscriptionForOrder[] subs) {
        if(subs == null)
            return;

        // Full replacement: entries absent from subs are dropped. A null array keeps the current
        // list.
        mSubscriptions.clear();
        
        for(MobileDriverSubscriptionForOrder subscription : Arrays.asList(subs)) {
            // Null elements are skipped by AddSubscription.
            AddSubscription(subscription);
        }
        UpdateAdapterAndView();
    }
    
    /**
     * Обновить отображение и данные адаптера
     */
    private void UpdateAdapterAndView() {
        // Adapter and view work is posted to the main thread, so callers on any thread can trigger
        // a refresh.
        AsyncAction.runInMainThread(() -> {
            adapter.getFilter().filter("");
            adapter.notifyDataSetChanged();
        });
    }
    
    /**
     * Удалить данные о подписке
     * @param subId
     */
    public void RemoveSubscription(int subId) {
        // Ids <= 0 are ignored. The success log below is written even when no entry matched.
        if(subId <= 0 || mSubscriptions.isEmpty())
            return;
        
        try {
            mSubscriptions.RemoveAll((t)->t.SubscriptionId == subId);
            
            Log.i("SubMngr", String.format("Подписка id: %d успешно удалена", subId));
            UpdateAdapterAndView();
            SaveSubscriptionInFile();
        }
        catch(Exception e) {
            ToastHelper.showError(99, e);
        }
    }
    
    /**
     * Подписка накладывается на какое-то время
     * @param fromDateTime
     * @param toDateTime
     * @param subscription
     * @return
     */
    public boolean SubscriptionCrossingTime(DateTime fromDateTime, DateTime toDateTime, final MobileDriverSubscriptionForOrder subscription) {
        // True when another enabled, non-Rush subscription clashes with [from, to]. The passed
        // subscription is skipped by id, also when the list was reloaded meanwhile. A clash is an
        // endpoint strictly inside an existing range, the new range covering an existing one, or a
        // gap under INTERVAL (10 min) between ranges. Example: existing
        // 10:00–11:00 and new 11:05–12:00 are 5 min apart, so the result is true.
        try {
            if(mSubscriptions.isEmpty())
                return false;
            
            for (MobileDriverSubscriptionForOrder it : mSubscriptions) {
                MobileDriverSubscriptionForOrder subsc = (MobileDriverSubscriptionForOrder)it;
                if(subsc.SubscriptionId != subscription.SubscriptionId && subsc.Type != DriverSubscriptionForOrderType.Rush && subsc.TurnedOn) {
                    // The comparisons are strict, so touching endpoints are not caught here. The
                    // INTERVAL check below catches them, because their difference is 0.
                    if((Utils.GetDateTimeFromString(subsc.TimeFrom).getMillis() < fromDateTime.getMillis()
                            && Utils.GetDateTimeFromString(subsc.TimeTo).getMillis() > fromDateTime.getMillis()) ||
                            (Utils.GetDateTimeFromString(subsc.TimeFrom).getMillis() < toDateTime.getMillis()
                            && Utils.GetDateTimeFromString(subsc.TimeTo).getMillis() > toDateTime.getMillis()) ||
                            (fromDateTime.getMillis() <= Utils.GetDateTimeFromString(subsc.TimeFrom).getMillis()
                            && toDateTime.getMillis() >= Utils.GetDateTimeFromString(subsc.TimeTo).getMillis()))
                        return true;
                    
                    // Интервалы ближе INTERVAL друг к другу тоже считаются пересекающимися
                    if((Math.abs(Utils.GetDateTimeFromString(subsc.TimeFrom).getMillis() - toDateTime.getMillis()) < INTERVAL) ||
                            (Math.abs(Utils.GetDateTimeFromString(subsc.TimeTo).getMillis() - fromDateTime.getMillis()) < INTERVAL))
                        return true;
                }
            }
        }
        catch (Exception e) {
            // An unparsable time shows error 100 and the method returns false.
            ToastHelper.showError(100, e);
        }
        return false;
    }

    /**
     * Получить все подписки
     * @return
     */
    public QueryList<MobileDriverSubscriptionForOrder> GetAllSubscription() {
        // Live list, not a copy. Changes made through it skip the view refresh and the file save.
        return mSubscriptions;
    }
    
    /**
     * Есть ли подписка срочных заказов
     * @return
     */
    public boolean HaveRushSubscription() {
        if(mSubscriptions == null || mSubscriptions.isEmpty())
            return false;
        
        return mSubscriptions.Contains((val) -> val.Type == DriverSubscriptionForOrderType.Rush);
    }

    /**
     * Получить активные подписки
     * @return
     */
    public QueryList<MobileDriverSubscriptionForOrder> GetActiveSubscription() {
        // An empty source returns a fresh empty list. Otherwise the result holds only enabled
        // entries.
        if(mSubscriptions == null || mSubscriptions.isEmpty())
            return new QueryList<MobileDriverSubscriptionForOrder>();
        
        return mSubscriptions.Where((t) -> t.TurnedOn == true);
    }

    /** Сохраняем актуальные подписки в фоне */
    private void SaveSubscriptionInFile() {
        // Runs in the background so the file write does not block the caller.
        AsyncAction.run(() -> {
            SubscriptionSaveHelper.Save();
            return null;
        });
    }
}
