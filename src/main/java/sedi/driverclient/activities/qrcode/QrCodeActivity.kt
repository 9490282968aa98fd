/*
 * Shows a QR code image for the string passed in the EXTRA_DATA_STRING intent extra. The URL built
 * by qrImageUrl is logged, then Glide loads it into iv_qrcode. The exit button sets
 * PartnerProgramActivity.needClose and then goes back.
 */
package sedi.driverclient.activities.qrcode

import android.os.Bundle
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.activity_qr_code_layout.*
import ru.taxioptimal.driver.R
import sedi.android.utils.LogUtil
import sedi.android.utils.qrImageUrl
import sedi.driverclient.activities.base_activity.BaseActivity
import sedi.driverclient.activities.partner_program_activity.PartnerProgramActivity

class QrCodeActivity : BaseActivity() {

    private var dataString: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_code_layout)
        updateBackButton(true)

        // The string is read before init runs, because the logging and the Glide load both build
        // their URL from it.
        dataString = intent.getStringExtra(EXTRA_DATA_STRING).toString()

        LogUtil.log(LogUtil.INFO, "QrCodeUrl: ${qrImageUrl(dataString)}")

        init()
    }


    private fun init(){

        Glide.with(this)
            .load(qrImageUrl(dataString))
            .into(iv_qrcode)

        btn_exit.setOnClickListener {

            // The flag is set before onBackPressed, so it is already in place when this activity
            // leaves.
            PartnerProgramActivity.needClose = true
            onBackPressed()

        }
    }
}
