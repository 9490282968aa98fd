/*
 * Drives the partner-invite panel in the main driver screen: it binds that screen's views, fetches
 * a group API key from the server and uses it to build invite requests. On send, a background job
 * asks HttpServerManager for an invite hash, then either opens QrCodeActivity with an invite link
 * or passes invitation text to Utils.showSendMessage. Contact picking is split in two:
 * readContacts starts the picker, and updateContactData later turns a picked contact into a
 * normalized mobile number in the number field. The key, programAvailable and mPartnerProgramText
 * are shared by every caller of getInstance. setPartnerProgramText should run before
 * showPartnerProgramView, or the panel stays hidden.
 */
package sedi.android.ui.adapters

import android.content.Context
import android.content.Intent
import android.provider.ContactsContract
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.util.Locale
import kotlin.text.Regex
import ru.taxioptimal.driver.R
import sedi.android.async.MyAsyncTask.AsyncJob
import sedi.android.http_server_client.HttpServerManager
import sedi.android.net.remote_command.IRemoteCallback
import sedi.android.net.remote_command.ServerProxy
import sedi.android.net.transfer_object.MobileOrderInfo
import sedi.android.objects.Driver
import sedi.android.orders.OrderManager
import sedi.android.ui.AlertMessage
import sedi.android.utils.AppPermissionHelper
import sedi.android.utils.CountryCodes
import sedi.android.utils.LogUtil
import sedi.android.utils.Utils
import sedi.driverclient.SeDiDriverClient
import sedi.driverclient.activities.partner_program_activity.PartnerProgramActivity
import sedi.driverclient.activities.qrcode.QrCodeActivity
import sedi.driverclient.activities.qrcode.EXTRA_DATA_STRING

class PartnerProgramHelper {
    /**
     * Set only by a successful key callback and read in getPartnerUrl. Reading it before that
     * throws, and the catch in onSendButtonClick turns that into the "invitation isn't kept"
     * alert.
     */
    private lateinit var mApiKey: String
    private var tvPartnerInfo: TextView? = null
    private lateinit var ivAddContact: ImageView
    private lateinit var btnSend: Button
    private var llPartnerView: LinearLayout? = null
    private lateinit var etNumber: EditText
    /**
     * An empty text or programAvailable set to false keeps the panel hidden in both
     * initPartnerProgramView and showPartnerProgramView.
     */
    var mPartnerProgramText = ""
    var programAvailable = true

    /**
     * Получение на сервере apiKey для создания ссылок партнерке.
     */
    fun updateGroupApiKey(context: Context) {
        // The current order's group wins when it is positive. For example, driver group 3 with
        // order group 7 gives 7, while order group 0 falls back to 3.
        val driver: Driver = Driver.me()
        var groupId: Int = driver.getGroupId()
        val order: MobileOrderInfo? = OrderManager.getInstance().getCurrentOrder()
        if (order != null && order.getGroupId() > 0) groupId = order.getGroupId()
        ServerProxy.GetInstance().GetGroupApiKey(groupId, object : IRemoteCallback<String> {
            override fun Callback(e: Exception?, result: String?) {
                // On failure the dialog includes the exception message, and the flag blocks
                // showing the panel on later show calls.
                if (e != null) {
                    AlertDialog.Builder(context)
                        .setMessage(context.getString(R.string.invitation_impossible_message) + " " + e.message)
                        .setPositiveButton(R.string.Ok) { dialog, which -> dialog.dismiss() }.create().show()
                    programAvailable = false
                    return
                }
                mApiKey = result!!
            }
        })
    }

    /**
     * The init runnable is run or posted before the visibility runnable, so views are bound before
     * llPartnerView is checked. The key is refreshed on every show.
     */
    fun showPartnerProgramView(rootView: SeDiDriverClient, context: Context) {
        initPartnerProgramView(rootView, context)
        SeDiDriverClient.Instance.runOnUiThread {
            if (llPartnerView != null && programAvailable && mPartnerProgramText.length != 0) llPartnerView?.visibility = View.VISIBLE
        }
        updateGroupApiKey(context)
    }

    private fun initPartnerProgramView(rootView: SeDiDriverClient, context: Context) {
        // View lookups and listener setup must happen on the UI thread. lateinit views such as
        // btnSend stay unset until this block has run.
        SeDiDriverClient.Instance.runOnUiThread {
            etNumber = rootView.findViewById<View>(R.id.tv_number) as EditText
            tvPartnerInfo = rootView.findViewById<View>(R.id.tv_partner_program_2) as TextView?
            tvPartnerInfo?.setMovementMethod(LinkMovementMethod.getInstance())
            ivAddContact = rootView.findViewById<View>(R.id.iv_add_contact) as ImageView
            btnSend = rootView.findViewById<View>(R.id.btn_send) as Button
            llPartnerView = rootView.findViewById<View>(R.id.ll_partner_view) as LinearLayout?
            tvPartnerInfo?.setText(mPartnerProgramText)
            initListeners(context)
        }
        // This check runs on the calling thread, but hidePartnerProgramView posts its own UI
        // runnable after the binding one.
        if (!programAvailable || mPartnerProgramText.length == 0) hidePartnerProgramView()
    }

    private fun initListeners(context: Context) {
        // Spaces are removed from the typed number before it is sent. The field is cleared right
        // away because the phone value has already been captured.
        btnSend.setOnClickListener { v ->
            onSendButtonClick(context, "CUSTOMER", "", etNumber.getText().toString().replace(" ", ""), false)
            etNumber.setText("")
        }
        ivAddContact.setOnClickListener { v ->
            if (AppPermissionHelper.contactsEnabledPermission()) {
                // When contactsEnabledPermission() returns true, permission is requested.
                // Otherwise the contact picker is opened.
                AppPermissionHelper.requestContactsPermission()
            } else {
                readContacts()
            }
        }
    }

    fun onSendButtonClick(context: Context, type: String, name: String, phone: String, showQrCode: Boolean) {
        AsyncJob.Builder<String>()
            .withProgress(context, R.string.generate_invite)
            .doWork { var result: String
                // Any exception here, including an unset key, becomes an empty result, which ends
                // in the NoSuchFieldException below.
                try {
                    result = HttpServerManager.GetInstance().getHash(getPartnerUrl(phone, name, type))
                } catch (ex: Exception) {
                    LogUtil.log(ex)
                    result = ""
                }

                // The exception message becomes the text of the AlertMessage in onFailure.
                if (TextUtils.isEmpty(result)) {
                    throw NoSuchFieldException(context.getString(R.string.invitation_isnt_kept_message))
                }
                // Without a QR code, the hash is exchanged for invitation text. With one, the raw
                // hash itself is the result.
                if (!showQrCode) return@doWork HttpServerManager.GetInstance().getInvitationText(result)
                result
            }
            .onSuccess { taskName: String ->
                if (showQrCode && context is PartnerProgramActivity) {
                    val intent: Intent = Intent(context, QrCodeActivity::class.java)
                    // %23 is the percent-encoded '#'. For example, hash abc gives
                    // <apiChanel>/m/apps/invite/%23abc.
                    intent.putExtra(EXTRA_DATA_STRING, Driver.me().getApiChanel() + "/m/apps/invite/%23" + taskName)
                    (context as PartnerProgramActivity).startActivity(intent)
                } else {
                    // The invitation text is trimmed of leading and trailing control characters
                    // and spaces.
                    Utils.showSendMessage(context, phone, taskName.trim { it <= ' ' })
                }
            }
            .onFailure { ex -> AlertMessage.show(context, ex!!.message) }
            .buildAndExecute()
    }

    private fun getPartnerUrl(phone: String?, name: String?, type: String): String {
        // Example: account 42, type CUSTOMER, key K, phone 123 and name "" give
        // cmd=invite&promocode=42&usertype=CUSTOMER&apikey=K&userphone=123&username=. An empty
        // name is still appended; only null skips it.
        var url: String = "cmd=invite" + "&promocode=" + Driver.me().getAccountId() + "&usertype=" + type + "&apikey="
        url += mApiKey
        if (phone != null) url += "&userphone=$phone"
        if (name != null) url += "&username=$name"
        return url
    }

    fun readContacts() {
        val intent: Intent = Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
        // The result comes back to SeDiDriverClient under REQUEST_CODE_CONTACT_PICK.
        // updateContactData expects an Intent whose data URI points to a contact.
        SeDiDriverClient.Instance.startActivityForResult(intent, SeDiDriverClient.REQUEST_CODE_CONTACT_PICK)
    }

    fun hidePartnerProgramView() {
        SeDiDriverClient.Instance.runOnUiThread { if (llPartnerView != null) llPartnerView?.visibility = View.GONE }
    }

    fun updateContactData(data: Intent, context: Context) {
        if (data.getData() == null) {
            AlertMessage.show(context, context.getString(R.string.contact_info_not_retrieved_message))
            return
        }
        val projection = arrayOf<String>(
            ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
        )

        // The first query reads the contact's id from column 0 of the picked row.
        val cursor = context.getContentResolver().query(data.getData()!!, projection, null, null, null)
        if (cursor != null && cursor.getCount() > 0) {
            val numberType = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
            cursor.moveToFirst()
            val id: Int = cursor.getInt(0)
            cursor.getString(1)
            // For contact id 15, the filter selects rows where CONTACT_ID equals 15 and TYPE
            // equals the mobile type.
            val where = String.format(Locale.getDefault(),
                "%s = %d AND %s = %d",
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                id,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                numberType)
            val phones = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf<String>(ContactsContract.CommonDataKinds.Phone.NUMBER), where, null, null)

            // Only the first mobile number is used. If the contact has none, the number field
            // keeps its old text.
            if (phones != null && phones.count > 0) {
                phones.moveToFirst()
                var mPhoneNumber: String? = phones.getString(0)
                // Only a non-empty number goes through correctPhoneNumber.
                if (!TextUtils.isEmpty(mPhoneNumber)) mPhoneNumber = correctPhoneNumber(mPhoneNumber!!, context)
                etNumber.setText(mPhoneNumber)
            }
            phones?.close()
        }
        cursor?.close()
    }

    fun setPartnerProgramText(messageForPartnerProgram: String) {
        // This text is applied to tvPartnerInfo only at the next initPartnerProgramView.
        mPartnerProgramText = messageForPartnerProgram
    }

    companion object {
        /**
         * The instance is created lazily on first access and then reused, so key and text state
         * persist across screens.
         */
        private var sharedHelper: PartnerProgramHelper? = null
        fun getInstance(): PartnerProgramHelper {
            if (sharedHelper == null) sharedHelper = PartnerProgramHelper()
            return sharedHelper!!
        }

        /**
         * Метод корректирует некорректный формат номера 0..8.., полученного от контактов
         */
        fun correctPhoneNumber(phone: String, context: Context): String {
            // Example: "8-912-34" with country code 7 becomes "+7-912-34" and then "+791234".
            // Likewise "0501" with code 380 becomes "+380501". A number already containing '+'
            // returns early with its dashes kept, and other numbers only lose their dashes.
            var phoneNumber: String = phone
            if (phoneNumber.contains("+")) {
                // Этот телефон не требует коррекции
                return phoneNumber
            } else if (phoneNumber.startsWith("0") || phoneNumber.startsWith("8")) {
                // Телефон начинается с 0(x) или 8(x)
                val countryCode: String = "+" + CountryCodes.getCode(context)
                // Необходимо добавить код страны по умолчанию для 8(x)
                val firstSymbol: String = phoneNumber.get(0).toString()
                // Убираем из телефона первый символ, например 0 или 8
                val regEx: Regex = firstSymbol.toRegex()
                // The first symbol is a single digit, so the regex matches it literally. Because
                // the string starts with that digit, replaceFirst replaces the leading character.
                phoneNumber = regEx.replaceFirst(phoneNumber, countryCode)
            }
            return phoneNumber.replace("-", "")
        }
    }
}
