/*
 * Builds an alert dialog that shows the given drawable in the iv_photo view of
 * photo_preview_layout, inflated with the host activity's layout inflater.
 */
package sedi.driverclient.dialogs

import android.app.Dialog
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import ru.taxioptimal.driver.R

/**
 * The framework re-creates the preview through the no-argument constructor, without its photo.
 */
class ShowPhotoPreview(private val photo: Drawable? = null) : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The fragment must be attached to an activity; activity!! throws otherwise.
        val builder = AlertDialog.Builder(activity!!)

        val inflater = activity!!.layoutInflater
        val view = inflater.inflate(R.layout.photo_preview_layout, null)

        val ivPhoto = view.findViewById<ImageView>(R.id.iv_photo)
        // A null photo, such as after re-creation, leaves the image view without a drawable.
        ivPhoto?.setImageDrawable(photo)

        builder.setView(view)
        return builder.create()
    }

    override fun onResume() {
        super.onResume()
    }
}
