/*
 * Holds one chat contact with its messages, persists it through ContactFileManager and keeps its
 * RecyclerView adapter in step. A contact is either header-only, read from a file stream with its
 * id, message count and unread flag but no messages, or full, with MessageInfo objects in memory.
 * A header-only contact answers counts and unread state from the stored header. It loads its
 * messages from file on the first call to GetMessageAdapter, or to hasNewAds when it is an ad
 * contact. GetBytes writes the layout the byte-array constructor reads: id, count, flag, name
 * length, name, then one length-prefixed record per message.
 */
package sedi.android.messaging;

import android.content.Context;
import android.widget.RelativeLayout;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Vector;

import ru.taxioptimal.driver.R;

import sedi.android.async.AsyncAction;
import sedi.android.save_data_helpers.ContactFileManager;
import sedi.android.ui.MainViewManager;
import sedi.android.ui.ThemeSelector;
import sedi.android.ui.ToastHelper;
import sedi.android.ui.adapters.RVMessageAdapter;
import sedi.android.utils.linq.IWhere;
import sedi.android.utils.linq.QueryList;
import sedi.driverclient.SeDiDriverClient;
import sedi.tinytinarytormatter.BinaryConverter;
import sedi.tinytinarytormatter.ByteBufferWrapper;

public class Contact {

	private QueryList<MessageInfo> mMessageInfos = new QueryList<>();
	private int mId;
	private String mName;
	private RVMessageAdapter mAdapter;
	private boolean mHasNewMessage;
	private int mCountMessage;
	private boolean mOnlyHeader;

	public Contact() {

	}

	public Contact(int id, String name) {
		this.mId = id;
		this.mName = name;
	}

	/**
	 * Reads only the 13-byte header (4-byte id, 4-byte count, 1-byte flag, 4-byte name length) and
	 * then the name; messages stay on file, so mOnlyHeader is set.
	 */
	public Contact(FileInputStream stream) throws IOException {
		byte[] header = new byte[13];
		stream.read(header);
		ByteBufferWrapper wrapper = new ByteBufferWrapper(header);
		mId = wrapper.getInt();
		mCountMessage = wrapper.getInt();
		mHasNewMessage = wrapper.GetByte() == 1;
		byte[] nameBuff = new byte[wrapper.getInt()];
		stream.read(nameBuff);
		mName = BinaryConverter.ToString(nameBuff);
		mOnlyHeader = true;
	}

	public Contact(byte[] contactAsByte) {
		ByteBufferWrapper wrapper = new ByteBufferWrapper(contactAsByte);
		mId = wrapper.getInt();
		int countMessages = wrapper.getInt();
		mHasNewMessage = wrapper.GetByte() == 1;
		int nameSize = wrapper.getInt();
		mName = BinaryConverter.ToString(wrapper.getBytes(nameSize));
		// Entries whose length is not positive or exceeds wrapper.getLength() are skipped, as are
		// empty bodies; each kept message is re-parented to this contact.
		for (int i = 0; i < countMessages; i++) {
			int messageSize = wrapper.getInt();
			if (messageSize > 0 && messageSize <= wrapper.getLength()) {
				byte[] body = wrapper.getBytes(messageSize);
				if (body.length > 0) {
					MessageInfo messageInfo = new MessageInfo(body);
					mMessageInfos.add(messageInfo);
					messageInfo.SetParentContact(this);
				}
			}
		}
	}

	public void setId(int id) {
		this.mId = id;
	}

	/**
	 * The adapter wraps this same list object, so later list changes show once updateAdapter runs;
	 * updateAdapter needs this method to have been called first.
	 */
	public void SetContext(Context context) {
		mAdapter = new RVMessageAdapter(mMessageInfos);
	}

	public int GetId() {
		return this.mId;
	}

	public String GetName() {
		return mName;
	}

	public int GetMessageCount() {
		// In header mode the list is empty, so the stored count stands in for it.
		return mOnlyHeader ? mCountMessage : mMessageInfos.size();
	}

	public MessageInfo[] GetMessages() {
		return mMessageInfos.toArray(new MessageInfo[mMessageInfos.size()]);
	}

	public QueryList<MessageInfo> GetMessagesList() {
		return mMessageInfos;
	}

	public void AddMessage(final MessageInfo messageInfo, boolean isUpload) {
		ThemeSelector.FlashingButton((RelativeLayout) SeDiDriverClient.Instance.findViewById(R.id.rlMessageButton));
		// A header-only contact keeps no list, but the message is still counted, flagged and
		// written to file below. History uploads first drop any message with the same id and then
		// go to the front, since older history is prepended; live messages are appended. The local
		// id is the list size after insertion.
		if (!mOnlyHeader) {
			if (!isUpload) {
				mMessageInfos.add(messageInfo);
			} else {
				removeDublicate(messageInfo);
				mMessageInfos.add(0, messageInfo);
			}
			messageInfo.SetParentContact(this);
			messageInfo.SetMessageLocalId(this.mMessageInfos.size());
		}
		// A message that arrives while this contact is open on the message page is marked read at
		// once and the server is told.
		if (ContactManager.GetInstance().GetSelectedContact() == this && MainViewManager.GetInstance().isMessagePage()) {
			messageInfo.SetMessageStatus(MessageStatus.Read);
			SendDataMessageStatus(messageInfo.GetMessageId());
		}
		mCountMessage++;
		if (messageInfo.GetMessageStatus() != MessageStatus.Read) {
			mHasNewMessage = true;
		}

		ContactFileManager.AddMessageToContact(this, messageInfo);
		updateAdapter();
	}

	private void removeDublicate(final MessageInfo messageInfo) {
		QueryList<MessageInfo> list = mMessageInfos.Where(info -> info.GetMessageId() == messageInfo.GetMessageId());
		if (!list.isEmpty()) {
			mMessageInfos.removeAll(list);
		}

	}

	public void AddMessage(MessageInfo messageInfo) {
		AddMessage(messageInfo, false);
	}

	public void ClearMessages() {
		this.mMessageInfos.clear();
		mCountMessage = 0;
		mHasNewMessage = false;
		// Removing and then re-adding rewrites this contact's stored record with no messages.
		ContactFileManager.RemoveContact(this);
		ContactFileManager.AddContact(this);
		updateAdapter();
	}

	private void updateAdapter() {
		// Adapter notification must run on the main thread, so it is posted there.
		AsyncAction.runInMainThread(() -> mAdapter.notifyDataSetChanged());
	}

	public boolean HasNewMessage() {
		if (mOnlyHeader) {
			return mHasNewMessage;
		}
		return mMessageInfos.Contains(new IWhere<MessageInfo>() {
			@Override
			public boolean Condition(MessageInfo parameter) {
				return parameter.GetMessageStatus() != MessageStatus.Read;
			}
		});
	}

	public boolean hasNewAds() {
		// Only ad contacts count; a header-only one is loaded from file first so its real statuses
		// can be checked.
		if (!isAds())
			return false;

		if (mOnlyHeader) {
			loadMessageForContact();
		}

		return mMessageInfos.Contains(messageInfo -> !messageInfo.GetMessageStatus().equals(MessageStatus.Read));
	}

	private void loadMessageForContact() {
		try {
			Contact contact = ContactFileManager.GetContact(mId);
			if (contact != null) {
				mMessageInfos.clear();
				for (MessageInfo message : contact.mMessageInfos) {
					mMessageInfos.add(message);
					message.SetParentContact(this);
				}
				// Messages are sorted oldest first, so index 0 holds the oldest one, which
				// ContactManager uses as the history cut-off.
				Collections.sort(mMessageInfos, (a, b) -> a.GetMessageDate().compareTo(b.GetMessageDate()));
			}
			// This is set even when the file has no record, so loading is not retried; if an
			// exception is thrown earlier, this line is skipped and the next call tries again.
			mOnlyHeader = false;
		} catch (Exception exception) {
			ToastHelper.showError(26, exception);
		}
	}

	public void MarkMessagesAsRead() {
		QueryList<MessageInfo> messages = mMessageInfos.Where(new IWhere<MessageInfo>() {
			@Override
			public boolean Condition(MessageInfo parameter) {
				return parameter.GetMessageStatus() != MessageStatus.Read;
			}
		});

		// Unread messages are collected before any status changes; each is then saved as read and
		// reported to the server.
		mHasNewMessage = false;
		for (final MessageInfo message : messages) {
			message.SetMessageStatus(MessageStatus.Read);
			ContactFileManager.MarkMessageAsRead(this, message);
			SendDataMessageStatus(message.GetMessageId());
		}
	}

	public void SendDataMessageStatus(final int messageId) {
		// Negative ids are never reported to the server.
		if (messageId < 0) {
			return;
		}

		// The send runs off the caller's thread; a failure is shown with code 27 and not retried.
		AsyncAction.run(() -> {
			try {
				SeDiDriverClient.Instance.getConnection().sendDataMessageStatus(Integer.toString(messageId), MessageStatus.Read.toString());
			} catch (Exception exception) {
				ToastHelper.showError(27, exception);
			}
			return null;
		});
	}

	public RVMessageAdapter GetMessageAdapter() {
		if (mOnlyHeader) {
			loadMessageForContact();
		}
		return mAdapter;
	}

	public byte[] GetBytes() throws UnsupportedEncodingException {

		Vector<byte[]> contactVetor = new Vector<>();

		contactVetor.add(BinaryConverter.ToBinary(mId));

		contactVetor.add(BinaryConverter.ToBinary(GetMessageCount()));
		contactVetor.add(BinaryConverter.ToBinary(HasNewMessage()));

		byte[] nameBytes = BinaryConverter.ToBinary(mName);
		contactVetor.add(BinaryConverter.ToBinary(nameBytes.length));
		contactVetor.add(nameBytes);

		for (MessageInfo message : mMessageInfos) {
			byte[] messageBytes = message.GetBytes();
			contactVetor.add(BinaryConverter.ToBinary(messageBytes.length));
			contactVetor.add(messageBytes);
		}

		contactVetor.trimToSize();

		int length = 0;
		for (int i = 0; i < contactVetor.size(); i++) {
			length += contactVetor.get(i).length;
		}
		// The buffer is sized to the exact sum of all pieces, so array() returns the record with
		// no padding.
		ByteBuffer buffer = ByteBuffer.allocate(length);
		for (byte[] bytes : contactVetor) {
			buffer.put(bytes);
		}
		return buffer.array();
	}

	/**
	 * Returns the byte offset of a message's body inside the GetBytes output, or -1 if the message
	 * is not in the list. Example: the name is 6 bytes, the target is the second message and the
	 * first is 20 bytes long, giving 13 + 6 + 4 + 20 + 4 = 47. The result matches GetBytes only
	 * while each message's GetSize equals the length of its GetBytes.
	 */
	public int GetOffsetBytesFromMessage(MessageInfo messageInfo) {
		int size = 13;// id, message count, new-message flag and name length
		if (!mMessageInfos.contains(messageInfo)) {
			return -1;
		}
		size += BinaryConverter.ToBinary(mName).length;
		for (MessageInfo message : mMessageInfos) {
			size += 4;// message length prefix
			if (message == messageInfo) {
				break;
			}
			size += message.GetSize();
		}
		return size;
	}

	public void SetName(String value) {
		mName = value;
	}

	public boolean isAds() {
		// Ids below -1 mark ad contacts, except -5; for example -2 is an ad contact, while -1 and
		// -5 are not.
		return this.GetId() < -1 && this.GetId() != -5;
	}

	public void markAdsAsRead(int adsId) {
		QueryList<MessageInfo> mess = mMessageInfos.Where(messageInfo -> messageInfo.GetMessageId() == adsId);
		for (MessageInfo message : mess) {
			message.SetMessageStatus(MessageStatus.Read);
			ContactFileManager.MarkMessageAsRead(this, message);
		}
		// The unread flag is cleared only when no unread message is left.
		if (!mMessageInfos.Contains(messageInfo -> !messageInfo.GetMessageStatus().equals(MessageStatus.Read)))
			mHasNewMessage = false;
	}

	public void removeMessageById(int messageId) {
		// Removes the message from memory only, then refreshes the adapter.
		QueryList<MessageInfo> messages = mMessageInfos.Where(messageInfo -> messageInfo.GetMessageId() == messageId);
		mMessageInfos.removeAll(messages);
		updateAdapter();
	}
}
