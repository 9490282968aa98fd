/*
 * File store used by the other save helpers, kept in a SavedData directory under the application's
 * files directory. Objects are encoded with TinyFormatter. Each write goes to "<name>.temp" first
 * and is then renamed onto the real name, so an interrupted write leaves the previous file alone.
 * SyncSave writes on the caller's thread, Save on an AsyncAction worker, and Delete, Load and
 * ExistsFile run synchronously. Load falls back to the temp file when the main file is missing and
 * returns null on any failure.
 */
package sedi.android.save_data_helpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import sedi.android.async.AsyncAction;
import sedi.android.async.IFunc;
import sedi.android.ui.ToastHelper;
import sedi.android.utils.LogUtil;
import sedi.driverclient.SeDiDriverClient;
import sedi.tinytinarytormatter.TinyFormatter;

public class SaveObjectHelper {
    /**
     * Ends with "/", and callers add another, giving paths such as .../SavedData//name that
     * java.io.File normalizes.
     */
    public static String GetPathDir(){
        return SeDiDriverClient.Instance.getFilesDir() + "/" + "SavedData/";
    }

    /**
     * Blocks the caller until the object is serialized, written and renamed into place.
     */
    public static void SyncSave(final Object objectToSave, final String fileName){
        FileOutputStream fos;
        try {
            File dir = new File(GetPathDir());
            if (!dir.exists()){
                dir.mkdirs();
            }

            // Writing under a temp name first means a crash mid-write leaves only a partial .temp
            // file; the real name is replaced only by the rename after the stream is closed.
            String temp = fileName + ".temp";
            File file = new File(GetPathDir() + "/" + temp);

            fos = new FileOutputStream(file);

            try {
                fos.write(TinyFormatter.Serialize(objectToSave));
            } finally {
                // Closing in finally releases the stream even when serialization or the write
                // throws; the exception then leaves the block, so the rename is skipped.
                fos.close();
            }

            file = new File(GetPathDir() + "/" + temp);

            if (file.exists()){
                file.renameTo(new File(GetPathDir() + "/" + fileName));
            }

            LogUtil.log(LogUtil.INFO, "Taximeter Synk Data Saved");
        } catch (IOException ignored) {
            ToastHelper.showError(93, ignored);
        }
    }

    /**
     * Same temp-then-rename sequence as the object overload, for bytes the caller has already
     * encoded.
     */
    public static void SyncSave(final byte[] objectToSave, final String fileName){
        FileOutputStream fos;
        try {
            File dir = new File(GetPathDir());
            if (!dir.exists()){
                dir.mkdirs();
            }

            String temp = fileName + ".temp";
            File file = new File(GetPathDir() + "/" + temp);

            fos = new FileOutputStream(file);

            try {
                fos.write(objectToSave);
            } finally {
                fos.close();
            }

            file = new File(GetPathDir() + "/" + temp);

            if (file.exists()){
                file.renameTo(new File(GetPathDir() + "/" + fileName));
            }

            LogUtil.log(LogUtil.INFO, "Sync Data Saved to file %s", fileName);
        } catch (IOException ignored) {
            ToastHelper.showError(93, ignored);
        }
    }

    /**
     * Returns at once; objectToSave is serialized later on the worker, so changes the caller makes
     * to it in the meantime can end up in the file.
     */
    public static void Save(final Object objectToSave,final String fileName){
        AsyncAction.run(new IFunc<Object>() {


            @Override
            public Object Func() throws Exception {
                FileOutputStream fos;
                try {
                    File dir = new File(GetPathDir());
                    if (!dir.exists()){
                        dir.mkdirs();
                    }

                    String temp = fileName + ".temp";
                    File file = new File(GetPathDir() + "/" + temp);

                    fos = new FileOutputStream(file);

                    try {
                        fos.write(TinyFormatter.Serialize(objectToSave));
                    } finally {
                        fos.close();
                    }

                    file = new File(GetPathDir() + "/" + temp);

                    if (file.exists()){
                        file.renameTo(new File(GetPathDir() + "/" + fileName));
                    }

                    LogUtil.log(LogUtil.INFO, "Data Saved to file %s", file.getName());
                } catch (IOException ignored) {
                    ToastHelper.showError(93, ignored);
                }
                return null;
            }
        });
    }

    /**
     * Creates the directory if missing and deletes the file only if present, so deleting a missing
     * file is not an error.
     */
    public static void Delete(final String fileName){
        try {
            File dir = new File(GetPathDir());
            if (!dir.exists()) {
                dir.mkdirs();
            }

            File file = new File(GetPathDir() + "/" + fileName);

            if (file.exists()) {
                file.delete();
            }
        }
        catch (Exception e){
            ToastHelper.showError(91, e);
        }
    }

    /**
     * Returns null when the directory or file is missing, or when reading or deserializing throws;
     * callers treat null as "nothing saved".
     */
    public static Object Load(final String param, final Class<?> cls){
        try {
            byte[] data = LoadFile(param);
            if (data == null) return null;

            return TinyFormatter.Deserialize(data, cls);
        } catch (Exception e) {
            ToastHelper.showError(92, e);
            return null;
        }
    }

    /**
     * Exceptions from opening or reading propagate to Load, which reports them and returns null.
     */
    private static byte[] LoadFile(final String param) throws Exception {
        File dir = new File(GetPathDir());

        if (!dir.exists()) {
            LogUtil.log(LogUtil.ERROR, "Dir not found!");
            return null;
        }

        File file = new File(GetPathDir() + "/" + param);

        // если основной файл не найден, пробуем временный
        if (!file.exists()) {
            String temp = param + ".temp";
            file = new File(GetPathDir() + temp);

            if (!file.exists()) {
                LogUtil.log(LogUtil.ERROR, "File %s not found!", param);
                return null;
            }
        }

        FileInputStream fis = new FileInputStream(file);
        // The whole file is read into one array sized from its length.
        byte[] data = new byte[(int) file.length()];
        try {
            fis.read(data);
        } finally {
            fis.close();
        }

        return data;
    }

    /**
     * Checks only the main name, not the .temp fallback that LoadFile would also accept.
     */
    public static boolean ExistsFile(String fileName){
        File file = new File(GetPathDir() + "/" + fileName);
        return file.exists();
    }
}
