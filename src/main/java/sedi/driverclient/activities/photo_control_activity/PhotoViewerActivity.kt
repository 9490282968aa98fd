/*
 * Pages through a list of photo-control items with a ViewPager, one ImageViewerFragment per item,
 * and keeps the action bar title equal to the shown item's typeDesc. items must be set before the
 * view is created, because the adapter is built from it with a non-null assertion. If photoType is
 * set, the first item of that type becomes the starting page.
 */
package sedi.driverclient.activities.photo_control_activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import kotlinx.android.synthetic.main.activity_photo_viewer.*
import ru.taxioptimal.driver.R

class PhotoViewerActivity : Fragment() {

    var items: MutableList<PhotoControlItem>? = null

    /**
     * Matched against PhotoControlItem.type; null leaves the pager on its first page without
     * setting a title.
     */
    var photoType: String? = null

    private val layoutResID: Int = R.layout.activity_photo_viewer

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(layoutResID, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        vp_photos.adapter = PhotoViewFragmentPageAdapter(childFragmentManager, items!!)
        vp_photos.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                val adapter: PhotoViewFragmentPageAdapter? = vp_photos?.adapter as? PhotoViewFragmentPageAdapter
                val photoItem: PhotoControlItem? = adapter?.photos?.get(position)
                val typeDesc: String = if (photoItem != null) photoItem.typeDesc else ""
                updateTitle(typeDesc)
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })

        // A pager does not report the page it starts on through onPageSelected, so the title is
        // set here as well. Example: with items of types "a" and "b" and photoType "b", the
        // position is 1 and the title is the second item's typeDesc. An unknown type changes
        // nothing.
        if (photoType != null) {
            val adapter: PhotoViewFragmentPageAdapter = vp_photos.adapter as PhotoViewFragmentPageAdapter
            val item: PhotoControlItem? = adapter.getItem(photoType!!)
            if (item != null) {
                vp_photos.currentItem = adapter.getItemPosition(item)
                updateTitle(item.typeDesc)
            }
        }
    }

    private fun updateTitle(title: String) {
        (requireActivity() as? AppCompatActivity)?.supportActionBar?.title = title
    }

    inner class PhotoViewFragmentPageAdapter : FragmentStatePagerAdapter {
        var photos: MutableList<PhotoControlItem>

        constructor(fm: FragmentManager, photos: MutableList<PhotoControlItem>) :
                super(fm) {
            this.photos = photos
        }

        /**
         * Builds a fresh viewer for each position the pager asks for and hands it the item before
         * it is attached.
         */
        override fun getItem(position: Int): Fragment {
            val fragment: ImageViewerFragment = ImageViewerFragment()
            fragment.photoItem = photos[position]
            return fragment
        }

        /**
         * For a PhotoControlItem this returns its index in photos, or -1 if it is absent; any
         * other object gets 0.
         */
        override fun getItemPosition(`object`: Any): Int {
            return if (`object` is PhotoControlItem) {
                return photos.indexOf(`object`)
            } else 0
        }

        override fun getCount(): Int = photos.size

        fun getItem(type: String): PhotoControlItem? {
            return photos.find {
                it.type == type
            }
        }
    }
}
