/*
 * Runs one taximeter session through static methods whose state lives in the companion of
 * BackgroundTaximeterWorker. Start records the order; for a manual start without an order it first
 * sends a driver status. receivesTariff then fetches the tariff, retrying on failure, may load
 * districts, and ends in Create, which builds the taximeter, its timer and a tagged WorkManager
 * job. The state field becomes 1 when the job starts, 2 on Stop and 0 on Reset; Stop keeps the
 * taximeter so its cost stays readable, while Reset drops it. Save and Load persist the run in a
 * file matched to the current order, and listeners are notified on the main thread.
 */
package sedi.android.taximeter.v2;

import android.content.Context;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.Iterator;

import org.joda.time.DateTime;

import sedi.android.Application;
import sedi.android.async.AsyncAction;
import sedi.android.async.IAction;
import sedi.android.async.MyAsyncTask.IOnSuccessListener;
import sedi.android.consts.ClientStatus;
import sedi.android.error_journal.ErrorJournal;
import sedi.android.fabrics.BuildTypes;
import sedi.android.geo_location.LocationService;
import sedi.android.media.MediaHelper;
import sedi.android.net.remote_command.ServerProxy;
import sedi.android.net.transfer_object.MobileOrderInfo;
import sedi.android.orders.OrderManager;
import sedi.android.save_data_helpers.SaveObjectHelper;
import sedi.android.save_data_helpers.TaximeterData;
import sedi.android.taximeter.MobileSpecialService;
import sedi.android.taximeter.RouteInfo;
import sedi.android.taximeter.TariffCache;
import sedi.android.taximeter.TariffWrapper;
import sedi.android.taximeter.TaximeterChangesListener;
import sedi.android.taximeter.geo_tools.DistrictHelper;
import sedi.android.ui.ToastHelper;
import sedi.android.utils.LogUtil;
import sedi.android.utils.linq.QueryList;
import sedi.driverclient.SeDiDriverClient;
import sedi.driverclient.services.BackgroundTaximeterWorker;

public class TaximeterService2 {

	/**
	 * Every enqueue and cancellation in this class uses this tag, so cancelAllWorkByTag removes
	 * any job this class started; a different tag at enqueue and cancel time would leave the
	 * running job alive.
	 */
	private static String KEY_TAG_TAXIMETER_WORKER = "periodic_background_taximeter_driver_work";
	/**
	 * Holds the most recently built one-time request; each startTaximeterWorker call replaces it.
	 */
	private static OneTimeWorkRequest mPeriodicWorkRequest;

	/**
	 * End of the tariff chain. If Reset cleared the run flag while the tariff or district request
	 * was in flight, nothing is built. One DateTime seeds both the taximeter start time and the
	 * timer, so the two agree.
	 */
	private static void Create(TariffWrapper tariff, boolean isRent) {
		if(!BackgroundTaximeterWorker.Companion.isActualTaximeterRun())
			return;

		BackgroundTaximeterWorker.Companion.setTaxilive(Application.isBuildType(BuildTypes.LiveTaxi));
		BackgroundTaximeterWorker.Companion.setSTaximeter(isRent ? new RentTaximeter(tariff) : new Taximeter2(tariff, BackgroundTaximeterWorker.Companion.getSOrderId()));
		DateTime date_time = DateTime.now();
		BackgroundTaximeterWorker.Companion.getSTaximeter().setStartTime(date_time);
		BackgroundTaximeterWorker.Companion.setSTaximeterTimer(new TaximeterTimer(date_time));
		BackgroundTaximeterWorker.Companion.getSTaximeterWorkAnalyzer().reset();

        if(LocationService.me() != null)
            LocationService.me().resetMonitoringTime();

		startTaximeterWorker();
	}

	/**
	 * Java binds && before ||, so this returns when an automatic start names the order already
	 * held, or when state is already 1 whatever the arguments; e.g. a manual restart of order 7
	 * while stopped (state 2) goes on.
	 */
	public synchronized static void Start(boolean isManualStart, int orderId) {

		// state 1: taximeter is running
		if(!isManualStart && orderId == BackgroundTaximeterWorker.Companion.getSOrderId() || BackgroundTaximeterWorker.Companion.getSTaximeterState() == 1)
			return;

		// The route is replaced before the tariff arrives, so the previous run's route is dropped
		// even if this start later fails.
		BackgroundTaximeterWorker.Companion.setSRouteInfo(new RouteInfo());

		BackgroundTaximeterWorker.Companion.setSIsManualStart(isManualStart);
		BackgroundTaximeterWorker.Companion.setSOrderId(orderId);

		if(isManualStart)
			MediaHelper.GetInstance().playHiByeMessage(true);

		// The hash stays 0 when OrderManager does not know the order, and 0 is then passed to
		// TariffCache unchanged.
		int tariffHash = 0;
		MobileOrderInfo o = OrderManager.getInstance().getOrderById(orderId);
		if(o != null)
			tariffHash = o.GetTariffHashCode();

		int finalHash = tariffHash;

		// A manual start with no order (id -1 or below) sends the driver status first. The tariff
		// is requested only after that call reports back, and its success flag is ignored.
		if(IsManualStart() && BackgroundTaximeterWorker.Companion.getSOrderId() <= -1) {
			ClientStatus status = BackgroundTaximeterWorker.Companion.getSTaximeterState() == 1 ? ClientStatus.Busy : ClientStatus.Free;
			SeDiDriverClient.Instance.SetDriverStatusFromUser(SeDiDriverClient.Instance, status, (success) -> {
				receivesTariff(finalHash, isManualStart);
			});
		}
		else
			receivesTariff(finalHash, isManualStart);
	}

	/**
	 * Sets the run flag that Create and the retry path check, so a Reset during any callback below
	 * stops the chain.
	 */
	private static void receivesTariff(int hash, boolean isManualStart) {
		BackgroundTaximeterWorker.Companion.setActualTaximeterRun(true);
		TariffCache.GetTariff(hash, BackgroundTaximeterWorker.Companion.getSIsManualStart(), (error, d) -> {
			if(error != null) {
				// A manual start gives up on the first error and shows it; an automatic start
				// journals the error and retries.
				if(isManualStart) {
					Reset();
					ToastHelper.showLong(error.getMessage());
				}
				else {
					ErrorJournal.getInstance().addException("TaximeterService2.receivesTariff()", error);
					if(!BackgroundTaximeterWorker.Companion.isActualTaximeterRun())
						return;
					// With the counter starting at 0, failures at counts 0 to 3 each trigger a
					// retry, so the fifth consecutive failure (count 4) shows the error and
					// resets.
					if(BackgroundTaximeterWorker.Companion.getSGetTariffAttemptsCount() <= 3) {
						BackgroundTaximeterWorker.Companion.setSGetTariffAttemptsCount(BackgroundTaximeterWorker.Companion.getSGetTariffAttemptsCount() + 1);
						receivesTariff(hash, isManualStart);
					}
					else {
						ToastHelper.showLong(error.getMessage());
						Reset();
					}
				}
				return;
			}

			// Success clears the counter, so a later run gets its full set of retries.
			BackgroundTaximeterWorker.Companion.setSGetTariffAttemptsCount(0);
			TariffWrapper wrapper = new TariffWrapper(d.Tariff2, d.SpecialServices, d.Discount);
			boolean rent = d.Rent;
			// Tariffs with geozones have their districts loaded before the taximeter is built; a
			// failed district request is only shown as a toast, and Create still runs.
			if(wrapper.getGeozoneIds().length > 0) {
				ServerProxy.GetInstance().GetDistrictsByIds(wrapper.getGeozoneIds(), (e, l) -> {
					if(l != null)
						DistrictHelper.FillDistricts(l);
					else
						ToastHelper.showLong("error GetDistrictsByIds");

					Create(wrapper, rent);
				});
			}
			else
				Create(wrapper, rent);
		});
	}

	public static int getOrderId() {
		return BackgroundTaximeterWorker.Companion.getSOrderId();
	}

	public static ClientStatus getCurrentStatus() {
		return BackgroundTaximeterWorker.Companion.getCurrentStatus();
	}

	public static void setCurrentStatus(ClientStatus status, int orderId) {
		BackgroundTaximeterWorker.Companion.setCurrentStatus(status);
	}
	/**
	 * State becomes 1 here, before the job is queued. Cancelling by tag before enqueueing leaves
	 * only the new request; in the reverse order the new request would be cancelled too.
	 */
	private static void startTaximeterWorker() {
		TaximeterService2.setTaximeterState(1);
		mPeriodicWorkRequest = new OneTimeWorkRequest.Builder(BackgroundTaximeterWorker.class)
				.addTag(KEY_TAG_TAXIMETER_WORKER)
				.build();

		WorkManager.getInstance().cancelAllWorkByTag(KEY_TAG_TAXIMETER_WORKER);

		// enqueue the work.
		WorkManager.getInstance().enqueue(mPeriodicWorkRequest);
	}

	/**
	 * Only a manual run without an order sends a status. Reset calls this before clearing the
	 * order id and state, so the check and the Busy/Free choice see the values of the run being
	 * reset.
	 */
	private static void SetStatusWhenTaximeterStart(IOnSuccessListener<Boolean> listener) {
		if(IsManualStart() && BackgroundTaximeterWorker.Companion.getSOrderId() <= -1) {
			ClientStatus status = BackgroundTaximeterWorker.Companion.getSTaximeterState() == 1 ? ClientStatus.Busy : ClientStatus.Free;
			SeDiDriverClient.Instance.SetDriverStatusFromUser(SeDiDriverClient.Instance, status, listener);
		}

	}

	/**
	 * The farewell sound plays only for runs started manually. The completion is called
	 * synchronously, with null, after the stop.
	 */
	public static void Stop(IAction completion) {

		if(BackgroundTaximeterWorker.Companion.getSIsManualStart())
			MediaHelper.GetInstance().playHiByeMessage(false);

		Stop();

		if(completion != null)
			completion.action(null);
	}

	/**
	 * Stops the run but keeps the taximeter, order id and route, so IsWorked stays true and
	 * GetCost, GetTravelDetails and the final diagnostics still read the finished trip. Distance
	 * is rounded before listeners are told the cost changed.
	 */
	private static void Stop() {
		if(BackgroundTaximeterWorker.Companion.getSTaximeter() != null)
			BackgroundTaximeterWorker.Companion.getSTaximeter().SetRoundDistance();

		TaximeterService2.setTaximeterState(2);
		TaximeterService2.setManualWaiting(false);

		TaximeterService2.invokeOnTaximeterCostChanged();

		SeDiDriverClient.isShowTaximeterResetQuery = false;

        if(BackgroundTaximeterWorker.Companion.getSTaximeterTimer() != null)
		    BackgroundTaximeterWorker.Companion.getSTaximeterTimer().cancel();

		// cancel work request
		WorkManager.getInstance().cancelAllWorkByTag(KEY_TAG_TAXIMETER_WORKER);

		BackgroundTaximeterWorker.Companion.setSGetTariffAttemptsCount(0);

		// Relies on the retained taximeter; if it were nulled first, the check would return at
		// once.
		checkTaximeterProblem();
	}

	/**
	 * Clears the run flag first so pending tariff callbacks and retries stop. It then drops all
	 * run data and returns state to 0, after which getSpecialServices yields null and the cost
	 * getters yield 0.
	 */
	public static void Reset() {
		BackgroundTaximeterWorker.Companion.setActualTaximeterRun(false);
		if(BackgroundTaximeterWorker.Companion.getSTaximeterTimer() != null)
			BackgroundTaximeterWorker.Companion.getSTaximeterTimer().cancel();

		SetStatusWhenTaximeterStart(null);

		BackgroundTaximeterWorker.Companion.setSTaximeter(null);
		BackgroundTaximeterWorker.Companion.setSOrderId(-1);
		BackgroundTaximeterWorker.Companion.setSRouteInfo(null);
		BackgroundTaximeterWorker.Companion.setCurrentStatus(null);
		BackgroundTaximeterWorker.Companion.setSGetTariffAttemptsCount(0);

		TaximeterService2.setTaximeterState(0);
		invokeOnTaximeterCostChanged();

		TaximeterService2.setWaitingEventWorking(false);
		SeDiDriverClient.isShowTaximeterResetQuery = false;

		WorkManager.getInstance().cancelAllWorkByTag(KEY_TAG_TAXIMETER_WORKER);
	}

	/**
	 * Duplicates are ignored, so a listener added twice is notified once and is removed by a
	 * single removeListener call.
	 */
	public static void addListener(TaximeterChangesListener listener){
		if(!BackgroundTaximeterWorker.Companion.getSTaximeterChangesListeners().contains(listener))
			BackgroundTaximeterWorker.Companion.getSTaximeterChangesListeners().add(listener);
	}

	/**
	 * True from Create or Load until Reset, including after Stop; isWorkingNow adds the state-1
	 * check to exclude a stopped run.
	 */
	public static boolean IsWorked() {
		return BackgroundTaximeterWorker.Companion.getSTaximeter() != null;
	}
	public static boolean isWorkingNow() {
		return IsWorked() && BackgroundTaximeterWorker.Companion.getSTaximeterState() == 1;
	}

	public static double GetCost() {
		if(BackgroundTaximeterWorker.Companion.getSTaximeter() == null)
			return 0;
		else
			return BackgroundTaximeterWorker.Companion.getSTaximeter().GetRoundedTotalCost();
	}

	public static double GetRoundedCostByTariff(double tariff) {
		if(BackgroundTaximeterWorker.Companion.getSTaximeter() == null)
			return 0;
		else
			return BackgroundTaximeterWorker.Companion.getSTaximeter().GetRoundedCostByTarrif(tariff);
	}

	/**
	 * Each detail becomes one line, and trim drops the final newline, e.g. details "A" and "B"
	 * give "A\nB". With no taximeter the result is an empty string.
	 */
	public static String GetTravelDetails(Context context) {
		if(BackgroundTaximeterWorker.Companion.getSTaximeter() == null)
			return "";

		String travelInfo = "";
		for(String s : BackgroundTaximeterWorker.Companion.getSTaximeter().GetTravelDetails(context, BackgroundTaximeterWorker.Companion.getSRouteInfo()))
			travelInfo += s + "\n";
		return travelInfo.trim();
	}

	/**
	 * Writes the run while a taximeter exists and either an order is current or state is 1;
	 * otherwise it deletes the file so Load finds nothing. Failures are journaled and shown with
	 * code 110, not thrown.
	 */
	synchronized public static void Save() {
		try {
			int orderId = OrderManager.getInstance().getCurrentOrderId();
			if(BackgroundTaximeterWorker.Companion.getSTaximeter() != null && (orderId != -1 || BackgroundTaximeterWorker.Companion.getSTaximeterState() == 1)) {
				TaximeterData data = new TaximeterData();
				data.Districts = DistrictHelper.GetAllDistricts();
				data.RouteInfos = BackgroundTaximeterWorker.Companion.getSRouteInfo();
				// Stores OrderManager's current order, not the taximeter's own order id. Load
				// restores only when the current order matches this value, e.g. -1 on both sides
				// when there is no order.
				data.OrderId = orderId;
				data.Rent = BackgroundTaximeterWorker.Companion.getSTaximeter() instanceof RentTaximeter;
				// The timer's running clock is stored so Load can rebuild the timer from the saved
				// moment. A missing timer throws here, and the catch handles it.
				data.TimerTime = BackgroundTaximeterWorker.Companion.getSTaximeterTimer().getTime().getMillis();
				data.LastStatus = getCurrentStatus();
				data.WaitingEventWorking = isWaitingEventWorking();
				data.TeximeterData = BackgroundTaximeterWorker.Companion.getSTaximeter().getSerialize();
				SaveObjectHelper.SyncSave(data, "TaximeterData2.bf");
			}
			else {
				LogUtil.log(LogUtil.INFO, "Delete file!");
				SaveObjectHelper.Delete("TaximeterData2.bf");
			}
		}
		catch(Exception e) {
			ErrorJournal.getInstance().addException("TaximeterService2.Save()", e);
			ToastHelper.showError(110, e);
		}
	}

	/**
	 * Restores a saved run only for the order that is current now. On a mismatch or a missing file
	 * nothing changes, and any exception is only logged.
	 */
	public static void Load() {
		try {
			TaximeterData data = (TaximeterData)SaveObjectHelper.Load("TaximeterData2.bf", TaximeterData.class);
			if(data == null) {
				LogUtil.log(LogUtil.ERROR, "Taximeter data is NULL");
			}
			else if(OrderManager.getInstance().getCurrentOrderId() == data.OrderId) {
				TaximeterService2.setTaximeterState(1);
				TaximeterService2.setWaitingEventWorking(data.WaitingEventWorking);
				if(data.Districts != null)
					DistrictHelper.FillDistricts(data.Districts);

				BackgroundTaximeterWorker.Companion.setSTaximeter(data.Rent ? new RentTaximeter(data.TeximeterData) : new Taximeter2(data.TeximeterData));
				BackgroundTaximeterWorker.Companion.setSOrderId(data.OrderId);
				BackgroundTaximeterWorker.Companion.setSTaximeterTimer(new TaximeterTimer(new DateTime(data.TimerTime)));
				BackgroundTaximeterWorker.Companion.setCurrentStatus(data.LastStatus);
				BackgroundTaximeterWorker.Companion.setSRouteInfo(data.RouteInfos);
				// If a restored taximeter has no valid last point, it continues from the route's
				// last point, so the next distance step starts where the saved route ended.
				if(BackgroundTaximeterWorker.Companion.getSRouteInfo() != null && !BackgroundTaximeterWorker.Companion.getSTaximeter().isValidLastPoint())
					BackgroundTaximeterWorker.Companion.getSTaximeter().setLastPoint(BackgroundTaximeterWorker.Companion.getSRouteInfo().getLastPoint());

				// Queues the background job again and sets state 1 again, then asks the client to
				// refresh the driver state.
				startTaximeterWorker();

				SeDiDriverClient.Instance.updateDriverState();
			}
		}
		catch(Exception e) {
			LogUtil.log(e);
		}
	}

	public static boolean IsManualStart() {
		return BackgroundTaximeterWorker.Companion.getSIsManualStart();
	}

	public static int GetTaximeterState() {
		return BackgroundTaximeterWorker.Companion.getSTaximeterState();
	}

	private static void setTaximeterState(int state) {
		BackgroundTaximeterWorker.Companion.setSTaximeterState(state);
	}

	/**
	 * These elapsed figures come from the route, while the taximeter-prefixed getters below come
	 * from the taximeter itself; checkTaximeterProblem compares the two sets.
	 */
	public static double getTotalMinutes() {
		return BackgroundTaximeterWorker.Companion.getSTaximeter() == null ? 0.0 : BackgroundTaximeterWorker.Companion.getSRouteInfo().getElapsedMinutes();
	}

	public static long getTotalMillis() {
		return BackgroundTaximeterWorker.Companion.getSTaximeter() == null ? 0L : BackgroundTaximeterWorker.Companion.getSRouteInfo().getElapsedMillis();
	}

	public static Double getTotalDistance() {
		if(BackgroundTaximeterWorker.Companion.getSTaximeter() == null)
			return 0.0;
		return BackgroundTaximeterWorker.Companion.getSRouteInfo().getElapsedDistance();
	}

	public static Double getTaximeterTotalDistance() {
		if(BackgroundTaximeterWorker.Companion.getSTaximeter() == null)
			return 0.0;
		return BackgroundTaximeterWorker.Companion.getSTaximeter().GetTotalDistance();
	}

	public static Double getTaximeterTotalMinutes() {
		if(BackgroundTaximeterWorker.Companion.getSTaximeter() == null)
			return 0.0;
		return BackgroundTaximeterWorker.Companion.getSTaximeter().GetTotalMinutes();
	}

	/**
	 * Turning manual waiting off also resets the worker's wait point; turning it on leaves the
	 * point as it is.
	 */
	public static void setManualWaiting(boolean isManualWaiting) {
		BackgroundTaximeterWorker.Companion.setSIsManualWait(isManualWaiting);
		if(!isManualWaiting)
			BackgroundTaximeterWorker.Companion.resetWaitPoint();
	}

	public static boolean getIsManualWaiting() {
		return BackgroundTaximeterWorker.Companion.getSIsManualWait();
	}

	public static boolean getIsWaiting() {
		return BackgroundTaximeterWorker.Companion.getSIsWaiting();
	}

	public static void setForcedStartTaximeter(boolean isForcedStart) {
		BackgroundTaximeterWorker.Companion.setSForcedTaximeter(isForcedStart);
	}
	public static boolean isForcedTaximeter() {
		return BackgroundTaximeterWorker.Companion.getSForcedTaximeter();
	}

	public static boolean isWaitingEventWorking() {
		return BackgroundTaximeterWorker.Companion.getSWaitingEventWorking();
	}

	public static void setWaitingEventWorking(boolean workingNow) {
		BackgroundTaximeterWorker.Companion.setSWaitingEventWorking(workingNow);
	}

	public static DateTime getStartTime() {
		return BackgroundTaximeterWorker.Companion.getSTaximeter() == null ? null : BackgroundTaximeterWorker.Companion.getSTaximeter().getStartTime();
	}

	public static void addAdvancePayment(double sum) {
		if(BackgroundTaximeterWorker.Companion.getSTaximeter() == null)
			return;
		BackgroundTaximeterWorker.Companion.getSTaximeter().AddAdvancePayment(sum);
	}

	/**
	 * Gives the amount left after advances, e.g. lastSum 500 with advances of 100 and 150 gives
	 * 250. With no taximeter the advance sum is 0.
	 */
	public static double getDifferenceLastSum(double lastSum) {
		return lastSum - getAdvancePaymentSum();
	}

	public static double getAdvancePaymentSum() {
		return BackgroundTaximeterWorker.Companion.getSTaximeter() == null ? 0.0 : BackgroundTaximeterWorker.Companion.getSTaximeter().GetAdvancePayments().Sum(Double::doubleValue);
	}

	public static void removeListener(TaximeterChangesListener listener) {
		if(BackgroundTaximeterWorker.Companion.getSTaximeterChangesListeners().contains(listener))
			BackgroundTaximeterWorker.Companion.getSTaximeterChangesListeners().remove(listener);
	}

	/**
	 * setSpecialServices clears and refills whatever list this returns, then signals a cost
	 * change. Returns null with no taximeter or in state 0.
	 */
	public static QueryList<MobileSpecialService> getSpecialServices() {
		return BackgroundTaximeterWorker.Companion.getSTaximeter() != null && BackgroundTaximeterWorker.Companion.getSTaximeterState() != 0
				? BackgroundTaximeterWorker.Companion.getSTaximeter().getTariffWrapper().getSpecialServices()
				: null;
	}

	/**
	 * Acts only while running (state 1) and for the order held. Only entries with Checked set are
	 * kept, e.g. three services with one checked leave one.
	 */
	public static void setSpecialServices(int orderId, MobileSpecialService[] specialServices) {
		if(isWorkingNow() && specialServices != null)
			if(getOrderId() == orderId) {
				QueryList<MobileSpecialService> list = getSpecialServices();
				if(list != null) {
					list.clear();

					for(MobileSpecialService service : specialServices) {
						if(service.Checked)
							list.add(service);
					}

					invokeOnTaximeterCostChanged();
				}
			}
	}

	/**
	 * The listener set is read when the posted block runs on the main thread, so a listener added
	 * before then is also notified.
	 */
	public static void invokeOnTaximeterCostChanged() {
		AsyncAction.runInMainThread(() -> {
			Iterator iterator = BackgroundTaximeterWorker.Companion.getSTaximeterChangesListeners().iterator();
			while(iterator.hasNext()) {
				TaximeterChangesListener l = (TaximeterChangesListener)iterator.next();
				l.OnTaximeterCostChanged();
			}

		});
	}

	public static void invokeOnTaximeterTimeChanged() {
		AsyncAction.runInMainThread(() -> {
			Iterator iterator = BackgroundTaximeterWorker.Companion.getSTaximeterChangesListeners().iterator();
			while(iterator.hasNext()) {
				TaximeterChangesListener l = (TaximeterChangesListener) iterator.next();
				l.OnTaximeterTimeChanged();
			}

		});
	}

	/**
	 * Diagnostics only: compares route totals with the taximeter's own totals. It logs, along with
	 * the analyzer counters, when both route values are zero, or when the route has time and
	 * distance but the taximeter recorded neither.
	 */
	private static void checkTaximeterProblem() {
		if(!IsWorked())
			return;

		double totalMinutes = getTotalMinutes();
		Double totalDistance = getTotalDistance();
		Double taximeterTotalDistance = getTaximeterTotalDistance();
		Double taximeterTotalMinutes = getTaximeterTotalMinutes();

		String analyzeInfo = BackgroundTaximeterWorker.Companion.getSTaximeterWorkAnalyzer().getAnalyzeInfo();

		if(totalMinutes <= 0 && totalDistance <= 0) {
			LogUtil.log(LogUtil.ERROR, "The general time and distance of a trip is equal to zero. AnalyzeInfo: "+analyzeInfo);
			return;
		}

		if(totalMinutes > 0 && taximeterTotalMinutes <= 0 && totalDistance > 0 && taximeterTotalDistance <= 0) {
			LogUtil.log(LogUtil.ERROR, "The time and distance of a trip is equal to zero, " +
					"when general values not zero. AnalyzeInfo: "+analyzeInfo);
		}
	}
}
