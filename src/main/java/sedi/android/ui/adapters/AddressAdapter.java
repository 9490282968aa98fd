/*
 * Shows a route as address rows, each with a numbered map-point icon, the theme's text size and
 * colour, and a voice button that plays a recorded address for the order. The constructor takes
 * the addresses and the voice file types that exist. getView builds each row and uses those types
 * to show or hide the voice button.
 */
package sedi.android.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Arrays;

import ru.taxioptimal.driver.R;

import sedi.android.consts.VoiceFileType;
import sedi.android.save_data_helpers.VoiceFilesHelper;
import sedi.android.ui.ThemeSelector;
import sedi.android.utils.linq.QueryList;

public class AddressAdapter extends ArrayAdapter<String> {
    /**
     * Row view references; getView fills a fresh holder on every call and never stores it on the
     * view.
     */
    static class ViewHolder {
        TextView tvAddress;
        ImageView ivIcon;
        ImageButton ibIconVoice;
    }

    private static final int LAYOUT = R.layout.item_address;

    private Context mContext;
    private QueryList<String> mAddreses;
    private int mOrderId;
    private VoiceFileType[] mVoiceFiles;

    public AddressAdapter(Context context, QueryList<String> addreses, int orderId, VoiceFileType[] voicesFileTypesList) {
        super(context, R.layout.item_address, addreses);
        mContext = context;
        mAddreses = addreses;
        mOrderId = orderId;
        // A null type array becomes empty, so the contains checks in getView need no null guard.
        if (voicesFileTypesList == null)
            voicesFileTypesList = new VoiceFileType[0];
        mVoiceFiles = voicesFileTypesList;

        // The list passed in is changed in place: with exactly one address, the by_instruction
        // text is appended as a second row, which then takes position 1 and its destination
        // settings.
        if (addreses.size() == 1)
            mAddreses.add(context.getString(R.string.by_instruction));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder = new ViewHolder();

        final String address = mAddreses.get(position);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call; convertView is not reused.
        View v = inflater.inflate(R.layout.item_address, parent, false);
        holder.tvAddress = (TextView) v.findViewById(R.id.tvAddress);
        holder.ivIcon = (ImageView) v.findViewById(R.id.ivIcon);
        holder.ibIconVoice = (ImageButton) v.findViewById(R.id.ibIconVoice);
        // Position 0 plays the order address file and every other position the destination file;
        // the button itself is handed to the player.
        holder.ibIconVoice.setOnClickListener(v1 -> VoiceFilesHelper.PlayOrderVoiceFile(mContext, mOrderId,
                position == 0 ? VoiceFileType.OrderAddress : VoiceFileType.DestinationAddress, holder.ibIconVoice)
        );


        // Icons are numbered from 1, so position 0 looks up ic_map_point_1.
        holder.ivIcon.setImageDrawable(getIcon(position + 1));
        holder.tvAddress.setText(address);
        holder.tvAddress.setTextSize(ThemeSelector.getTextSize());
        holder.tvAddress.setTextColor(ThemeSelector.getTextColor());
        if (position == 0) {
            holder.tvAddress.setTypeface(null, Typeface.BOLD);
            holder.ibIconVoice.setVisibility(Arrays.asList(mVoiceFiles).contains(VoiceFileType.OrderAddress) ? View.VISIBLE : View.GONE);
        }
        // Rows after position 1 keep the voice button visibility set by the layout.
        if (position == 1) {
            holder.ibIconVoice.setVisibility(!Arrays.asList(mVoiceFiles).contains(VoiceFileType.DestinationAddress) ? View.GONE : View.VISIBLE
            );
        }
        return v;
    }

    private Drawable getIcon(int pointTypeIndex) {
        // getIdentifier returns 0 when no drawable has that name, which yields a null icon.
        int drawId = mContext.getResources().getIdentifier("ic_map_point_" + pointTypeIndex, "drawable", mContext.getPackageName());
        return drawId > 0 ? ContextCompat.getDrawable(mContext, drawId) : null;
    }
}
