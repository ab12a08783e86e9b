/*
 * Performs HTTP(S) GET requests and either returns a small body in memory or streams a body to a
 * file while checking its size and hash. Both paths go through open, which checks the address
 * scheme and sets timeouts clipped to the time left. It also sends the request and rejects any
 * status other than 200. Each instance holds an overall deadline as an absolute System.nanoTime
 * value, with Long.MAX_VALUE meaning none. fetch can tighten that deadline per call; download
 * always uses it unchanged.
 */
package net.solvevia.boot;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * HTTP(S) downloads with timeouts, size caps and hash checks.
 * Everything here fails with {@link IOException}.
 */
public final class Net {

    /**
     * Sent as the User-Agent header on every request made by open.
     */
    public static final String USER_AGENT = "BlockNationBoot/1.0.2";

    /** Called from the thread that runs the download. */
    public interface Progress {
        /**
         * done counts bytes received so far; total is the size passed to download, and is negative
         * when that size is unknown.
         */
        void bytes(long done, long total);
    }

    private final int connectMs;
    private final int readMs;
    /**
     * Absolute System.nanoTime instant after which requests fail; Long.MAX_VALUE disables the
     * overall limit.
     */
    private final long deadline;

    public Net(int connectMs, int readMs, long deadline) {
        this.connectMs = connectMs;
        this.readMs = readMs;
        this.deadline = deadline;
    }

    public static Net patient() {
        // Allows 15 s to connect and 30 s per read, with no overall deadline.
        return new Net(15000, 30000, Long.MAX_VALUE);
    }

    private long left(long deadline) throws IOException {
        if (deadline == Long.MAX_VALUE) {
            return Long.MAX_VALUE;
        }
        // Whole milliseconds remain, so 0.9 ms left becomes 0 and fails below; 2.5 s left gives
        // 2500.
        long left = (deadline - System.nanoTime()) / 1_000_000L;
        if (left <= 0) {
            throw new IOException("out of time");
        }
        return left;
    }

    private HttpURLConnection open(String where, long deadline) throws IOException {
        final URL url;
        try {
            URI uri = new URI(where);
            String scheme = uri.getScheme();
            if (!("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))) {
                throw new IOException("not an http(s) address: " + where);
            }
            url = uri.toURL();
        } catch (URISyntaxException | IllegalArgumentException e) {
            throw new IOException("bad address: " + where);
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        long left = left(deadline);
        // The minimum of 1 matters because HttpURLConnection treats a timeout of 0 as no timeout.
        // With 800 ms left and connectMs 15000, the connect timeout becomes 800.
        connection.setConnectTimeout((int) Math.max(1, Math.min(connectMs, left)));
        connection.setReadTimeout((int) Math.max(1, Math.min(readMs, left)));
        connection.setUseCaches(false);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("User-Agent", USER_AGENT);
        // Compression would change the bytes the hashes were made of.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("Cache-Control", "no-cache");
        // This call sends the request, so a connect or read timeout can surface here as an
        // IOException.
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + status + " from " + where);
        }
        return connection;
    }

    private long deadline(long timeoutMs) {
        if (timeoutMs <= 0) {
            return deadline;
        }
        // With timeoutMs 2000 this is now plus 2 s, unless the instance deadline comes sooner.
        return Math.min(System.nanoTime() + timeoutMs * 1_000_000L, deadline);
    }

    /** Small files only: reads the whole body into memory, capped at {@code maxBytes}. */
    public byte[] fetch(String where, long maxBytes, long timeoutMs) throws IOException {
        long deadline = deadline(timeoutMs);
        HttpURLConnection connection = open(where, deadline);
        try (InputStream in = connection.getInputStream()) {
            // This is -1 when the server sends no length. In that case only maxBytes and the
            // deadline stop the loop.
            long declared = connection.getContentLengthLong();
            if (declared > maxBytes) {
                throw new IOException(where + " is too big (" + declared + " bytes)");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream(
                    declared > 0 ? (int) declared : 8192);
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
                if (out.size() > maxBytes) {
                    throw new IOException(where + " is too big");
                }
                // Stopping once the declared length has arrived avoids waiting for the server to
                // close the stream.
                if (declared >= 0 && out.size() >= declared) {
                    break;
                }
                // The deadline is checked only between reads; a single stalled read is bounded by
                // the read timeout instead.
                if (deadline != Long.MAX_VALUE && System.nanoTime() > deadline) {
                    throw new IOException("out of time reading " + where);
                }
            }
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Downloads to {@code into} and checks size and hash on the way. {@code into}
     * is deleted if anything is off; it is never left behind half-written.
     */
    public void download(String where, Path into, long bytes, String alg, String sha,
                         Progress progress) throws IOException {
        // Passing 0 keeps the instance deadline as it is.
        long deadline = deadline(0);
        // An unknown algorithm throws IllegalStateException, not IOException, before the
        // connection or into is opened.
        MessageDigest digest = digest(alg);
        // If open throws, the try below is never entered, so an existing file at into is left
        // untouched.
        HttpURLConnection connection = open(where, deadline);
        boolean kept = false;
        try (InputStream in = connection.getInputStream();
             OutputStream out = Files.newOutputStream(into)) {
            long declared = connection.getContentLengthLong();
            // A negative bytes value switches off every size check, leaving only the hash check.
            if (bytes >= 0 && declared >= 0 && declared != bytes) {
                throw new IOException(where + " is " + declared + " bytes, the manifest says " + bytes);
            }
            byte[] buffer = new byte[64 * 1024];
            long done = 0;
            int read;
            while ((read = in.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
                digest.update(buffer, 0, read);
                done += read;
                if (bytes >= 0 && done > bytes) {
                    throw new IOException(where + " is bigger than " + bytes + " bytes");
                }
                if (bytes >= 0 && done == bytes) {
                    break; // all expected bytes are in; no need to wait for the server to close
                }
                if (deadline != Long.MAX_VALUE && System.nanoTime() > deadline) {
                    throw new IOException("out of time downloading " + where);
                }
                // Progress is not reported for the final chunk that reaches bytes exactly, because
                // the loop breaks first.
                if (progress != null) {
                    progress.bytes(done, bytes);
                }
            }
            if (bytes >= 0 && done != bytes) {
                throw new IOException(where + " ended at " + done + " of " + bytes + " bytes");
            }
            String got = Hash.hex(digest.digest());
            // The comparison ignores case, so an upper-case expected hex string also matches.
            if (!got.equalsIgnoreCase(sha)) {
                throw new IOException(where + " has " + alg + " " + got + ", expected " + sha);
            }
            kept = true;
        } finally {
            connection.disconnect();
            // kept is set only after the hash matches, so any exception above leads to deletion.
            if (!kept) {
                try {
                    Files.deleteIfExists(into);
                } catch (IOException ignored) {
                    // already failing for a better reason
                }
            }
        }
    }

    static MessageDigest digest(String alg) {
        try {
            return MessageDigest.getInstance(alg);
        } catch (NoSuchAlgorithmException e) {
            // Turns the checked exception into an unchecked one so callers need not declare it.
            throw new IllegalStateException(e);
        }
    }
}
