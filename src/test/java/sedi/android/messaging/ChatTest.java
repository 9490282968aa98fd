/*
 * Exercises the messages tab of the main screen through its views: a conversation with the
 * dispatcher both ways with the statuses the app reports, older messages paged in over HTTP and
 * one removed, a contact found and written to, messages to roles, announcements confirmed read,
 * and the customer messaged on the server's offer. Each test logs in with the inherited logIn,
 * triggers server pushes with dispatcher, acts on views, and then checks the DispatchState the
 * server recorded. The private helpers read the main RecyclerView through MainViewManager and idle
 * the main looper before reading rows, since views are laid out only when the looper runs.
 */
package sedi.android.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import ru.taxioptimal.driver.R;
import sedi.android.ui.MainViewManager;
import sedi.driverclient.AppOnStandIn;
import sedi.driverclient.CreateMessageForm;
import sedi.driverclient.dialogs.ContactSearchDialog;
import stubs.server.DispatchState;

/**
 * The messages tab of the main screen against the stand-in: a conversation with the
 * dispatcher both ways with the statuses the app reports, older messages paged in over HTTP and
 * one removed, a contact found and written to, a message to a role, announcements confirmed read,
 * and the customer messaged when the server offers it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends AppOnStandIn {
    /**
     * Matches the fromId the dispatcher pushes below and the contactId the server records for
     * answers.
     */
    private static final int DISPATCHER = 11;

    @Test
    public void aMessageIsReceivedReadAndAnswered() throws Exception {
        logIn(IVAN_PHONE, 1);
        // The server's reply to the push carries the new message's id, which is used to follow its
        // status.
        int id = sent(dispatcher("/message", "{driverId: 101, from: 'Dispatcher', fromId: 11, text: 'Where are you?'}"));
        // Once the message reaches the app, the server records its status as Received.
        await(() -> state.getMessageStatus(id).equals("Received"));

        messagesTab();
        View contact = row(0);
        assertEquals("Dispatcher", ((TextView) contact.findViewById(R.id.contactName)).getText().toString());
        // The contact is marked as having a new message before the conversation is opened.
        assertTrue(ContactManager.GetInstance().GetContactById(DISPATCHER).HasNewMessage());
        contact.performClick();
        idle();

        assertEquals("Where are you?", messageText(0));
        // Opening the conversation makes the app report the message as Read.
        await(() -> state.getMessageStatus(id).equals("Read"));
        ((EditText) app.findViewById(R.id.messageInput)).setText("At Lenina st. 10 ");
        app.findViewById(R.id.ibtnSend).performClick();
        await(() -> state.getDriverMessages().size() == 1);

        DispatchState.DriverMessage answer = state.getDriverMessages().get(0);
        assertEquals(DISPATCHER, answer.contactId);
        // The trailing space typed into the input is gone from the text the server stored.
        assertEquals("At Lenina st. 10", answer.text);
        assertEquals("At Lenina st. 10", messageText(1));
        // After sending, the input is cleared and the message is shown as the second row.
        assertEquals("", text(R.id.messageInput));
    }

    @Test
    public void theHistoryIsPagedInAndAMessageRemoved() throws Exception {
        // There are 25 dispatcher messages and one driver answer, 26 in all, so a page of 20
        // covers only the newest ones.
        for (int i = 1; i <= 25; i++)
            state.addMessage(IVAN, "Dispatcher", DISPATCHER, "Chat", "Old " + i);
        state.addDriverMessage(IVAN, DISPATCHER, null, "My old answer");
        logIn(IVAN_PHONE, 1);
        // The dispatcher, added as a contact on this phone: the conversation starts empty.
        messagesTab();
        // The tab button is tapped twice before the menu item is chosen.
        messagesTab();
        choose(app.getString(R.string.AddContact).toUpperCase());
        ContactSearchDialog search = await(ContactSearchDialog.class);
        ((EditText) search.findViewById(R.id.etName)).setText("dispatch");
        search.findViewById(R.id.btnSearch).performClick();
        choose("Dispatcher");
        // A contact added on this phone starts with an empty conversation, with no history loaded.
        assertEquals(0, list().getAdapter().getItemCount());

        // Pulled down at its top, the conversation loads the newest 20 messages.
        dragDown(list());
        // The newest 20 are Old 7 to Old 25 plus the answer, which is why the first row is Old 7
        // and the last is the answer. One GetMessagesByCount request is made.
        await(() -> list().getAdapter().getItemCount() == 20);
        assertEquals("Old 7", messageText(0));
        assertEquals("My old answer", messageText(19));
        assertEquals(1, state.getReceived("GetMessagesByCount").size());

        list().scrollToPosition(0);
        idle();
        // A long press on the first row offers removal, and the server must receive one
        // RemoveMessage request.
        row(0).performLongClick();
        choose(app.getString(R.string.remove_message).toUpperCase());
        await(() -> state.getReceived("RemoveMessage").size() == 1);
        assertEquals("Old 8", messageText(0));
        for (DispatchState.Message message : state.getMessages())
            assertFalse(message.text.equals("Old 7"));
        // Of the 25 dispatcher messages in the state, one is gone; the driver answer is kept in a
        // separate list.
        assertEquals(24, state.getMessages().size());
    }

    @Test
    public void aContactIsFoundAddedAndWrittenTo() throws Exception {
        logIn(IVAN_PHONE, 1);
        messagesTab();
        messagesTab();
        choose(app.getString(R.string.AddContact).toUpperCase());
        ContactSearchDialog search = await(ContactSearchDialog.class);

        // Too short a name is not searched; a name nobody has finds nothing.
        ((EditText) search.findViewById(R.id.etName)).setText(" se ");
        search.findViewById(R.id.btnSearch).performClick();
        tap(app.getString(R.string.msg_ShortContactName), android.R.id.button1);
        ((EditText) search.findViewById(R.id.etName)).setText("nobody");
        search.findViewById(R.id.btnSearch).performClick();
        tap(app.getString(R.string.msg_ContactNotFinded), android.R.id.button1);
        assertTrue(search.isShowing());

        ((EditText) search.findViewById(R.id.etName)).setText("senior");
        search.findViewById(R.id.btnSearch).performClick();
        // Choosing a result closes the search, adds contact 12 and opens its conversation on the
        // message page.
        choose("Senior dispatcher");
        assertFalse(search.isShowing());
        assertNotNull(ContactManager.GetInstance().GetContactById(12));
        assertTrue(MainViewManager.GetInstance().isMessagePage());

        ((EditText) app.findViewById(R.id.messageInput)).setText("Is the airport open?");
        app.findViewById(R.id.ibtnSend).performClick();
        await(() -> state.getDriverMessages().size() == 1);
        assertEquals(12, state.getDriverMessages().get(0).contactId);
    }

    @Test
    public void aMessageGoesToTheHoldersOfARole() throws Exception {
        logIn(IVAN_PHONE, 1);
        messagesTab();
        messagesTab();
        choose(app.getString(R.string.WriteMessageForDispatcher).toUpperCase());
        CreateMessageForm form = await(CreateMessageForm.class);

        // Sending an empty message shows a warning, and the form stays open.
        form.findViewById(R.id.btnSend).performClick();
        tap(app.getString(R.string.empty_value_message), android.R.id.button1);
        assertTrue(form.isShowing());

        // Dictated: the microphone's recognised text fills the message.
        form.findViewById(R.id.SpeechButton).performClick();
        // The speech button starts the recognizer for a result. The recognized text is handed back
        // as the first entry of EXTRA_RESULTS and fills the message.
        ShadowActivity.IntentForResult voice = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.intent.getAction());
        shadowOf(app).receiveResult(voice.intent, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("Need a break"))));
        idle();
        form.findViewById(R.id.btnSend).performClick();
        await(() -> state.getDriverMessages().size() == 1);
        assertFalse(form.isShowing());
        DispatchState.DriverMessage sent = state.getDriverMessages().get(0);
        assertEquals(DISPATCHER, sent.contactId);
        // A message to the LocalDispatcher role reaches contact 11.
        assertEquals("LocalDispatcher", sent.role);

        // Nobody of the group administers it: the message reaches no one.
        messagesTab();
        choose(app.getString(R.string.WriteMessageForAdmins).toUpperCase());
        form = await(CreateMessageForm.class);
        ((EditText) form.findViewById(R.id.etMessage)).setText("Hello admins");
        form.findViewById(R.id.btnSend).performClick();
        // Both role requests reach the server, but only the first produced a driver message.
        await(() -> state.getReceived("SendMessageForRoule").size() == 2);
        idle();
        assertEquals(1, state.getDriverMessages().size());
    }

    @Test
    public void announcementsAreConfirmedRead() throws Exception {
        logIn(IVAN_PHONE, 1);
        // fromId -2 together with the Announcement type makes this an announcement; an ordinary
        // message follows it.
        int id = sent(dispatcher("/message", "{driverId: 101, from: 'Announcements', fromId: -2, type: 'Announcement', "
                + "text: 'The airport road is closed'}"));
        dispatcher("/message", "{driverId: 101, from: 'Dispatcher', fromId: 11, text: 'Hi'}");

        // While an announcement is unread the tab shows announcements instead of the contacts.
        messagesTab();
        // While the announcement is unread, the list holds only that one row.
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("The airport road is closed", ((TextView) row(0).findViewById(R.id.tvMessage)).getText().toString());
        assertEquals(app.getString(R.string.announcement), ((TextView) row(0).findViewById(R.id.tvTitle)).getText().toString());
        row(0).findViewById(R.id.btnConfirm).performClick();

        await(() -> state.getMessageStatus(id).equals("Read"));
        // After the confirmation is reported as Read, the list returns to the contacts:
        // Announcements and Dispatcher, with Announcements first.
        await(() -> list().getAdapter().getItemCount() == 2);
        assertFalse(ContactManager.GetInstance().hasNotReadAds());
        assertEquals("Announcements", ((TextView) row(0).findViewById(R.id.contactName)).getText().toString());
    }

    @Test
    public void theCustomerIsMessagedWhenTheServerOffers() throws Exception {
        logIn(IVAN_PHONE, 1);
        dispatcher("/customer-message-offer", "{driverId: 101, orderId: 5001}");
        tap(app.getString(R.string.OfferSendMessageToCustomer), android.R.id.button1);
        // The server sends the message itself, and it is recorded with byServer set.
        dialogWith(app.getString(R.string.SendSmsSuccess));

        DispatchState.CustomerSms sms = state.getCustomerSmsList().get(0);
        assertEquals("+79161112233", sms.phone);
        assertEquals("Your driver Ivan Petrov is waiting for you, car K456MH77.", sms.text);
        assertTrue(sms.byServer);

        // The order went to another driver before the driver agreed: nothing is sent.
        tap(app.getString(R.string.SendSmsSuccess), android.R.id.button1);
        dispatcher("/customer-message-offer", "{driverId: 101, orderId: 5001}");
        // The order is reassigned to OLGA after the offer but before the driver agrees. The app
        // then reports failure and no second SMS is sent.
        state.getOrder(5001).driverId = OLGA;
        tap(app.getString(R.string.OfferSendMessageToCustomer), android.R.id.button1);
        dialogWith(app.getString(R.string.SendSmsBad));
        assertEquals(1, state.getCustomerSmsList().size());
        // The offer is used up even though nothing was sent.
        assertNull(state.takeCustomerMessageOffer(IVAN));
    }

    // ------------------------------------------------------------------ steps

    private void messagesTab() {
        app.findViewById(R.id.rlMessageButton).performClick();
        idle();
    }

    /** The id of the message the dispatcher sent. */
    private static int sent(String answer) {
        // Reads the messageId field from the JSON text the dispatcher push returns.
        return JsonParser.parseString(answer).getAsJsonObject().get("messageId").getAsInt();
    }

    private static RecyclerView list() {
        return MainViewManager.GetInstance().getMainRecyclerView();
    }

    private static View row(int position) {
        // Idles first so the requested position is laid out; findViewByPosition returns null for
        // rows not laid out.
        idle();
        return list().getLayoutManager().findViewByPosition(position);
    }

    private static String messageText(int position) {
        // Scrolls first so that a row further down is laid out before it is read.
        list().scrollToPosition(position);
        return ((TextView) row(position).findViewById(R.id.tvText)).getText().toString();
    }

    /** The driver pulls the list down with a finger. */
    private static void dragDown(View view) {
        // The gesture starts a quarter of the way down and moves ten times by 20 px, 16 ms apart,
        // ending 200 px lower when lifted at 176 ms.
        long start = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 4f;
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 16, MotionEvent.ACTION_MOVE, x, y + i * 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 176, MotionEvent.ACTION_UP, x, y + 200, 0));
        // The list reacts to the gesture only once the main looper runs.
        idle();
    }
}
