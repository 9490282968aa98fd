/*
 * One point of a taximeter track (time, position, speed and driver status), with a compact binary
 * encoding. GetBytes writes the fields in a fixed order, and the byte[] constructor reads them
 * back in that same order. The reader takes 8 bytes for the time, 4 for each float coordinate, one
 * byte for speed and one for a status code from 1 to 4.
 */
package sedi.android.save_data_helpers;

import java.nio.ByteBuffer;
import java.util.Vector;

import org.joda.time.DateTime;

import sedi.android.net.transfer_object.LatLong;
import sedi.android.taximeter.enums.TrackDriverStatus;
import sedi.tinytinarytormatter.BinaryConverter;
import sedi.tinytinarytormatter.ByteBufferWrapper;

public class TaximeterTrackItem {
    public DateTime Time;
    public LatLong Position;
    public int Speed;
    public TrackDriverStatus DriverStatus;

    public TaximeterTrackItem(){}

    public TaximeterTrackItem(DateTime time, LatLong position, int speed, TrackDriverStatus driverStatus) {
        Time = new DateTime(time);
        Position = position;
        Speed = speed;
        DriverStatus = driverStatus;
    }

    public TaximeterTrackItem(byte[] bytes) {
        ByteBufferWrapper wrapper = new ByteBufferWrapper(bytes);
        Time = BinaryConverter.ToDateTime(wrapper.getBytes(8));
        // Latitude is read before longitude, as GetBytes writes them; both are stored as floats,
        // so the double coordinates lose precision on a round trip.
        Position = new LatLong(BinaryConverter.ToFloat(wrapper.getBytes(4)), BinaryConverter.ToFloat(wrapper.getBytes(4)));
        // Speed travels as one signed byte: GetBytes keeps only the low 8 bits, so values above
        // 127 come back negative; for example 200 is written as 0xC8 and read as -56.
        Speed = wrapper.GetByte();
        byte S = wrapper.GetByte();
        // Codes outside 1–4, including the 0 that GetBytes writes for any other status, leave
        // DriverStatus null.
        switch (S) {
            case 1:
                DriverStatus = TrackDriverStatus.InWay;
                break;
            case 2:
                DriverStatus = TrackDriverStatus.NearCustomer;
                break;
            case 3:
                DriverStatus = TrackDriverStatus.Work;
                break;
            case 4:
                DriverStatus = TrackDriverStatus.WaitNextOrder;
                break;
        }
    }

    public byte[] GetBytes()
    {
        Vector<byte[]> arrays = new Vector<>();
        arrays.add(BinaryConverter.ToBinary(Time));
        arrays.add(BinaryConverter.ToBinary((float) Position.Latitude));
        arrays.add(BinaryConverter.ToBinary((float) Position.Longitude));
        arrays.add(new byte[] {(byte) Speed});
        // Stays 0 for any enum value not listed below; the byte[] constructor turns 0 into a null
        // status.
        byte d=0;
        switch (DriverStatus) {
            case InWay:
                d=1;
                break;
            case NearCustomer:
                d=2;
                break;
            case Work:
                d=3;
                break;
            case WaitNextOrder:
                d=4;
                break;
        }
        arrays.add(new byte[]{d});

        arrays.trimToSize();
        int length =0;
        for(int i=0;i<arrays.size();i++)
            length+=arrays.get(i).length;
        // The buffer is sized to the sum of the pieces, so the result is their bytes joined in the
        // order they were added, with no padding.
        ByteBuffer buffer=ByteBuffer.allocate(length);
        for(byte[] b:arrays)
            buffer.put(b);

        return buffer.array();
    }
}
