/*
 * A lazily created singleton with three helpers. `updatePaymentSupportData` fetches payment
 * support contacts through AsyncAction and stores the email, phone and call time in Prefs.
 * `updateDriverBadge` asks ServerProxy for the driver badge and stores it on the client instance
 * before passing it to the caller's callback. `getBitmap` passes the given bitmap to a callback
 * through AsyncAction.
 */
package sedi.driverclient.services;

import android.graphics.Bitmap;

import sedi.android.async.AsyncAction;
import sedi.android.async.IActionFeedback;
import sedi.android.async.IFunc;
import sedi.android.http_server_client.HttpServerManager;
import sedi.android.http_server_client.tansfer_objects.Contacts;
import sedi.android.net.remote_command.IRemoteCallback;
import sedi.android.net.remote_command.ServerProxy;
import sedi.android.objects.DriverBadge;
import sedi.configuration.Prefs;
import sedi.driverclient.SeDiDriverClient;

public class DriverService {
    static private DriverService instance;

    /**
     * Created on the first call and reused after that.
     */
    public static DriverService getInstance() {
        if (instance == null) {
            instance = new DriverService();
        }
        return instance;
    }

    public void updatePaymentSupportData() {
        AsyncAction.run(()->{
            Contacts contacts = HttpServerManager.GetInstance().getPaymentSupportInfo();
            // When no contacts come back, the values already stored in Prefs are left as they are.
            if (contacts == null) {
                return null;
            }
            Prefs.setValue("PAYMENT_MANAGER_MAIL", contacts.getPayEmail());
            Prefs.setValue("PAYMENT_MANAGER_PHONE", contacts.getPayPhone());
            Prefs.setValue("PAYMENT_MANAGER_WORK_TIME", contacts.getCallTime());
            return null;
        });
    }

    public void updateDriverBadge(IRemoteCallback<DriverBadge> callback) {

        try {
            ServerProxy.GetInstance().GetDriverBadge(new IRemoteCallback<DriverBadge>() {
                @Override
                public void Callback(Exception e, DriverBadge driverBadge) throws Exception {
                    // Stores the badge before the caller's callback runs, even when `e` is
                    // non-null; `SeDiDriverClient.Instance` must be set by the time the reply
                    // arrives.
                    SeDiDriverClient.Instance.setDriverBadge(driverBadge);
                    callback.Callback(e, driverBadge);
                }
            });
        } catch (Exception e) {
            // If issuing the request throws, the error is printed and the caller's callback is
            // never invoked.
            e.printStackTrace();
        }
    }

    public void getBitmap(Bitmap bitmap, IActionFeedback<Bitmap> callback) {
        AsyncAction.run(new IFunc<Bitmap>() {
            @Override
            public Bitmap Func() throws Exception {
                // Returns the given bitmap unchanged; the work only routes it through AsyncAction
                // to the callback.
                return bitmap;
            }
        }, callback);
    }

}
