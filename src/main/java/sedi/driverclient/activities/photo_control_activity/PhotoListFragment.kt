/*
 * Lists the photo-control items of one driver and one photo control in a RecyclerView. The two ids
 * come from the arguments packed by getInstance. The adapter comes from the PhotoManager
 * singleton, which also gets the host activity as IPhotocontrol. The fragment registers as the
 * activity's photo listener so that madeNewPhoto refreshes the list, and it unregisters in
 * onDestroyView.
 */
package sedi.driverclient.activities.photo_control_activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.android.synthetic.main.fragment_photo_list.*
import ru.taxioptimal.driver.R

class PhotoListFragment : Fragment(), IPhotoCreateListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_photo_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val photocontrol: IPhotocontrol? = requireActivity() as? IPhotocontrol
        // A missing key reads as -1, and missing arguments give null; both values are passed to
        // getAdapter unchanged.
        val photoCtrlId: Int? = arguments?.getInt(PHOTOCTRL_ID_KEY, -1)
        val driverId: Int? = arguments?.getInt(DRIVER_ID_KEY, -1)

        val photocontrolAdapter: PhotocontrolAdapter? = PhotoManager.getInstance()
                .getAdapter(driverId, photoCtrlId, photocontrol)
        // When getAdapter returns null, the RecyclerView gets neither a layout manager nor an
        // adapter, so the list stays empty.
        photocontrolAdapter?.let {
            rv_photos.layoutManager = LinearLayoutManager(requireContext())
            rv_photos.adapter = it
        }

        photocontrol?.setTakePhotoListener(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        (requireActivity() as? IPhotocontrol)?.removeTakePhotoListener(this)
    }

    override fun madeNewPhoto() {
        // Rebinds every row rather than one, since the callback carries no position.
        rv_photos.adapter?.notifyDataSetChanged()
    }

    override fun onResume() {
        super.onResume()
        updateTitle()
    }

    private fun updateTitle() {
        (requireActivity() as? AppCompatActivity)?.supportActionBar?.setTitle(resources.getString(R.string.PhotoControl))
    }

    companion object {
        private const val PHOTOCTRL_ID_KEY = "PHOTOCTRL_ID_KEY"
        private const val DRIVER_ID_KEY = "DRIVER_ID_KEY"
        @JvmStatic
        fun getInstance(driverId: Int, photoCtrlId: Int): PhotoListFragment {
            val fragment = PhotoListFragment()
            val args = Bundle()
            args.putInt(PHOTOCTRL_ID_KEY, photoCtrlId)
            args.putInt(DRIVER_ID_KEY, driverId)
            fragment.arguments = args
            return fragment
        }
    }
}
