/*
 * Streams a multipart/form-data POST. The constructor opens the connection and its output stream,
 * each add call writes one part delimited by the boundary, and finish writes the closing boundary
 * and collects the reply. Calls must come in that order, one instance per request, because parts
 * go to the connection's output stream as they are added and nothing can follow finish closing the
 * writer. Text passes through the PrintWriter in the given charset, while file bytes go straight
 * to the underlying stream.
 */
package ro.daldalio.virtualcard.sync;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * A multipart/form-data POST over HttpURLConnection: form fields and file parts are written as
 * they are added; finish() closes the body and returns the reply lines.
 */
public class MultipartUtility {

    private static final String LINE = "\r\n";
    private final String boundary;
    private final String charset;
    private final HttpURLConnection connection;
    private final OutputStream out;
    private final PrintWriter writer;

    public MultipartUtility(String requestURL, String charset) throws IOException {
        this.charset = charset;
        // The boundary comes from the clock: ----vc followed by the current millisecond count.
        boundary = "----vc" + System.currentTimeMillis();
        connection = (HttpURLConnection) new URL(requestURL).openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Taking the output stream connects, so every request property has to be set above this
        // line.
        out = connection.getOutputStream();
        // autoFlush applies only to println, printf and format calls, not to append, so the add
        // methods flush explicitly.
        writer = new PrintWriter(new OutputStreamWriter(out, charset), true);
    }

    public void addFormField(String name, String value) {
        writer.append("--").append(boundary).append(LINE);
        writer.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE);
        writer.append("Content-Type: text/plain; charset=").append(charset).append(LINE);
        // The blank line ends the part headers, and String.valueOf turns a null value into the
        // text null.
        writer.append(LINE).append(String.valueOf(value)).append(LINE);
        writer.flush();
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        writer.append("--").append(boundary).append(LINE);
        writer.append("Content-Disposition: form-data; name=\"").append(fieldName)
                .append("\"; filename=\"").append(fileName).append("\"").append(LINE);
        String type = URLConnection.guessContentTypeFromName(fileName);
        writer.append("Content-Type: ").append(type != null ? type : "application/octet-stream").append(LINE);
        writer.append("Content-Transfer-Encoding: binary").append(LINE);
        writer.append(LINE);
        // The headers have to be flushed out of the writer before raw bytes go to out; otherwise
        // they would land after the file content.
        writer.flush();

        // The file is copied in 4096-byte chunks, so it is never held in memory whole.
        FileInputStream input = new FileInputStream(uploadFile);
        try {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } finally {
            input.close();
        }
        // This CRLF ends the file bytes before the next boundary line.
        writer.append(LINE);
        writer.flush();
    }

    /**
     * Ends the body and reads the reply; a status other than 200 throws IOException.
     */
    public List<String> finish() throws IOException {
        List<String> response = new ArrayList<>();
        // The trailing two dashes mark the final boundary, and closing the writer also closes the
        // output stream beneath it.
        writer.append("--").append(boundary).append("--").append(LINE);
        writer.close();

        int status = connection.getResponseCode();
        // Only 200 counts as success; any other code, including other 2xx codes, disconnects and
        // throws.
        if (status != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("Server returned status " + status);
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), charset));
        try {
            String line;
            // readLine drops line terminators, so the reply comes back as separate lines with no
            // newlines.
            while ((line = reader.readLine()) != null) {
                response.add(line);
            }
        } finally {
            reader.close();
            connection.disconnect();
        }
        return response;
    }
}
