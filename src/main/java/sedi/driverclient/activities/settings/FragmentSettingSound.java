/*
 * Shows sound and notification settings, made up of several checkboxes and a volume slider, each
 * loaded from its own Prefs key on every onResume and written back by saveSettings. Both buttons
 * go through saveSettings, after which the notification helper refreshes its state. The save
 * button then leaves the screen, while the example button stays and posts a sample notification.
 * Releasing the slider plays a preview sound at a curved volume, and onDestroy cancels the sample
 * notification before unbinding the views.
 */
package sedi.driverclient.activities.settings;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import ru.taxioptimal.driver.R;

import sedi.android.Application;
import sedi.android.fabrics.BuildTypes;
import sedi.android.ui.ToastHelper;
import sedi.configuration.Prefs;
import sedi.driverclient.NotificationHelper;

public class FragmentSettingSound extends Fragment {
    @BindView(R.id.EnableSoundCheck)
    CheckBox cbEnableSound;
    @BindView(R.id.VoiceNotifycation)
    CheckBox cbEnableVoiceNotify;
    @BindView(R.id.cbAllOrder)
    CheckBox cbAllOrder;
    @BindView(R.id.cbAppointedOrder)
    CheckBox cbAppointedOrder;
    @BindView(R.id.cbChatMessage)
    CheckBox cbChatMessage;
    @BindView(R.id.cbGreetingEnabled)
    CheckBox cbGreetingEnabled;
    @BindView(R.id.cbThanksEnabled)
    CheckBox cbThanksEnabled;
    @BindView(R.id.cbMinNotifyWhenOrder)
    CheckBox cbMinNotifyWhenOrder;
    @BindView(R.id.VolumeLevelSeek)
    SeekBar sbVolumeLevel;
    @BindView(R.id.cbNewAlert)
    CheckBox cbUseNewAlert;

    private Unbinder mUnbinder;

    public FragmentSettingSound() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_setting_sound, container, false);
        mUnbinder = ButterKnife.bind(this, rootView);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title and icon change only if the host activity has a support action bar.
        final ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle(R.string.SoundAndNotify);
            supportActionBar.setIcon(R.drawable.ic_white_speaker);
        }

        initDataForUiElements();
    }

    @OnClick(R.id.SaveSettingsButton)
    public void save() {
        saveSettings();
        // This runs even when saveSettings caught an error and showed code 341, so the screen
        // closes either way.
        popBackStack();
    }

    @OnClick(R.id.btnShowExampleNotification)
    public void showExampleNotification() {
        // Saving first stores the current checkbox states and refreshes the helper before the
        // sample is posted.
        saveSettings();
        NotificationHelper.getInstance().exampleMessageNotification();
    }


    private void initDataForUiElements() {

        cbUseNewAlert.setChecked(Prefs.getBool("USE_NEW_ALERT_SOUND"));

        cbEnableSound.setChecked(Prefs.getBool("SOUND"));
        cbEnableVoiceNotify.setChecked(Prefs.getBool("SOUND_NOTIFYCATION"));
        cbAllOrder.setChecked(Prefs.getBool("ALL_ORDER_SOUND"));
        cbAppointedOrder.setChecked(Prefs.getBool("APPOINTED_ORDER_SOUND"));
        cbChatMessage.setChecked(Prefs.getBool("CHAT_SOUND"));
        cbGreetingEnabled.setChecked(Prefs.getBool("SOUND_GREETING_ENABLED"));
        cbThanksEnabled.setChecked(Prefs.getBool("SOUND_THANKS_ENABLED"));

        cbMinNotifyWhenOrder.setChecked(Prefs.getBool("PROPERTY_MIN_SOUND_NOTIFY_WITH_ORDER"));

        // The raw slider position is what is stored and restored; the curve below applies only to
        // the preview.
        sbVolumeLevel.setProgress(Prefs.getInt("VOLUME"));
        sbVolumeLevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Logarithmic volume curve for the preview sound
                float volume = (float) (1.0 - Math.log(10 - seekBar.getProgress()) / Math.log(10.0));
                // A new player is made each time the slider is released and frees itself in the
                // completion callback, so several previews can overlap.
                MediaPlayer mp = MediaPlayer.create(getActivity(), R.raw.sound_message);
                mp.setVolume(volume, volume);
                mp.setLooping(false);
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        player.release();
                    }
                });
                mp.start();
            }
        });


        // For this build type the greeting, thanks and voice checkboxes are hidden, but their
        // stored values are still loaded and saved.
        if (Application.isBuildType(BuildTypes.LiveTaxi)) {
            cbGreetingEnabled.setVisibility(View.GONE);
            cbThanksEnabled.setVisibility(View.GONE);
            cbEnableVoiceNotify.setVisibility(View.GONE);
        }
    }

    private void saveSettings() {
        try {
            Prefs.setValue("USE_NEW_ALERT_SOUND", cbUseNewAlert.isChecked());
            Prefs.setValue("SOUND", cbEnableSound.isChecked());
            Prefs.setValue("SOUND_NOTIFYCATION", cbEnableVoiceNotify.isChecked());
            Prefs.setValue("VOLUME", sbVolumeLevel.getProgress());
            Prefs.setValue("ALL_ORDER_SOUND", cbAllOrder.isChecked());
            Prefs.setValue("APPOINTED_ORDER_SOUND", cbAppointedOrder.isChecked());
            Prefs.setValue("CHAT_SOUND", cbChatMessage.isChecked());
            Prefs.setValue("SOUND_GREETING_ENABLED", cbGreetingEnabled.isChecked());
            Prefs.setValue("SOUND_THANKS_ENABLED", cbThanksEnabled.isChecked());
            Prefs.setValue("PROPERTY_MIN_SOUND_NOTIFY_WITH_ORDER", cbMinNotifyWhenOrder.isChecked());

            // Called after all writes, so it runs against the complete new set of values.
            NotificationHelper.getInstance().updateNotificationState();

            ToastHelper.showShort(getString(R.string.SettingSaveSuccess));
        } catch (Exception e) {
            ToastHelper.showError(341, e);
        }
    }

    public void popBackStack() {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onDestroy() {
        // The sample posted by showExampleNotification is removed when the screen is destroyed,
        // before the views are unbound.
        NotificationHelper.getInstance().cancelNotification(NotificationHelper.EXAMPLE_MESSAGE_ID);
        mUnbinder.unbind();
        super.onDestroy();
    }
}
