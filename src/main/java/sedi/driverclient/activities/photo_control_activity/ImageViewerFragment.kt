/*
 * Shows one photo-control item: when its file exists and is non-empty the image goes into
 * iv_image, otherwise an empty panel with a take-photo button appears. The button asks the host
 * activity, if it implements IPhotocontrol, to take the photo. The fragment also registers as that
 * activity's listener so madeNewPhoto redraws the page once a photo arrives, and unregisters in
 * onDestroyView. photoItem must be assigned before the view is created.
 */
package sedi.driverclient.activities.photo_control_activity

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import kotlinx.android.synthetic.main.fragment_image_viewer.*
import ru.taxioptimal.driver.R
import java.util.Locale

class ImageViewerFragment : Fragment(), IPhotoCreateListener {

    /**
     * Assigned by the creator, for example the pager adapter's getItem, before the fragment is
     * attached; if it is still null, onViewCreated throws.
     */
    var photoItem: PhotoControlItem? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_image_viewer, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (photoItem == null) {
            throw RuntimeException("Photo item is NULL, set photoItem for fix this")
        }
        initView()
    }

    private fun initView() {
        val file = photoItem?.getFile(requireContext())
        if (file != null && file.exists() && file.length() > 0) {
            ll_empty_photo.visibility = View.GONE
            iv_image.visibility = View.VISIBLE
            Glide.with(this)
                    .load(Uri.fromFile(file).toString())
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(iv_image)
        } else {
            ll_empty_photo.visibility = View.VISIBLE
            iv_image.visibility = View.GONE

            val typeDesc = photoItem?.getTypeDesc() ?: ""
            tv_message.text = getString(R.string.load_photo_message_format, typeDesc.uppercase(Locale.getDefault()))
            (requireActivity() as? IPhotocontrol)?.setTakePhotoListener(this)
            btn_take_photo.setOnClickListener {
                (requireActivity() as? IPhotocontrol)?.takePhoto(photoItem)
            }
        }
    }

    override fun madeNewPhoto() = initView()

    override fun onDestroyView() {
        super.onDestroyView()
        (requireActivity() as? IPhotocontrol)?.removeTakePhotoListener(this)
    }
}
