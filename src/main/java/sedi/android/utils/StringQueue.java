package sedi.android.utils;

/**
 * Keeps a fixed-size character window where each new character goes to index 0 and the last one is
 * dropped. With size 3 and input 'a', 'b', 'c', the buffer holds c, b, a. getString gives "cba"
 * (newest first) and getReverseString gives "abc" (oldest first).
 */
public class StringQueue {
    char[] buffer;

    public StringQueue(int size)
            throws Exception {
        if (size <= 0) {
            throw new Exception("size <0");
        }
        buffer = new char[size];
    }

    public int size() {
        return buffer.length;
    }

    public void addChar(char c) {
        for (int i = buffer.length - 1; i > 0; i--) {
            buffer[i] = buffer[i-1];
        }
        buffer[0] = c;
    }


    public char get(int index) throws IndexOutOfBoundsException {
        // A negative index passes this check, and the array access then throws its own bounds
        // exception.
        if (buffer.length <= index) {
            throw new IndexOutOfBoundsException("index out of range");
        }
        return buffer[index];
    }
    public String getString()
    {
        return new String(buffer).trim();
    }

    public String getReverseString()
    {
        StringBuffer  sb = new StringBuffer();

        for (int i = buffer.length - 1; i >= 0; i--) {
           sb.append(buffer[i]);
        }
        return sb.toString().trim();
    }
}
