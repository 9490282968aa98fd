/*
 * Keeps the app's single in-memory list of chat contacts, which contact is selected, and the
 * adapter currently set on the contact list view. InitializeAdapter loads contacts from
 * ContactFileManager, and AddContact and RemoveContact update both the list and the file store.
 * setAdapter shows unread ad messages ahead of the contact list until they are read.
 * downloadLastMessages pages older history for the selected contact from the server into that
 * contact.
 */
package sedi.android.messaging;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

import ru.taxioptimal.driver.R;

import sedi.android.Application;
import sedi.android.async.MyAsyncTask.AsyncJob;
import sedi.android.http_server_client.HttpServerManager;
import sedi.android.net.remote_command.ServerProxy;
import sedi.android.save_data_helpers.ContactFileManager;
import sedi.android.ui.MainViewManager;
import sedi.android.ui.PageType;
import sedi.android.ui.ThemeSelector;
import sedi.android.ui.ToastHelper;
import sedi.android.ui.adapters.RVAdsAdapter;
import sedi.android.ui.adapters.RVContactAdapter;
import sedi.android.utils.AlertException;
import sedi.android.utils.linq.IWhere;
import sedi.android.utils.linq.QueryList;

public class ContactManager {
    private RecyclerView.Adapter mAdapter;
    private QueryList<Contact> m_contactList = new QueryList<>();
    private Contact m_selectedContact;
    private Context m_context;

    private static final ContactManager m_instance = new ContactManager();

    private ContactManager() {

    }

    public static ContactManager GetInstance() {
        return m_instance;
    }

    public boolean anyContactHasNewMessage() {
        // Ad contacts are excluded here; their unread state is checked by hasNotReadAds.
        return m_contactList.Contains(contact -> !contact.isAds() && contact.HasNewMessage());
    }

    public void InitializeAdapter(Context context) {
        m_context = context;
        m_contactList.clear();
        mAdapter = new RVContactAdapter(m_contactList);
        try {
            // A contact whose id is already in the list is skipped, so the first record per id
            // wins. If loading throws, the contacts added so far remain and the error is shown
            // with code 29.
            for (Contact contact : ContactFileManager.GetAllContacts(true)) {
                if (!m_contactList.Contains(contact2 -> contact2.GetId() == contact.GetId())) {
                    contact.SetContext(m_context);
                    m_contactList.add(contact);
                }
            }
        } catch (Exception exception) {
            ToastHelper.showError(29, exception);
        }
    }

    public void setAdapter(RecyclerView listView) {
        if (listView == null)
            return;

        // While any ad is unread, the ad adapter is shown; its callback calls setAdapter again,
        // which falls back to the contact adapter once no ad is unread.
        if (hasNotReadAds()) {
            mAdapter = new RVAdsAdapter(getAdsMessages(false), o -> setAdapter(listView));
        } else {
            mAdapter = new RVContactAdapter(m_contactList);
        }
        listView.setAdapter(mAdapter);
    }

    public void setAdapterContact(RecyclerView listView) {
        if (listView == null)
            return;


        mAdapter = new RVContactAdapter(m_contactList);

        listView.setAdapter(mAdapter);
    }

    public void AddContact(int contactId, String contactName) {
        AddContact(new Contact(contactId, contactName));
    }

    public void AddContact(final Contact newContact) {
        // Ids are unique in the list: a second contact with an existing id is ignored, not merged.
        if (m_contactList.Contains(contact -> contact.GetId() == newContact.GetId())) {
            return;
        }
        newContact.SetContext(m_context);
        // Id -1 gets the localized server name, whatever name was passed in.
        if (newContact.GetId() == -1) {
            newContact.SetName(Application.getInstance().getString(R.string.Server));
        }
        // The contact joins the list before the file write, so a failed write (code 28) leaves it
        // in memory only.
        m_contactList.add(newContact);
        try {
            ContactFileManager.AddContact(newContact);
        } catch (Exception exception) {
            ToastHelper.showError(28, exception);
        }
    }

    public void RemoveContact(final Integer mContactIdToDelete) {
        Contact contactDelete = m_contactList.FirstOrDefault(contact -> contact.GetId() == mContactIdToDelete.intValue());
        if (contactDelete == null) {
            return;
        }
        // Clearing first rewrites the stored record with no messages; then the contact is dropped
        // from the list and from the file, and the contact page is shown.
        contactDelete.ClearMessages();
        m_contactList.remove(contactDelete);
        try {
            ContactFileManager.RemoveContact(contactDelete);
        } catch (Exception exception) {
            ToastHelper.showError(30, exception);
        }
        MainViewManager.GetInstance().ShowPage(PageType.ContactPage);
    }

    public Contact GetContactById(final int contactId) {
        return m_contactList.FirstOrDefault(new IWhere<Contact>() {
            @Override
            public boolean Condition(Contact parameter) {
                return (parameter.GetId() == contactId);
            }
        });
    }

    public Contact GetSelectedContact() {
        return m_selectedContact;
    }

    public void SetSelectedContact(Contact mContactSelected) {
        this.m_selectedContact = mContactSelected;
    }

    public void ClearSelectedContact() {
        m_selectedContact = null;
    }


    public void highlightUnreadMessages(RelativeLayout rlMessageButton) {
        // Returns early only when no non-ad contact has unread messages, no ad is unread and a
        // button was given; otherwise FlashingButton is called, even with a null button.
        if (!anyContactHasNewMessage() && !hasNotReadAds() && rlMessageButton != null)
            return;
        ThemeSelector.FlashingButton(rlMessageButton);
    }

    public boolean hasNotReadAds() {
        // hasNewAds may load a header-only ad contact's messages from file, so this check can read
        // files.
        return !m_contactList.Where(Contact::hasNewAds).isEmpty();
    }

    public QueryList<MessageInfo> getAdsMessages(boolean all) {
        QueryList<MessageInfo> result = new QueryList<>();
        // Only contacts with unread ads are searched, even when all is true; all decides only
        // whether their already-read messages are included.
        QueryList<Contact> contacts = m_contactList.Where(Contact::hasNewAds);

        for (Contact contact : contacts) {
            QueryList<MessageInfo> adsMessages = new QueryList<>(contact.GetMessages());
            if (!all)
                adsMessages = adsMessages.Where(messageInfo -> !messageInfo.GetMessageStatus().equals(MessageStatus.Read));
            result.addAll(adsMessages);
        }

        return result;
    }

    public void downloadLastMessages(Context context, RecyclerView listView) {
        if (m_selectedContact == null)
            return;
        MessageInfo[] messages = m_selectedContact.GetMessages();
        DateTime minDate = DateTime.now().plusDays(1);
        // Messages are kept oldest first, so index 0 is the history cut-off. With none loaded,
        // tomorrow's date is used so the newest history is fetched; the server is asked for 20
        // messages.
        if (messages != null && messages.length > 0)
            minDate = messages[0].GetMessageDate();
        DateTime finalMinDate = minDate;
        // The contact is captured so results land in it even if the selection changes during the
        // download.
        final Contact contact = m_selectedContact;
        new AsyncJob.Builder<MobileMessage[]>()
                .withProgress(context, R.string.load_messages)
                .doWork(() -> HttpServerManager.GetInstance().getMessageHistory(contact.GetId(), 20, finalMinDate))
                .onSuccess(result -> setMessages(contact, result, listView))
                .onFailure(exception -> {
                    // A timeout gets an alert dialog; any other failure gets a short toast with
                    // the exception message.
                    if ("timeout".equalsIgnoreCase(exception.getMessage())) {
                        AlertException.getInstance().showAlertMessage(context, exception);
                    } else {
                        Toast.makeText(context, exception.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }).buildAndExecute();
    }

    private void setMessages(Contact contact, MobileMessage[] mobileMessages, RecyclerView listView) {
        if (mobileMessages != null && mobileMessages.length > 0) {

            List<MobileMessage> messages = Arrays.asList(mobileMessages);
            // Each message is prepended at index 0, so reversing first keeps the batch in received
            // order: [a, b, c] is inserted as c, b, a and ends as a, b, c at the head.
            // Arrays.asList shares the array, so mobileMessages is reversed too.
            Collections.reverse(messages);
            for (MobileMessage mobileMessage : messages) {
                MessageInfo messageInfo = new MessageInfo(mobileMessage);
                contact.AddMessage(messageInfo, true);
            }
            if (mAdapter != null)
                mAdapter.notifyDataSetChanged();

            // The position equal to the batch size is the message that was first before loading;
            // with 20 new messages it scrolls to index 20.
            listView.scrollToPosition(mobileMessages.length);
        }
    }

    public void removeMessage(int messageId) {
        // The id is removed from every contact's in-memory list, not only from the selected
        // contact.
        for (Contact contact :
                m_contactList) {
            contact.removeMessageById(messageId);
        }
    }

    public void removeMessageOnServer(int messageId) {
        try {
            // Does nothing when no contact is selected; otherwise the selected contact's id goes
            // with the request, and failures are only printed.
            if (m_selectedContact == null)
                return;
            ServerProxy.GetInstance().RemoveMessage(messageId, m_selectedContact.GetId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
