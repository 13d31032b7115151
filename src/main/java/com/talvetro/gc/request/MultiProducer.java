/*
 * Streams a multipart/form-data body in one pass: one part per field entry in the map's iteration
 * order, then a final part carrying the raw bytes, then the closing delimiter.
 */
package com.talvetro.gc.request;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.ContentProducer;

/**
 * Writes a multipart/form-data body: each data entry as a field, then the upload as "file", with
 * the boundary BaseRequest puts in the Content-Type.
 */
public class MultiProducer implements ContentProducer {

    private static final String BOUNDARY = "----123456789";

    private final byte[] mData;
    private final String mMimeType;
    private final HashMap<String, ?> mFields;

    public MultiProducer(byte[] data, String mimeType, HashMap<String, ?> fields) {
        mData = data;
        mMimeType = mimeType;
        mFields = fields;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        if (mFields != null) {
            for (Map.Entry<String, ?> e : mFields.entrySet()) {
                // Values are joined by string concatenation, so a null value is sent as the text
                // null and a number as its decimal form.
                write(out, "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                        + "\"\r\n\r\n" + e.getValue() + "\r\n");
            }
        }
        write(out, "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"file\"\r\n"
                + "Content-Type: " + mMimeType + "\r\n\r\n");
        out.write(mData);
        // The leading CRLF ends the file bytes; the trailing -- after the boundary marks the last
        // part.
        write(out, "\r\n--" + BOUNDARY + "--\r\n");
        out.flush();
    }

    private static void write(OutputStream out, String s) throws IOException {
        out.write(s.getBytes("utf-8"));
    }
}
