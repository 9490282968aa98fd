/*
 * Creates MediaPlayer instances and, on API 19 and above, attaches a hidden SubtitleController to
 * each new player through reflection. Any reflection failure is swallowed, and the plain player is
 * returned either way.
 */
package sedi.android.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class MyMediaPlayer {

    private MediaPlayer mMediaPlayer;

    public static MediaPlayer getMediaPlayer(Context context) {

        MediaPlayer mediaPlayer = new MediaPlayer();


        // Below API 19 the player is returned with no subtitle setup.
        if (Build.VERSION.SDK_INT < 19) {
        } else {
            // attach a SubtitleController with a Handler to the player via reflection
            try {
                Class<?> cMediaTimeProvider = Class.forName("android.media.MediaTimeProvider");
                Class<?> cSubtitleController = Class.forName("android.media.SubtitleController");
                Class<?> iSubtitleControllerAnchor = Class.forName("android.media.SubtitleController$Anchor");
                Class<?> iSubtitleControllerListener = Class.forName("android.media.SubtitleController$Listener");
                Constructor constructor = cSubtitleController.getConstructor(new Class[]{Context.class,
                        cMediaTimeProvider,
                        iSubtitleControllerListener});
                // Built with the given context and with no time provider or listener.
                Object subtitleInstance = constructor.newInstance(context, null, null);
                // mHandler gets a Handler bound to the calling thread's Looper; without one the
                // Handler constructor throws and the outer catch returns the plain player.
                Field f = cSubtitleController.getDeclaredField("mHandler");
                f.setAccessible(true);
                try {
                    f.set(subtitleInstance, new Handler());
                } catch (IllegalAccessException e) {
                    // The finally block still restores the field's accessibility before this
                    // return.
                    return mediaPlayer;
                } finally {
                    f.setAccessible(false);
                }
                Method setsubtitleanchor = mediaPlayer.getClass().getMethod("setSubtitleAnchor",
                        cSubtitleController, iSubtitleControllerAnchor);
                // The controller is attached with a null anchor.
                setsubtitleanchor.invoke(mediaPlayer, subtitleInstance, null);
            } catch (Exception e) {
            }
        }

        return mediaPlayer;
    }


}
