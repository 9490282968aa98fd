package sedi.android.gps;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Minutes;

import sedi.android.error_journal.ErrorJournal;
import sedi.android.http_server_client.HttpServerManager;
import sedi.android.net.remote_command.ServerProxy;
import sedi.android.objects.Driver;
import sedi.android.timer_tasks.ExecutingOrder;
import sedi.android.utils.LogUtil;
import sedi.driverclient.SeDiDriverClient;
import sedi.driverclient.services.BackgroundTaximeterWorker;

/**
 * Класс, который берет данные с трекера и формирует файл для отправки на сервер. Файл закрывается для отправки,
 * когда его размер достигает 5 KB или прошло 10 минут с начала его записи.
 */
public class GpsTrackSender {
    private File mFolder; //папка на устройстве, в которой хранится GPS-трек
    private File mWritingFile; //файл, в который пишется геолокациев поездке
    private List<File> mFiles = new ArrayList<>(); //файлы с GPS-треком для отправки на сервер
    private final int MAX_FILE_SIZE = 5; //максимальный размер файла в KB
    private final int FILE_SENDING_TIME = 10; //время, через которое делается попытка отправлять файлы на сервер
    private final long SEND_TIMEOUT = 1; //время таймаута отправки файлов на сервер

    private ExecutorService mPoolExecutor = Executors.newSingleThreadExecutor(); //исполнитель, осуществлющий запись в файл и его отправку
    private GpsTrackData mLastSuccessPoint;
    private DateTime mLastTransferFileTime = null;
    private DateTime mFaulureTransferFileTime = null; //время, когда файл не удалось отправить на сервер
    private boolean mAccuracyFilter;

    private final String FOLDER_NAME = "TRACK";

    public GpsTrackSender(Context context){
        // Files left in the folder from a previous run are queued again for sending.
        mFolder = new File(context.getFilesDir() + File.separator + FOLDER_NAME);
        if(!mFolder.exists())
            mFolder.mkdir();
        File[] fileList =mFolder.listFiles();
        if(fileList != null && fileList.length > 0){
            Collections.addAll(mFiles, fileList);
        }
    }

    /**
     * Записать данные в файл для дальнейшей отправки на сервер с включенной надстройкой на отправку.
     * @param gpsTrackData
     */
    public void write(GpsTrackData gpsTrackData){
        write(gpsTrackData, true);
    }

    /**
     * Проверить, нужно ли включить фильтр точек (точность хорошая, фильтр еще не включен)
     * @param point последняя посталенная точка
     * @return true - включить фильтр
     */
    public boolean isAccuracyFilter(GpsTrackData point){
        // The filter switches on at the first point with accuracy of 30 or less and never switches
        // off.
        return point.getAccuracy() <= 30 && !mAccuracyFilter;
    }
    /**
     * Проверить точку по граничному времени и углу относительно последней записанной точки
     * @param point последняя посталенная точка
     * @return true - точка не записывается
     */
    public boolean isCorrectData(GpsTrackData point){
        // True means skip the point: the filter is on, bearing moved 10 degrees or less and at
        // most 20 s passed since the last recorded point. Before the filter is on, every point is
        // recorded.
        return mAccuracyFilter && (!isBearingDifferent(point.getBearing(), 10) && !isTimeDifferent(point.getGpsDate(), 20));
    }

    /**
     * Записать данные в файл.
     * @param gpsTrackData данные с GPS.
     * @param sendingToServer разрешение на отправку на сервер.
     */
    public void write(GpsTrackData gpsTrackData, boolean sendingToServer){
        if(SeDiDriverClient.Instance != null && SeDiDriverClient.IsFullAuthorized && gpsTrackData != null && gpsTrackData.isValid()){
            if(isAccuracyFilter(gpsTrackData))
                mAccuracyFilter = true;
            //не записываем точку если не изменилась до нее дистанция или угол или время
            if(mLastSuccessPoint != null && isCorrectData(gpsTrackData))
            {
                // The taximeter still gets the newest location even when the point is not
                // recorded.
                BackgroundTaximeterWorker.Companion.setSlastLocation(gpsTrackData.getLocation());
                return;
            }
            BackgroundTaximeterWorker.Companion.setSlastLocation(gpsTrackData.getLocation());
            mLastSuccessPoint = gpsTrackData;
            if(ExecutingOrder.Instance!=null)
                ExecutingOrder.Instance.AddPoint(gpsTrackData.getLocation());

            File writingFile = currentWritingFile();
            try {
                boolean exists = writingFile.exists();
                if (!exists){
                    exists = writingFile.createNewFile();
                }
                if(exists && !mPoolExecutor.isShutdown() && !mPoolExecutor.isTerminated()) {
                    // The single-thread executor runs writes and sends in the order they were
                    // submitted.
                    mPoolExecutor.submit(() -> {
                        try {
                            if(Thread.currentThread().isInterrupted())
                                return;
                            writeLocationInFile(gpsTrackData);
                            if(sendingToServer) {
                                if (Driver.me().getInitializationData() != null)
                                    sendFileToServer();
                            }
                        }
                        catch (Exception e){
                            LogUtil.log(e);
                        }
                    });
                }
            }
            catch (Exception e){
                LogUtil.log(e);
            }
        }
    }

    /**
     * true, когда между точками больше timeInterval секунд
     */
    private boolean isTimeDifferent(long lastTime, int timeInterval){
        if(mLastSuccessPoint == null)
            return false;
        // Integer seconds: a gap of 20999 ms gives 20, which is not over a 20 s interval.
        long delta = (lastTime - mLastSuccessPoint.getGpsDate())/1000;
        return delta > timeInterval;
    }

    /**
     * true, когда угол направления между точками отличается больше чем на bearingInterval градусов
     */
    private boolean isBearingDifferent(int currentBearing, int bearingInterval){
        if(mLastSuccessPoint == null)
            return true;
        int bearing = mLastSuccessPoint.getBearing();
        // Handles wrap-around: bearings 350 and 5 give mod 345 and delta min(345, 15) = 15.
        int mod = Math.abs(Math.min(bearing, currentBearing) - Math.max(bearing, currentBearing));
        int delta = Math.min(mod, Math.abs(360 - mod));
        return (delta > bearingInterval);
    }

    /** The file points go to; a new one is started when none is open. */
    private synchronized File currentWritingFile() {
        if(mWritingFile == null) {
            // Each file gets a random name, and its 10-minute sending window starts now.
            String uuid = UUID.randomUUID().toString();
            mWritingFile = new File(mFolder.getAbsolutePath() + File.separator + uuid);
            mLastTransferFileTime = DateTime.now();
        }
        return mWritingFile;
    }

    /**
     * Метод, пишущий гео-позицию в файл.
     * @param gpsData данные с трекера.
     */
    private void writeLocationInFile(GpsTrackData gpsData) {
        File writingFile = currentWritingFile();
        try(FileWriter fw = new FileWriter(writingFile, true);) {
            fw.append(gpsData.toString());
            fw.flush();
            fw.close();
            ServerProxy.GetInstance().WriteGpsTrackToFile(true);
            // Whole kilobytes: 5119 bytes gives 4, so the file is closed from 5120 bytes on.
            long sizeInKb = writingFile.length() / 1024;
            if (sizeInKb >= MAX_FILE_SIZE || sendingTimeNow()) {
                // Once queued, the file is not written again; the next point starts a new file.
                synchronized (this) {
                    mFiles.add(new File(writingFile.getPath()));
                    mWritingFile = null;
                }
            }
        } catch (IOException e) {
            try {
                ServerProxy.GetInstance().WriteGpsTrackToFile(false);
            }
            catch (Exception ex){
                LogUtil.log(ex);
            }
            ErrorJournal.getInstance().addException("writeLocationInFile()", e);
        }
        catch (Exception e){
            LogUtil.log(e);
        }
    }

    /**
     * Отправить позиции на сервер руками (без проверки mLastTransferFileTime.
     */
    public void manuallySendTrack(){
        if (mFiles != null && mWritingFile != null) {
            // Runs on the executor so it follows the pending writes; the current file is queued
            // whatever its size or age.
            mPoolExecutor.execute(() -> {
                synchronized (this) {
                    if (mWritingFile != null) {
                        mFiles.add(new File(mWritingFile.getPath()));
                        mWritingFile = null;
                    }
                }
                sendFileToServer();
            });
        }
    }

    /**
     * Проверка на наличие времени отправки файла с GPS-тректом на сервер.
     * @return true - если следует отправлять
     */
    private boolean sendingTimeNow(){
        if(mLastTransferFileTime == null)
            mLastTransferFileTime = DateTime.now();
        int minute = Math.abs(Minutes.minutesBetween(mLastTransferFileTime, DateTime.now()).getMinutes());
        if(minute >= FILE_SENDING_TIME){
            return true;
        }
        return false;
    }

    /**
     * Метод, который обрабатывает чистит трек от некорректных строк и отправляет файл на сервер
     */
    private void sendFileToServer(){
        if(!mFiles.isEmpty() && !hasFailureTimeout()) {
            try {
                // Sends one file per call, the oldest first.
                File file = mFiles.get(0);
                // Empty or missing files are dropped without being sent.
                if(file == null || file.length() <= 0){
                    mFiles.remove(0);
                    return;
                }
                clearNullSymbols(file);
                HttpServerManager.GetInstance().sendGpsTrack(file);
                ServerProxy.GetInstance().SendGpsTrackToServer(true);
                //Если успешно отправили на сервер то очищаем файл и убираем флаг неуспешной отправки
                if(file.exists()){
                    // If delete fails, the file stays queued and is sent again later.
                    if(file.delete())
                        mFiles.remove(file);
                    mFaulureTransferFileTime = null;
                }
            } catch (Exception e) {
                LogUtil.log(e);
                try {
                    ServerProxy.GetInstance().SendGpsTrackToServer(false);
                }
                catch (Exception ex){
                    LogUtil.log(ex);
                }
                // Blocks sending for the timeout from now.
                mFaulureTransferFileTime = DateTime.now();
            }
        }
    }

    /**
     *
     * @return true - если прошло меньше минуты с момента неуспешной отправки файла с gps-треком
     */
    private boolean hasFailureTimeout(){
        if(mFaulureTransferFileTime == null)
            return false;
        int minute = Math.abs(Minutes.minutesBetween(mFaulureTransferFileTime, DateTime.now()).getMinutes());
        // Minutes are whole, so 119 s gives 1 and still blocks; sending resumes at 120 s.
        return minute <= SEND_TIMEOUT;
    }

    /**
     * Метод, который чистит трек от странных строк с некорректными данными.
     * @param file данные GPS-трека.
     */
    private void clearNullSymbols(File file) throws Exception {
        String line;
        String builder = "";
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            // Records contain no line breaks, so the lines are joined without a separator.
            while((line = reader.readLine())!=null){
                builder += line;
            }
        }
        StringBuilder editedBuilder = new StringBuilder();
        String[] lines = builder.split("\\|");
        for (String editedLine : lines){
            // Keeps records from the start while each has exactly eight ';'; the first bad record
            // and everything after it are dropped, which can empty the file.
            if (StringUtils.countMatches(editedLine, ";")== (GpsTrackData.OBJECT_FIELD_COUNT - 1)){
                editedBuilder.append(editedLine);
                editedBuilder.append("|");
            }
            else{
                break;
            }
        }
        // Overwrites the file in place with only the kept records.
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(editedBuilder.toString());
            writer.flush();
        }
    }
}
