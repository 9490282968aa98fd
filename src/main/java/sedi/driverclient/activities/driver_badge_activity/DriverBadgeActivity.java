/*
 * Shows the driver's badge (name parts, group, phones, control agencies and photo) and lets the
 * driver supply a photo when none is shown. onCreate applies locale and theme, inflates the
 * layout, binds views and starts updateDriverBadge, which shows any cached badge at once and then
 * replaces it with the server's copy. Tapping an empty photo opens selectImage. The camera or
 * gallery result comes back to onActivityResult, which decodes it into ivPhoto. setPhoto then
 * reads the bitmap back from the view, shrinks and compresses it with getBytes and uploads it, so
 * ivPhoto carries the chosen image between these steps.
 */
package sedi.driverclient.activities.driver_badge_activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;

import ru.taxioptimal.driver.R;

import sedi.android.async.IActionFeedback;
import sedi.android.async.ProgressDialogHelper;
import sedi.android.net.remote_command.IRemoteCallback;
import sedi.android.net.remote_command.ServerProxy;
import sedi.android.objects.DriverBadge;
import sedi.android.ui.MessageBox;
import sedi.android.ui.UserChoiseListener;
import sedi.android.utils.MyContextWrapper;
import sedi.configuration.Prefs;
import sedi.driverclient.SeDiDriverClient;
import sedi.driverclient.activities.base_activity.BaseActivity;
import sedi.driverclient.services.DriverService;

public class DriverBadgeActivity extends BaseActivity
{
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult to tell
     * camera results from gallery results.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int SELECT_FILE = 2;

    private ImageView ivPhoto;
    private TextView tvSurname;
    private TextView tvName;
    private TextView tvMiddleMName;
    private TextView tvCarrier;
    private TextView tvPhones;
    private TextView tvControlOrg;
    private TextView tvTakePhoto;
    private ProgressBar progressBar;

    /**
     * One listener instance shared by clickable views; it dispatches on the view id.
     */
    private EventHandler eventHandler = new EventHandler();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        updateLocale();
        // The theme is set before setContentView so that the inflated layout picks up the dark or
        // light style.
        setTheme();
        setContentView(R.layout.activity_driver_badge);
        setupActionBar();
        initUiElements();
        updateDriverBadge();
    }

    private void setupActionBar()
    {
        ActionBar mActionBar = getSupportActionBar();
        if (mActionBar != null)
        {
            mActionBar.setTitle(getString(R.string.DriverBadge));
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void setTheme()
    {
        if (SeDiDriverClient.Instance.NightMode())
            setTheme(R.style.DarkTheme);
        else
            setTheme(R.style.LightTheme);
    }

    private void updateDriverBadge()
    {
        // A cached badge is shown immediately; the progress dialog is shown only when there is
        // nothing to display yet.
        DriverBadge driverBadge = SeDiDriverClient.Instance.getDriverBadge();
        if (driverBadge != null)
            initDataForUi(driverBadge);
        else
            ProgressDialogHelper.show(this);

        // The refresh from the server runs in every case, so a cached badge is overwritten when a
        // newer one arrives; a null badge without an error leaves the screen as it was.
        DriverService.getInstance().updateDriverBadge(new IRemoteCallback<DriverBadge>()
        {
            @Override
            public void Callback(Exception ex, DriverBadge badge) throws Exception
            {
                ProgressDialogHelper.hide();
                if (ex != null)
                    showMessage(ex);
                else if (badge != null)
                    initDataForUi(badge);
            }
        });
    }

    private void showMessage(Exception ex)
    {
        // Message with a single OK button; pressing it closes the activity after a failed badge
        // load.
        MessageBox.show(ex.getMessage(), null,
                new UserChoiseListener()
                {
                    @Override
                    public void OnOkClick()
                    {
                        super.OnOkClick();
                        closeActivity(DriverBadgeActivity.this);
                    }
                }, false, new int[]{R.string.Ok});
    }

    private void initUiElements()
    {
        ivPhoto = findViewById(R.id.sdb_ivPhoto);
        tvSurname = findViewById(R.id.sdb_tvSurname);
        tvName = findViewById(R.id.sdb_tvName);
        tvMiddleMName = findViewById(R.id.sdb_tvMiddleName);
        tvCarrier = findViewById(R.id.sdb_tvCarrier);
        tvPhones = findViewById(R.id.sdb_tvPhones);
        tvControlOrg = findViewById(R.id.sdb_tvControlOrg);
        progressBar = findViewById(R.id.sdb_pbLoad);
        tvTakePhoto = findViewById(R.id.sdb_tvTakePhoto);

        ivPhoto.setOnClickListener(eventHandler);
    }

    private void initDataForUi(DriverBadge badge)
    {
        tvSurname.setText(String.format("%s: %s", getString(R.string.Surname), badge.getSurname()));
        tvName.setText(String.format("%s: %s", getString(R.string.Name), badge.getName()));
        tvMiddleMName.setText(String.format("%s: %s", getString(R.string.MiddleName), badge.getMiddleName()));
        tvCarrier.setText(String.format("%s: %s", getString(R.string.Group), badge.getGroupName()));
        tvPhones.setText(String.format("%s: %s", getString(R.string.Phones), badge.getGroupPhones()));
        tvControlOrg.setText(String.format("%s: %s", getString(R.string.ControlAgencies), badge.getControlOrgs()));

        // Null or empty photo bytes show the take-photo hint instead of the spinner.
        if (badge.getPhoto() != null && badge.getPhoto().length > 0)
        {
            progressBar.setVisibility(View.VISIBLE);
            tvTakePhoto.setVisibility(View.INVISIBLE);

            // The photo is decoded from bytes by getBitmap(byte[]) on the calling thread before
            // DriverService.getBitmap is called; its feedback then sets the image and hides the
            // spinner.
            DriverService.getInstance().getBitmap(getBitmap(badge.getPhoto()), new IActionFeedback<Bitmap>()
            {
                @Override
                public void FeedbackUiThread(Exception ex, Bitmap result) throws Exception
                {
                    ivPhoto.setImageBitmap(result);
                    progressBar.setVisibility(View.INVISIBLE);
                }
            });
        }
        else
        {
            tvTakePhoto.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                closeActivity(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void selectImage()
    {
        // Choices are matched back by their label text in onClick, so the three strings must stay
        // distinct.
        final CharSequence[] items = {getString(R.string.TakePhoto), getString(R.string.SelectFromGallery),
                getString(R.string.Cancel)};
        AlertDialog.Builder builder = new AlertDialog.Builder(DriverBadgeActivity.this);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals(getString(R.string.TakePhoto))) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera writes its full-size image into temp.jpg at the root of external
                    // storage; onActivityResult looks for the same name there.
                    File f = new File(Environment.getExternalStorageDirectory(), "temp.jpg");

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Uri uri = FileProvider.getUriForFile(DriverBadgeActivity.Instance, getPackageName() + ".provider", f);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
                    startActivityForResult(intent, REQUEST_CAMERA);
                } else if (items[item].equals(getString(R.string.SelectFromGallery))) {
                    Intent intent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(
                            Intent.createChooser(intent, "Select File"),
                            SELECT_FILE);
                } else if (items[item].equals(getString(R.string.Cancel))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed picks leave ivPhoto and the server untouched.
        if (resultCode == RESULT_OK)
        {
            if (requestCode == REQUEST_CAMERA)
            {
                // Scans the storage root for temp.jpg; when no entry matches, f stays the
                // directory itself, decodeFile returns null, and setPhoto then uploads nothing.
                File f = new File(Environment.getExternalStorageDirectory().toString());
                File[] listed = f.listFiles();
                for (File temp : listed != null ? listed : new File[0])
                {
                    if (temp.getName().equals("temp.jpg"))
                    {
                        f = temp;
                        break;
                    }
                }
                try
                {
                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                    Bitmap bitmap;

                    bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(),
                            bitmapOptions);

                    ivPhoto.setImageBitmap(bitmap);

                    // The temporary capture is removed once decoded; the bitmap stays in ivPhoto.
                    f.delete();

                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            else if (requestCode == SELECT_FILE)
            {
                // The picked content URI is resolved to a file path through the MediaStore DATA
                // column before decoding.
                Uri selectedImageUri = data.getData();
                String tempPath = getPath(selectedImageUri, DriverBadgeActivity.this);
                Bitmap bm;
                BitmapFactory.Options options = new BitmapFactory.Options();
                bm = BitmapFactory.decodeFile(tempPath, options);
                ivPhoto.setImageBitmap(bm);

            }
            // Runs after either request code and works from whatever bitmap ivPhoto now holds.
            setPhoto();
        }
    }

    private void setPhoto()
    {
        // ivPhoto was just filled through setImageBitmap. A failed decode leaves no bitmap, so the
        // view is cleared and nothing is uploaded.
        Bitmap photo = ivPhoto.getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) ivPhoto.getDrawable()).getBitmap() : null;
        if (photo == null)
        {
            ivPhoto.setImageDrawable(null);
            return;
        }
        byte[] photoBytes = getBytes(photo);

        // The dialog is hidden only in the server callback; on an error the server's message is
        // shown to the driver.
        ProgressDialogHelper.show(this, R.string.UpdatePhoto);

        try
        {
            ServerProxy.GetInstance().SetPhoto(photoBytes,
                    new IRemoteCallback()
                    {
                        @Override
                        public void Callback(Exception ex, Object result) throws Exception
                        {
                            ProgressDialogHelper.hide();
                            if (ex != null)
                                MessageBox.show(ex.getMessage());
                        }
                    });
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public String getPath(Uri uri, Activity activity)
    {
        // Asks the content resolver through managedQuery for only the DATA column and returns its
        // value from the first row.
        String[] projection = { MediaStore.MediaColumns.DATA };
        Cursor cursor = activity.managedQuery(uri, projection, null, null, null);
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    private class EventHandler implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // The picker opens only while no image is set, so a badge photo or an already chosen
            // photo cannot be replaced by tapping.
            if (v.getId() == R.id.sdb_ivPhoto)
            {
                if (ivPhoto.getDrawable() == null)
                    selectImage();
            }
        }
    }

    /**
     * The target height is always 115 px; the width is divided by height/115 in integer math, with
     * a floor of 1. Example: 1000x2300 gives divisor 20 and a 50x115 result; 460x230 gives divisor
     * 2 and 230x115; 300x100 gives divisor 1 and 300x115. The scaled copy is then compressed as
     * JPEG at quality 70.
     */
    public byte[] getBytes(Bitmap bitmap)
    {
        // Scale down to a height of 115 px before JPEG compression
        Bitmap b = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / Math.max(1, bitmap.getHeight()/115), 115, false);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 70, stream);
        return stream.toByteArray();
    }

    public Bitmap getBitmap(byte[] bytes)
    {
        // Decodes the whole byte array; BitmapFactory returns null when the bytes are not a
        // decodable image.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // Wraps the base context with the language saved under the LANGUAGE preference before the
        // activity's resources are used.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, Prefs.getString("LANGUAGE")));
    }
}
