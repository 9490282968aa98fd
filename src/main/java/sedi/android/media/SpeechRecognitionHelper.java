package sedi.android.media;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.widget.Toast;

import ru.taxioptimal.driver.R;

/**
 * Starts voice input. The recognised text comes back to the activity's onActivityResult with
 * request code REQUEST_CODE (RecognizerIntent.EXTRA_RESULTS).
 */
public class SpeechRecognitionHelper {
    private static final int REQUEST_CODE = 1;

    /**
     * Listens in the language of the activity's resources; without a speech recogniser on the
     * device a toast says so.
     */
    public static void run(Activity activity) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,
                activity.getResources().getConfiguration().getLocales().get(0).toLanguageTag());
        try {
            activity.startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.speech_recognition_unavailable, Toast.LENGTH_LONG).show();
        }
    }
}
