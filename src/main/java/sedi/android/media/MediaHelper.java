/*
 * Plays the app's sounds through three separate MediaPlayer instances: one for order-appointed
 * alerts, one for short raw clips and one for voice files read from a path, so one kind of sound
 * does not cut off another. Each play call releases its player's previous instance and builds a
 * fresh one, and each stop call touches only its own player. Errors are not thrown to callers;
 * they are shown as error toasts with a numeric code. Greeting and thanks clips go through
 * playMedia and are gated by preferences.
 */
package sedi.android.media;

import android.media.MediaPlayer;

import ru.taxioptimal.driver.R;

import sedi.android.ui.ToastHelper;
import sedi.configuration.Prefs;
import sedi.driverclient.activities.base_activity.BaseActivity;

public class MediaHelper {
    /**
     * Each player starts as a fresh instance so the first play call has something to release.
     */
    private MediaPlayer mAppointedPlayer = new MediaPlayer();
    private MediaPlayer mOtherPlayer = new MediaPlayer();
    private MediaPlayer mVoiceFilePlayer = new MediaPlayer();

    /**
     * Eagerly created shared instance; the private constructor keeps it the only one.
     */
    private static MediaHelper ourInstance = new MediaHelper();

    public static MediaHelper GetInstance() {
        return ourInstance;
    }

    private MediaHelper() {

    }


    public void playOrderAppointed(final int resId, boolean loop) {
        try {
            // Stopping and releasing the old instance first means a new alert replaces a playing
            // one instead of overlapping it. If MediaPlayer.create fails it returns null, the next
            // call throws, and the catch reports code 16.
            stopOrderAppointed();
            mAppointedPlayer.release();
            mAppointedPlayer = MediaPlayer.create(BaseActivity.Instance, resId);
            getVolumeLevel();
            // The alert plays at full volume 1.0 on both channels, and with loop set it repeats
            // until stopOrderAppointed is called.
            mAppointedPlayer.setVolume(1.0F, 1.0F);
            mAppointedPlayer.setLooping(loop);
            mAppointedPlayer.start();
        } catch (Exception exception) {
            ToastHelper.showError(16, exception);
        }
    }

    public void stopOrderAppointed() {
        try {
            if (mAppointedPlayer.isPlaying()) {
                mAppointedPlayer.stop();
            }
        } catch (IllegalStateException exception) {
            ToastHelper.showError(18, exception);
        }
    }

    public void playMedia(final int resId) {
        try {
            // A clip that is already playing wins: the new request is dropped, not queued.
            if (mOtherPlayer.isPlaying()) {
                return;
            }
            mOtherPlayer.release();
            mOtherPlayer = MediaPlayer.create(BaseActivity.Instance, resId);
            float volume = getVolumeLevel();
            mOtherPlayer.setVolume(volume, volume);
            mOtherPlayer.setLooping(false);
            mOtherPlayer.start();
        } catch (Exception exception) {
            ToastHelper.showError(15, exception);
        }
    }

    public void playMediaVoiceFile(final String filePath, final MediaPlayer.OnCompletionListener completionListener) {
        try {
            if (mVoiceFilePlayer.isPlaying()) {
                return;
            }
            mVoiceFilePlayer.release();
            mVoiceFilePlayer = new MediaPlayer();
            mVoiceFilePlayer.setDataSource(filePath);
            mVoiceFilePlayer.setLooping(false);
            float volume = getVolumeLevel();
            mVoiceFilePlayer.setVolume(volume, volume);
            // prepare runs synchronously on the caller's thread and must finish before start; the
            // completion listener is attached only when one is given.
            mVoiceFilePlayer.prepare();
            if (completionListener != null) {
                mVoiceFilePlayer.setOnCompletionListener(completionListener);
            }
            mVoiceFilePlayer.start();
        } catch (IllegalStateException exception) {
            ToastHelper.showError(16, exception);
        } catch (Exception exception) {
            ToastHelper.showError(16, exception);
        }
    }

    public boolean isVoicePlaying() {
        return mVoiceFilePlayer.isPlaying();
    }

    public void stopMediaVoiceFile() {
        try {
            mVoiceFilePlayer.stop();
        } catch (Exception exception) {
            ToastHelper.showError(18, exception);
        }
    }

    public void stopMedia() {
        try {
            mOtherPlayer.stop();
        } catch (IllegalStateException exception) {
            ToastHelper.showError(17, exception);
        }
    }

    private float getVolumeLevel() {
        // Math.log(0.0) is negative infinity, so 1.0 minus it over log 10 is positive infinity and
        // Math.min caps it; every call returns 1.0.
        return (float) Math.min(1.0, 1.0 - Math.log(0.0) / Math.log(10.0));
    }

    public void playHiByeMessage(boolean isHi) {
        // The SOUND preference silences both clips; when it is on, each clip also needs its own
        // flag.
        if (!Prefs.getBool("SOUND")) {
            return;
        }

        boolean isSpeakWelcome = Prefs.getBool("SOUND_GREETING_ENABLED");
        boolean isSpeakBye = Prefs.getBool("SOUND_THANKS_ENABLED");

        if (isHi && isSpeakWelcome) {
            playMedia(R.raw.voice_greeting);
        } else if (!isHi && isSpeakBye) {
            playMedia(R.raw.voice_thanks);
        }
    }
}
