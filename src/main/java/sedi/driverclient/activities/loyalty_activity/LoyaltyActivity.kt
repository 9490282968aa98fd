/*
 * Shows the user's loyalty card: a code, heading, body text, a QR image and a barcode image.
 * onCreate starts a single coroutine on the main thread. It first fetches loyalty data as JSON
 * over HTTP, then loads the two images from URLs in that data, then fills the views. Network and
 * image work run on the IO dispatcher through Deferred results awaited in that coroutine. Any
 * failure other than cancellation opens a dialog that can restart the whole sequence.
 */
package sedi.driverclient.activities.loyalty_activity

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.google.gson.Gson
import java.io.IOException
import java.net.URLEncoder
import kotlinx.android.synthetic.main.activity_loyalty.*
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import ru.taxioptimal.driver.R
import sedi.android.async.ProgressDialogHelper
import sedi.android.geo_location.LocationService
import sedi.android.gps.MobileLocation
import sedi.android.net.transfer_object.DeviceInfo
import sedi.android.net.transfer_object.LoyaltyInfo
import sedi.android.objects.Driver
import sedi.android.utils.MyContextWrapper
import sedi.configuration.Prefs

class LoyaltyActivity : AppCompatActivity() {
    private val layoutRes: Int = R.layout.activity_loyalty
    /**
     * Holds the most recent loading coroutine so that onDestroy can cancel it; each retry
     * overwrites it.
     */
    private var dataJob: Job? = null
    companion object {
        @JvmStatic
        fun getIntent(context: Context): Intent {
            return Intent(context, LoyaltyActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutRes)
        updateToolbarTitle()
        requestData()
    }

    /**
     * Cancels the loading coroutine before the activity is torn down, so the await chain stops
     * instead of later touching destroyed views.
     */
    override fun onDestroy() {
        dataJob?.cancel()
        super.onDestroy()
    }

    /**
     * The toolbar's Up arrow, enabled in updateToolbarTitle, closes this screen rather than
     * navigating to a parent.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var handled = super.onOptionsItemSelected(item)
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                handled = true
            }
        }
        return handled
    }

    private fun updateToolbarTitle() {
        supportActionBar?.run {
            setTitle(R.string.loyalty)
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }
    }

    private fun requestData() {
        // The steps are sequential: the image URLs come from the parsed data, and the barcode load
        // starts only after the QR image has arrived.
        dataJob = CoroutineScope(Dispatchers.Main).launch {
            ProgressDialogHelper.show(this@LoyaltyActivity)
            try {
                val loyaltyInfoJob = requestLoyaltyInfo()
                val loyaltyInfo = loyaltyInfoJob.await()
                val qrImageJob = requestImage(loyaltyInfo.urlq)
                val qrImage = qrImageJob.await()

                val barcodeJob = requestImage(loyaltyInfo.urlb)
                val barImage = barcodeJob.await()

                setImages(qrImage, barImage)
                setStringData(loyaltyInfo)

            } catch (e: Exception) {
                // Cancellation is rethrown so that onDestroy's cancel ends the coroutine rather
                // than showing an error dialog.
                if (e is CancellationException) throw e
                showErrorDialog(e)
            }
            ProgressDialogHelper.hide()
        }
    }

    /**
     * The message is the exception text, for example the HTTP status message from
     * requestLoyaltyInfo. Repeat reruns the full sequence from the data request.
     */
    private fun showErrorDialog(e: Exception) {
        AlertDialog.Builder(this)
                .setMessage(e.message)
                .setPositiveButton(R.string.Repeat) { _: DialogInterface?, _: Int -> requestData() }
                .setNegativeButton(R.string.Close) { _: DialogInterface?, _: Int -> finish() }
                .create()
                .show()
    }

    private fun setImages(qrCode: Bitmap, barCode: Bitmap) {
        iv_qrcode.setImageBitmap(qrCode)
        iv_barcode.setImageBitmap(barCode)
    }

    private fun setStringData(loyaltyInfo: LoyaltyInfo?) {
        loyaltyInfo?.let {
            tv_title.text = it.head
            tv_code.text = it.code
            tv_body.text = it.body
        }
    }

    /**
     * The coroutine runs in its own IO scope, so its error reaches the caller only when the caller
     * awaits it.
     */
    private fun requestImage(imageUrl: String): Deferred<Bitmap> {
        return CoroutineScope(Dispatchers.IO).async {
            val futureTarget = Glide.with(applicationContext)
                    .asBitmap()
                    .load(imageUrl)
                    .submit()
            // Blocks the IO thread until Glide delivers the bitmap or throws.
            futureTarget.get()
        }
    }

    private fun requestLoyaltyInfo(): Deferred<LoyaltyInfo> {
        return CoroutineScope(Dispatchers.IO).async {
            val request: Request = Request.Builder()
                    .url(getLoyaltyUrl())
                    .build()
            val response = FirebasePerfOkHttpClient.execute(OkHttpClient().newCall(request))
            // A non-success status closes the response and fails with its status message, and that
            // message ends up in the error dialog.
            if (!response.isSuccessful) {
                response.close()
                throw IOException(response.message)
            }
            // Only reached on success. The whole body is read as a string and mapped by Gson onto
            // LoyaltyInfo fields such as urlq, urlb, head, code and body.
            Gson().fromJson(response.body!!.string(), LoyaltyInfo::class.java)
        }
    }

    /**
     * Builds the query from the device key, the driver's first phone number and the current
     * latitude and longitude. Only the key and the phone are URL-encoded, and the coordinates are
     * appended as plain numbers.
     */
    private fun getLoyaltyUrl(): String {
        val me = LocationService.me()
        val location: MobileLocation = me.location
        val deviceKey = DeviceInfo(applicationContext).DeviceKey
        val encodeDeviceKey = encode(deviceKey)
        val phoneNumber = Driver.me().firstPhone
        val encodePhoneNumber = encode(phoneNumber)
        return "https://loyalty-service.example/?win=" +
                encodeDeviceKey + "&com=api.loyalty.get.data" +
                "&mob=" + encodePhoneNumber +
                "&lat=" + location.latitude +
                "&lon=" + location.longitude
    }

    /**
     * Uses form encoding, so "+7 900" becomes "%2B7+900".
     */
    private fun encode(s: String): String = URLEncoder.encode(s, "UTF-8")

    /**
     * Wraps the base context with the language stored in Prefs, so resources such as the title and
     * button strings load in that language.
     */
    override fun attachBaseContext(newBase: Context) {
        val lang = Prefs.getString("LANGUAGE")
        super.attachBaseContext(MyContextWrapper.wrap(newBase, lang))
    }
}
