/*
 * Builds an OkHttp request body that streams a file. The content type is parsed from a string and
 * the length is the file size. writeTo copies the file into the sink in reads of up to 1024 bytes
 * and flushes after each read. The listener passed in is stored with the file.
 */
package sedi.android.utils;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class ProgressRequestBody extends RequestBody {

    public interface IRequestProgressListener {
        void onProgressChange(int bytesWritten, int contentLength);
    }

    File mFile;
    MediaType mMediaType;
    IRequestProgressListener mListener;

    public ProgressRequestBody(File file, String contentType, IRequestProgressListener listener) {
        this.mFile = file;
        // OkHttp's parse returns null for a malformed type string, and contentType then returns
        // that null.
        mMediaType = MediaType.parse(contentType);
        this.mListener = listener;
    }

    @Override
    public MediaType contentType() {
        return mMediaType;
    }

    @Override
    public long contentLength() throws IOException {
        return mFile.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        Source source = Okio.source(mFile);
        contentLength();
        try {
            // Each read appends up to 1024 bytes to the sink's buffer, and -1 marks the end of the
            // file. A 2500-byte file takes reads of 1024, 1024 and 452 bytes.
            while (source.read(sink.buffer(), 1024) != -1) {
                sink.flush();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            // The exception is rethrown so OkHttp sees the upload fail. The finally block closes
            // the file source on both the success and failure paths.
            throw ex;
        } finally {
            Util.closeQuietly(source);
        }
    }
}
