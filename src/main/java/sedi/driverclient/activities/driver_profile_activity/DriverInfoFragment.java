/*
 * Shows and edits the driver's profile: name, surname, address, phone, email, native and other
 * languages, and photo. The host activity passes a profile to onProfileReceive, which fills the
 * bound views. When saving, the activity calls onProfileSave, which checks the fields in order and
 * copies them into the given profile; it returns an ErrorResult to stop the save, or null to let
 * it go on. Address edits are geocoded in the background and, once resolved, start the activity's
 * save again. The photo button opens the camera with an output file whose path is kept in a static
 * field and in Prefs; the result is processed, shown and sent to the server through the activity.
 */
package sedi.driverclient.activities.driver_profile_activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

import ru.taxioptimal.driver.R;

import sedi.android.Application;
import sedi.android.async.IAction;
import sedi.android.async.MyAsyncTask.AsyncJob;
import sedi.android.fabrics.BuildTypes;
import sedi.android.geo_location.LocationService;
import sedi.android.http_server_client.HttpServerManager;
import sedi.android.http_server_client.tansfer_objects.DriverProfile;
import sedi.android.http_server_client.tansfer_objects.ErrorResult;
import sedi.android.http_server_client.tansfer_objects.ProfilePhotoType;
import sedi.android.ui.AlertMessage;
import sedi.android.utils.LogUtil;
import sedi.android.utils.Utils;
import sedi.configuration.Prefs;
import sedi.driverclient.SeDiDriverClient;
import sedi.geocoderplus.Address;

public class DriverInfoFragment extends Fragment implements DriverProfileActivity.DriveProfileListener, DriverProfileActivity.ProfileChangeListener {
    public static final int LAYOUT = R.layout.fragment_driver_info;
    public static final int REQUEST_PHOTO = 0;
    /**
     * Camera output file. It is static and its path is also saved in Prefs under
     * LAST_DRIVER_PHOTO_URI, so onActivityResult can rebuild it when this field is null.
     */
    private static File mDriverPhoto;
    @BindView(R.id.etOtherLang)
    EditText etOtherLang;
    @BindView(R.id.spnrFirstLang)
    Spinner spnrFirstLang;
    @BindView(R.id.etName)
    EditText etName;
    @BindView(R.id.etSecondName)
    EditText etSecondName;
    @BindView(R.id.etAddress)
    EditText etAddress;
    @BindView(R.id.etPhoneNumber)
    EditText etPhoneNumber;
    @BindView(R.id.etEmail)
    EditText etEmail;
    @BindView(R.id.civPhoto)
    CircleImageView civPhoto;
    @BindView(R.id.tv_native_lang)
    TextView tv_native_language;
    @BindView(R.id.tv_others_lang)
    TextView tv_other_language;
    /**
     * Profile last passed to onProfileReceive, used to detect a changed address or phone. It is
     * null until then, so updateViews and onProfileSave need a profile to have arrived first.
     */
    private DriverProfile mDriverProfile;
    private Unbinder mUnbinder;
    private final String photo_file_name = "driver_photo.jpg";

    public DriverInfoFragment() {
    }

    public static DriverInfoFragment getInstance() {
        return new DriverInfoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(LAYOUT, container, false);
        // Binds the @BindView fields and the photo button click; the returned Unbinder is released
        // in onDestroyView.
        mUnbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Clears the fragment's view references before the view is destroyed.
        mUnbinder.unbind();
        super.onDestroyView();
    }

    /**
     * Fills every field from mDriverProfile. The views must already be bound, so this works only
     * after onCreateView.
     */
    private void updateViews() {
        etName.setText(mDriverProfile.getName());
        etSecondName.setText(mDriverProfile.getSurname());
        etAddress.setText(mDriverProfile.getAddress().toString(Prefs.getString("LANGUAGE")));
        // Leaving the address field geocodes the typed text, with no follow-up action.
        etAddress.setOnFocusChangeListener((view, hasFocus) -> addressCheck((EditText) view, hasFocus, null));
        etPhoneNumber.setText(mDriverProfile.getPhone());
        etEmail.setText(mDriverProfile.getEmail());

        ArrayAdapter<String> adapter = getLangSpinnerAdapter();
        spnrFirstLang.setAdapter(adapter);

        // The native-language row is hidden when there are no native languages, or for the
        // MyTaxiPro build type.
        if(adapter.isEmpty() || Application.isBuildType(BuildTypes.MyTaxiPro)){
            tv_native_language.setVisibility(View.GONE);
            spnrFirstLang.setVisibility(View.GONE);
        }
        else{
            tv_native_language.setVisibility(View.VISIBLE);
            spnrFirstLang.setVisibility(View.VISIBLE);
        }

        String nativeLang = mDriverProfile.getSelectedNativeLanguage();
        // Only a non-empty stored native language moves the spinner; otherwise it keeps its
        // default selection.
        if (!TextUtils.isEmpty(nativeLang))
            spnrFirstLang.setSelection(adapter.getPosition(nativeLang));

        etOtherLang.setText(mDriverProfile.getSelectedLanguagesString());
        // The other-languages row is hidden when nothing is selected or for MyTaxiPro, so the
        // language dialog can't be opened from a hidden field.
        if(etOtherLang.getText().toString().isEmpty() || Application.isBuildType(BuildTypes.MyTaxiPro)){
            etOtherLang.setVisibility(View.GONE);
            tv_other_language.setVisibility(View.GONE);
        }
        else{
            etOtherLang.setVisibility(View.VISIBLE);
            tv_other_language.setVisibility(View.VISIBLE);
        }
        etOtherLang.setOnClickListener(view -> showLanguageDialog());

        updateDriverPhotoInView(Uri.parse(HttpServerManager.GetInstance().getProfileImageUrl(ProfilePhotoType.DriverPhoto, true, -1)));
    }

    /**
     * Returns true when nothing needs resolving: the field still has focus, or its text equals the
     * stored address in the current language, ignoring case. Otherwise it starts a background
     * geocode of the text and returns false at once; a later match replaces the stored address and
     * the field text, then runs action if one was given. Example: type a new street and leave the
     * field, and the call returns false; if the lookup finds one match, the field is rewritten to
     * that match's text, so the next check returns true.
     */
    private boolean addressCheck(EditText editText, boolean hasFocus, IAction action) {
        String address = editText.getText().toString();
        String currentLanguage = Prefs.getString("LANGUAGE");
        if (!hasFocus && !address.equalsIgnoreCase(mDriverProfile.getAddress().toString(currentLanguage))) {
            new AsyncJob.Builder<List<Address>>()
                    .withProgress(getActivity(), getString(R.string.CheckAddress))
                    .doWork(() -> LocationService.me().getAddressListByLocationName(address))
                    .onFailure(t -> AlertMessage.show(getActivity(), t.getMessage()))
                    .onSuccess(addressList -> {
                        // With no match the old address stays in the profile and only a message is
                        // shown; action is not run.
                        if (addressList == null || addressList.size() < 1) {
                            AlertMessage.show(getActivity(), R.string.msg_EmptyServerResponse);
                            return;
                        }
                        if (addressList.size() == 1) {
                            mDriverProfile.setAddress(addressList.get(0));
                            etAddress.setText(mDriverProfile.getAddress().toString(currentLanguage));
                            if (action != null)
                                action.action(null);
                        } else {
                            // With several matches the driver picks one, and action runs only
                            // after a pick.
                            showAddressChooserDialog(addressList, currentLanguage, action);
                        }
                    })
                    .buildAndExecute();
            return false;
        }
        return true;
    }

    /**
     * The formatted addresses keep the order of addressList, so the clicked position indexes
     * straight back into it. Cancel closes the dialog without changing the address or running
     * action.
     */
    private void showAddressChooserDialog(List<Address> addressList, String currentLanguage, IAction action) {
        List<String> addressStringList = new ArrayList<>();
        for (Address address : addressList) {
            addressStringList.add(address.getFormattedAddress());
        }
        ArrayAdapter<String> addressAdapter =
                new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, addressStringList);
        new AlertDialog.Builder(getActivity())
                .setSingleChoiceItems(addressAdapter, -1, (dialogInterface, position) -> {
                    mDriverProfile.setAddress(addressList.get(position));
                    etAddress.setText(mDriverProfile.getAddress().toString(currentLanguage));
                    if (action != null)
                        action.action(null);
                    dialogInterface.dismiss();
                })
                .setPositiveButton(R.string.Cancel, null)
                .create()
                .show();
    }

    private void showLanguageDialog() {
        // The map keeps the order of getAllLanguages, so its values line up index by index with
        // the dialog items and the checked array.
        Map<String, Boolean> map = getLangsMap();

        Collection<Boolean> values = map.values();
        boolean[] selectedItems = ArrayUtils.toPrimitive(values.toArray(new Boolean[values.size()]));
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setMultiChoiceItems(mDriverProfile.getAllLanguages(), selectedItems, (dialogInterface, i, b) -> {
                    // Toggling an item only updates the map; the field text changes only when OK
                    // is pressed.
                    map.put(mDriverProfile.getAllLanguages()[i], b);
                })
                .setPositiveButton(R.string.Ok, (dialogInterface, i) -> {
                    // Joins the checked languages with ", " in list order. Example: English and
                    // French give "English, French, " before the trim and "English, French" after
                    // it. With none checked, the field becomes empty.
                    String newLanguages = "";
                    for (String key : map.keySet()) {
                        if (map.get(key)) {
                            newLanguages += key + ", ";
                        }
                    }
                    // Drop the trailing ", " separator
                    if (newLanguages.length() > 2)
                        newLanguages = newLanguages.substring(0, newLanguages.length() - 2);
                    etOtherLang.setText(newLanguages);
                })
                .create();
        dialog.show();
    }

    private Map<String, Boolean> getLangsMap() {
        String[] langs = mDriverProfile.getAllLanguages();
        String selectedLangs = etOtherLang.getText().toString();

        Map<String, Boolean> checkItems = new LinkedHashMap<>();
        for (String lang : langs) {
            // A language counts as selected when its name appears anywhere in the field text,
            // tested as a substring.
            checkItems.put(lang, selectedLangs.contains(lang));
        }
        return checkItems;
    }

    private ArrayAdapter<String> getLangSpinnerAdapter() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, mDriverProfile.getAllNativeLanguages());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    @OnClick(R.id.fabTakePhoto)
    public void fabTakePhotoOnClick() {
        // The output file comes from Utils.getFile under a fixed name, so each capture reuses the
        // same file. Its path is saved to Prefs before the camera starts; on an exception the
        // error is only logged and the camera does not open.
        try {
            mDriverPhoto = Utils.getFile(photo_file_name, getActivity());
            Prefs.setValue("LAST_DRIVER_PHOTO_URI", mDriverPhoto.getPath());
            takeDriverPhoto(mDriverPhoto);
        } catch (Exception e) {
            LogUtil.log(e);
        }
    }

    private void takeDriverPhoto(File file) {
        final Intent captureImage = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Context context = getContext();
        // Falls back to the application instance when the fragment has no context, so the provider
        // call always gets one.
        if (context == null)
            context = SeDiDriverClient.Instance;
        Uri photoFileUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            photoFileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        else
            photoFileUri = Uri.fromFile(file);
        captureImage.putExtra(MediaStore.EXTRA_OUTPUT, photoFileUri);
        // The camera writes to EXTRA_OUTPUT, so onActivityResult reads the file and ignores the
        // result intent.
        startActivityForResult(captureImage, REQUEST_PHOTO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // The static file may be null when the result arrives, so the path saved in
                    // Prefs is used instead.
                    if (mDriverPhoto == null) {
                        String photoPath = Prefs.getString("LAST_DRIVER_PHOTO_URI");
                        mDriverPhoto = new File(photoPath);
                    }
                    File photoFileTMP = mDriverPhoto;
                    // Utils.rotatePhotoByExif runs on the file before it is shown and uploaded, so
                    // both see the file as that call leaves it.
                    Utils.rotatePhotoByExif(photoFileTMP);

                    updateDriverPhotoInView(Uri.fromFile(photoFileTMP));

                    // Assumes the host is DriverProfileActivity; the upload goes through its
                    // sendToServer.
                    DriverProfileActivity dpa = (DriverProfileActivity) getActivity();
                    dpa.sendToServer(ProfilePhotoType.DriverPhoto, photoFileTMP);
                } catch (IOException e) {
                    LogUtil.log(e);
                } catch (Exception e) {
                    LogUtil.log(e);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void updateDriverPhotoInView(Uri photoPath) {
        if (photoPath == null)
            return;

        // Memory and disk caching are both off because the local photo always has the same file
        // name, so a cached copy could show the previous picture.
        Glide.with(this)
                .load(photoPath)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(civPhoto);
    }

    @Override
    public void onProfileReceive(DriverProfile profile) {
        mDriverProfile = profile;
        updateViews();
    }

    @Override
    public ErrorResult onProfileSave(DriverProfile mProfile) {
        String name = etName.getText().toString();
        if (name.isEmpty()) {
            etName.requestFocus();
            return new ErrorResult(ErrorResult.ErrorCodes.Other, getString(R.string.empty_value_message));
        }
        mProfile.setName(name);
        String secondName = etSecondName.getText().toString();
        if (secondName.isEmpty()) {
            etSecondName.requestFocus();
            return new ErrorResult(ErrorResult.ErrorCodes.Other, getString(R.string.empty_value_message));
        }
        mProfile.setSurname(secondName);
        if (etAddress.getText().toString().isEmpty()) {
            etAddress.requestFocus();
            return new ErrorResult(ErrorResult.ErrorCodes.Other, getString(R.string.empty_value_message));
        }
        // An unresolved address starts geocoding with a callback that calls saveProfile again, so
        // the save resumes once the address is settled. Until then, the Hide result with empty
        // text stops this save.
        boolean addressStatus = addressCheck(etAddress, false, (r) -> {
            DriverProfileActivity activity = (DriverProfileActivity) getActivity();
            activity.saveProfile();
        });
        if (!addressStatus)
            return new ErrorResult(ErrorResult.ErrorCodes.Hide, "");
        // The address comes from mDriverProfile, which addressCheck updates, not from the field
        // text.
        mProfile.setAddress(mDriverProfile.getAddress());
        String phone = etPhoneNumber.getText().toString();
        if (phone.isEmpty()) {
            etPhoneNumber.requestFocus();
            return new ErrorResult(ErrorResult.ErrorCodes.Other, getString(R.string.empty_value_message));
        }
        mProfile.setPhone(phone);
        // A phone that differs from the received profile stops the save with CheckPhone before
        // email and languages are copied; onResetPhone puts the old number back.
        if (!mDriverProfile.getPhone().equals(phone)) {
            return new ErrorResult(ErrorResult.ErrorCodes.CheckPhone, getString(R.string.need_confirm_phone_message));
        }
        mProfile.setEmail(etEmail.getText().toString());
        // The cast holds because the spinner adapter holds Strings; the value is null when nothing
        // is selected.
        mProfile.setSelectedNativeLanguage((String) spnrFirstLang.getSelectedItem());
        mProfile.setSelectedLanguages(etOtherLang.getText().toString());
        return null;
    }

    @Override
    public void onResetPhone() {
        // Puts the phone field back to the number from the received profile.
        etPhoneNumber.setText(mDriverProfile.getPhone());
    }
}
