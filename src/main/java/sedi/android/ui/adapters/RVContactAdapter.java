package sedi.android.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import ru.taxioptimal.driver.R;

import sedi.android.messaging.Contact;
import sedi.android.ui.MainViewManager;
import sedi.android.ui.PageType;
import sedi.android.ui.ThemeSelector;
import sedi.android.ui.ToastHelper;
import sedi.android.utils.linq.QueryList;
import sedi.driverclient.SeDiDriverClient;

public class RVContactAdapter extends RecyclerView.Adapter<RVContactAdapter.Holder> {

    class Holder extends RecyclerView.ViewHolder {
        private final Unbinder mUnbinder;
        private final View mView;

        @BindView(R.id.contactName)
        TextView contactName;

        @BindView(R.id.nonReadMessage)
        ImageView nonReadMessage;


        public Holder(View itemView) {
            super(itemView);
            mUnbinder = ButterKnife.bind(this, itemView);
            this.mView = itemView;
            updateViewsColor();
            SeDiDriverClient.Instance.registerForContextMenu(itemView);
        }

        private void updateViewsColor(){
            mView.setBackgroundColor(ThemeSelector.getBackgroundColor());

            contactName.setTextColor(ThemeSelector.getTextColor());

            contactName.setTextSize(ThemeSelector.getTextSize() + 10);

        }

        public void attach(final Contact contact) {

            contactName.setText(contact.GetName());
            if (contact.GetMessageCount() > 0) {
                if (contact.HasNewMessage()) {
                    nonReadMessage.setVisibility(View.VISIBLE);
                    nonReadMessage.setBackgroundResource(R.drawable.ic_email);
                    nonReadMessage.setOnClickListener(v -> {
                        try {
                            MainViewManager.GetInstance().ShowPage(PageType.MessagesPage);

                            MainViewManager.GetInstance().showMessagesPage(contact);
                        } catch (Exception ex) {
                            ToastHelper.showError(126, ex);
                        }
                    });
                }
                else {
                    nonReadMessage.setVisibility(View.VISIBLE);
                    nonReadMessage.setBackgroundResource(R.drawable.ic_email_open);
                }
            }
            else
            {
                nonReadMessage.setVisibility(View.INVISIBLE);
            }

            mView.setOnClickListener(v -> MainViewManager.GetInstance().showContactPage(contact));
            mView.setTag(contact);
        }

        @Override
        protected void finalize() throws Throwable {
            mUnbinder.unbind();
            super.finalize();
        }
    }

    private static final int LAYOUT_RES = R.layout.list_item_contact;

    private final QueryList<Contact> mContacts;

    public RVContactAdapter(QueryList<Contact> contacts) {
        mContacts = contacts;
    }

    @NonNull
    @Override
    public RVContactAdapter.Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(LAYOUT_RES, parent, false);
        return new RVContactAdapter.Holder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RVContactAdapter.Holder holder, int position) {
        holder.attach(mContacts.get(position));
    }

    @Override
    public int getItemCount() {
        return mContacts.size();
    }
}
