/*
 * Stores one requested photo of a photo-control request as a Realm record. The record holds the
 * driver, the photo type and its description, the request id, the upload status and flag, and the
 * name of the local image file. Public getters and setters go through the realmGet$/realmSet$
 * accessors, which a managed proxy subclass can override to read and write the database; on an
 * unmanaged instance they simply use the fields.
 */
package sedi.driverclient.activities.photo_control_activity;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.sedi_driverclient_activities_photo_control_activity_PhotoControlItemRealmProxyInterface;

import java.io.File;

public class PhotoControlItem extends RealmObject
        implements sedi_driverclient_activities_photo_control_activity_PhotoControlItemRealmProxyInterface {
    private long dateTime;
    private String fileName;
    private int driverId;
    private String type;
    private String status;
    private String typeDesc;
    private boolean uploaded;
    private int photocontrolId;

    /**
     * Realm needs a no-argument constructor; the proxy check injects the object context when Realm
     * itself creates the instance.
     */
    public PhotoControlItem() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public PhotoControlItem(int driverId, long dateTime, String type, String typeDesc, int photoCtrlId) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$driverId(driverId);
        realmSet$dateTime(dateTime);
        realmSet$type(type);
        realmSet$typeDesc(typeDesc);
        realmSet$photocontrolId(photoCtrlId);
        // The file name depends only on driver and type. For example, driver 12 with type
        // "car_front" gives "IMG_12_car_front.jpg", so a new photo of the same type overwrites the
        // old file.
        realmSet$fileName(String.format("IMG_%d_%s.jpg", driverId, type));
    }

    public boolean isUploaded() {
        return realmGet$uploaded();
    }

    public void setUploaded(boolean uploaded) {
        realmSet$uploaded(uploaded);
    }

    public int getDriverId() {
        return realmGet$driverId();
    }

    public long getDateTime() {
        return realmGet$dateTime();
    }

    private String getFileName() {
        return realmGet$fileName();
    }

    public String getTypeDesc() {
        return realmGet$typeDesc();
    }

    public File getFile(Context context) {
        // Photos live in the app-specific external DCIM folder, the same file the camera is told
        // to write and correctExif reads.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DCIM);
        return new File(dir, getFileName());
    }

    public void setDate(long date) {
        realmSet$dateTime(date);
    }

    public int getPhotoControlId() {
        return realmGet$photocontrolId();
    }

    public String getType() {
        return realmGet$type();
    }

    public PhotocontrolStateStatus getStatus() {
        // A null or empty stored status reads as UNKNOWN; any other stored text must match an enum
        // constant's name, or valueOf throws IllegalArgumentException.
        return TextUtils.isEmpty(realmGet$status()) ? PhotocontrolStateStatus.UNKNOWN
                : PhotocontrolStateStatus.valueOf(realmGet$status());
    }

    public void setStatus(PhotocontrolStateStatus status) {
        // Stored as the constant's name so that getStatus can parse it back.
        realmSet$status(status.name());
    }

    @Override
    public String toString() {
        return "PhotoControlItem:" +
                "\nFilename: " + realmGet$fileName() +
                "\nTypeDesc: " + getTypeDesc() +
                "\nStatus: " + realmGet$status();
    }

    /**
     * Field accessors required by the Realm proxy interface; in this class they are the only code
     * that reads or writes the fields directly.
     */
    @Override
    public long realmGet$dateTime() {
        return dateTime;
    }

    @Override
    public int realmGet$driverId() {
        return driverId;
    }

    @Override
    public String realmGet$fileName() {
        return fileName;
    }

    @Override
    public int realmGet$photocontrolId() {
        return photocontrolId;
    }

    @Override
    public String realmGet$status() {
        return status;
    }

    @Override
    public String realmGet$type() {
        return type;
    }

    @Override
    public String realmGet$typeDesc() {
        return typeDesc;
    }

    @Override
    public boolean realmGet$uploaded() {
        return uploaded;
    }

    @Override
    public void realmSet$dateTime(long dateTime) {
        this.dateTime = dateTime;
    }

    @Override
    public void realmSet$driverId(int driverId) {
        this.driverId = driverId;
    }

    @Override
    public void realmSet$fileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public void realmSet$photocontrolId(int photocontrolId) {
        this.photocontrolId = photocontrolId;
    }

    @Override
    public void realmSet$status(String status) {
        this.status = status;
    }

    @Override
    public void realmSet$type(String type) {
        this.type = type;
    }

    @Override
    public void realmSet$typeDesc(String typeDesc) {
        this.typeDesc = typeDesc;
    }

    @Override
    public void realmSet$uploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    /**
     * Upload states; UNKNOWN also covers a record whose status was never set.
     */
    enum PhotocontrolStateStatus {
        UPLOADING,
        EXCEPTION,
        DONE,
        UNKNOWN
    }
}
