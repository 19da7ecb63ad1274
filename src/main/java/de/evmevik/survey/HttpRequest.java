package de.evmevik.survey;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * One multipart/form-data POST: parameters and file parts are sent in the order they were added.
 * send() keeps the answer text, or the error, for getResponse() and getError(); a request can be
 * sent only once, because its part streams and its response are used up by then.
 */
class HttpRequest {

    private static final String LINE_END = "\r\n";

    private final String url;
    /**
     * The boundary is random per request, so it is unlikely to occur inside the bytes of a part.
     */
    private final String boundary = "----FormBoundary" + CommonUtils.randomId();
    /** a part with a null file name is a plain form field */
    private final ArrayList<FormPart> parts = new ArrayList<>();
    private String response;
    /** where the response was read, set by the first send() */
    private String usedAt;

    /** set by send() and by FormPart.getStream() */
    Exception error;

    HttpRequest(String url) {
        this.url = url;
    }

    void addParameter(String name, String value) {
        byte[] bytes = CommonUtils.nullToEmpty(value).getBytes(StandardCharsets.UTF_8);
        // A null value is sent as an empty field, encoded as UTF-8.
        parts.add(new FormPart(this, name, new ByteArrayInputStream(bytes), null));
    }

    void addFile(String name, String path) {
        parts.add(new FormPart(this, name, path));
    }

    void addStream(String name, InputStream stream, String fileName) {
        parts.add(new FormPart(this, name, stream, fileName));
    }

    /**
     * @return the answer text, or null if the request failed (see getError)
     */
    String send() {
        if (usedAt != null) {
            throw new StreamReusedException(this, usedAt);
        }
        // Frame 0 is getStackTrace and frame 1 is send, so frame 2 is the caller.
        // StreamReusedException reports it.
        usedAt = Thread.currentThread().getStackTrace()[2].toString();

        ArrayList<InputStream> streams = new ArrayList<>();
        HttpURLConnection connection = null;
        try {
            // every part is opened before connecting, so a missing file stops the request before
            // anything is sent (FormPart.getStream stores the error)
            for (FormPart part : parts) {
                InputStream stream = part.getStream();
                if (stream == null) {
                    // The request stops before any connection is made. The cause is in error, and
                    // the streams opened so far are closed in the finally block.
                    return null;
                }
                streams.add(stream);
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            OutputStream out = connection.getOutputStream();
            for (FormPart part : parts) {
                writePart(out, part);
            }
            // The closing delimiter "--boundary--" ends the body.
            out.write(("--" + boundary + "--" + LINE_END).getBytes(StandardCharsets.UTF_8));
            out.close();

            // HttpURLConnection throws here for an HTTP error status. The request then ends with
            // error set and response null.
            InputStream in = connection.getInputStream();
            response = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            in.close();
        } catch (Exception e) {
            error = e;
        } finally {
            // Every opened part stream is closed, also after a failure. A failed close is only
            // logged.
            for (InputStream stream : streams) {
                try {
                    stream.close();
                } catch (IOException e) {
                    CommonUtils.logError(e);
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }

    private void writePart(OutputStream out, FormPart part) throws IOException {
        StringBuilder head = new StringBuilder();
        head.append("--").append(boundary).append(LINE_END);
        head.append("Content-Disposition: form-data; name=\"").append(part.getName()).append("\"");
        if (part.getFileName() != null) {
            // For a file part, this LINE_END ends the Content-Disposition line. For a plain field,
            // the first LINE_END below ends it and the second makes the blank line. For example:
            // "Content-Disposition: form-data; name=\"x\"\r\n\r\n".
            head.append("; filename=\"").append(part.getFileName()).append("\"").append(LINE_END);
            head.append("Content-Type: application/octet-stream");
        }
        head.append(LINE_END).append(LINE_END);
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        part.getStream().transferTo(out);
        // This CRLF ends the data before the next boundary line.
        out.write(LINE_END.getBytes(StandardCharsets.UTF_8));
    }

    String getResponse() {
        return response;
    }

    Exception getError() {
        return error;
    }
}
