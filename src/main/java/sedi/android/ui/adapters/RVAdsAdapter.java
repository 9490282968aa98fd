/*
 * Shows each MessageInfo of the given list in an item_ads_message card with a confirm button. A
 * click calls sendConfirmStatus, which sends the Read status in an AsyncJob while showing
 * progress. On success, updateState marks the message read on its contact, removes it from the
 * list and notifies the RecyclerView. On failure, an alert is shown. The list passed in is the one
 * being changed, so the caller's list shrinks as messages are confirmed.
 */
package sedi.android.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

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

/**
 * RecyclerView form of AdsAdapter: broadcast messages, each with a confirm button. A confirmed
 * message is reported as Read to the server, marked read on its contact and dropped from the list;
 * the action runs once the list is empty.
 */
public class RVAdsAdapter extends RecyclerView.Adapter<RVAdsAdapter.Holder> {

    /**
     * Night mode is read once per adapter, so a later change needs a new adapter.
     */
    private final boolean IS_NIGHT_MODE = Prefs.getBool("NIGHT_MODE");

    /**
     * The caller's list itself, kept by reference; removals in updateState change it.
     */
    private final QueryList<MessageInfo> mMessageInfos;
    /**
     * May be null, in which case an empty list triggers nothing.
     */
    private final IAction<Object> mActionEmptyAdapter;

    public RVAdsAdapter(QueryList<MessageInfo> ads, IAction<Object> actionEmptyAdapter) {
        mMessageInfos = ads;
        mActionEmptyAdapter = actionEmptyAdapter;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ads_message, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        holder.attach(mMessageInfos.get(position));
    }

    @Override
    public int getItemCount() {
        return mMessageInfos.size();
    }

    /**
     * The context is the clicked card's context, used both for the progress indicator and for the
     * failure alert.
     */
    private void sendConfirmStatus(Context context, MessageInfo messageInfo) {
        final ServerConnection sc = SeDiDriverClient.Instance.getConnection();
        // Without a connection the click does nothing, as in AdsAdapter.
        if (sc == null)
            return;

        new AsyncJob.Builder<Boolean>()
                .withProgress(context, null)
                .doWork(() -> {
                    // A failed send is printed and rethrown wrapped in a RuntimeException, so this
                    // work never returns false; it returns true only after the send comes back
                    // normally.
                    try {
                        sc.sendDataMessageStatus(String.valueOf(messageInfo.GetMessageId()), MessageStatus.Read.name());
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw new RuntimeException(e);
                    }
                })
                .onSuccess(res -> {
                    if (res)
                        updateState(messageInfo);
                })
                .onFailure(exception -> AlertMessage.show(context, context.getString(R.string.not_succeeded_confirm_reading)))
                .buildAndExecute();
    }

    private void updateState(MessageInfo messageInfo) {
        messageInfo.getContact().markAdsAsRead(messageInfo.GetMessageId());

        // The index is looked up when the confirmation arrives, not taken from the click, because
        // earlier removals may have shifted the rows. A result of -1 means the message has already
        // left the list, for example after a second confirm of the same card, and nothing more is
        // done.
        int position = mMessageInfos.indexOf(messageInfo);
        if (position < 0)
            return;
        mMessageInfos.remove(position);
        // Only this row is removed in the RecyclerView, and the rows after it move up one place,
        // matching the list's own shift.
        notifyItemRemoved(position);
        if (mMessageInfos.isEmpty() && mActionEmptyAdapter != null)
            mActionEmptyAdapter.action(null);
    }

    /**
     * An inner class, so each holder reads the adapter's IS_NIGHT_MODE.
     */
    class Holder extends RecyclerView.ViewHolder {
        final TextView tvTitle, tvMessage, tvDateTime;
        final Button btnConfirm;

        Holder(View view) {
            super(view);
            CardView cvView = view.findViewById(R.id.cvView);
            // Styling depends only on the theme, not the message, so it is applied once when the
            // holder is created; attach only fills in content.
            cvView.setCardBackgroundColor(IS_NIGHT_MODE ? Color.parseColor("#424242") : Color.parseColor("#EEEEEE"));

            tvTitle = view.findViewById(R.id.tvTitle);
            tvTitle.setTextSize(ThemeSelector.getTextSize());

            tvMessage = view.findViewById(R.id.tvMessage);
            tvMessage.setTextColor(ThemeSelector.getTextColor());
            tvMessage.setTextSize(ThemeSelector.getTextSize());

            tvDateTime = view.findViewById(R.id.tvDateTime);
            tvDateTime.setTextColor(ThemeSelector.getTextColor());
            // The date is drawn two units smaller than the theme's text size.
            tvDateTime.setTextSize(ThemeSelector.getTextSize() - 2);

            btnConfirm = view.findViewById(R.id.btnConfirm);
            btnConfirm.setTextSize(ThemeSelector.getButtonTextSize());
        }

        void attach(MessageInfo messageInfo) {
            Context context = itemView.getContext();
            // -5 is a claim, -3 an important announcement, any other contact a plain one.
            int title;
            switch (messageInfo.getContact().GetId()) {
                case -5:
                    title = R.string.claim;
                    break;
                case -3:
                    title = R.string.important_announcement;
                    break;
                default:
                    title = R.string.announcement;
                    break;
            }
            tvTitle.setText(title);
            tvMessage.setText(messageInfo.GetMessageText());
            tvDateTime.setText(messageInfo.GetMessageDate().toString("dd.MM.yyyy HH:mm"));
            // The listener is replaced on every bind, so a recycled holder always confirms the
            // message it currently shows.
            btnConfirm.setOnClickListener(v -> sendConfirmStatus(context, messageInfo));
        }
    }
}
