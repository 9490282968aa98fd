/*
 * Caches tariffs as files under the app files directory. Server tariffs are serialized with
 * TinyFormatter into TariffsCache, named by tariff id or by a fixed name for the last tariff. User
 * tariffs are saved as raw text in UserTariffsCache. GetTariff answers from the cache first and
 * refreshes it from the server afterwards, or waits for the server on a miss.
 */
package sedi.android.taximeter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import sedi.android.error_journal.ErrorJournal;
import sedi.android.net.remote_command.IRemoteCallback;
import sedi.android.net.remote_command.ServerProxy;
import sedi.android.simple_tariff2.Tariff;
import sedi.android.ui.ToastHelper;
import sedi.android.utils.LogUtil;
import sedi.android.utils.linq.QueryList;
import sedi.configuration.Prefs;
import sedi.driverclient.SeDiDriverClient;
import sedi.tinytinarytormatter.TinyFormatter;

public class TariffCache
{
    /**
     * When lastTariff is true this fixed name replaces the id, so one file holds the last tariff
     * whatever its id.
     */
    private static String m_lastTariffFileName = "LastTaximeterTariff";

    public static void GetTariff(final int tariffId, final boolean lastTariff, final IRemoteCallback<MobileTariffInfo> callback)
    {
        // A cached tariff is delivered synchronously, and the server request then only updates the
        // file without calling back a second time.
        MobileTariffInfo tariff = LoadTariff(tariffId, lastTariff);
        if(tariff != null)
        {
            try
            {
                callback.Callback(null, tariff);
            }
            catch(Exception error)
            {
                // A failing callback is logged and swallowed, so the background refresh below
                // still runs.
                ErrorJournal.getInstance().addException("TariffCache.GetTariff()", error);
                LogUtil.log(error);
            }
            GetTariffFromServer(tariffId, lastTariff, null);
        }
        else
            GetTariffFromServer(tariffId, lastTariff, callback);
    }

    /**
     * tariffId and lastTariff are not part of the request; they only choose the file the response
     * is saved under.
     */
    private static void GetTariffFromServer(final int tariffId, final boolean lastTariff, final IRemoteCallback<MobileTariffInfo> callback)
    {
        ServerProxy.GetInstance().GetTariff2(false, (error, tariff)->
        {
            // Refresh mode with no callback: only a successful response is saved; errors are
            // dropped silently.
            if(callback == null)
            {
                if(error == null)
                    SaveTariff(tariffId, lastTariff, tariff);
                return;
            }

            if(error != null)
            {
                callback.Callback(error, null);
                return;
            }

            // The caller gets the tariff before it is saved; SaveTariff handles IOException
            // itself, so a second callback with an error happens only for other exceptions.
            callback.Callback(error, tariff);

            try
            {
                SaveTariff(tariffId, lastTariff, tariff);
            }
            catch(Exception ex)
            {
                callback.Callback(ex, null);
            }
        });
    }

    private static String GetPathDir()
    {
        return SeDiDriverClient.Instance.getFilesDir() + "/TariffsCache/";
    }

    private static String GetPathDirUserTariffs()
    {
        return SeDiDriverClient.Instance.getFilesDir() + "/UserTariffsCache/";
    }

    /**
     * Overwrites any existing file for the same id or last-tariff slot; an IOException is shown as
     * a toast and not rethrown.
     */
    private static void SaveTariff(int tariffId, boolean lastTariff, MobileTariffInfo tariffInfo)
    {
        try
        {
            File dir = new File(GetPathDir());

            if (!dir.exists())
                dir.mkdirs();

            File _path = lastTariff ? new File(GetPathDir() + "/" + m_lastTariffFileName) : new File(GetPathDir() + "/" + Integer.toString(tariffId));
            FileOutputStream fos = new FileOutputStream(_path);
            fos.write(TinyFormatter.Serialize(tariffInfo));
            fos.close();
        }
        catch(IOException error)
        {
            ToastHelper.showError(104, error);
        }
    }

    /**
     * Writes the string with the platform default charset under tariffName as the file name;
     * LoadAllTariff reads it back with the same default, so the text round-trips.
     */
    public static void SaveUserTariff(String tariffName, String tariff)
    {
        try
        {
            File dir = new File(GetPathDirUserTariffs());

            if (!dir.exists())
                dir.mkdirs();

            File _path = new File(GetPathDirUserTariffs() + "/" + tariffName);
            FileOutputStream fos = new FileOutputStream(_path);
            fos.write(tariff.getBytes());
            fos.close();
        }
        catch(IOException error)
        {
            ToastHelper.showError(105, error);
        }
    }

    private static MobileTariffInfo LoadTariff(int tariffId, boolean lastTariff)
    {
        // Id 0 without lastTariff has no file to look up, so GetTariff goes to the server.
        if(tariffId == 0 && lastTariff == false)
            return null;

        try
        {
            // каталог кэша тарифов ещё не создан
            if(new File(GetPathDir()).exists() == false)
                return null;

            File file = lastTariff ? new File(GetPathDir() + "/" + m_lastTariffFileName) : new File(GetPathDir() + "/" + Integer.toString(tariffId));
            if(file.exists() == false)
                return null;

            FileInputStream fis = new FileInputStream(file);
            byte[] bytes = new byte[(int) file.length()];
            fis.read(bytes);
            fis.close();

            // Any failure while reading or deserializing is journaled, shown as a toast and turned
            // into null, which GetTariff treats as a miss.
            MobileTariffInfo _structure = (MobileTariffInfo)TinyFormatter.Deserialize(bytes, MobileTariffInfo.class);
            return _structure;
        }
        catch(Exception error)
        {
            ErrorJournal.getInstance().addException("TariffCache.LoadTariff()", error);
            ToastHelper.showError(103, error);
            return null;
        }
    }

    /**
     * Cached server tariffs are listed only in DEVELOPER_MODE and passed with false; user tariffs
     * are always listed and passed with true. Any exception returns null instead of a partial
     * list.
     */
    public static QueryList<Tariff> LoadAllTariff()
    {
        try
        {
            QueryList<Tariff> tariffs = new QueryList<>();

            File dir = new File(GetPathDir());
            if(dir.exists() && dir.listFiles().length > 0
                && Prefs.getBool("DEVELOPER_MODE"))
            {
                for (final File tariffFile : dir.listFiles())
                {
                    FileInputStream fis = new FileInputStream(tariffFile);
                    byte[] bytes = new byte[(int) tariffFile.length()];
                    fis.read(bytes);
                    fis.close();

                    tariffs.add(new Tariff(new String(bytes), tariffFile.getName(), false));
                }
            }

            File userDir = new File(GetPathDirUserTariffs());
            if(userDir.exists() && userDir.listFiles().length > 0)
            {
                for (final File tariffFile : userDir.listFiles())
                {
                    FileInputStream fis = new FileInputStream(tariffFile);
                    byte[] bytes = new byte[(int) tariffFile.length()];
                    fis.read(bytes);
                    fis.close();

                    tariffs.add(new Tariff(new String(bytes), tariffFile.getName(), true));
                }
            }

            return tariffs;
        }
        catch(Exception error)
        {
            ErrorJournal.getInstance().addException("TariffCache.LoadAllTariff()", error);
            ToastHelper.showError(102, error);
            return null;
        }
    }

    /**
     * True only when the chosen directory exists and has at least one entry; an exception is
     * journaled and yields false.
     */
    public static boolean HasTariff(boolean isUserTariff)
    {
        try
        {
            File dir = new File(isUserTariff ? GetPathDirUserTariffs() : GetPathDir());
            return dir.exists() && dir.listFiles().length > 0;
        }
        catch (Exception ex)
        {
            ErrorJournal.getInstance().addException("TariffCache.HasTariff()", ex);
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * tariffName is used directly as the file name in the chosen directory; a missing file is
     * ignored and the delete result is not checked.
     */
    public static void RemoveTariff(String tariffName, boolean isUserTariff)
    {
        File targetFile = new File((isUserTariff ? GetPathDirUserTariffs() : GetPathDir()) + "/" + tariffName);
        if (targetFile.exists())
        {
            targetFile.delete();
        }
    }
}
