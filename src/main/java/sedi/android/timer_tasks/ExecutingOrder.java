/*
 * Tracks the order currently being carried out, held in the static Instance: its running time, its
 * waiting time and the paid part of that waiting, and the distance driven. A constructor looks up
 * the order and fetches its tariff asynchronously. Only when that request answers, with or without
 * an error, does startTimer begin a one-second tick. Each tick counts waiting seconds, sets the
 * start time, fires the static tick actions and saves the state every 60 seconds. GPS fixes arrive
 * through AddPoint, which feeds the route while driving and checks for movement while waiting.
 * Save, Load and Reset keep the state in a file so that Load can restore it.
 */
package sedi.android.timer_tasks;

import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

import sedi.android.async.AsyncAction;
import sedi.android.consts.ClientStatus;
import sedi.android.error_journal.ErrorJournal;
import sedi.android.gps.MobileLocation;
import sedi.android.net.transfer_object.LatLong;
import sedi.android.net.transfer_object.MobileOrderInfo;
import sedi.android.net.transfer_object.OrderType;
import sedi.android.orders.OrderManager;
import sedi.android.otto.Events.MoveInWaiting;
import sedi.android.otto.SediBus;
import sedi.android.save_data_helpers.ExecutingOrderData;
import sedi.android.save_data_helpers.SaveObjectHelper;
import sedi.android.taximeter.RouteInfo;
import sedi.android.taximeter.TariffCache;
import sedi.android.taximeter.TariffWrapper;
import sedi.android.taximeter.enums.TrackDriverStatus;
import sedi.android.taximeter.service_type.MinuteWaiting;
import sedi.android.ui.MainViewManager;
import sedi.android.ui.ToastHelper;
import sedi.android.utils.DateHelper;
import sedi.android.utils.GeoTools;
import sedi.android.utils.IAction;
import sedi.android.utils.LogUtil;
import sedi.android.utils.Units;
import sedi.android.utils.Utils;
import sedi.configuration.Prefs;
import sedi.driverclient.SeDiDriverClient;

public class ExecutingOrder
{
    /**
     * Optional UI hooks, run from the timer thread on each tick: the first fires while order time
     * is counting, the second while waiting is counting.
     */
    public static IAction ExecutingTimeTimerTickAction;
    public static IAction WaitingTimerTickAction;

    @Nullable
    public static ExecutingOrder Instance = null; //заказ, которой выполняется в данный момент

    /**
     * Replaced by startTimer with a scheduled timer; cancelled by StopTimer and Reset.
     */
    private Timer mTimer = new Timer();

    private final int mOrderId; //номер заказа

    private int mWaitingTotalSeconds; //полное время ожидания

    private MinuteWaiting mMinuteWaiting; //платное ожидание

    private int mFreeMinutes; //кол-во бесплатных минут
    private double mCostMinute; //стоимость минуты
    private boolean mWaitingIsRunning; //ожидание запущено

    private final RouteInfo mRouteInfo; //рассчитанное расстояние
    private DateTime mLastTimeSave; //последнее время попытки сохранения

    private static final int TIME_SAVE_LIMIT_SECONDS = 60; //кол-во секунд через которое выполняется попытка сохранения в файл

    /**
     * Stays 0 except for preliminary orders, where it is the order's start time; a value of 0 lets
     * waiting count at once.
     */
    private long mWaitingStartTime; //время которое должно возникнуть для начала ожидания
    /**
     * Stays 0 until the first tick that counts time, unless Load restored a value.
     */
    private long mStartTime; //время начала заказа

    private final String mCurrency; //валюта

    private boolean IsManualWaiting; //ожидание устанавливается вручную

    //имя файла для сохранения этого объекта
    private static final String FileName = "ExecutingOrder.bf";
    private static final int MOVE_IN_WAITING_DISTANCE_LIMIT_IN_METERS = 100;
    private int mMoveInWaitingCheckCount;
    private LatLong mLastWaitPoint;
    private long mMoveInWaitingCheckNextTime;

    /**
     * Fresh order: waiting seconds and start time begin at 0. If the order is not found, no tariff
     * is requested, so the timer is not scheduled.
     */
    public ExecutingOrder(int orderId)
    {
        mOrderId = orderId;
        mRouteInfo = new RouteInfo();
        mLastTimeSave = DateTime.now();
        mCurrency = Prefs.getString("CURRENCY");

        MobileOrderInfo mobileOrderInfo = OrderManager.getInstance().getOrderById(orderId);

        if(mobileOrderInfo != null)
        {
            //для предварительного заказа ожидание начинается со времени заказа
            if(mobileOrderInfo.getType() == OrderType.Preliminary)
                mWaitingStartTime = mobileOrderInfo.getStartTime().getMillis();

            receiveTariff(mobileOrderInfo.TariffHashCode);
        }
    }

    /**
     * Restoring constructor used by Load; it reopens the taximeter form when the saved waiting was
     * manual.
     */
    public ExecutingOrder(int orderId, int waitingTotalSeconds, long startTime, RouteInfo routeInfo, boolean isManualWaiting)
    {
        mOrderId = orderId;
        IsManualWaiting = isManualWaiting;
        mWaitingTotalSeconds = waitingTotalSeconds;
        mStartTime = startTime;
        mRouteInfo = routeInfo;
        mLastTimeSave = DateTime.now();
        mCurrency = Prefs.getString("CURRENCY");

        MobileOrderInfo mobileOrderInfo = OrderManager.getInstance().getOrderById(orderId);

        if(mobileOrderInfo != null)
        {
            //для предварительного заказа ожидание начинается со времени заказа
            if(mobileOrderInfo.getType() == OrderType.Preliminary)
                mWaitingStartTime = mobileOrderInfo.getStartTime().getMillis();

            receiveTariff(mobileOrderInfo.TariffHashCode);
        }

        if (IsManualWaiting)
            LaunchTaximeterForm();
    }

    //надо знать тариф, чтобы рассчитать платное ожидания
    private void receiveTariff(int tariffHashCode)
    {
        TariffCache.GetTariff(tariffHashCode, false, (ex, result) ->
        {
            if(ex != null)
            {
                ErrorJournal.getInstance().addException("ExecutingOrder.receiveTariff()", ex);
                ToastHelper.showLong(ex.getMessage());
                // An error still starts the timer, so elapsed time is counted even without waiting
                // prices.
                startTimer();
            }

            else
            {
                // Without a minute-waiting item, free minutes and minute cost stay 0, so the
                // waiting cost is 0 and IsWaitingEnabled is false.
                TariffWrapper tariff = new TariffWrapper(result.Tariff2, result.SpecialServices, result.Discount);

                mMinuteWaiting = tariff.getMinuteWaitingCollection().GetSuitableInstance();

                if(mMinuteWaiting != null)
                {
                    mFreeMinutes = mMinuteWaiting.GetFreeMinutes().GetValue();
                    mCostMinute = mMinuteWaiting.GetCost();
                }

                startTimer();
            }
        });
    }

    //запуск таймера
    private void startTimer()
    {
        mTimer = new Timer();

        mTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                ClientStatus status = SeDiDriverClient.Instance.getDriverStatus();

                //если включено ожидание
                if (IsWaitingEnabled() && (status == ClientStatus.DriverWaitCustomer && OrderTimeHasCome() || ClientStatus.workNow(status) && IsManualWaiting))
                {
                    mWaitingTotalSeconds ++;

                    // Opens the form only when automatic waiting switches on; ticks during manual
                    // waiting skip this.
                    if (!mWaitingIsRunning && !IsManualWaiting)
                        LaunchTaximeterForm();

                    // Recomputed on each tick from the status and the manual flag, so a value set
                    // by StopWaiting lasts only until the next tick if the conditions above still
                    // hold.
                    mWaitingIsRunning = true;

                    if (WaitingTimerTickAction != null)
                        WaitingTimerTickAction.action();
                }
                else
                {
                    mWaitingIsRunning = false;
                }

                if (ClientStatus.workNow(status) || OrderTimeHasCome())
                {
                    // Kept once set, so a start time restored from the file is not overwritten.
                    if (mStartTime <= 0)
                        mStartTime = System.currentTimeMillis();

                    if (ExecutingTimeTimerTickAction != null)
                        ExecutingTimeTimerTickAction.action();
                }

                //если прошло TIME_SAVE_LIMIT_SECONDS секунд, попытаться сохранить заказ в файл
                if (DateHelper.secondsBetween(mLastTimeSave, DateTime.now()) >= TIME_SAVE_LIMIT_SECONDS)
                {
                    // Save reads the static Instance, not this object, so the tick saves whatever
                    // order is current.
                    ExecutingOrder.Save();
                    mLastTimeSave = DateTime.now();
                }
            }
        }, 1000, 1000);
    }

    private boolean OrderTimeHasCome()
    {
        //если время ожидания статуса не задано,
        //или оно наступило
        return mWaitingStartTime <= 0
                || mWaitingStartTime - System.currentTimeMillis() <= 0;
    }

    private void resetWaitPoint()
    {
        mLastWaitPoint = null;
        mMoveInWaitingCheckCount = 0;
        mMoveInWaitingCheckNextTime = 0;
    }

    private void checkMoveInWaiting(MobileLocation mobileLocation)
    {
        // Fixes are ignored during the two-minute pause after an alert.
        if(System.currentTimeMillis() < mMoveInWaitingCheckNextTime)
            return;

        // Distance is always measured from the first fix of this waiting period; the anchor does
        // not move.
        double distance = GeoTools.calculateDistance(mLastWaitPoint, mobileLocation.getLatLong(), Units.Meters);

        if(distance >= MOVE_IN_WAITING_DISTANCE_LIMIT_IN_METERS)
        {
            // The alert is posted only from the fourth fix at 100 m or more: the count goes 0, 1,
            // 2, 3, and the alert fires on the reading that finds it at 3. The count is not reset,
            // so after the pause the next far fix alerts again.
            if(mMoveInWaitingCheckCount >= 3)
            {
                //следующая проверка не раньше чем через 2 минуты
                mMoveInWaitingCheckNextTime = System.currentTimeMillis() + 2 * 60 * 1000;
                SediBus.getInstance().post(new MoveInWaiting((int)mobileLocation.getSpeed(), (int)distance));
            }

            mMoveInWaitingCheckCount += 1;
        }
    }

    //останавливает таймер
    public void StopTimer()
    {
        if(mTimer != null)
            mTimer.cancel();
    }

    //показывает форму таксиметра
    public void LaunchTaximeterForm()
    {
        if(Prefs.getBool("SHOW_TAXIMETER_ON_START"))
            MainViewManager.GetInstance().showTaximeterForm();
    }

    //остановить ожидание
    public void StopWaiting()
    {
        mWaitingIsRunning = false;
        Save();
    }

    //начать платное ожидание
    public void StartManualWaiting()
    {
        // Does nothing without a waiting tariff or while waiting is already running.
        if(mMinuteWaiting != null && !IsWaitingRunning())
        {
            IsManualWaiting = true;
            mWaitingIsRunning = true;
        }
    }

    //остановить платное ожидание
    public void StopManualWaiting()
    {
        IsManualWaiting = false;
        mWaitingIsRunning = false;
        Save();
    }

    //геттеры
    public int GetWaitingTotalSeconds()
    {
        return mWaitingTotalSeconds;
    }

    //возвращает сумму платного ожидания
    public double GetWaitingTotalCost()
    {
        // Free minutes are subtracted from the total and the rest is billed per second. With 5
        // free minutes at 10 per minute, 450 s gives (7.5 - 5) * 10 = 25, while 300 s or less
        // gives 0.
        return mWaitingTotalSeconds <= mFreeMinutes * 60 ? 0 : ((double)mWaitingTotalSeconds / 60 - mFreeMinutes) * mCostMinute;
    }

    public int GetFreeMinutes()
    {
        return mFreeMinutes;
    }

    public double GetCostMinute()
    {
        return mCostMinute;
    }

    public boolean IsWaitingRunning()
    {
        return mWaitingIsRunning;
    }

    public boolean IsWaitingEnabled()
    {
        return mMinuteWaiting != null;
    }

    public boolean IsManualWaiting()
    {
        return IsManualWaiting;
    }

    //возвращает полное описание платного ожидания
    public String GetDetails(Context context)
    {
        return mMinuteWaiting == null ? "" : mMinuteWaiting.GetDetails(context, mCurrency);
    }

    //возвращает полное описание платного ожидания
    public String GetWaitingDetails(Context context)
    {
        // Formatting errors are logged and an empty string is returned.
        try
        {
            return String.format("Платное ожидание %s %s. Всего ожидание: %s, из них бесплатно %s мин.",
                    Utils.numberFormat(GetWaitingTotalCost()), mCurrency, Utils.convertSeconds(GetWaitingTotalSeconds()), mFreeMinutes);
        }
        catch (Exception ex)
        {
            LogUtil.log(ex);
        }

        return "";
    }

    public int GetOrderId()
    {
        return mOrderId;
    }

    public double GetTotalMinutes()
    {
        return Utils.millisToMinutes(getElapsedMillis());
    }

    public int GetTotalSeconds()
    {
        return Utils.millisToSeconds(getElapsedMillis());
    }

    public long getElapsedMillis()
    {
        // Returns 0 until the timer has set a start time.
        return mStartTime > 0 ? System.currentTimeMillis() - mStartTime : 0;
    }

    public double GetTotalDistance()
    {
        return mRouteInfo != null ? mRouteInfo.getElapsedDistance() : 0;
    }

    //добавить точку с координатами
    public void AddPoint(MobileLocation mobileLocation)
    {
        // Fixes that are invalid or belong to an order other than the current one are dropped.
        if(mobileLocation == null || !mobileLocation.isValidLocation())
            return;

        if(mOrderId != OrderManager.getInstance().getCurrentOrderId())
            return;

        if (mWaitingIsRunning)
        {
            if(mLastWaitPoint == null)
            {
                // Clears the counters and the pause before taking this fix as the anchor for the
                // new waiting period.
                resetWaitPoint();
                mLastWaitPoint = mobileLocation.getLatLong();
            }

            if(mLastWaitPoint != null)
                checkMoveInWaiting(mobileLocation);
        }
        else
        {
            TrackDriverStatus status = SeDiDriverClient.Instance.getDriverStatusByClientStatus();

            // Only fixes taken while working or waiting for the next order add to the route
            // distance.
            if (status == TrackDriverStatus.Work || status == TrackDriverStatus.WaitNextOrder)
                if(mRouteInfo != null)
                    mRouteInfo.addPoint(DateTime.now(), mobileLocation.getLatLong(), null);

            // Leaving waiting drops the anchor, so the next waiting period starts counting from
            // zero.
            if(mLastWaitPoint != null)
                resetWaitPoint();
        }
    }

    //сохранить все данные в файл
    public static synchronized void Save()
    {
        AsyncAction.run(() ->
        {
            try
            {
                // Instance is read when the action runs, and the old file is deleted before the
                // new snapshot is written.
                if (Instance != null)
                {
                    SaveObjectHelper.Delete(FileName);
                    ExecutingOrderData exOrderInfo = new ExecutingOrderData();
                    exOrderInfo.OrderId = Instance.GetOrderId();
                    exOrderInfo.WaitingTotalSeconds = Instance.GetWaitingTotalSeconds();
                    exOrderInfo.StartTime = Instance.mStartTime;
                    exOrderInfo.RouteInfos = Instance.mRouteInfo;
                    exOrderInfo.IsManualWaiting = Instance.IsManualWaiting;
                    SaveObjectHelper.Save(exOrderInfo, FileName);
                }
            }
            catch (Exception ex)
            {
                ToastHelper.showError(388, ex);
            }

            return null;
        });
    }

    //загрузить данные из файла
    public static void Load()
    {
        try
        {
            // Instance is replaced only when the file holds the current order; otherwise it is
            // left as it was.
            Object object = SaveObjectHelper.Load(FileName, ExecutingOrderData.class);

            //если файл не найден, то ничего не надо делать
            if(object == null)
                return;

            ExecutingOrderData executingOrderData = (ExecutingOrderData)object;

            //сравнить идентификаторы заказов в файле и текущего
            if(OrderManager.getInstance().getCurrentOrderId() != executingOrderData.OrderId)
                return;

            Instance = new ExecutingOrder(executingOrderData.OrderId, executingOrderData.WaitingTotalSeconds,
                    executingOrderData.StartTime, executingOrderData.RouteInfos, executingOrderData.IsManualWaiting);
        }
        catch (Exception ex)
        {
            ToastHelper.showError(387, ex);
        }
    }

    //сбросить все параметры и удалить файл
    public static void Reset()
    {
        // Stops the tick before dropping the instance, so the old order stops counting and saving.
        if(ExecutingOrder.Instance != null)
            ExecutingOrder.Instance.StopTimer();

        ExecutingOrder.Instance = null;
        SaveObjectHelper.Delete(FileName);
    }
}
