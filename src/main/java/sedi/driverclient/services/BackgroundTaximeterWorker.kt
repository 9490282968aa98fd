/*
 * Runs a background taximeter: a WorkManager worker loops once a second while sTaximeterState is
 * 1, saving through TaximeterService2 and firing time-changed callbacks, while the companion
 * object holds the shared taximeter state. Each location stored in slastLocation during a run
 * calls timerTick, which picks a track mode from the driver status and feeds the point to
 * sTaximeter and sRouteInfo. While the driver waits for the customer, checkMoveInWaiting posts a
 * MoveInWaiting bus event when the car moves away from the wait point. The worker returns retry
 * when stopped and success once the state leaves 1.
 */
package sedi.driverclient.services

import android.content.Context
import android.os.Build
import androidx.work.Worker
import androidx.work.WorkerParameters
import org.joda.time.DateTime
import sedi.android.Application
import sedi.android.consts.ClientStatus
import sedi.android.gps.MobileLocation
import sedi.android.net.remote_command.ServerProxy
import sedi.android.net.transfer_object.LatLong
import sedi.android.objects.Driver
import sedi.android.orders.OrderManager
import sedi.android.otto.Events.MoveInWaiting
import sedi.android.otto.SediBus
import sedi.android.system_events.getTaximeterInfoEvent
import sedi.android.taximeter.RouteInfo
import sedi.android.taximeter.TariffWrapper
import sedi.android.taximeter.TaximeterChangesListener
import sedi.android.taximeter.enums.TrackDriverStatus
import sedi.android.taximeter.v2.ITaximeter
import sedi.android.taximeter.v2.TaximeterService2
import sedi.android.taximeter.v2.TaximeterTimer
import sedi.android.taximeter.v2.TaximeterWorkAnalyzer
import sedi.android.ui.ToastHelper
import sedi.android.utils.GeoTools
import sedi.android.utils.LogUtil
import sedi.android.utils.Units
import sedi.android.utils.Utils
import sedi.android.utils.linq.QueryList
import sedi.configuration.Prefs
import sedi.driverclient.SeDiDriverClient

class BackgroundTaximeterWorker(val context: Context, workerParameters: WorkerParameters)
    : Worker(context, workerParameters) {

    private var rent = false

    private var tariffWrapper: TariffWrapper? = null

    companion object {

        private lateinit var nameForDebug: String

        const val FILENAME = "TaximeterData2.bf"

        /**
         * True while the last tick ran in the waiting branch, either waiting for the customer or
         * manual wait; only timerTick changes it.
         */
        var sIsWaiting = false
            private set

        /**
         * Taken from the first valid location of a waiting period; movement is measured from it,
         * and it is cleared when the driver leaves waiting.
         */
        private var sWaitPoint: LatLong? = null

        val sTaximeterWorkAnalyzer = TaximeterWorkAnalyzer()

        /**
         * Clears the wait point together with its move counter and throttle time, so the next
         * waiting period counts moves from zero and may post an event at once.
         */
        fun resetWaitPoint() {
            sWaitPoint = null
            moveInWayPointCount = 0
            sWaitPointNextTime = 0
        }

        private var moveInWayPointCount = 0
        private var sWaitPointNextTime: Long = 0
        val sTaximeterChangesListeners = QueryList<TaximeterChangesListener>()

        var sTaximeterTimer: TaximeterTimer? = null
        var sForcedTaximeter: Boolean = false
        var sTaximeter: ITaximeter? = null
        var sIsManualStart: Boolean = false
        var sOrderId: Int = 0

        /**
         * Volatile because the worker loop reads it on its own thread while other code switches
         * it; 1 means running, both for the loop and for the location setter.
         */
        @Volatile
        var sTaximeterState: Int = 0
        var sIsManualWait = false
        var sWaitingEventWorking = false

        var sRouteInfo: RouteInfo? = null
        var currentStatus: ClientStatus? = null

        /**
         * Storing a location drives each tick: while the state is 1 and a taximeter exists, the
         * setter runs timerTick and then notifies cost listeners, so sTaximeter must be set first.
         */
        var slastLocation: MobileLocation? = null
            set(value) {
                field = value
                if (sTaximeterState == 1 && sTaximeter != null) {
                    LogUtil.log(LogUtil.INFO, "Set Location")
                    timerTick()
                    TaximeterService2.invokeOnTaximeterCostChanged()
                }
            }

        var isTaxilive = false
        var isActualTaximeterRun = false

        /**
         * Starting at 0 makes the first tick send a diagnostic event.
         */
        private var sLastTimeLoggingInfo: Long = 0

        var sGetTariffAttemptsCount = 0

        var sWasStopped = false

        private fun timerTick() {

            try {
                val lastLocation = slastLocation
                val orderManager = OrderManager.getInstance()
                val currentOrderId = orderManager.currentOrderId
                // Ticks are skipped when the taximeter is bound to an order (nonzero sOrderId)
                // that is no longer current; 0 accepts any order.
                if (sOrderId != 0 && currentOrderId != sOrderId)
                    return

                // The mode defaults to Work, InWay and WaitNextOrder map directly, and the waiting
                // branch below overrides it with NearCustomer.
                var modeToLog = TrackDriverStatus.Work

                val driverStatus = SeDiDriverClient.Instance.driverStatus

                if (driverStatus != null) {
                    when (driverStatus) {
                        ClientStatus.InWay -> modeToLog = TrackDriverStatus.InWay
                        ClientStatus.WaitNextOrder -> modeToLog = TrackDriverStatus.WaitNextOrder
                        else -> {
                        }
                    }
                }

                currentStatus = driverStatus

                // Outside waiting, unless it was started manually, a stale wait point is dropped
                // so that a later wait starts fresh.
                if (driverStatus != ClientStatus.DriverWaitCustomer && !sIsManualWait) {
                    if (sWaitPoint != null)
                        resetWaitPoint()

                    sIsWaiting = false
                } else {
                    modeToLog = TrackDriverStatus.NearCustomer

                    // In taxilive mode, automatic waiting only moves the last point time to the
                    // timer and skips the point, route and logging steps.
                    if (isTaxilive && !sIsManualWait) {
                        sTaximeter!!.UpdateLastPointTime(sTaximeterTimer!!.time)
                        return
                    }

                    if (sWaitPoint == null && lastLocation?.latLong!!.isValid) {
                        resetWaitPoint()
                        sWaitPoint = slastLocation?.latLong
                    }

                    if (sWaitPoint != null)
                        checkMoveInWaiting(slastLocation!!)

                    sIsWaiting = true
                }

                val serverTime = DateTime.now()
                sTaximeter?.AddPoint(serverTime, lastLocation, modeToLog, sTaximeterWorkAnalyzer)

                // Only Work and WaitNextOrder points reach the route info, so InWay and waiting
                // time do not extend the route; the callback refreshes the cost.
                if (modeToLog == TrackDriverStatus.Work || modeToLog == TrackDriverStatus.WaitNextOrder) {
                    sRouteInfo?.addPoint(serverTime, if (lastLocation != null) lastLocation.latLong else null) { TaximeterService2.invokeOnTaximeterCostChanged() }
                }

                // Sends at most one diagnostic event per 120000 ms (two minutes), with minutes,
                // travel details without semicolons, memory and power status; a failure here is
                // only logged.
                if (System.currentTimeMillis() - sLastTimeLoggingInfo >= 120000) {
                    sLastTimeLoggingInfo = System.currentTimeMillis()
                    try {
                        val totalMinutes = TaximeterService2.getTotalMinutes()
                        val taximeterInfo = TaximeterService2.GetTravelDetails(Application.getContext()).replace(";", "")
                        var dozeStatus = "Неизвестно, китайфон"
                        // Power-save status comes from prefs only on Android 6 (M) or newer and
                        // only on devices that Utils.isChinaDevice does not flag; otherwise the
                        // fixed text stays.
                        if (!Utils.isChinaDevice() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (Prefs.getBool("POWER_SAVE_MODE"))
                                dozeStatus = "Включено"
                            else
                                dozeStatus = "Выключено"
                        }
                        var whiteListStatus = "Поддержки нет, версия андроида ниже 6"
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (Prefs.getBool("WHITE_LIST_ENABLED"))
                                whiteListStatus = "Есть в белом списке"
                            else
                                whiteListStatus = "Отсутствует"
                        }

                        whiteListStatus += " GPSPerm:${Prefs.getString("LOCATION_MODE")} orderId:$currentOrderId"

                        ServerProxy.GetInstance().SendSystemEvent(getTaximeterInfoEvent(
                                Driver.me().driverId, sTaximeterState, totalMinutes, Utils.getFreeRamMemorySize(Application.getContext()),
                                Utils.getAvailableInternalMemorySize(), taximeterInfo, dozeStatus, whiteListStatus))
                    } catch (e: Exception) {
                        LogUtil.log(e)
                    }

                }

            } catch (e: Exception) {
                // Any other failure in the tick is shown as error code 111 instead of reaching the
                // location setter.
                ToastHelper.showError(111, e)
            }
        }

        private fun checkMoveInWaiting(ml: MobileLocation) {
            // проверяем передвижения, только в ожидании
            if (System.currentTimeMillis() < sWaitPointNextTime)
                return


            val moveDistance = GeoTools.calculateDistance(sWaitPoint, ml.latLong, Units.Meters)

            // Each reading at least 100 m from the wait point counts as a move. Counts 0, 1 and 2
            // only increment, and the fourth move posts an event and blocks events for two
            // minutes. The count then stays at 3 or more until resetWaitPoint, so the next far
            // reading after the pause posts again.
            if (moveDistance >= 100) {
                if (moveInWayPointCount >= 3) {

                    // следующее событие не раньше чем через 2 минуты
                    sWaitPointNextTime = System.currentTimeMillis() + 120000
                    SediBus.getInstance().post(MoveInWaiting(ml.speed.toInt(), moveDistance.toInt()))
                }
                moveInWayPointCount++
            }
        }
    }

    override fun doWork(): Result {
        // Cleared at the start so the flag reflects only a stop of this run.
        sWasStopped = false
        LogUtil.log(LogUtil.WARNING, "BackgroundTaximeterWorker was doWork")

        return startCalculation()
    }

    private fun startCalculation() : Result {

        nameForDebug = "BackgroundTaximeterWorker ID:${this.id}"
        Thread.currentThread().name = nameForDebug

        // Runs until other code moves the state away from 1; the loop itself never changes it.
        while (sTaximeterState == 1) {

            // A stop by WorkManager sets sWasStopped and returns retry, so WorkManager schedules
            // the work again.
            if(isStopped){
                sWasStopped = true
                return Result.retry()
            }

            try {
                // Works at a one-second cadence; the finally block fires the time-changed callback
                // even when sleeping or saving throws.
                Thread.sleep(1000)
                TaximeterService2.Save()
            }
            catch (e: Exception) {
                if (e.message != null)
                    LogUtil.log(LogUtil.ERROR, e.message)
            }
            finally {
                TaximeterService2.invokeOnTaximeterTimeChanged()
            }
        }

        return Result.success()
    }

    override fun onStopped() {

        super.onStopped()
        // Lets other code see that WorkManager stopped this worker, even between loop iterations.
        sWasStopped = true
    }
}
