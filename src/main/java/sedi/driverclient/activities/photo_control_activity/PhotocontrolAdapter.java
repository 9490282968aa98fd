/*
 * Shows a driver's photo-control items as a RecyclerView list, one row per item with a thumbnail,
 * type name and upload-status icon. Each bind checks the photo file. With a non-empty file, the
 * row shows the picture and a click either retries a failed upload through PhotoUploadService,
 * warns that an upload is pending, or opens PhotoViewerActivity through the listener. Without one,
 * the row shows a placeholder and a click asks the listener to take the photo. The list is held by
 * reference, so changes show after notifyDataSetChanged, which PhotoManager.notifyAdapter posts.
 */
package sedi.driverclient.activities.photo_control_activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.util.List;

import ru.taxioptimal.driver.R;

import sedi.android.ui.ToastHelper;
import sedi.android.utils.LogUtil;

public  class PhotocontrolAdapter extends RecyclerView.Adapter<PhotocontrolAdapter.Holder> {
    /**
     * Held by reference, not copied; the same list is handed to the viewer.
     */
    private List<PhotoControlItem> mItems;
    /**
     * May be null; clicks that need it then do nothing.
     */
    private IPhotocontrol mPhotoListener;

    public PhotocontrolAdapter(IPhotocontrol listener, List<PhotoControlItem> items) {
        this.mItems = items;
        this.mPhotoListener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater from = LayoutInflater.from(parent.getContext());
        View view = from.inflate(R.layout.photocontrol_item, parent, false);
        return new Holder(view);
    }


    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.onBindView(mItems.get(position));
    }


    //Here we use butterknife.
    public class Holder extends RecyclerView.ViewHolder {
        private final Unbinder mUnbinder;
        private Context mContext;
        private View mCurrentView;

        @BindView(R.id.iv_photo)
        ImageView iv_photo;

        @BindView(R.id.tv_type_name)
        TextView tv_type_name;

        @BindView(R.id.iv_status)
        ImageView iv_status;

        /**
         * The item bound last; a row is reused for other items as the list scrolls, so this
         * changes on each bind.
         */
        private PhotoControlItem mPhotoControlItem;

        public Holder(View itemView) {
            super(itemView);
            mContext = itemView.getContext();
            mCurrentView = itemView;
            mUnbinder = ButterKnife.bind(this, itemView);
        }


        public void onBindView(PhotoControlItem item) {

            mPhotoControlItem = item;
            File photoFileDir = item.getFile(mContext);

            if (photoFileDir.exists() && photoFileDir.length() > 0) {
                LogUtil.log(LogUtil.INFO, "Photo is Exists");
                String photoUri = Uri.fromFile(photoFileDir).toString();
                LogUtil.log(LogUtil.INFO, "Uri : photoUri");

                // Both caches are off, so a file rewritten at the same path after rotation or
                // compression shows its new pixels.
                Glide.with(mContext).load(photoUri)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true).into(iv_photo);


                // The listener is reset on every bind, because a reused row may still hold the
                // listener from the other branch.
                mCurrentView.setOnClickListener(v -> {
                    if (!item.isUploaded()) {
                        // True only for EXCEPTION status, so only a failed upload is retried on
                        // click; null is passed as the notification id, so nothing is cancelled.
                        // Any other status that is not uploaded shows the waiting toast.
                        if (isDeniedUpload(item)) {
                            Intent intent = PhotoUploadService.getIntent(mContext, mPhotoControlItem
                                            .getType(), mPhotoControlItem.getPhotoControlId(),
                                    null);
                            mContext.startService(intent);
                        } else {
                            ToastHelper.show(R.string.expect_photo_upload_message);
                        }
                    } else {
                        if (mPhotoListener != null) {
                            PhotoViewerActivity fragment = new PhotoViewerActivity();
                            fragment.setItems(mItems);
                            fragment.setPhotoType(item.getType());
                            mPhotoListener.setFragment(fragment, true);
                        }
                    }
                });
                iv_status.setVisibility(View.VISIBLE);
                iv_status.setImageDrawable(getDrawable(item.getStatus()));
            } else {
                // Clearing cancels any pending Glide load, so a late image from an earlier item
                // cannot cover the placeholder.
                iv_status.setVisibility(View.INVISIBLE);
                Glide.with(mContext).clear(iv_photo);
                iv_photo.setImageResource(R.drawable.ic_cloud_outline_off);
                mCurrentView.setOnClickListener(v -> {
                    if (mPhotoListener != null) {
                        mPhotoListener.takePhoto(mPhotoControlItem);
                    }
                });
            }
            tv_type_name.setText(item.getTypeDesc());
        }

        private boolean isDeniedUpload(PhotoControlItem photoControlItem) {
            return photoControlItem.getStatus().equals(PhotoControlItem.PhotocontrolStateStatus.EXCEPTION);
        }

        private Drawable getDrawable(PhotoControlItem.PhotocontrolStateStatus status) {
            Drawable drawable;
            switch (status) {
                case UPLOADING:
                    drawable = ContextCompat.getDrawable(mContext, R.drawable.ic_cloud_upload);
                    break;
                case DONE:
                    drawable = ContextCompat.getDrawable(mContext, R.drawable.ic_cloud_check);
                    break;
                case EXCEPTION:
                    drawable = ContextCompat.getDrawable(mContext, R.drawable.ic_cloud_outline_off);
                    break;
                // Any other status gives null, which leaves the status icon empty.
                default:
                    drawable = null;
            }
            return drawable;
        }

        @Override
        protected void finalize() throws Throwable {
            // Releases the view bindings when the holder is finalized.
            mUnbinder.unbind();
            super.finalize();
        }

        public PhotoControlItem getItem() {
            return mPhotoControlItem;
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }


}
