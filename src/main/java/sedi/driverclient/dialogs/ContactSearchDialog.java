/*
 * Lets the user search server contacts by a name fragment and pick one to open a message page
 * with. The search button checks the trimmed text and runs the request in the background with a
 * progress indicator. On a non-empty result it replaces this dialog with a list dialog, whose item
 * click adds the chosen contact and shows its message page. Short input, empty results and request
 * failures each show a separate alert built on the same context. Views are bound in the
 * constructor and unbound in dismiss.
 */
package sedi.driverclient.dialogs;

import android.content.Context;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import ru.taxioptimal.driver.R;

import sedi.android.async.MyAsyncTask.AsyncJob;
import sedi.android.http_server_client.HttpServerManager;
import sedi.android.http_server_client.tansfer_objects.ContactForSearch;
import sedi.android.messaging.Contact;
import sedi.android.messaging.ContactManager;
import sedi.android.ui.MainViewManager;

public class ContactSearchDialog extends AppCompatDialog {

    @BindView(R.id.etName)
    EditText etName;

    /**
     * Kept so that alerts and the result list can be built on the caller's context, which outlives
     * this dialog.
     */
    Context mContext;

    private final Unbinder mUnbinder;

    public ContactSearchDialog(Context context) {
        super(context, R.style.MyAlertDialog);
        mContext = context;

        setTitle(R.string.SearchContacts);
        setContentView(R.layout.dialog_contact_search);
        mUnbinder = ButterKnife.bind(this);

        // Asks the window to keep the soft keyboard visible so the name can be typed right away.
        showKeyboard();
    }

    private void showKeyboard(){
        if (getWindow() != null)
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @OnClick(R.id.btnSearch)
    public void onSearchButtonClick() {
        String contact = etName.getText().toString().trim();
        // Needs at least three characters after trimming. For "  ab " the text becomes "ab",
        // length 2, so the short-name message shows and focus returns to the field.
        if (!TextUtils.isEmpty(contact) && (contact.length() >= 3)) {
            requestContacts(contact);
        } else {
            showMessage(mContext.getString(R.string.msg_ShortContactName));
            etName.requestFocus();
        }
    }

    private void requestContacts(final String part) {
        // HttpServerManager's search runs as the job's work; its array goes to showContacts, and
        // an exception's message goes to an alert.
        new AsyncJob.Builder<ContactForSearch[]>()
                .withProgress(mContext, null)
                .doWork(() -> HttpServerManager.GetInstance().searchContacts(part))
                .onSuccess(r -> {
                    showContacts(r);
                })
                .onFailure(e -> {
                    showMessage(e.getMessage());
                })
                .buildAndExecute();
    }

    private void showContacts(ContactForSearch[] contacts) {
        // A null or empty array counts as nothing found; this dialog stays open with the text
        // selected for retyping.
        if ((contacts != null) && (contacts.length > 0)) {
            ArrayAdapter<ContactForSearch> adapter = new ArrayAdapter<>(mContext,android.R.layout.simple_list_item_1,contacts);
            AlertDialog dialog = new AlertDialog.Builder(mContext)
                    .setTitle(R.string.select_needed_contact)
                    .setPositiveButton(R.string.Close, null)
                    .setAdapter(adapter, (di, i) -> {
                        // The index i is the clicked row, which matches the contacts array because
                        // the adapter was built from that same array.
                        Contact contact = contacts[i].getContact();
                        ContactManager.GetInstance().AddContact(contact);
                        MainViewManager.GetInstance().ShowMessagePage(contact);
                    }).create();

            dialog.show();
            // Dismissing here also unbinds the views; the list dialog stays up because it was
            // built on mContext, not on this dialog.
            this.dismiss();
        } else {
            showMessage(mContext.getString(R.string.msg_ContactNotFinded));
            etName.selectAll();
        }
    }

    private void showMessage(String message) {
        AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setMessage(message)
                .setPositiveButton(R.string.Ok, null)
                .create();
        dialog.show();
    }

    @Override
    public void dismiss() {
        // Unbinds before the base dismiss, so etName is null afterwards.
        mUnbinder.unbind();
        super.dismiss();
    }
}
