/*
 * Streams one URL's body over HttpURLConnection and reconnects after read errors. The constructor
 * connects at once and requires a numeric Content-Length, asking for identity encoding so that the
 * length matches the bytes read. read counts the bytes it returns. After a failed read, it waits a
 * second and resumes with a Range request from that count, giving up only after repeated failures
 * with no new bytes. The static getContentLength is separate: a one-off request that only reads
 * the length.
 */
package media.topaz.core.media.downloaders;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class SmartHttpConnection {

    /**
     * Number of reconnects allowed at one byte offset before a read error is thrown.
     */
    private static final int SEQUENTIAL_RESUME_AMOUNT = 5;

    private String url;
    private HttpURLConnection connection;
    private InputStream input = null;
    private long contentLength;
    private long downloadedBytes = 0;
    /**
     * Value of downloadedBytes at the last resume; mayTryAgain compares against it to tell
     * progress from a stall.
     */
    private long lastResumeWhenDownloadedBytes = 0;
    private long sequentialTriesAmount = 0;

    SmartHttpConnection(String url) throws IOException {
        this.url = url;
        openConnection();
    }

    private void openConnection() throws IOException {
        URL url = new URL(this.url);
        connection = (HttpURLConnection) url.openConnection();
        // in order to reading from the stream is possible to get content-length
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.connect();

        // getHeaderField returns null when the header is missing, and parseLong rejects null and
        // non-numbers alike with NumberFormatException.
        String contentLengthStr = connection.getHeaderField("Content-Length");
        try {
            contentLength = Long.parseLong(contentLengthStr);
        } catch (NumberFormatException e) {
            contentLength = -1;
        }
        if (contentLength == -1) {
            int code = connection.getResponseCode();
            // Closes before throwing, so a failed constructor leaves no open connection.
            close();
            throw new MediaRuntimeException("Cannot allocate disk, because cannot get Content-Length: " + contentLengthStr + ", http-status=" + code + ", url=" + this.url);
        }
    }

    /**
     * Each field is nulled after closing, so repeated calls do nothing.
     */
    void close() throws IOException {
        if (input != null) {
            input.close();
            input = null;
        }
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    long getContentLength() {
        return contentLength;
    }

    private boolean mayTryAgain() {
        // Example: a read fails at 5,000 bytes after a resume at 0, so resume sets the count to 1.
        // Four more failures at 5,000 raise it to 5, and the sixth failure is thrown.
        return downloadedBytes > lastResumeWhenDownloadedBytes
               || sequentialTriesAmount < SEQUENTIAL_RESUME_AMOUNT;
    }

    int read(byte[] bytes) throws IOException {
        try {
            // Opened lazily, so after a 206 resume, which leaves input null, the stream is fetched
            // here.
            if (input == null) {
                input = connection.getInputStream();
            }
            int read = input.read(bytes);
            if (read == -1) {
                // end of input
                return read;
            }
            downloadedBytes += read;
            return read;
        } catch (IOException e) {
            if (!mayTryAgain()) {
                throw e;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            resume();
            // Retries by recursion, so each consecutive failure adds a stack frame until a read
            // succeeds or an exception escapes.
            return read(bytes);
        }
    }

    private void resume() throws IOException {
        close();
        // A resume with no new bytes since the last one extends the streak; any progress restarts
        // it at 1.
        if (downloadedBytes == lastResumeWhenDownloadedBytes) {
            ++sequentialTriesAmount;
        } else {
            sequentialTriesAmount = 1;
            lastResumeWhenDownloadedBytes = downloadedBytes;
        }
        URL url = new URL(this.url);
        connection = (HttpURLConnection) url.openConnection();
        // in order to reading from the stream is possible to get content-length
        connection.setRequestProperty("Accept-Encoding", "identity");
        // Asks for the rest of the body, starting from the first byte not yet returned.
        connection.setRequestProperty("Range", "bytes=" + downloadedBytes + "-");
        connection.connect();
        // A server that ignores Range answers 200 with the whole body, so the bytes already
        // returned are skipped.
        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            input = connection.getInputStream();
            // skip may return fewer bytes than asked, so it loops until the offset is reached.
            for (long left = downloadedBytes; left > 0; ) {
                long skipped = input.skip(left);
                if (skipped <= 0)
                    throw new IOException("Cannot skip to byte " + downloadedBytes + ", url=" + this.url);
                left -= skipped;
            }
        }
    }

    static long getContentLength(String url) throws IOException {
        URL mediaUrl = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) mediaUrl.openConnection();
        conn.setRequestMethod("GET");
        conn.setInstanceFollowRedirects(true);
        conn.setConnectTimeout(60000);
        conn.setReadTimeout(60000);
        conn.setRequestProperty("Accept-Encoding", "identity");
        int responseCode = conn.getResponseCode();
        try {
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new MediaRuntimeException("Cannot allocate disk, because cannot get HEAD response, http-status=" + responseCode + ", url=" + url);
            }
            String contentLengthStr = conn.getHeaderField("Content-Length");
            long downloadSize = -1;
            try {
                downloadSize = Long.parseLong(contentLengthStr);
            } catch (NumberFormatException ignored) {
            }
            if (downloadSize == -1) {
                throw new MediaRuntimeException("Cannot allocate disk, because cannot get Content-Length: " + contentLengthStr + ", http-status=" + responseCode + ", url=" + url);
            }
            return downloadSize;
        } finally {
            conn.disconnect();
        }
    }
}
