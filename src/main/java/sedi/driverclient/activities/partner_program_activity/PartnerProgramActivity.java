/*
 * Lets a driver invite someone to the partner program. The user types a name and phone number or
 * picks them from contacts, chooses the customer or the driver application, and then either sends
 * the invite or asks for a QR code. Both actions pass the name, the space-stripped phone and an
 * app type string ("customer" or "employee") to PartnerProgramHelper; only sending checks the
 * phone format first. Contact picking goes through startActivityForResult and onActivityResult,
 * which fill both fields from the contacts provider. Views are bound in onCreate and unbound in
 * onDestroy, and a static needClose flag closes the screen on its next resume.
 */
package sedi.driverclient.activities.partner_program_activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.android.material.textfield.TextInputLayout;

import ru.taxioptimal.driver.R;

import sedi.android.ui.AlertMessage;
import sedi.android.ui.adapters.PartnerProgramHelper;
import sedi.android.utils.AppPermissionHelper;
import sedi.android.utils.MyContextWrapper;
import sedi.android.utils.Utils;
import sedi.android.utils.Validator;
import sedi.configuration.Prefs;

public class PartnerProgramActivity extends AppCompatActivity {

    private static final int LAYOUT = R.layout.activity_partner_program;
    /**
     * Static close request, checked and cleared in onResume. When set, the next resume backs out
     * of this screen once, and the reset means one request never closes it twice.
     */
    public static boolean needClose;

    @BindView(R.id.til_phone)
    TextInputLayout til_phone;
    @BindView(R.id.etPhone)
    EditText etPhone;
    @BindView(R.id.etName)
    EditText etName;
    @BindView(R.id.rgAppType)
    RadioGroup rgAppType;
    @BindView(R.id.rbCustomerApp)
    RadioButton rbCustomerApp;
    @BindView(R.id.rbDriverApp)
    RadioButton rbDriverApp;

    /**
     * App type values passed to PartnerProgramHelper; getSelectedAppType returns one of them.
     */
    private final String CUSTOMER = "customer";
    private final String EMPLOYEE = "employee";

    /**
     * Request code for the contact picker; onActivityResult ignores results that carry any other
     * code.
     */
    private final static int REQUEST_CODE_CONTACT_PICK = 0;

    private String mApiKey;
    private Unbinder mUnbinder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LAYOUT);
        updateTitle();
        // The returned Unbinder is kept for onDestroy, and the bound views below are usable only
        // after this call.
        mUnbinder = ButterKnife.bind(this);

        // Radio labels are set at runtime from string resources: the customer application's name
        // and this app's own name.
        rbCustomerApp.setText(String.format("%s", getString(R.string.customer_application)));
        rbDriverApp.setText(String.format("%s", getString(R.string.app_name)));

        // Asks the PartnerProgramHelper singleton to refresh the group API key, with this activity
        // as context, on every creation of the screen.
        PartnerProgramHelper.Companion.getInstance().updateGroupApiKey(this);

        // Clears the phone field's error on every text change, so a message set by onSendClick
        // disappears once the user edits the number.
        etPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                til_phone.setError(null);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(needClose){
            onBackPressed();
        }
        needClose = false;
    }

    private void updateTitle() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.PartnerProgram);
        }
    }

    @OnClick(R.id.btnQrCode)
    public void showQrCode() {
        Utils.hideKeyboard(this, etPhone.getWindowToken());
        // Spaces are removed, so "+7 999 123 45 67" reaches the helper as "+79991234567". This
        // path passes true as the last argument and does no format check, unlike onSendClick.
        String phone = etPhone.getText().toString().replace(" ", "");
        PartnerProgramHelper.Companion.getInstance().onSendButtonClick(this, getSelectedAppType(), etName.getText().toString(), phone, true);
    }

    @OnClick(R.id.btnSend)
    public void onSendClick() {
        Utils.hideKeyboard(this, etPhone.getWindowToken());
        String phone = etPhone.getText().toString().replace(" ", "");

        // The pattern needs a leading plus followed by 9 to 15 digits and nothing else.
        // "+79991234567" (11 digits) passes; "89991234567" without the plus, or "+12345678" with
        // only 8 digits, fails and sets the field error instead of sending.
        boolean isPhoneValid = Validator.valid("^[+][0-9]{9,15}$", phone);
        if (isPhoneValid) {
            PartnerProgramHelper.Companion.getInstance().onSendButtonClick(this, getSelectedAppType(), etName.getText().toString(), phone, false);
        } else {
            til_phone.setError(getString(R.string.IncorrerctPhoneNumber));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick started by readContacts is processed; cancelled picks leave the
        // fields unchanged.
        if (requestCode == REQUEST_CODE_CONTACT_PICK) {
            if (resultCode == RESULT_OK) {
                updateContactData(data);
            }
        }
    }

    /**
     * Makes two provider lookups. The picked contact's URI gives its _ID and display name, and the
     * name fills etName; then the phone table is searched for a mobile number with that contact
     * id. A missing intent or data URI shows an alert, while an empty first result only closes the
     * cursor.
     */
    private void updateContactData(Intent intent) {
        if(intent != null && intent.getData() != null) {
            String[] projection = new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME};

            Cursor cursor = getContentResolver()
                    .query(intent.getData(), projection, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Column 0 is the contact's _ID from the projection; it becomes the CONTACT_ID
                // filter of the phone query below.
                int numberIndex = cursor.getInt(0);
                String nameIndex = cursor.getString(1);
                etName.setText(nameIndex);

                // The first cursor is closed before the variable is reused for the phone query.
                cursor.close();

                // Only TYPE_MOBILE rows match, so a contact with just a home or work number leaves
                // etPhone as it was.
                String where = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + numberIndex +
                        " AND " + ContactsContract.CommonDataKinds.Phone.TYPE + " = " + ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
                cursor = getContentResolver()
                        .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, where, null, null);

                if (cursor != null && cursor.getCount() > 0) {
                    // When several mobile numbers exist, the first row the provider returns is
                    // used.
                    cursor.moveToFirst();
                    String phoneNumber = cursor.getString(0);
                    // An empty number skips correctPhoneNumber and goes straight to
                    // Utils.parseNumber.
                    phoneNumber = !TextUtils.isEmpty(phoneNumber) ? PartnerProgramHelper.Companion.correctPhoneNumber(phoneNumber, this) : phoneNumber;
                    etPhone.setText(Utils.parseNumber(phoneNumber));
                }
                if (cursor != null) {
                    cursor.close();
                }
            } else if (cursor != null) {
                cursor.close();
            }
        } else {
            AlertMessage.show(this, getString(R.string.contact_info_not_retrieved_message));
        }
    }

    @OnClick(R.id.ibtnContactList)
    public void onContactListClick() {
        // When contactsEnabledPermission() returns true, the contacts permission is requested and
        // the picker is not opened; otherwise the picker starts right away.
        if (AppPermissionHelper.contactsEnabledPermission()) {
            AppPermissionHelper.requestContactsPermission();
        } else {
            readContacts();
        }
    }

    public void readContacts() {
        // ACTION_PICK on the contacts URI returns the chosen contact's URI in the result intent,
        // and updateContactData queries that URI.
        Intent contactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(contactIntent, REQUEST_CODE_CONTACT_PICK);
    }

    @Override
    protected void onDestroy() {
        // Views are released before super.onDestroy. unbind throws on a second call, so this must
        // stay the only place that calls it.
        mUnbinder.unbind();
        super.onDestroy();
    }

    private String getSelectedAppType() {
        // Any id other than rbDriverApp, including -1 when nothing is checked, maps to "customer".
        int id = rgAppType.getCheckedRadioButtonId();
        return id == R.id.rbDriverApp ? EMPLOYEE : CUSTOMER;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Applies the saved LANGUAGE preference to the base context before attachment, as the
        // order registration screen does, so this screen's strings follow it.
        String lang = Prefs.getString("LANGUAGE");
        super.attachBaseContext(MyContextWrapper.wrap(newBase, lang));
    }

}
