package sedi.android.net;

/**
 * One named field of an old-protocol command built by ServerCommandBuilder: a string argument or
 * a block of binary data.
 */
public class KeyValuePair {
    private final String key;
    private final Object value;

    public KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public KeyValuePair(String key, byte[] value) {
        this.key = key;
        this.value = value;
    }

    /**
     * The string argument; binary data is read as UTF-8.
     */
    public String getStringValue() {
        if (value instanceof byte[])
            return new String((byte[]) value, java.nio.charset.StandardCharsets.UTF_8);
        return (String) value;
    }

    /**
     * The binary data; a string argument is given as its UTF-8 bytes.
     */
    public byte[] getBytesValue() {
        if (value instanceof String)
            return ((String) value).getBytes(java.nio.charset.StandardCharsets.UTF_8);
        return (byte[]) value;
    }
}
