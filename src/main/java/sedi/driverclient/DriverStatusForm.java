/*
 * Shows a dialog listing the statuses a driver may switch to from the current one, then applies
 * the chosen one. initComponent builds the choices from the client's current status, the driver's
 * settings and, for the failure option, the distance to the order's first route point. A tap runs
 * changeStatus through AsyncAction and closes the dialog. changeStatus sends each choice to the
 * order status update, alarm cancel, order completion or plain driver status change, and the last
 * of these broadcasts UPDATE_STATUS_ACTION.
 */
package sedi.driverclient;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.widget.ListView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import ru.taxioptimal.driver.R;

import sedi.android.Application;
import sedi.android.async.AsyncAction;
import sedi.android.consts.ClientStatus;
import sedi.android.geo_location.LocationService;
import sedi.android.gps.MobileLocation;
import sedi.android.net.transfer_object.MobileOrderInfo;
import sedi.android.objects.Driver;
import sedi.android.orders.OrderManager;
import sedi.android.taximeter.v2.TaximeterService2;
import sedi.android.timer_tasks.ExecutingOrder;
import sedi.android.ui.ChoiceDialog;
import sedi.android.ui.MessageBox;
import sedi.android.ui.StatusInfo;
import sedi.android.ui.StatusItemDataAdapter;
import sedi.android.ui.ThemeSelector;
import sedi.android.ui.ToastHelper;
import sedi.android.ui.UserChoiseListener;
import sedi.android.utils.GeoTools;
import sedi.android.utils.Units;

public class DriverStatusForm extends ChoiceDialog 
{
	/**
	 * Local broadcast action sent when a plain driver status change from this dialog reports back,
	 * whether or not it succeeded.
	 */
	public static final String UPDATE_STATUS_ACTION = "UPDATE_STATUS_ACTION";

	private final Context mContext;
	private Resources mResource;

	/**
	 * Read once at construction; when true, a free driver is not offered Busy.
	 */
	private boolean isForbidBusyStatus;

	public DriverStatusForm(Context ctx)
	{
		super(ctx,  R.style.NoTitleDialog);
				
		setDialogView(R.layout.driverstatesform);
		mContext = ctx;
		mResource = ctx.getResources();
		isForbidBusyStatus = Driver.me().isForbidBusyStatus();

		initComponent();
	}

	private void initComponent()
	{
		List<StatusInfo> statuses = new ArrayList<>();

		final ClientStatus currentStatus = SeDiDriverClient.Instance.getDriverStatus();

		// Only the label depends on the driver type: evacuator drivers get the StatusWork text and
		// others get StatusBoarding, but the target status is Work either way.
		int workTextId;
		if (Driver.me().isEvacuatorType()){
			workTextId = R.string.StatusWork;
		}
		else {
			workTextId = R.string.StatusBoarding;
		}

		// Each case lists only the next steps from the current status. For example, InWay offers
		// waiting, work and, if allowed, failure, while WaitNextOrder offers only completion. A
		// status with no case adds nothing here.
		switch (currentStatus)
		{
			case Busy:
				statuses.add(new StatusInfo(ClientStatus.Free,mResource.getString(R.string.StatusFree), R.drawable.driverstatusfree));
				
				break;
			case InWay:
			case NearCustomer:
				statuses.add(new StatusInfo(ClientStatus.DriverWaitCustomer, mResource.getString(R.string.StatusWaitingCustomer), R.drawable.driverstatuswaiting));
				statuses.add(new StatusInfo(ClientStatus.Work, mResource.getString(workTextId), R.drawable.driverstatusworking));
				if(isEnableDoNoClient()) {
					statuses.add(new StatusInfo(ClientStatus.DoneNoClient, mResource.getString(R.string.StatusFailure), R.drawable.status));
				}
				break;
			case DriverWaitCustomer:
				statuses.add(new StatusInfo(ClientStatus.Work, mResource.getString(workTextId), R.drawable.driverstatusworking));
				if(isEnableDoNoClient()) {
					statuses.add(new StatusInfo(ClientStatus.DoneNoClient, mResource.getString(R.string.StatusFailure), R.drawable.status));
				}
				break;
			case Work:
				statuses.add(new StatusInfo(ClientStatus.WaitNextOrder, mResource.getString(R.string.StatusWaitingNextOrder), R.drawable.driverstatusworking));
				statuses.add(new StatusInfo(ClientStatus.CompleteOrder, mResource.getString(R.string.CompleteOrder), R.drawable.driverstatusfree));
				
				break;
			case WaitNextOrder:
				statuses.add(new StatusInfo(ClientStatus.CompleteOrder, mResource.getString(R.string.CompleteOrder), R.drawable.driverstatusfree));
				break;
			case Free:
				if(!isForbidBusyStatus) {
					statuses.add(new StatusInfo(ClientStatus.Busy, mResource.getString(R.string.StatusBusy), R.drawable.driverstatusbusy));
				}
				break;
			case Alarm:
				statuses.add(new StatusInfo(ClientStatus.CancelAlarm, mResource.getString(R.string.StatusAlarmExit), R.drawable.driverstatusalarm));
				break;
			default:
				break;
		}
		
			
		// Alarm is added to every list except while already in Alarm, where the cancel option
		// takes its place.
		if(currentStatus != ClientStatus.Alarm) {
			statuses.add(new StatusInfo(ClientStatus.Alarm, mResource.getString(R.string.StatusAlarm),R.drawable.driverstatusalarm));
		}	
		
		listView = (ListView)findViewById(R.id.StatesListView);
		ThemeSelector.StatusBG(listView, SeDiDriverClient.Instance.NightMode());
		StatusItemDataAdapter adapter=new StatusItemDataAdapter(getContext(),R.layout.statuslistitem, statuses);
		listView.setAdapter(adapter);
		// changeStatus runs inside AsyncAction.run, and close() is called right after that call
		// rather than from inside the action.
		listView.setOnItemClickListener((parent, view, position, id) ->
		{
			AsyncAction.run(() ->
			{
				StatusInfo info = (StatusInfo) listView.getItemAtPosition(position);
				if(info != null){
					changeStatus(info);
				}

				return null;
			});
			close();
		});
	}

	/**
	 * Any exception here is caught and shown as error 163 instead of reaching the caller.
	 */
	private void changeStatus(StatusInfo info)
	{
		try
		{
			ClientStatus status = info.getStatus();

			int orderId = OrderManager.getInstance().getCurrentOrderId();
			// Going free without an order while the taximeter is still running resets it
			if(status == ClientStatus.Free && orderId == -1 && TaximeterService2.GetTaximeterState() == 2)
			{
				// changeStatus is called from the AsyncAction, and a toast must be shown on the UI
				// thread, so the notice is posted through runOnUiThread before the reset.
				SeDiDriverClient.Instance.runOnUiThread(new Runnable() 
				{
	            	public void run() 
	            	{                	                	
	            		int duration = Toast.LENGTH_LONG;

	            		Toast toast = Toast.makeText(SeDiDriverClient.Instance, SeDiDriverClient.Instance.getResources().getString(R.string.taximeter_was_reset), duration);
	            		toast.show();
	            	}
	            });

				TaximeterService2.Reset();
			}
			
			if(status == ClientStatus.CancelAlarm)
			{
				SeDiDriverClient.Instance.CancelAlarm();
				return;
			}
			
			// Order progress statuses go straight to SetOrderStatus. Before a switch to Work,
			// manual waiting on the taximeter and any running wait on the executing order are
			// turned off first.
			if(status == ClientStatus.NearCustomer || status == ClientStatus.DriverWaitCustomer || status == ClientStatus.Work)
			{
				if(status == ClientStatus.Work && TaximeterService2.getIsManualWaiting())
				{
					TaximeterService2.setManualWaiting(false);
				}
				
				if(status == ClientStatus.Work && ExecutingOrder.Instance != null)
				{
					if(ExecutingOrder.Instance.IsWaitingRunning())
					{
						ExecutingOrder.Instance.StopWaiting();
					}
				}
				
				SeDiDriverClient.Instance.SetOrderStatus(status, true);
			}
			else
			{
				// Failure asks for Yes/No confirmation. Only OK sets DoneNoClient, and cancel
				// leaves the status unchanged.
				if(status == ClientStatus.DoneNoClient)
				{
					MessageBox.show(Application.getInstance().getString(R.string.StatusFailure), null, new UserChoiseListener()
					{			
						@Override
						public void OnOkClick() 
						{
							SeDiDriverClient.Instance.SetOrderStatus(ClientStatus.DoneNoClient, true);
							super.OnOkClick();
						}
						@Override
						public void onCancelClick() 
						{					
							super.onCancelClick();
						}
					}, true, new int[]{R.string.Yes, R.string.No});
				}				
				else if(status == ClientStatus.CompleteOrder)				
				{
					SeDiDriverClient.Instance.preCompleteOrder(mContext);
				}
				else
				{
					// The remaining choices (Free, Busy, Alarm, WaitNextOrder) take the user
					// status path, whose callback ignores the success flag and always broadcasts.
					SeDiDriverClient.Instance.SetDriverStatusFromUser(mContext, status, isSuccess ->
						LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(UPDATE_STATUS_ACTION)));
				}
			}			
		}
		catch(Exception e)
		{
			ToastHelper.showError(163, e);
		}
	}

	// "Done, no client" is offered only near the pickup point, unless the driver is exempt from the distance check
	private boolean isEnableDoNoClient()
	{
		// With no current order, or a route with no points, the option stays off, and the same
		// happens with an invalid location fix when the distance check applies. For example, a fix
		// 250 m from the first route point enables it, while one 301 m away does not.
		MobileOrderInfo orderInfo = OrderManager.getInstance().getCurrentOrder();
		if(orderInfo == null) return false;

		boolean isEnable = false;
		if(orderInfo.GetRoute().length < 1)
		{
			isEnable = false;
		}
		else if(Driver.me().isNotCheckDoneNoClientDistance())
		{
			isEnable = true;
		}
		else
		{
			MobileLocation currentLocation = LocationService.me().getLocation();

			if(!currentLocation.isValidLocation()) return false;

			double distance = GeoTools.calculateDistance(orderInfo.GetRoute()[0], currentLocation.getLatLong(), Units.Meters);
			if (distance <= 300)
			{
				isEnable = true;
			}
		}

		return isEnable;
	}
}
