/*
 * Snapshot of one track point built from a MobileLocation plus the driver's status and order id.
 * toString serializes it as a semicolon-separated record ended by '|', which GpsTrackSender
 * appends to its track files.
 */
package sedi.android.gps;

import androidx.annotation.NonNull;

import java.util.Locale;

import sedi.android.consts.ClientStatus;
import sedi.android.net.transfer_object.GPSStatus;
import sedi.android.net.transfer_object.LatLong;
import sedi.android.utils.LogUtil;

public class GpsTrackData {

    /**
     * Must equal the nine values written by toString; the track cleaner keeps a record only when
     * it has exactly eight semicolons.
     */
    public static final int OBJECT_FIELD_COUNT = 9;
    private long mGpsDate;
    private LatLong mPosition;
    private int mBearing;
    private int mSpeed;
    private int mActiveSatellites;
    private GPSStatus mGpsStatus;
    private int mAccuracy;
    private ClientStatus mDriverStatus;
    private int mOrderId;
    private MobileLocation mLocation;

    public GpsTrackData(@NonNull MobileLocation location, ClientStatus driverStatus, int orderId) {
        mLocation = location;
        mGpsDate = location.getTime();
        mPosition = location.getLatLong();
        // The cast truncates, so a speed of 12.9 is stored as 12.
        mSpeed = (int) location.getSpeed();
        // Not a real satellite count: 1 marks a GPS fix, 2 any other source.
        mActiveSatellites = location.fromGps() ? 1 : 2;
        // Status is not part of the serialized record.
        mGpsStatus = location.isValidLocation() ? GPSStatus.OK : GPSStatus.Warning;
        mAccuracy = location.getAccuracy();
        mDriverStatus = driverStatus;
        mOrderId = orderId;
        mBearing = location.getBearing();
    }

    public long getGpsDate(){ return mGpsDate;}

    public LatLong getPosition(){
        return mPosition;
    }

    public int getSpeed(){
        return mSpeed;
    }

    public int getActiveSatellites(){
        return mActiveSatellites;
    }

    public int getAccuracy(){
        return mAccuracy;
    }

    public int getOrderId(){
        return mOrderId;
    }

    public GPSStatus getGpsStatus(){
        return mGpsStatus;
    }


    @NonNull
    @Override
    public String toString(){
        try {
            // Locale.US forces '.' as the decimal separator, so ';' stays the only field
            // delimiter; coordinates round to six decimals, e.g. 55.7512437 becomes 55.751244.
            return String.format(Locale.US, "%d;%.6f;%.6f;%d;%d;%d;%s;%d;%d|",
                    mGpsDate, mPosition.Latitude, mPosition.Longitude, mSpeed,
                    mActiveSatellites, mAccuracy, mDriverStatus.name(), mOrderId, mBearing);
        }
        catch (Exception e){
            // A null position or driver status ends up here, and the point serializes to an empty
            // string, so nothing is written for it.
            LogUtil.log(LogUtil.ERROR, e.getMessage());
            return "";
        }
    }

    /**
     * Only the stored timestamp changes; mLocation keeps its own time.
     */
    public void setTime(long time){
        mGpsDate = time;
    }

    public ClientStatus getDriverStatus() {
        return mDriverStatus;
    }

    public MobileLocation getLocation(){ return  mLocation;}

    public boolean isValid(){
        return mPosition.isValid();
    }

    public int getBearing() {
        return mBearing;
    }

    /**
     * Points match by position alone, ignoring time and status; as an overload taking GpsTrackData
     * it applies only where the argument's static type is GpsTrackData.
     */
    public boolean equals(GpsTrackData gpsData){
        return gpsData != null && (this == gpsData || gpsData.getPosition().Equals(this.getPosition()));
    }
}
