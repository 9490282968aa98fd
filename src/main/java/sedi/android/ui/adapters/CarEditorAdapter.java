/*
 * Shows the cars from a CarEditorManager in a RecyclerView, each with its number and buttons to
 * edit or remove it. The adapter keeps a flag telling whether two cars share a number, ignoring
 * case. While the flag is set, every row shows the car id before the number so the entries can be
 * told apart. Edit opens CarEditorActivity for the car, and remove asks for confirmation before
 * the manager removes it by id.
 */
package sedi.android.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import ru.taxioptimal.driver.R;

import sedi.android.net.transfer_object.ShortCarProfileInfo;
import sedi.android.utils.linq.QueryList;
import sedi.driverclient.activities.car_editor.CarEditorActivity;
import sedi.driverclient.activities.car_editor.CarEditorManager;

public class CarEditorAdapter extends RecyclerView.Adapter<CarEditorAdapter.Holder> {

    public static final int LAYOUT = R.layout.item_car_editor;

    private final QueryList<ShortCarProfileInfo> mCars;
    private final CarEditorManager mEditorManager;
    /**
     * Recomputed in the constructor and on each full data change; rows read it in Holder.update.
     */
    private boolean mHasDublicate;

    public CarEditorAdapter(CarEditorManager carEditorManager) {
        // onChanged is called for notifyDataSetChanged, not for item range notifications, so the
        // flag refreshes only on full data set changes.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                mHasDublicate = hasDublicate();
            }
        });
        this.mCars = carEditorManager.getCars();
        mEditorManager = carEditorManager;
        mHasDublicate = hasDublicate();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(LAYOUT, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.update(mCars.get(position), mEditorManager);
    }

    @Override
    public int getItemCount() {
        return mCars.size();
    }

    /**
     * Compares every car with all others: a pair counts when the numbers match ignoring case and
     * the ids differ, e.g. A123BC with id 1 and a123bc with id 2 gives true, while the same id
     * listed twice does not.
     */
    public boolean hasDublicate() {
        // A null list means no duplicates; the observer is registered before mCars is assigned.
        if (mCars == null)
            return false;

        for (ShortCarProfileInfo info: mCars) {
            List<ShortCarProfileInfo> doubles =  mCars.Where(i -> i.getCarNumber().equalsIgnoreCase(info.getCarNumber()) && i.getId() != info.getId());
            if (doubles.size() > 0)
                return true;
        }

        return false;
    }

    protected class Holder extends RecyclerView.ViewHolder {

        @BindView(R.id.tvCarNumber) TextView tvCarNumber;
        @BindView(R.id.btnEdit) Button btnEdit;
        @BindView(R.id.btnRemove) Button btnRemove;

        private final Context mContext;
        private final Unbinder mUnbinder;

        public Holder(View view) {
            super(view);
            mContext = view.getContext();
            mUnbinder = ButterKnife.bind(this, view);
        }

        public void update(ShortCarProfileInfo carInfo, CarEditorManager carEditorManager) {
            String carNumber = carInfo.getCarNumber();
            // With duplicates the text becomes the id, a dash and the number, e.g. 7 - A123BC.
            if (mHasDublicate)
                carNumber = carInfo.getId() + " - " + carInfo.getCarNumber();
            tvCarNumber.setText(carNumber);

            btnEdit.setOnClickListener(view -> startEditorFragment(carInfo));
            btnRemove.setOnClickListener(view -> showRemoveConfirmationDialog(carEditorManager, carInfo));
        }

        private void startEditorFragment(ShortCarProfileInfo info) {
            final Intent intent = CarEditorActivity.getIntent(mContext, info);
            mContext.startActivity(intent);
        }

        @Override
        protected void finalize() throws Throwable {
            mUnbinder.unbind();
            super.finalize();
        }

        private void showRemoveConfirmationDialog(final CarEditorManager carEditorManager, ShortCarProfileInfo info) {
            // The confirmation's Yes passes the context and car id to removeCar; No only closes
            // the dialog.
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.remove_car_question_message)
                    .setPositiveButton(R.string.Yes, (dialog, which) -> carEditorManager.removeCar(mContext, info.getId()))
                    .setNegativeButton(R.string.No, null)
                    .create().show();
        }
    }
}
