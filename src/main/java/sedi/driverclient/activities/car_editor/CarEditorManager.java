/*
 * Keeps the driver's car list in one QueryList and changes it only after the server answers.
 * Loading replaces the list, adding appends the created car, and removing drops entries with the
 * given id. Each of these changes runs the listener passed to the constructor. getCars returns the
 * live list, so the adapter sees every change. Failures are shown as alerts and leave the list as
 * it was.
 */
package sedi.driverclient.activities.car_editor;

import android.content.Context;

import java.util.Arrays;

import ru.taxioptimal.driver.R;

import sedi.android.async.IAction;
import sedi.android.async.MyAsyncTask.AsyncJob;
import sedi.android.http_server_client.HttpServerManager;
import sedi.android.net.transfer_object.ShortCarProfileInfo;
import sedi.android.ui.AlertMessage;
import sedi.android.ui.ToastHelper;
import sedi.android.utils.linq.QueryList;

/**
 * The driver's cars as the web API keeps them. Holds one list for the whole editing session
 * (CarEditorAdapter shows this same list) and calls the change listener after every change made
 * through the server.
 */
public class CarEditorManager {
    /**
     * The list is mutated in place and never replaced, so the reference handed out by getCars
     * stays valid.
     */
    private final QueryList<ShortCarProfileInfo> mCars = new QueryList<>();
    private final Runnable mOnCarsChanged;

    public CarEditorManager(Runnable onCarsChanged) {
        mOnCarsChanged = onCarsChanged;
    }

    public QueryList<ShortCarProfileInfo> getCars() {
        return mCars;
    }

    /**
     * Replaces the list with the cars the server has now.
     */
    public void loadCars(Context context) {
        new AsyncJob.Builder<ShortCarProfileInfo[]>()
                .withProgress(context, R.string.Load)
                .doWork(() -> HttpServerManager.GetInstance().getCars())
                .onSuccess(cars -> {
                    // The list is cleared first, so a null answer leaves it empty rather than
                    // keeping the old cars.
                    mCars.clear();
                    if (cars != null)
                        mCars.addAll(Arrays.asList(cars));
                    mOnCarsChanged.run();
                })
                .onFailure(ex -> AlertMessage.show(context, ex.getMessage()))
                .buildAndExecute();
    }

    /**
     * Registers a new car under carNumber and hands the created car to onAdded.
     */
    public void addCar(Context context, String carNumber, IAction<ShortCarProfileInfo> onAdded) {
        new AsyncJob.Builder<ShortCarProfileInfo>()
                .withProgress(context, null)
                .doWork(() -> HttpServerManager.GetInstance().addCar(carNumber))
                .onSuccess(car -> {
                    if (car == null) {
                        AlertMessage.show(context, context.getString(R.string.msg_EmptyServerResponse));
                        return;
                    }
                    // The new car is appended at the end of the list as the server returned it.
                    mCars.add(car);
                    mOnCarsChanged.run();
                    // The listener runs before onAdded, so the list is refreshed before the caller
                    // moves on to editing.
                    onAdded.action(car);
                })
                .onFailure(ex -> AlertMessage.show(context, ex.getMessage()))
                .buildAndExecute();
    }

    /**
     * Deletes a car on the server and, once the deletion is confirmed, removes it from the list.
     */
    public void removeCar(Context context, int carId) {
        new AsyncJob.Builder<Boolean>()
                .withProgress(context, null)
                .doWork(() -> HttpServerManager.GetInstance().deleteCar(carId))
                .onSuccess(removed -> {
                    // A null or false answer means nothing was removed. The list stays as it is,
                    // and no listener or toast fires.
                    if (!Boolean.TRUE.equals(removed))
                        return;
                    // Every entry with this id is dropped. An id not in the list still triggers
                    // the refresh and the toast.
                    mCars.RemoveAll(car -> car.getId() == carId);
                    mOnCarsChanged.run();
                    ToastHelper.showShort(context.getString(R.string.car_removed));
                })
                .onFailure(ex -> AlertMessage.show(context, ex.getMessage()))
                .buildAndExecute();
    }
}
