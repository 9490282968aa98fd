/*
 * An ArrayAdapter that draws StatusInfo rows. getView reuses convertView or inflates the layout
 * into a new LinearLayout wrapper, fills the statusImage and statusCaption views from the item,
 * and applies the day or night theme to the row. Any exception while binding is shown through
 * ToastHelper with code 123, and the row is still returned.
 */
package sedi.android.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import ru.taxioptimal.driver.R;

import sedi.driverclient.SeDiDriverClient;

public class StatusItemDataAdapter extends ArrayAdapter<StatusInfo> {

    /**
     * The row layout id; it is also passed to super, but getView is overridden and inflates it
     * itself.
     */
    private int viewResourceId;

    public StatusItemDataAdapter(Context context, int textViewResourceId, List<StatusInfo> items) {
        super(context, textViewResourceId, items);
        viewResourceId = textViewResourceId;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout view;
        // New rows are the layout inflated into a fresh LinearLayout wrapper, so the wrapper is
        // the row; a reused convertView is cast to LinearLayout on the assumption that it came
        // from this branch.
        if (convertView == null) {
            view = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater li;
            li = (LayoutInflater) getContext().getSystemService(inflater);
             li.inflate(viewResourceId, view, true);
        } else {
            view = (LinearLayout) convertView;
        }

        try {
            ImageView statusImage = view.findViewById(R.id.statusImage);
            TextView statusText = view.findViewById(R.id.statusCaption);
            StatusInfo status = getItem(position);
            // A null item returns the row without binding or theming.
            if (status == null)
                return view;

            if (statusImage != null) {
                // An image id of -1 clears the image, so a recycled row does not keep the previous
                // item's picture.
                if (status.getStatusImage() == -1)
                    statusImage.setImageDrawable(null);
                else
                    statusImage.setImageResource(status.getStatusImage());
            }

            if (statusText != null)
                statusText.setText(status.getStatusText());

            // The theme is applied on every bind, so reused rows follow the current night mode
            // setting.
            ThemeSelector.StatusListId(view,
                    SeDiDriverClient.Instance.NightMode());
        } catch (Exception ex) {
            ToastHelper.showError(123, ex);
        }
        return view;
    }
}
