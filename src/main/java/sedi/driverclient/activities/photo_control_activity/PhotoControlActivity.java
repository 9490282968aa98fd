/*
 * Hosts the photo-control screen for one driver and one photo-control request, both read from the
 * launching intent. Fragments in the main frame call takePhoto, which starts the camera and has it
 * write into the item's file. onActivityResult then corrects the photo's orientation through
 * PhotoManager, marks the item UPLOADING, starts PhotoUploadService and notifies the registered
 * IPhotoCreateListener objects. Back presses pop the fragment back stack first and only then try
 * to leave, which a mandatory, incomplete request blocks. A cancel event from SeDiDriverClient
 * carrying the same request id removes the photos and the request record and closes the screen.
 */
package sedi.driverclient.activities.photo_control_activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import ru.taxioptimal.driver.R;

import sedi.android.error_journal.ErrorJournal;
import sedi.android.otto.Events.CancelPhotoControlEvent;
import sedi.android.otto.SediBus;
import sedi.android.ui.AlertMessage;
import sedi.android.utils.AppPermissionHelper;
import sedi.android.utils.LogUtil;
import sedi.android.utils.linq.QueryList;
import sedi.driverclient.IntentHandler;
import sedi.driverclient.SeDiDriverClient;

public class PhotoControlActivity extends AppCompatActivity implements IPhotocontrol {

    /**
     * Extra keys; PHOTO_CTRLID_EXTRA also serves as the saved-state key for the control id of the
     * pending item.
     */
    public static final String PHOTO_CTRLID_EXTRA = "PHOTO_CTRLID_EXTRA";
    public static final String DRIVER_ID_EXTRA = "DRIVER_ID_EXTRA";

    private static final int LAYOUT_RES_ID = R.layout.activity_photo_contol;
    public static final String IACTION_EXTRA = "ACTION_EXTRA";
    /**
     * Request code for the camera launch; onActivityResult acts only on this code together with
     * RESULT_OK.
     */
    public static final int REQUEST_PHOTO = 0;
    /**
     * Type of the item waiting for the camera; with its control id (under PHOTO_CTRLID_EXTRA) it
     * names the item again when the screen is re-created.
     */
    private static final String PHOTO_TYPE_STATE = "PHOTO_TYPE_STATE";
    private AlertDialog mAlertDialog;
    /**
     * Listeners told about each accepted photo; setTakePhotoListener keeps duplicates out.
     */
    private QueryList<IPhotoCreateListener> mListeners = new QueryList<>();
    /**
     * Item the camera is currently shooting for: set by takePhoto, restored after re-creation and
     * cleared after every activity result.
     */
    private PhotoControlItem mPhotoItem;
    /**
     * Request id from the intent, refreshed by each init call; -1 when the extra is absent.
     */
    private int photoCtrlId;
    private IPhotoControlListener myListener;
    private Button btn_Finish;

    /**
     * Builds the launch intent with the driver and request ids that init, the cancel handler and
     * the cleanup methods read back.
     */
    public static Intent getIntent(Context cntx, int driverId, int photocontrolId){
        Intent intent = new Intent(cntx, PhotoControlActivity.class);
        intent.putExtra(PhotoControlActivity.DRIVER_ID_EXTRA, driverId);
        intent.putExtra(PhotoControlActivity.PHOTO_CTRLID_EXTRA, photocontrolId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LAYOUT_RES_ID);
        btn_Finish = findViewById(R.id.btn_finish);
        // The finish button takes the same path as the back key, so it also pops fragments before
        // it leaves.
        btn_Finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackClick();
            }
        });

        init();

        // The mandatory-request dialog is shown only here and not on resume, so it appears once
        // per creation of the activity.
        initPhotocontrol();
        LogUtil.log(LogUtil.INFO, "PhotoControlActivity: onCreate");
    }

    /**
     * Registers a new callback with SeDiDriverClient on every resume; when invoked, it reads the
     * client's current cancel event and hands it to onCancelPhotocontrolID.
     */
    private void initIPhotoControlListener(){

        myListener = new IPhotoControlListener() {
            @Override
            public void action() {
                onCancelPhotocontrolID(SeDiDriverClient.Instance.getCancelPhotoControlEvent());
            }
        };

        if(SeDiDriverClient.Instance == null){
            ErrorJournal.getInstance().addException("PhotoControlActivity -> initIPhotoControlListener()",
                    new NullPointerException().getCause());
            LogUtil.log(LogUtil.ERROR, "SeDiDriverClient.Instance: Null");
        } else {
            LogUtil.log(LogUtil.INFO, "SeDiDriverClient.Instance: Instance");
        }

        SeDiDriverClient.setIPhotoControlListener(myListener);
    }

    /**
     * Acts only when the event's id equals this screen's request id (intent default -1). It then
     * clears the client's photo-control info, deletes the requested photos and the request record,
     * clears the stored event and closes the screen. The event must not be null.
     */
    public void onCancelPhotocontrolID(CancelPhotoControlEvent event){
        int photoCtrID = getIntent().getIntExtra(PHOTO_CTRLID_EXTRA, -1);
        if(photoCtrID == event.getPhotocontrolID()) {
            SeDiDriverClient.Instance.setPhotocontrolInfo(null);
            deletePhotoControl(event.getPhotocontrolID());
            SeDiDriverClient.Instance.setCancelPhotoControlEvent(null);
            finish();
        }
    }

    private void deletePhotoControl(int photocontrolId){
        // Removes the files of every item of the driver, not only the items of this request.
        PhotoManager.getInstance().removeRequestedPhotos(this,
                (ArrayList)PhotoManager.getInstance().getAllItems(getIntent().getIntExtra(DRIVER_ID_EXTRA, -1)));
        PhotoManager.getInstance().removePhotocontrol(photocontrolId);
    }

    /**
     * Runs from both onCreate and onResume; the list fragment is set only when none is shown yet.
     * finish() does not return early, so the fragment is set even for an invalid driver id.
     */
    private void init(){
        int driverId = getIntent().getIntExtra(DRIVER_ID_EXTRA, -1);
        photoCtrlId = getIntent().getIntExtra(PHOTO_CTRLID_EXTRA, -1);
        if (driverId < 1)
            finish();

        // The frame check keeps a re-run from onResume, or fragments restored after re-creation,
        // from being replaced by a new list.
        if (getSupportFragmentManager().findFragmentById(R.id.fl_main) == null)
            setFragment(PhotoListFragment.getInstance(driverId, photoCtrlId), false);
    }

    private void showMendatoryMessage() {
        mAlertDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.mendatory_photocontrol_message)
                .setPositiveButton("OK", null)
                .setCancelable(false)
                .create();
        final Handler handler = new Handler();
        // A one-element array lets the Runnable change a captured final value. It shows "(5)",
        // "(4)" down to "(1)" one second apart with OK disabled. At 0 it enables OK, drops the
        // suffix and stops reposting.
        final int[] timeOut = new int[]{5};

        // Keeps the OK button disabled while counting down the seconds on it
        handler.post(new Runnable() {
            @Override
            public void run() {
                Button mBtnActionOK = mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                mBtnActionOK.setEnabled(timeOut[0] <= 0);
                String toatOutText = "";
                if (timeOut[0] > 0) {
                    toatOutText = " (" + timeOut[0] + ")";
                    timeOut[0]--;
                    handler.postDelayed(this, 1000);
                }
                mBtnActionOK.setText(getString(R.string.Ok) + toatOutText);
            }
        });
        mAlertDialog.show();
    }

    /**
     * Allow asks for storage permissions again; Close leaves the screen.
     */
    public void showExternalPermissionMissingDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.photocontrol_missing_permission_message)
                .setPositiveButton(R.string.Allow, (dialog, which) ->
                        AppPermissionHelper.requestStoragePermissions(this))
                .setNegativeButton(R.string.Close, (dialog, which) -> finish())
                .create()
                .show();

    }

    private void showAppSettings() {
        try {
            // Opens this app's details page; if that launch throws, it falls back to the general
            // list of applications.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(android.net.Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } catch (Exception e) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed here and sent through onBackClick.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackClick();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow also goes through onBackClick.
        if (item.getItemId() == android.R.id.home) {
            onBackClick();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void onBackClick() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            getSupportFragmentManager().popBackStack();
        else
            finishActivity();
    }

    private void finishActivity() {
        // With no wrapper for the id, the screen simply closes. A mandatory request that is not
        // completed shows a message and keeps the screen open. Otherwise a completed request is
        // removed from PhotoManager, the driver's photo files are deleted and the screen closes;
        // an incomplete optional request stays registered.
        PhotoControlItemWrapper ctrlItemWrapper = PhotoManager.getInstance().getPhotoControl(photoCtrlId);
        if (ctrlItemWrapper != null) {
            if (ctrlItemWrapper.isMandatory() && !ctrlItemWrapper.isCompleted())
                AlertMessage.show(this, R.string.uncomplete_photocontrol_message);
            else {
                if (ctrlItemWrapper.isCompleted())
                    PhotoManager.getInstance().removePhotocontrol(ctrlItemWrapper.getPhotoCtrlId());

                deleteAllImages();

                finish();
            }
        } else
            finish();
    }

    private void deleteAllImages() {
        // The driver id comes from the intent with -1 as the default; all of that driver's items
        // from PhotoManager are passed on for file removal.
        ArrayList<PhotoControlItem> allItems = (ArrayList) PhotoManager.getInstance().getAllItems(getIntent().getIntExtra(DRIVER_ID_EXTRA, -1));
        PhotoManager.getInstance().removeRequestedPhotos(getContext(), allItems);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves only while a camera launch is pending, so the result can still be matched to its
        // item after the activity is re-created.
        if (mPhotoItem != null) {
            outState.putInt(PHOTO_CTRLID_EXTRA, mPhotoItem.getPhotoControlId());
            outState.putString(PHOTO_TYPE_STATE, mPhotoItem.getType());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        String type = savedInstanceState.getString(PHOTO_TYPE_STATE);
        // Looks the item up again by control id and type; with no saved type, mPhotoItem stays
        // null and a later camera result is ignored.
        if (type != null)
            mPhotoItem = PhotoManager.getInstance().getItem(savedInstanceState.getInt(PHOTO_CTRLID_EXTRA), type);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PHOTO && resultCode == Activity.RESULT_OK) {
            if (mPhotoItem != null) {
                // Orientation is corrected in place before the upload service is started.
                PhotoManager.getInstance().correctExif(this, mPhotoItem);

                mPhotoItem.setStatus(PhotoControlItem.PhotocontrolStateStatus.UPLOADING);
                // The service gets the item's type and request id; the last argument is null here.
                Intent photoUploadIntent = PhotoUploadService.getIntent(this, mPhotoItem.getType(), mPhotoItem.getPhotoControlId(), null);
                startService(photoUploadIntent);
                // Runs after the status change, so listeners that read the item's status see
                // UPLOADING.
                notifyListeners();
            }
        }
        // Cleared for every result, including cancellations and other request codes, so a stale
        // item is never reused.
        mPhotoItem = null;
    }

    private void notifyListeners() {
        for (IPhotoCreateListener listener : mListeners) {
            listener.madeNewPhoto();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.log(LogUtil.INFO,"PhotoControlActivity: onResume");
        initIPhotoControlListener();
        // Re-reads the ids from the intent; the frame check in init keeps the fragment from being
        // added twice.
        init();
        IntentHandler.getInstance().setIntent(getIntent());
    }

    private void initPhotocontrol() {
        PhotoControlItemWrapper ctrlItemWrapper = PhotoManager.getInstance().getPhotoControl(photoCtrlId);

        if(ctrlItemWrapper != null && ctrlItemWrapper.isMandatory()){
            showMendatoryMessage();
        }
    }

    @Override
    public void takePhoto(PhotoControlItem photoItem) {
        // A null item is ignored and the camera is not opened.
        if (photoItem == null)
            return;
        // Stored before the launch so onActivityResult knows which item the photo belongs to.
        mPhotoItem = photoItem;
        Intent photoCaptureteIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", photoItem.getFile(this))
                : Uri.fromFile(photoItem.getFile(this));
        // EXTRA_OUTPUT makes the camera write the full image into the item's file, which is why
        // onActivityResult does not read the returned data.
        photoCaptureteIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(photoCaptureteIntent, REQUEST_PHOTO);
    }

    @Override
    public void setFragment(Fragment fragment, boolean addBackStack) {
        LogUtil.log(LogUtil.INFO,"PhotoControlActivity: setFragment");
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The back-stack entry, named after the fragment's class, lets onBackClick return to the
        // previous fragment.
        if (addBackStack)
            transaction.addToBackStack(fragment.getClass().getName());
        // Replace, not add, so the main frame holds one fragment at a time.
        transaction.replace(R.id.fl_main, fragment).commit();
    }

    @Override
    public void setTakePhotoListener(IPhotoCreateListener listener) {
        if (!mListeners.contains(listener))
            mListeners.add(listener);
    }

    @Override
    public void removeTakePhotoListener(IPhotoCreateListener listener) {
        if (mListeners.contains(listener))
            mListeners.remove(listener);
    }

    @Override
    protected void onDestroy() {
        LogUtil.log(LogUtil.INFO,"PhotoControlActivity: onDestroy");
        super.onDestroy();
        // Dismissed so the mandatory dialog does not outlive the activity's window.
        if (mAlertDialog != null)
            mAlertDialog.dismiss();
        SediBus.getInstance().unregister(this);
    }

    @Override
    public Context getContext() {
        // The activity itself is the Context that fragments and adapters get through
        // IPhotocontrol.
        return this;
    }

    /**
     * Callback type that initIPhotoControlListener registers with SeDiDriverClient.
     */
    public interface IPhotoControlListener{
        void action();
    }
}
