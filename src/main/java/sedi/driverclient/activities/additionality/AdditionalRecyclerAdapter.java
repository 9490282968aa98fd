/*
 * Shows the menu entries as rows, each with a circular icon and a name, and opens an entry's link
 * in the in-app browser when its name is tapped. Names, links and icons are held in three lists
 * that onBindViewHolder reads at the same position, so the lists must be equally long and in
 * matching order.
 */
package sedi.driverclient.activities.additionality;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

import ru.taxioptimal.driver.R;

import sedi.android.Application;
import sedi.driverclient.SeDiDriverClient;
import sedi.driverclient.activities.browser_activity.BrowserActivity;

public class AdditionalRecyclerAdapter extends RecyclerView.Adapter<AdditionalRecyclerAdapter.AdditionalityHolder> {

    private List<String> mIconsList = new ArrayList<>();
    private List<String> mLinksList = new ArrayList<>();
    private List<String> mStringList = new ArrayList<>();


    @Override
    public AdditionalityHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_addidional_element, parent, false);
        return new AdditionalityHolder(view);
    }

    @Override
    public void onBindViewHolder(AdditionalityHolder holder, int position) {
        holder.bind(mStringList.get(position), mLinksList.get(position), mIconsList.get(position));
    }

    @Override
    public int getItemCount() {
        // The row count follows the names list alone, so a shorter links or icons list would fail
        // in onBindViewHolder.
        return mStringList.size();
    }

    /**
     * this method is used to setup the items to the adapter
     * @param icons List items
     * @param links List items
     * @param names List items
     */
    public void setItems(ArrayList<String> icons, ArrayList<String> links, ArrayList<String> names) {
        // Appends to the current items rather than replacing them.
        mIconsList.addAll(icons);
        mLinksList.addAll(links);
        mStringList.addAll(names);
        notifyDataSetChanged();
    }

    class AdditionalityHolder extends RecyclerView.ViewHolder {

        private TextView additionalItem;
        private ImageView additionalIcon;

        public AdditionalityHolder(View itemView) {
            super(itemView);
            additionalItem =  itemView.findViewById(R.id.tv_additional_item);
            additionalIcon =  itemView.findViewById(R.id.iv_additional_item);
        }

        /**
         * Icons are loaded by Glide through the application context with a circular crop, so the
         * load follows the application's lifecycle rather than an activity's.
         */
        public void bind(String string, String link, String icon) {
            additionalItem.setText(string);
            Glide.with(SeDiDriverClient.Instance.getApplicationContext())
                    .load(icon)
                    .apply(RequestOptions.circleCropTransform())
                    .into(additionalIcon);
            // Only the text view reacts to taps; the icon does not.
            additionalItem.setOnClickListener(v -> {
                Context context = Application.getInstance();
                Intent intent;
                intent = (BrowserActivity.getIntent(context, link));
                // The intent is started from the application context rather than an activity, and
                // Android allows that only with FLAG_ACTIVITY_NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            });
        }
    }
}
