package sedi.tinytinarytormatter;

import java.nio.ByteBuffer;

/**
 * Sequential reader over a byte array in BinaryConverter's byte order. Each getter consumes the
 * bytes it reads; reading past the end throws BufferUnderflowException.
 */
public class ByteBufferWrapper {
    private final ByteBuffer mBuffer;

    public ByteBufferWrapper(byte[] data) {
        mBuffer = ByteBuffer.wrap(data).order(BinaryConverter.ORDER);
    }

    public int getInt() {
        return mBuffer.getInt();
    }

    public long getLong() {
        return mBuffer.getLong();
    }

    public double getDouble() {
        return mBuffer.getDouble();
    }

    /**
     * One byte; any non-zero value is true.
     */
    public boolean getBoolean() {
        return mBuffer.get() != 0;
    }

    public byte GetByte() {
        return mBuffer.get();
    }

    /**
     * The next count bytes.
     */
    public byte[] getBytes(int count) {
        byte[] bytes = new byte[count];
        mBuffer.get(bytes);
        return bytes;
    }

    /**
     * Number of bytes not read yet, so a length read from the data can be checked against it
     * before getBytes.
     */
    public int getLength() {
        return mBuffer.remaining();
    }
}
