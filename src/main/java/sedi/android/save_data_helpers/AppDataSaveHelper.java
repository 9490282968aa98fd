/*
 * Keeps the driver's badge and rating across restarts. It copies them into a fresh instance of
 * this class, which is serialized to a fixed file in the saved-data directory, and later pushes
 * the values back. Save and Load both hand their work to AsyncAction, so they return before any
 * file is touched. Save removes the previous file before writing the new snapshot through
 * SaveObjectHelper.Save. Load changes nothing unless a stored object comes back.
 */
package sedi.android.save_data_helpers;

import sedi.android.async.AsyncAction;
import sedi.android.async.IFunc;
import sedi.android.net.transfer_object.MobileDriverRating;
import sedi.android.objects.Driver;
import sedi.android.objects.DriverBadge;
import sedi.android.ui.ToastHelper;
import sedi.driverclient.SeDiDriverClient;

public class AppDataSaveHelper {
    public final static String FileName = "AppData.bf";

    public DriverBadge Badge;
    private MobileDriverRating Rating;
    private double driverBonus; // не используется

    public static synchronized void Save() {

        AsyncAction.run(new IFunc<Object>() {
            @Override
            public Object Func() throws Exception {
                try {
                    // Because the old file is deleted first, a failure before the new write
                    // completes leaves no file, and the next Load returns without changing the
                    // badge or rating.
                    SaveObjectHelper.Delete(FileName);

                    AppDataSaveHelper data = new AppDataSaveHelper();
                    data.Badge = SeDiDriverClient.Instance.getDriverBadge();
                    data.Rating = Driver.me().getDriverRating();

                    SaveObjectHelper.Save(data, FileName);

                } catch (Exception e) {
                    ToastHelper.showError(88, e);
                }
                return null;
            }
        });
    }

    public static void Load() {

        AsyncAction.run(new IFunc<Object>() {
            @Override
            public Object Func() throws Exception {
                try {
                    AppDataSaveHelper data = (AppDataSaveHelper) SaveObjectHelper.Load(FileName, AppDataSaveHelper.class);

                    // A null result (missing file, or a read or deserialization error that
                    // SaveObjectHelper.Load already reported) keeps the current badge and rating
                    // as they are.
                    if (data == null) return null;

                    SeDiDriverClient.Instance.setDriverBadge(data.Badge);
                    Driver.me().setDriverRating(data.Rating);

                } catch (Exception e) {
                    ToastHelper.showError(87, e);
                }
                return null;
            }
        });
    }
}
