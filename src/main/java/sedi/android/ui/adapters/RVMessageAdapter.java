/*
 * Shows a list of chat messages in a RecyclerView, kept as a QueryList that the adapter holds by
 * reference. onCreateViewHolder inflates the message item layout and builds a Holder, which binds
 * its views through ButterKnife and applies text sizes from ThemeSelector. onBindViewHolder passes
 * the message at a position to Holder.attach. attach classifies the message as geo, audio or claim
 * and sets the texts, the action button, the link, the bubble margins and the background from that
 * classification. sortMessages reorders the same shared list, newest first, and does not notify
 * the adapter itself.
 */
package sedi.android.ui.adapters;

import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import java.util.Collections;

import ru.taxioptimal.driver.R;

import sedi.android.consts.DriverMessageType;
import sedi.android.messaging.MessageInfo;
import sedi.android.objects.Driver;
import sedi.android.save_data_helpers.VoiceFilesHelper;
import sedi.android.ui.ThemeSelector;
import sedi.android.utils.linq.QueryList;
import sedi.driverclient.SeDiDriverClient;
import sedi.driverclient.activities.browser_activity.BrowserActivity;

public class RVMessageAdapter extends RecyclerView.Adapter<RVMessageAdapter.Holder> {

    /**
     * Holds the bound views of one message row plus its Unbinder and root view. It registers the
     * row for a context menu through SeDiDriverClient.Instance.
     */
    class Holder extends RecyclerView.ViewHolder {
        private final Unbinder mUnbinder;
        private final View mView;

        @BindView(R.id.llBackground)
        LinearLayout llBackground;

        @BindView(R.id.tvContactName)
        TextView tvContactName;

        @BindView(R.id.tvDate)
        TextView tvDate;

        @BindView(R.id.tvText)
        TextView tvText;

        @BindView(R.id.btnAction)
        ImageButton btnAction;

        @BindView(R.id.tvLink)
        TextView tvLink;

        public Holder(View itemView) {
            super(itemView);
            this.mView = itemView;
            // Binding has to happen before updateViewsColor, because that method dereferences the
            // bound fields and they are null until bind returns.
            mUnbinder = ButterKnife.bind(this, itemView);
            updateViewsColor();
            SeDiDriverClient.Instance.registerForContextMenu(itemView);
        }

        /**
         * Sets the text sizes from the theme. The body text uses the full theme size. The name and
         * link sizes are reduced by 5 once the theme size reaches 20, so 22 becomes 17 while 18
         * stays 18.
         */
        private void updateViewsColor() {
            // LinkMovementMethod makes links inside the HTML body text clickable and not just
            // styled.
            tvText.setMovementMethod(LinkMovementMethod.getInstance());

            int textSize = ThemeSelector.getTextSize();
            if (textSize >= 20) {
                textSize -= 5;
            }
            tvContactName.setTextSize(textSize);

            tvText.setTextSize(ThemeSelector.getTextSize());
            tvContactName.setTextSize(textSize);
            tvLink.setTextSize(textSize);
        }

        /**
         * Called for every bind, including holders that are being reused. Every view state and
         * both click listeners are therefore set again here, so nothing carries over from the
         * previous message.
         */
        public void attach(final MessageInfo message) {
            tvContactName.setText(message.getContact().GetName());

            tvContactName.setVisibility(message.IsIncoming() ? View.VISIBLE : View.GONE);

            final boolean isAudio = message.getDriverMessageType() == DriverMessageType.AudioChat;

            // Geo detection is a case-insensitive check for a leading "geo:" in the text. A null
            // text counts as not geo.
            final boolean isGeo = message.GetMessageText() != null && message.GetMessageText().toLowerCase().startsWith("geo:");

            // A row counts as a claim when the contact id is -5 or when the text contains the
            // "Претензия #" marker. This flag only controls whether tvLink is visible.
            boolean isClaim = message.getContact().GetId() == -5;

            if (message.GetMessageText() != null && message.GetMessageText().contains("Претензия #")) {
                isClaim = true;
            }
            // Geo takes precedence over audio. A geo message shows the format string filled with
            // the text after the 4-character prefix, so "geo:1;2" supplies "1;2". An audio message
            // shows a fixed label instead of its Base64 payload. Any other message shows its raw
            // text. All three pass through Html.fromHtml.
            tvText.setText(Html.fromHtml(isGeo ? itemView.getContext().getString(R.string.GeoPointMessageFormat, message.GetMessageText().substring(4)) : isAudio ? "Аудиосообщение" : message.GetMessageText()));

            // The pattern shows day.month.year followed by 24-hour hours:minutes.
            tvDate.setText(message.GetMessageDate().toString("dd.MM.yyyy HH:mm"));

            btnAction.setVisibility(isGeo || isAudio ? View.VISIBLE : View.GONE);

            if (isAudio) {
                btnAction.setImageResource(R.drawable.ic_play);
            }
            // The listener is replaced on every attach, so a recycled row always acts on its
            // current message through the captured final values.
            btnAction.setOnClickListener(v -> {
                if (isGeo) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The text is lowercased, then commas become dots, then semicolons become
                    // commas. "GEO:1,5;2,5" becomes "geo:1.5,2.5". With the two replacements
                    // swapped, the new commas would turn into dots as well.
                    String geoData = message.GetMessageText().toLowerCase().replace(",", ".").replace(";", ",");
                    intent.setData(Uri.parse(geoData));
                    // The intent is started only if some activity can handle it. Otherwise
                    // startActivity would throw ActivityNotFoundException.
                    if (intent.resolveActivity(itemView.getContext().getPackageManager()) != null) {
                        itemView.getContext().startActivity(intent);
                    }
                }
                if (isAudio) {
                    // Acts as a toggle based on VoiceFilesHelper's playback state rather than on
                    // this message. If any voice message is playing, pressing the button stops it.
                    // Otherwise the Base64 text is decoded to bytes and played, with the button
                    // passed along.
                    if (VoiceFilesHelper.IsVoicePlaying()) {
                        VoiceFilesHelper.StopAudioMessage();
                        btnAction.setImageResource(R.drawable.ic_play);
                    } else {
                        byte[] rawAudio = Base64.decode(message.GetMessageText(), Base64.NO_WRAP);
                        VoiceFilesHelper.PlayAudioMessage(message.GetMessageId(), rawAudio, btnAction);
                    }
                }
            });

            tvLink.setOnClickListener(v ->
            {
                String text = message.GetMessageText();
                // The claim id is taken from the text. With "ID#", the id is everything after it,
                // so "x ID#42" gives "42". Without it, the index moves past the 11-character
                // "Претензия #" marker and the id runs up to the next ";", so "Претензия #7;..."
                // gives "7". With no ";", indexOf returns -1 and the id stays empty.
                int index = text.indexOf("ID#");
                String claimid = "";
                if (index >= 0) {
                    claimid = text.substring(index + 3);
                } else {
                    index = text.indexOf("Претензия #");
                    if (index >= 0) {
                        index += 11;
                        int index2 = text.indexOf(";", index);
                        if (index2 > 0) {
                            claimid = text.substring(index, index2);
                        }
                    }
                }

                // The browser opens only when an id was found. CLAIM_URL is filled with the API
                // channel, the claim id and the driver's license.
                if (!claimid.isEmpty()) {
                    itemView.getContext().startActivity(BrowserActivity.getIntent(itemView.getContext(), String.format(CLAIM_URL, Driver.me().getApiChanel(), claimid, Driver.me().getLicense())));
                }
            });

            tvLink.setVisibility(isClaim ? View.VISIBLE : View.GONE);

            // Margins are in pixels. Incoming bubbles get 50 on the right and outgoing bubbles 50
            // on the left, so the two sides are offset.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(message.IsIncoming() ? 0 : 50, 0, message.IsIncoming() ? 50 : 0, 0);
            llBackground.setLayoutParams(params);

            int bgResorce = message.IsIncoming() ? R.drawable.chat_element_other : R.drawable.chat_element_my;
            llBackground.setBackgroundResource(bgResorce);

            // The message is stored as the row's tag so it can be read back from the view with
            // getTag. The row is then registered for the context menu again.
            mView.setTag(message);
            SeDiDriverClient.Instance.registerForContextMenu(mView);
        }

        /**
         * Clears the bound fields only when the garbage collector finalizes the holder, so the
         * time this happens is not fixed.
         */
        @Override
        protected void finalize() throws Throwable {
            mUnbinder.unbind();
            super.finalize();
        }

    }

    private static final int LAYOUT_RES = R.layout.messagelistitem;

    /**
     * The three %s slots take, in order, the API channel as the base, the claim id and the user
     * key taken from the driver's license.
     */
    private final String CLAIM_URL = "%s/m/apps/claim/?claimid=%s&userkey=%s";

    /**
     * The list is shared with the caller. Changes made elsewhere show up here, and the adapter is
     * not notified of them.
     */
    private final QueryList<MessageInfo> mMessages;

    public RVMessageAdapter(QueryList<MessageInfo> messages) {
        mMessages = messages;
    }

    @NonNull
    @Override
    public RVMessageAdapter.Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(LAYOUT_RES, parent, false);
        return new RVMessageAdapter.Holder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RVMessageAdapter.Holder holder, int position) {
        // The position indexes mMessages directly, so it must be below the current size reported
        // by getItemCount.
        holder.attach(mMessages.get(position));
    }

    @Override
    public int getItemCount() {
        return mMessages.size();
    }

    /**
     * Sorts the shared list in place, newest first, because m2 is compared against m1. The
     * RecyclerView is not refreshed here.
     */
    public void sortMessages() {
        Collections.sort(mMessages, (m1, m2) -> {
            return m2.GetMessageDate().compareTo(m1.GetMessageDate());
        });
    }
}
