/*
 * Plays order voice recordings and audio messages through the shared MediaHelper singleton. Each
 * recording is cached as a .wav file in SaveObjectHelper's directory, named from the voice type
 * and order id. Each play method does nothing while any voice is already playing. Otherwise it
 * switches the button to a busy icon, then plays the cached file if one exists, or first gets the
 * bytes (from the server or from the caller), saves them synchronously and plays them. The
 * completion listener, the empty-data path and the error paths each put the button back to its
 * idle icon.
 */
package sedi.android.save_data_helpers;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.ImageButton;

import ru.taxioptimal.driver.R;

import sedi.android.async.ProgressDialogHelper;
import sedi.android.consts.VoiceFileType;
import sedi.android.http_server_client.HttpServerManager;
import sedi.android.media.MediaHelper;
import sedi.android.ui.ToastHelper;
import sedi.android.utils.LogUtil;

/**
 * Хелпер для управления голосовыми файлами
 */
public class VoiceFilesHelper {

    /**
     * The name is the file type's string form, an underscore, the order id and ".wav"; for order
     * 42 it has the form "<type>_42.wav". The same name is used for the existence check and for
     * saving, so a cache hit depends on both agreeing.
     */
    private static String getFileName(int OrderId, VoiceFileType fileType) {
        return fileType + "_" + OrderId + ".wav";
    }

    private static String getFilePath(int OrderId, VoiceFileType fileType) {
        // The directory and the file name are joined with no separator added, so the result is a
        // valid path only if GetPathDir ends with one.
        return SaveObjectHelper.GetPathDir() + getFileName(OrderId, fileType);
    }

    public static void PlayOrderVoiceFile(Context context, final int orderId, final VoiceFileType fileType, final ImageButton playButton) {
        // Returns silently, leaving the button untouched, while any voice is playing.
        if (IsVoicePlaying()) return;
        playButton.setImageResource(R.drawable.ic_white_sound_waves);
        // The button stays disabled until playback completes or a failure path re-enables it, so
        // repeated taps cannot start a second download.
        playButton.setEnabled(false);

        try {
            // Runs when playback finishes: it restores the idle icon, re-enables the button and
            // stops the player.
            MediaPlayer.OnCompletionListener onCompletionListener =
                    mediaPlayer -> {
                        playButton.setImageResource(R.drawable.ic_voice);
                        playButton.setEnabled(true);
                        mediaPlayer.stop();
                    };

            boolean isExist = SaveObjectHelper.ExistsFile(getFileName(orderId, fileType));

            if (isExist)
                MediaHelper.GetInstance().playMediaVoiceFile(getFilePath(orderId, fileType), onCompletionListener);
            else {
                // The progress dialog is shown only on the download path, and the callback hides
                // it first whatever the result.
                ProgressDialogHelper.show(context ,R.string.msg_GetOrderVoiceFile);
                HttpServerManager.GetInstance().getOrderVoiceFile(orderId, fileType, (error, data) -> {
                    ProgressDialogHelper.hide();
                    if (error == null) {
                        // Null or zero-length data counts as no recording. Nothing is saved, so
                        // the next tap tries the download again.
                        if (data != null && data.length > 0) {
                            // The bytes are saved before playback because MediaHelper plays from a
                            // file path; the saved file also serves later taps.
                            SaveObjectHelper.SyncSave(data, getFileName(orderId, fileType));
                            MediaHelper.GetInstance().playMediaVoiceFile(getFilePath(orderId, fileType), onCompletionListener);
                        } else {
                            ToastHelper.show(R.string.empty_order_voice_file);
                            playButton.setImageResource(R.drawable.ic_voice);
                            playButton.setEnabled(true);
                        }

                    } else {
                        ToastHelper.showError(error);
                        playButton.setImageResource(R.drawable.ic_voice);
                        playButton.setEnabled(true);
                    }
                });
            }
        } catch (Exception ex) {
            // This catch covers only exceptions thrown synchronously in this method, not ones
            // raised later inside the download callback.
            LogUtil.log(ex);
            playButton.setImageResource(R.drawable.ic_voice);
            playButton.setEnabled(true);
            ToastHelper.showError(ex);
        }
    }

    /**
     * Unlike PlayOrderVoiceFile, the button is not disabled and shows a stop icon while playing.
     * The passed content is written only when no cached file exists for the order, so an existing
     * file takes priority over the given bytes.
     */
    public static void PlayAudioMessage(int orderId, byte[] content, ImageButton playButton) {
        if (IsVoicePlaying()) return;
        playButton.setImageResource(R.drawable.ic_stop);

        try {
            MediaPlayer.OnCompletionListener onCompletionListener =
                    mediaPlayer -> {
                        playButton.setImageResource(R.drawable.ic_play);
                        mediaPlayer.stop();
                    };

            boolean isExist = SaveObjectHelper.ExistsFile(getFileName(orderId, VoiceFileType.AudioMessage));

            if (isExist) {
                MediaHelper.GetInstance().playMediaVoiceFile(getFilePath(orderId, VoiceFileType.AudioMessage), onCompletionListener);
            } else {
                SaveObjectHelper.SyncSave(content, getFileName(orderId, VoiceFileType.AudioMessage));
                MediaHelper.GetInstance().playMediaVoiceFile(getFilePath(orderId, VoiceFileType.AudioMessage), onCompletionListener);
            }
        } catch (Exception ex) {
            LogUtil.log(ex);
            playButton.setImageResource(R.drawable.ic_play);
            ToastHelper.showError(ex);
        }
    }

    /**
     * Only stops playback; no button icon is changed here.
     */
    public static void StopAudioMessage() {
        MediaHelper.GetInstance().stopMediaVoiceFile();
    }

    public static boolean IsVoicePlaying() {
        return MediaHelper.GetInstance().isVoicePlaying();
    }
}
