/*
 * Binds charter contract items to rows of a key/value layout, one item per row. Each row shows the
 * item name and a value: null becomes the localized unknown text, true/false in any case become
 * localized Yes/No, and anything else is shown as is. Theme text and background colors are applied
 * on every bind.
 */
package sedi.driverclient.activities.charterContractActivity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ru.taxioptimal.driver.R;

import sedi.android.net.transfer_object.MobileCharterContractItem;
import sedi.android.ui.ThemeSelector;
import sedi.android.utils.LogUtil;
import sedi.android.utils.linq.QueryList;

public class CharterContractAdapter extends ArrayAdapter<MobileCharterContractItem>
{
    private final Context m_context;
    private final QueryList<MobileCharterContractItem> m_charterContracts;

    public CharterContractAdapter(Context context, MobileCharterContractItem[] orderParams)
    {
        super(context, R.layout.item_key_value, orderParams);
        m_context = context;
        // getView reads items from this wrapper of the same array rather than through the
        // ArrayAdapter's own storage.
        m_charterContracts = new QueryList<>(orderParams);
    }

    static class ViewHolder
    {
        public TextView tvKey;
        public TextView tvValue;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final MobileCharterContractItem item = m_charterContracts.get(position);

        ViewHolder holder;
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) m_context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_key_value, parent, false);

            holder = new ViewHolder();
            holder.tvKey = convertView.findViewById(R.id.tvKey);
            holder.tvValue = convertView.findViewById(R.id.tvValue);

            // The tag holds the holder at index 0 and the item shown at creation at index 1;
            // recycled rows read back only index 0.
            convertView.setTag(new Object[]{holder, item});
        } else
            holder = (ViewHolder) ((Object[]) convertView.getTag())[0];

        // Any exception while binding is logged, and the row is returned as far as it got.
        try
        {
            holder.tvKey.setText(item.Name);
            holder.tvKey.setTextColor(ThemeSelector.getTextColor());

            String value = item.Value;
            // Example: Value "TRUE" shows the Yes string, "no" is shown unchanged, and null shows
            // the unknown string.
            if (value == null) value = getContext().getString(R.string.unknown);
            else if (value.equalsIgnoreCase("true")) value = getContext().getString(R.string.Yes);
            else if (value.equalsIgnoreCase("false")) value = getContext().getString(R.string.No);

            holder.tvValue.setText(value);

            convertView.setBackgroundColor(ThemeSelector.getBackgroundColor());
        } catch (Exception e)
        {
            LogUtil.log(e);
        }

        return convertView;
    }
}
