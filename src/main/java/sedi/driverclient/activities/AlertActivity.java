/*
 * Shows a screen with a title and a message passed through intent extras. Callers build the intent
 * with the static getIntent, which stores only non-empty strings. onCreate reads the strings back,
 * binds the two text views and fills each one only when its string is non-empty, so otherwise the
 * layout's own text stays. The view binding made in onCreate is released in onDestroy.
 */
package sedi.driverclient.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import ru.taxioptimal.driver.R;

public class AlertActivity extends AppCompatActivity {

    public final static int LAYOUT = R.layout.activity_alert;
    private static final String TITLE = "TITLE";
    private static final String MESSAGE = "MESSAGE";

    @BindView(R.id.tvTitle)
    TextView tvTitle;
    @BindView(R.id.tvMessage)
    TextView tvMessage;

    private String mTitle;
    private String mMessage;
    private Unbinder mUnbinder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert);
        getIntentExtras();
        mUnbinder = ButterKnife.bind(this);
        if (!TextUtils.isEmpty(mTitle)) {
            tvTitle.setText(mTitle);
        }
        if (!TextUtils.isEmpty(mMessage)) {
            tvMessage.setText(mMessage);
        }
    }

    /**
     * A field stays null when its extra is absent, and the TextUtils.isEmpty checks in onCreate
     * treat that like an empty string.
     */
    private void getIntentExtras() {
        if (getIntent() == null) {
            return;
        }
        if (getIntent().hasExtra(TITLE)) {
            mTitle = getIntent().getStringExtra(TITLE);
        }
        if (getIntent().hasExtra(MESSAGE)) {
            mMessage = getIntent().getStringExtra(MESSAGE);
        }
    }

    /**
     * A null or empty title or message is left out of the intent, so the activity sees no extra
     * for it at all.
     */
    public static Intent getIntent(Context context, String title, String message) {
        Intent i = new Intent(context, AlertActivity.class);
        if (!TextUtils.isEmpty(title)) {
            i.putExtra(TITLE, title);
        }
        if (!TextUtils.isEmpty(message)) {
            i.putExtra(MESSAGE, message);
        }
        return i;
    }

    @Override
    protected void onDestroy() {
        mUnbinder.unbind();
        super.onDestroy();
    }
}
