/*
 * Lists unread announcements as cards, each with a title chosen by the sender contact's id, the
 * text, the date and a confirm button. Pressing confirm sends a read status for the message to the
 * server in a background job with progress shown. On success the message is marked read on its
 * contact, removed from the list and the view refreshed; when the list becomes empty the caller's
 * action runs. A send error or failed job leaves the card in place and shows an alert.
 */
package sedi.android.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import ru.taxioptimal.driver.R;

import sedi.android.async.IAction;
import sedi.android.async.MyAsyncTask.AsyncJob;
import sedi.android.messaging.MessageInfo;
import sedi.android.messaging.MessageStatus;
import sedi.android.net.ServerConnection;
import sedi.android.ui.AlertMessage;
import sedi.android.ui.ThemeSelector;
import sedi.android.utils.linq.QueryList;
import sedi.configuration.Prefs;
import sedi.driverclient.SeDiDriverClient;

public class AdsAdapter extends ArrayAdapter {

    /**
     * Read once when the adapter is built, so a night mode change only affects adapters created
     * afterwards.
     */
    private boolean IS_NIGHT_MODE = Prefs.getBool("NIGHT_MODE");

    private Context mContext;
    private final IAction mActionEmptyAdapter;
    /**
     * The list given to the superclass; getCount reads its size and updateState removes from it.
     */
    private QueryList<MessageInfo> mMessageInfos;


    public AdsAdapter(Context context, QueryList<MessageInfo> ads, IAction actionEmptyAdapter) {
        super(context, R.layout.item_ads_message, ads);
        mContext = context;
        mActionEmptyAdapter = actionEmptyAdapter;
        mMessageInfos = ads;
    }

    @Override
    public int getCount() {
        // Counting from mMessageInfos makes a row removed in updateState disappear after
        // notifyDataSetChanged.
        return this.mMessageInfos.size();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        MessageInfo messageInfo = mMessageInfos.get(i);

        // Each call inflates a new card; the recycled view is ignored.
        View root = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_ads_message, viewGroup, false);
        Holder holder = new Holder(root);

        StringBuilder title = new StringBuilder();
        int currentId = messageInfo.getContact().GetId();

        // Ids -5, -2 and -3 pick the claim, announcement and important announcement titles; any
        // other id gets the plain announcement title.
        switch (currentId) {
            case -5:
                title.append(mContext.getResources().getString(R.string.claim));
                break;

            case -2:
                title.append(mContext.getResources().getString(R.string.announcement));
                break;

            case -3:
                title.append(mContext.getResources().getString(R.string.important_announcement));
                break;

            default:
                title.append(mContext.getResources().getString(R.string.announcement));
                break;

        }

        holder.tvTitle.setText(title.toString());
        holder.tvMessage.setText(messageInfo.GetMessageText());
        holder.tvDateTime.setText(messageInfo.GetMessageDate().toString("dd.MM.yyyy HH:mm"));

        // The listener captures this row's message, so confirm acts on the item this card shows.
        holder.btnConfirm.setOnClickListener(v -> {
            sendConfirmStatus(messageInfo);
        });

        return root;
    }

    private void sendConfirmStatus(MessageInfo messageInfo) {
        // Without a connection the click does nothing: no progress, no request and no alert.
        final ServerConnection sc = SeDiDriverClient.Instance.getConnection();
        if (sc == null)
            return;

        new AsyncJob.Builder<Boolean>()
                .withProgress(mContext, null)
                .doWork(() -> {
                    // Send errors are caught here and turned into false rather than thrown out of
                    // the job. A false result leaves the item in the list and shows an alert.
                    try {
                        // The message id is sent as a string together with the name of the Read
                        // status.
                        sc.sendDataMessageStatus(String.valueOf(messageInfo.GetMessageId()), MessageStatus.Read.name());
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                })
                .onSuccess(res -> {
                    if (res) {
                        updateState(messageInfo);
                    } else {
                        AlertMessage.show(mContext, mContext.getString(R.string.not_succeeded_confirm_reading));
                    }
                })
                .onFailure(exception -> {
                    // A failed job shows the same alert as a false result.
                    AlertMessage.show(mContext, mContext.getString(R.string.not_succeeded_confirm_reading));
                })
                .buildAndExecute();
    }

    /**
     * Runs only after the server accepted the read status.
     */
    private void updateState(MessageInfo messageInfo) {
        messageInfo.getContact().markAdsAsRead(messageInfo.GetMessageId());

        // Removing and notifying drop the card; once none remain, the empty action is called with
        // null, or skipped when no action was given.
        mMessageInfos.remove(messageInfo);
        notifyDataSetChanged();
        if (mMessageInfos.isEmpty())
            if (mActionEmptyAdapter != null)
                mActionEmptyAdapter.action(null);
    }

    /**
     * Looks up the card's views and applies theme sizes and colours once per inflated card; the
     * card background follows IS_NIGHT_MODE.
     */
    public class Holder {

        CardView cvView;
        TextView tvTitle, tvMessage, tvDateTime;
        Button btnConfirm;

        public Holder (View view) {
            cvView = view.findViewById(R.id.cvView);
            cvView.setCardBackgroundColor(IS_NIGHT_MODE ? Color.parseColor("#424242") : Color.parseColor("#EEEEEE"));

            tvTitle = view.findViewById(R.id.tvTitle);
            tvTitle.setTextSize(ThemeSelector.getTextSize());

            tvMessage = view.findViewById(R.id.tvMessage);
            tvMessage.setTextColor(ThemeSelector.getTextColor());
            tvMessage.setTextSize(ThemeSelector.getTextSize());

            tvDateTime = view.findViewById(R.id.tvDateTime);
            tvDateTime.setTextColor(ThemeSelector.getTextColor());
            // The date uses a text size two below the theme size, e.g. 14 becomes 12.
            tvDateTime.setTextSize(ThemeSelector.getTextSize() - 2);

            btnConfirm = view.findViewById(R.id.btnConfirm);
            btnConfirm.setTextSize(ThemeSelector.getButtonTextSize());
        }
    }
}
