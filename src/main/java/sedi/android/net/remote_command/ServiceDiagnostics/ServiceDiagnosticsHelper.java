/*
 * Static helpers around a ServiceDiagnostics folder under the app's files directory. Load returns
 * an empty array without touching disk. Clear returns early if the folder is absent, otherwise
 * deletes each file whose name ends in .dg. Any exception is shown through ToastHelper with code
 * 70 rather than thrown.
 */
package sedi.android.net.remote_command.ServiceDiagnostics;

import java.io.File;
import java.io.FilenameFilter;

import sedi.android.ui.ToastHelper;
import sedi.driverclient.SeDiDriverClient;

public class ServiceDiagnosticsHelper {
    private static String GetPathDir() {
        return SeDiDriverClient.Instance.getFilesDir() + "/ServiceDiagnostics/";
    }

    public static ServiceDiagnosticsItem[] Load() {
        return new ServiceDiagnosticsItem[0];

    }

    public static void Save(byte[] data, ServiceErrorType errorType) {
    }

    public static void Clear() {
        try {
            if (!new File(GetPathDir()).exists())
                return;
            for (String file : new File(GetPathDir()).list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.endsWith(".dg");
                }
            })) {
                new File(GetPathDir() + file).delete();
            }
        } catch (Exception ex) {
            ToastHelper.showError(70, ex);
        }
    }
}
