/*
 * Shows a settings screen with a developer-mode checkbox, a numeric timeout field and a language
 * spinner, all loaded from and saved to Prefs. Views are bound in onCreateView, filled on every
 * onResume, and released in onDestroy. Picking a language writes its locale code at once and asks
 * the app to switch locale. The checkbox and the timeout are written only when the save button is
 * pressed, after which the screen leaves the back stack.
 */
package sedi.driverclient.activities.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import ru.taxioptimal.driver.R;

import sedi.android.ui.ToastHelper;
import sedi.configuration.Prefs;
import sedi.driverclient.SeDiDriverClient;

public class FragmentSettingOther extends Fragment {
    @BindView(R.id.developerMode)
    CheckBox cbDebugMode;
    @BindView(R.id.LanguageSpiner)
    Spinner spnrLanguage;
    @BindView(R.id.et_osmr_timeout)
    EditText et_osmr_timeout;
    private Unbinder mUnbinder;

    /**
     * Display names shown in the spinner; entry i pairs with localesList[i], so both arrays must
     * keep the same length and order.
     */
    final static String[] langsList = new String[]{
            "Русский",
            "Deutsch",
            "O'zbekiston",
            "Azərbaycan",
            "English",
            "עברית",
    };
    /**
     * Locale codes stored under the LANGUAGE key, read by index alongside langsList.
     */
    final static String[] localesList = new String[]{
            "ru",
            "de",
            "uz",
            "az",
            "en",
            "iw"
    };

    public FragmentSettingOther() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_setting_other, container, false);
        mUnbinder = ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The action bar is optional, so the title and icon are set only when the hosting activity
        // has one.
        final ActionBar supportActionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle(R.string.AnotherSettings);
            supportActionBar.setIcon(R.drawable.ic_white_settings);
        }

        // Reloading here resets the views to the stored values each time the screen comes back,
        // discarding unsaved edits.
        initDataForUiElements();
    }

    private void initDataForUiElements() {
        cbDebugMode.setChecked(Prefs.getBool("DEVELOPER_MODE"));
        et_osmr_timeout.setText(String.valueOf(Prefs.getInt("OSMR_TIMEOUT")));

        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireActivity(), android.R.layout.simple_spinner_item, langsList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnrLanguage.setAdapter(adapter);

        // The listener is attached before setSelection below, so it can also fire for that
        // programmatic choice; the equality check keeps this from rewriting the language or
        // showing the restart toast. Example: stored he becomes iw, index 5 is selected,
        // localesList[5] is iw, and nothing is written.
        spnrLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedLang = spnrLanguage.getSelectedItem().toString();
                String curLang = Prefs.getString("LANGUAGE");
                if (curLang.equalsIgnoreCase("he")) //iw == he на андроиде
                    curLang = "iw";

                for (int i = 0; i < langsList.length; i++) {
                    if (selectedLang.equalsIgnoreCase(langsList[i])) {
                        // Only a real change writes the new code, applies it through the
                        // application instance and tells the user a restart is needed.
                        if (!curLang.equalsIgnoreCase(localesList[i])) {
                            Prefs.setValue("LANGUAGE", localesList[i]);
                            SeDiDriverClient.Instance.changeLocale();
                            ToastHelper.showLong(SeDiDriverClient.Instance.getString(R.string.msg_UpdateLanguageNeedReset));
                        }
                        break;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        String curLocale = Prefs.getString("LANGUAGE");
        if (curLocale.equalsIgnoreCase("he")) //iw == he на андроиде
            curLocale = "iw";
        int selectIx = -1;

        for (int i = 0; i < localesList.length; i++) {
            if (curLocale.equalsIgnoreCase(localesList[i])) {
                selectIx = i;
                break;
            }
        }
        // An unknown locale leaves the spinner selection untouched
        if (selectIx >= 0)
            spnrLanguage.setSelection(selectIx);
    }

    @OnClick(R.id.SaveSettingsButton)
    public void save() {
        saveSettings();
    }

    private void saveSettings() {
        try {
            Prefs.setValue("DEVELOPER_MODE", cbDebugMode.isChecked());
            int osmr_timeout;
            try {
                // Text that is not an integer, such as an empty field or abc, is saved as 0.
                osmr_timeout = Integer.valueOf(et_osmr_timeout.getText().toString());
            } catch (NumberFormatException e) {
                e.printStackTrace();
                osmr_timeout = 0;
            }
            Prefs.setValue("OSMR_TIMEOUT", osmr_timeout);

            ToastHelper.showShort(getString(R.string.SettingSaveSuccess));
            // The screen closes only after every write has succeeded; any other exception shows
            // error 340 and keeps the fragment open.
            requireActivity().getSupportFragmentManager().popBackStack();
        } catch (Exception e) {
            ToastHelper.showError(340, e);
        }
    }

    @Override
    public void onDestroy() {
        mUnbinder.unbind();
        super.onDestroy();
    }
}
