package sedi.tinytinarytormatter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.joda.time.DateTime;

/**
 * Fixed-size binary forms of simple values, little-endian like .NET's BitConverter. The same
 * order is used by ByteBufferWrapper and TinyFormatter, and for the 4-byte frame length on the
 * socket. Sizes: int 4, long 8, double 8, float 4, boolean 1, DateTime 8 (milliseconds since
 * 1970-01-01 UTC). A String is its bare UTF-8 bytes with no length in front; callers write the
 * length themselves.
 */
public final class BinaryConverter {
    static final ByteOrder ORDER = ByteOrder.LITTLE_ENDIAN;

    private BinaryConverter() {
    }

    private static ByteBuffer allocate(int size) {
        return ByteBuffer.allocate(size).order(ORDER);
    }

    public static byte[] ToBinary(int value) {
        return allocate(4).putInt(value).array();
    }

    public static byte[] ToBinary(long value) {
        return allocate(8).putLong(value).array();
    }

    public static byte[] ToBinary(double value) {
        return allocate(8).putDouble(value).array();
    }

    public static byte[] ToBinary(float value) {
        return allocate(4).putFloat(value).array();
    }

    public static byte[] ToBinary(boolean value) {
        return new byte[]{(byte) (value ? 1 : 0)};
    }

    /**
     * null is written as false.
     */
    public static byte[] ToBinary(Boolean value) {
        return ToBinary(value != null && value);
    }

    /**
     * null gives an empty array.
     */
    public static byte[] ToBinary(String value) {
        return value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * null is written as 0 (the epoch).
     */
    public static byte[] ToBinary(DateTime value) {
        return ToBinary(value == null ? 0L : value.getMillis());
    }

    public static int ToInt(byte[] data) {
        return ByteBuffer.wrap(data, 0, 4).order(ORDER).getInt();
    }

    public static float ToFloat(byte[] data) {
        return ByteBuffer.wrap(data, 0, 4).order(ORDER).getFloat();
    }

    public static DateTime ToDateTime(byte[] data) {
        return new DateTime(ByteBuffer.wrap(data, 0, 8).order(ORDER).getLong());
    }

    public static String ToString(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }
}
