/*
 * The constructor sets the layout and widens the window to full screen width. show first fills the
 * views from the rating cached on Driver.me() when it is actual, then always requests fresh data.
 * The server callback hops to the main thread, hides the spinner and, on success, stores the
 * answer on the driver, saves app data and refills the views; on failure it writes the error into
 * the company line only when that line is still empty.
 */
package sedi.driverclient.dialogs;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import ru.taxioptimal.driver.R;

import sedi.android.async.AsyncAction;
import sedi.android.net.remote_command.ServerProxy;
import sedi.android.net.transfer_object.MobileDriverRating;
import sedi.android.objects.Driver;
import sedi.android.save_data_helpers.AppDataSaveHelper;
import sedi.android.utils.LogUtil;
import sedi.android.utils.PhoneDialer;

/**
 * The driver's company: name, address, e-mail, dispatcher phones and the driver manager's phone,
 * each phone calling on tap. The copy saved last (AppDataSaveHelper) shows at once when it is
 * actual; the server's answer to GetDriverCompanyInfo then replaces it and is saved in turn.
 */
public class GroupInfoDialog extends AppCompatDialog {
    private final TextView tvCompany;
    private final TextView tvEmail;
    private final LinearLayout llPhones;
    private final ProgressBar pbLoading;

    public GroupInfoDialog(Context context) {
        super(context);
        setTitle(R.string.Contacts);
        setContentView(R.layout.dialog_group_info);

        // The window attributes are changed after setContentView, so the dialog spans the screen
        // width instead of wrapping its content.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(layoutParams);

        tvCompany = findViewById(R.id.tvGroupInfoCompany);
        tvEmail = findViewById(R.id.tvGroupInfoEmail);
        llPhones = findViewById(R.id.llGroupInfoPhones);
        pbLoading = findViewById(R.id.pbGroupInfo);
        findViewById(R.id.btnGroupInfoClose).setOnClickListener(v -> dismiss());
    }

    @Override
    public void show() {
        super.show();
        // Without a current driver nothing is prefilled and only the request runs.
        MobileDriverRating saved = Driver.me() == null ? null : Driver.me().getDriverRating();
        if (saved != null && saved.isActual())
            fill(saved);
        // The request runs even after the cached copy is shown, so fresh data replaces it when it
        // arrives.
        load();
    }

    private void load() {
        pbLoading.setVisibility(View.VISIBLE);
        try {
            // The answer is handled through runInMainThread because every step after it touches
            // views.
            ServerProxy.GetInstance().GetDriverCompanyInfo((error, info) -> AsyncAction.runInMainThread(() -> {
                pbLoading.setVisibility(View.GONE);
                if (error != null || info == null) {
                    // The saved copy, if shown, stays; otherwise the failure is what is shown.
                    if (tvCompany.getText().length() == 0)
                        tvCompany.setText(error != null ? error.getMessage() : getContext().getString(R.string.msg_EmptyServerResponse));
                    return;
                }
                // Storing the answer on the driver and saving lets the next show fill from it
                // immediately.
                Driver.me().setDriverRating(info);
                AppDataSaveHelper.Save();
                fill(info);
            }));
        } catch (Exception e) {
            // Covers a failure thrown while starting the request, before any callback; here the
            // error replaces whatever the company line showed.
            LogUtil.log(e);
            pbLoading.setVisibility(View.GONE);
            tvCompany.setText(e.getMessage());
        }
    }

    private void fill(MobileDriverRating info) {
        Context context = getContext();
        tvCompany.setText(info.getCompanyInfo(context));

        tvEmail.setText(context.getString(R.string.group_info_email_format, info.getCompanyEmail()));
        // The e-mail text is set even when empty, but the line is hidden then.
        tvEmail.setVisibility(TextUtils.isEmpty(info.getCompanyEmail()) ? View.GONE : View.VISIBLE);

        // Cleared first because fill can run twice per show, once with the cached copy and once
        // with the server answer; without this the phones would be listed twice.
        llPhones.removeAllViews();
        // Dispatcher phones come first and the manager's phone last; addPhone drops empty numbers.
        for (String phone : info.getDispatcherPhones())
            addPhone(context.getString(R.string.group_info_dispatcher_phone), phone);
        addPhone(context.getString(R.string.group_info_manager_phone), info.getDriverManagerPhone());
    }

    private void addPhone(String label, String phone) {
        if (TextUtils.isEmpty(phone))
            return;
        TextView tvPhone = new TextView(getContext());
        tvPhone.setText(label + " " + phone);
        tvPhone.setPaintFlags(tvPhone.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Converts 8 dp to pixels: a density of 2.0 gives 16 px above and below each phone.
        int padding = (int) (8 * getContext().getResources().getDisplayMetrics().density);
        tvPhone.setPadding(0, padding, 0, padding);
        // Each row's listener captures its own number, so a tap dials that row's phone.
        tvPhone.setOnClickListener(v -> PhoneDialer.GetInstance().callToNumber(getContext(), false, phone));
        llPhones.addView(tvPhone);
    }
}
