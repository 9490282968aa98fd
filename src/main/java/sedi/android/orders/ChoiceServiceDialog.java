/*
 * Shows an order's special services as a multi-choice list and tracks which ones the user toggles.
 * On OK it sends the checked service names to the server in a background job. Only after the
 * server accepts does it either adjust the order cost or edit the taximeter's active service list.
 * The OK handler is installed once the dialog is shown, so the dialog stays open until the send
 * succeeds.
 */
package sedi.android.orders;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import ru.taxioptimal.driver.R;

import sedi.android.async.IAction;
import sedi.android.async.MyAsyncTask.AsyncJob;
import sedi.android.net.remote_command.ServerProxy;
import sedi.android.net.transfer_object.MobileOrderInfo;
import sedi.android.taximeter.MobileSpecialService;
import sedi.android.taximeter.v2.TaximeterService2;
import sedi.android.ui.AlertMessage;
import sedi.android.utils.linq.IWhere;
import sedi.android.utils.linq.QueryList;

public class ChoiceServiceDialog extends AlertDialog.Builder
{
    private MobileOrderInfo mOrderInfo;
    /**
     * The taximeter's active services, edited in place when the taximeter is running; may be null.
     */
    private QueryList<MobileSpecialService> mActiveServices;
    /**
     * Services toggled an odd number of times since the dialog opened, since a second toggle
     * removes the entry again.
     */
    private QueryList<MobileSpecialService> mChangedServices = new QueryList<>();
    /**
     * The order's own service objects; toggles write Checked straight onto them.
     */
    private MobileSpecialService[] mAvailableServices;

    /**
     * Called with null after a successful send; may be null.
     */
    private final IAction mSuccessListener;

    public ChoiceServiceDialog(
            Context context,
            MobileOrderInfo orderInfo,
            QueryList<MobileSpecialService> activeServices,
            IAction successListener)
    {
        super(context);
        mOrderInfo = orderInfo;
        mActiveServices = activeServices;
        mAvailableServices = orderInfo.getSpecialServices();
        mSuccessListener = successListener;

        // Must run after mAvailableServices is assigned, because it sizes the item arrays from it.
        prepareItems();

        // Placeholder only; create() attaches the real OK handler.
        setPositiveButton(R.string.Ok, null);
        setNegativeButton(R.string.Cancel, null);
    }

    private void sentDataOnSever(DialogInterface dialog)
    {
        new AsyncJob.Builder<>()
                .withProgress(getContext(), R.string.recalculate_cost)
                .doWork(() ->
                {
                    String[] serviceNames = getCheckedServiceNames();
                    ServerProxy.GetInstance().SetSelectedSpecialServices(serviceNames);

                    return true;
                })
                .onSuccess((res) ->
                {
                    // Local cost and service changes are applied only after the server call has
                    // returned.
                    updateCost();

                    if (mSuccessListener != null)
                        mSuccessListener.action(null);

                    // The only place the dialog is dismissed, so a failed send leaves it open with
                    // an alert.
                    dialog.dismiss();
                })
                .onFailure((e) -> AlertMessage.show(getContext(), e.getMessage()))
                .buildAndExecute();
    }

    private void updateCost()
    {
        // The order of changes matters to the cost. On a base of 100, adding 50 and then 10% gives
        // 165, while 10% and then 50 gives 160.
        mChangedServices = mChangedServices.OrderBy(e -> e.IsPercentage);

        for (MobileSpecialService service : mChangedServices)
        {
            // Checked for each change: a running taximeter gets its service list edited, and the
            // order cost is left alone.
            boolean taximeterIsWorked = TaximeterService2.IsWorked();
            if (taximeterIsWorked)
                updateTaximeterData(service);
            else
                updateOrderCost(service);
        }

        mOrderInfo.setSpecialServices(mAvailableServices);
    }

    private void prepareItems()
    {
        // дополнительные услуги
        String[] items = new String[mAvailableServices.length];
        boolean[] checkedItems = new boolean[mAvailableServices.length];

        // Items are built in array order, so the listener's which index maps straight back to
        // mAvailableServices.
        for (int i = 0; i < mAvailableServices.length; i++)
        {
            MobileSpecialService service = mAvailableServices[i];

            items[i] = service.Name;
            checkedItems[i] = service.Checked;
        }

        setMultiChoiceItems(items, checkedItems, (dialog, which, isChecked) ->
        {
            MobileSpecialService changedService = mAvailableServices[which];
            changedService.Checked = isChecked;

            // Entries are matched by Name, ignoring case.
            MobileSpecialService service = mChangedServices.FirstOrDefault(e -> e.Name.equalsIgnoreCase(changedService.Name));
            if (service == null)
                mChangedServices.add(changedService);
            else
                mChangedServices.remove(changedService);
        });
    }

    private void updateOrderCost(MobileSpecialService changedService)
    {
        // The cost is truncated to int before adjusting, so any fractional part is dropped.
        int cost = (int) mOrderInfo.getCost();

        // A flat service adds Value when checked and subtracts it when unchecked, for example 300
        // becomes 350 or 250 with Value 50.
        if (!changedService.IsPercentage)
            cost += (changedService.Checked) ? +changedService.Value : changedService.Value * -1;
        else
        {
            // Value 10 gives a factor of 1.1, so checking turns 300 into 330 and unchecking
            // divides by 1.1 again.
            double percentage = changedService.Value / 100.0 + 1;
            cost = (changedService.Checked) ?
                    (int) (cost * percentage) :
                    (int) (cost / percentage);
        }

        mOrderInfo.setCost(cost);
    }

    private void updateTaximeterData(MobileSpecialService changedService)
    {
        MobileSpecialService service = null;
        // With an empty list the search is skipped, so a checked service is still added.
        if (mActiveServices != null && !mActiveServices.isEmpty())
        {
            service = mActiveServices.FirstOrDefault(e -> e.Name.equalsIgnoreCase(changedService.Name));
        }

        if (changedService.Checked)
        {
            if (mActiveServices != null && service == null)
            {
                mActiveServices.add(changedService);
            }
        }

        if (changedService.Checked == false)
        {
            if (mActiveServices != null && service != null)
            {
                // Removes the entry found by name, which may be a different object from
                // changedService.
                mActiveServices.remove(service);
            }
        }
    }

    @Override
    public AlertDialog create()
    {
        AlertDialog dialog = super.create();
        // The button exists only once the dialog is shown, so it is wired in the show listener.
        dialog.setOnShowListener(l ->
        {
            Button positionButton = ((AlertDialog) l).getButton(AlertDialog.BUTTON_POSITIVE);
            // Replacing the click listener bypasses AlertDialog's automatic dismiss on the
            // positive button.
            positionButton.setOnClickListener(v -> sentDataOnSever(dialog));
        });

        return dialog;
    }

    private String[] getCheckedServiceNames()
    {
        // A null or empty service array yields an empty array.
        if (mAvailableServices == null || mAvailableServices.length < 1)
            return new String[0];

        QueryList<String> selectedServices = new QueryList<>();

        for (MobileSpecialService service : mAvailableServices)
        {
            if (service.Checked)
                selectedServices.add(service.ServiceName);
        }

        for (MobileSpecialService service : mChangedServices)
        {
            // Toggled services are the same objects as in mAvailableServices, so checked ones are
            // usually already collected; the check stops them being listed twice.
            boolean serviceNameIsContains = selectedServices.Contains((IWhere<String>) sn -> sn.equalsIgnoreCase(service.ServiceName));
            boolean needAdd = service.Checked && !serviceNameIsContains;

            if (needAdd)
                selectedServices.add(service.ServiceName);
        }

        String[] servicesArray = new String[selectedServices.size()];
        servicesArray = selectedServices.toArray(servicesArray);

        return servicesArray;
    }
}
