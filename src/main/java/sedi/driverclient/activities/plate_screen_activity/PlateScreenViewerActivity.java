/*
 * Shows the plate text over the whole screen, using the stored background and font colors, with
 * the action bar hidden. onCreate uses the "userText" extra when it is non-empty, otherwise a
 * default string. It saves that text as PLATE_TEXT and loads the stored text size. InitUiElements
 * then applies colors, text and size and wires the zoom buttons, which change the size in steps of
 * 10 and store each new value. A tap on the plate hides or shows the close and zoom controls
 * together.
 */
package sedi.driverclient.activities.plate_screen_activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ZoomControls;

import androidx.appcompat.app.ActionBar;

import ru.taxioptimal.driver.R;

import sedi.android.Application;
import sedi.android.consts.DriverStatus;
import sedi.android.objects.Driver;
import sedi.android.orders.OrderManager;
import sedi.android.ui.MessageBox;
import sedi.android.ui.ToastHelper;
import sedi.configuration.Prefs;
import sedi.driverclient.NotificationHelper;
import sedi.driverclient.activities.base_activity.BaseActivity;

public class PlateScreenViewerActivity extends BaseActivity  {

    TextView tvUserText;
    Button btnClose;
    RelativeLayout rlBackground;
    ZoomControls zoomCtrl;

    /**
     * Default text, used when no non-empty "userText" extra arrives.
     */
    String userMsg = Application.getInstance().getString(R.string.TextExemple);
    /**
     * Placeholder only; onCreate replaces it with the stored PLATE_TEXTSIZE before the text is
     * drawn.
     */
    int m_textSize = 50;
    /**
     * True while the close button and zoom controls are visible; every tap on the plate flips it.
     */
    boolean vsblBtn = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plate_viewer);
        hideActionBar();

        if (getIntent().hasExtra("userText") && getIntent().getStringExtra("userText").length() > 0)
            userMsg = getIntent().getStringExtra("userText");

        // The text is saved even when it is the default, so the edit screen's field shows it next
        // time.
        Prefs.setValue("PLATE_TEXT", userMsg);
        m_textSize = Prefs.getInt("PLATE_TEXTSIZE");


        btnClose = findViewById(R.id.spv_btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        LinearLayout llOnlyPlate = findViewById(R.id.spv_llOnlyPlate);
        llOnlyPlate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vsblBtn = !vsblBtn;
                btnClose.setVisibility((vsblBtn) ? View.VISIBLE : View.INVISIBLE);
                // zoomCtrl is assigned in InitUiElements, which runs below before any tap can
                // reach this listener.
                zoomCtrl.setVisibility((!vsblBtn) ? View.INVISIBLE : View.VISIBLE);
            }
        });
        // This must run after m_textSize is loaded, because it applies that size to the text.
        InitUiElements();

    }

    private void hideActionBar() {
        androidx.appcompat.app.ActionBar bar = getSupportActionBar();
        if (bar != null)
            bar.hide();
    }


    private void initBaseUiComponents() {
        MessageBox.setFormContext(PlateScreenViewerActivity.this);
    }

    @Override
    protected void onResume() {
        initBaseUiComponents();

        NotificationHelper.getInstance().minimaiseApp(DriverStatus.toString(OrderManager.getInstance().getCurrentStatus(), Driver.me().isEvacuatorType()));

        super.onResume();
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    //   INIT LAYOUT FUNCTIONS
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private void InitUiElements()
    {
        try
        {
            rlBackground = findViewById(R.id.spv_llBackground);
            rlBackground.setBackgroundColor(Prefs.getInt("PLATE_BGCOLOR"));

            tvUserText = findViewById(R.id.spv_tvUserText);
            tvUserText.setText(userMsg);
            tvUserText.setTextColor(Prefs.getInt("PLATE_FONTCOLOR"));

            tvUserText.setTextSize(m_textSize);

            zoomCtrl = (ZoomControls)findViewById(R.id.spv_zoomCtrl);

            zoomCtrl.setOnZoomInClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    m_textSize += 10;
                    tvUserText.setTextSize(m_textSize);

                    // Storing each step keeps the chosen size for the next time the viewer opens.
                    Prefs.setValue("PLATE_TEXTSIZE", String.valueOf(m_textSize));
                }
            });

            zoomCtrl.setOnZoomOutClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This stops the size from reaching zero or below: at 10, 10 - 10 = 0, so the
                    // click is ignored; at 20 it drops to 10.
                    if (m_textSize - 10 <= 0)
                        return;
                    m_textSize -= 10;
                    tvUserText.setTextSize(m_textSize);

                    Prefs.setValue("PLATE_TEXTSIZE", String.valueOf(m_textSize));
                }
            });

        } catch (Exception e) {
            // Any setup failure shows error toast 335, and the remaining views are left as the
            // layout defines them.
            ToastHelper.showError(335, e);
        }
    }
}
