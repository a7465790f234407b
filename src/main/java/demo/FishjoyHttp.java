/*
 * Bridges the game to one fixed HTTPS backend through files in a cache subdirectory. The caller
 * writes <id>.req holding a JSON envelope with path, optional authorization and body, calls start,
 * polls status until it reads ready or an error code, reads <id>.res, and finally calls release.
 * init must run first: it creates the directory, deletes leftover request, response and partial
 * files, and sets root, without which start refuses and release does nothing. Two worker threads
 * run the jobs, the class lock guards the job map and job status, and release marks a job
 * cancelled so later checks in run stop it.
 */
package demo;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Runs allowlisted backend POST requests from request files and writes the replies to response files. */
public final class FishjoyHttp {
    private static final String ORIGIN = "https://backend.example";

    private static final int MAX_REQUEST = 64 * 1024;
    private static final int MAX_REPLY = 2 * 1024 * 1024;
    /**
     * Matches only this class's own file names, so init's cleanup leaves other files in the
     * directory alone.
     */
    private static final Pattern FILE_NAME = Pattern.compile("[a-f0-9]{32}\\.(req|res|part)");
    private static final Pattern REQUEST_ID = Pattern.compile("[a-f0-9]{32}");
    private static final ExecutorService WORKERS = Executors.newFixedThreadPool(2);
    private static final HashMap<String, Job> jobs = new HashMap<>();
    private static File root;

    private FishjoyHttp() { }

    synchronized static void init(Context context) {
        File dir = new File(context.getCacheDir(), "fishjoy-http");
        if (!dir.isDirectory() && !dir.mkdirs()) return;
        File[] stale = dir.listFiles((d, n) -> FILE_NAME.matcher(n).matches());
        if (stale != null) for (File f : stale) f.delete();
        root = dir;
    }

    public synchronized static String directory() {
        return root == null ? "" : root.getAbsolutePath();
    }

    public static boolean start(String id) {
        synchronized (FishjoyHttp.class) {
            // At most eight jobs are tracked at once, and finished jobs stay in the map, so an id
            // is refused again until release removes it.
            if (root == null || id == null || !REQUEST_ID.matcher(id).matches()
                    || jobs.containsKey(id) || jobs.size() >= 8) return false;
            Job job = new Job(id);
            if (!job.request.isFile()) return false;
            jobs.put(id, job);
            WORKERS.execute(() -> run(job));
            return true;
        }
    }

    public static synchronized String status(String id) {
        Job job = jobs.get(id);
        return job == null ? "" : job.status;
    }

    public static synchronized void release(String id) {
        if (root == null || id == null || !REQUEST_ID.matcher(id).matches()) return;
        Job job = jobs.remove(id);
        // An unknown id still gets a throwaway Job so that any files under that id are deleted.
        if (job == null) job = new Job(id);
        job.cancelled = true;
        job.discard();
    }

    private static void run(Job job) {
        // Every early return below leaves this default, which the finally block publishes as the
        // status.
        String next = "REQUEST_FAILED";
        try {
            byte[] input;
            try (FileInputStream in = new FileInputStream(job.request)) {
                input = read(in, MAX_REQUEST);
            } finally {
                // The request file is deleted whether or not reading succeeded, so no job reads it
                // twice.
                job.request.delete();
            }
            if (job.cancelled) return;
            JSONObject envelope = new JSONObject(new String(input, StandardCharsets.UTF_8));
            String path = envelope.getString("path");
            if (!path.matches("/api/v3/(?:register|login|me|logout|cashback|cashbackClaim|ledger|paymentOptions|paymentCreate|paymentStatus|withdrawalOptions|withdrawalCreate|withdrawalStatus)")) return;
            String auth = envelope.optString("authorization", "");
            // An empty value sends no header; a non-empty one must be a Bearer value of at most
            // 4096 chars with no CR or LF, so it cannot split into extra header lines.
            if (!auth.isEmpty()
                    && (!auth.startsWith("Bearer ") || auth.length() > 4096
                    || auth.indexOf('\r') >= 0 || auth.indexOf('\n') >= 0)) return;
            byte[] body = envelope.getString("body").getBytes(StandardCharsets.UTF_8);
            if (job.cancelled) return;

            byte[] output;
            try {
                output = post(path, auth, body).toString().getBytes(StandardCharsets.UTF_8);
            } catch (SocketTimeoutException cause) {
                next = "REQUEST_TIMEOUT";
                return;
            } catch (IOException cause) {
                next = "NETWORK_ERROR";
                return;
            }
            // Under the lock, release either comes first and cancelled stops the write, or comes
            // after and deletes the finished response.
            synchronized (FishjoyHttp.class) {
                if (job.cancelled) return;
                try (FileOutputStream out = new FileOutputStream(job.pending)) {
                    out.write(output);
                }
                // Status becomes ready only after the rename, so a poller never sees ready while
                // .res is still being written.
                next = job.pending.renameTo(job.response) ? "ready" : "REQUEST_FAILED";
            }
        } catch (Exception ignored) {
            // any other failure leaves the status at REQUEST_FAILED
        } finally {
            synchronized (FishjoyHttp.class) {
                // Clears any partial file left by a failed write or rename; a cancelled job's
                // status is left alone because release already dropped it from the map.
                job.pending.delete();
                if (!job.cancelled) job.status = next;
            }
        }
    }

    private static JSONObject post(String path, String auth, byte[] body) throws Exception {
        HttpsURLConnection connection =
                (HttpsURLConnection) new URL(ORIGIN + path).openConnection();
        try {
            connection.setRequestMethod("POST");
            // Redirects are not followed, so a 3xx reply is returned with its own status code.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(7000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            if (!auth.isEmpty()) connection.setRequestProperty("Authorization", auth);
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            // Codes of 400 and up deliver their body on the error stream, which may be null; the
            // reply is wrapped as status plus raw body text.
            try (InputStream raw = status >= 400
                    ? connection.getErrorStream() : connection.getInputStream()) {
                String text = raw == null ? "" : new String(read(raw, MAX_REPLY), StandardCharsets.UTF_8);
                return new JSONObject().put("status", status).put("body", text);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] read(InputStream input, int max) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = input.read(buffer)) != -1;) {
            // Checking the remaining room before writing means max 65536 accepts exactly 65536
            // bytes and throws on one more; an oversized reply thus ends as NETWORK_ERROR, an
            // oversized request as REQUEST_FAILED.
            if (count > max - output.size()) throw new IOException("response too large");
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    /**
     * Holds the three file paths built from one id, the cancel flag and the status string; status
     * is only read and written under the class lock.
     */
    private static final class Job {
        final File request;
        final File response;
        final File pending;
        volatile boolean cancelled;
        String status = "pending";

        Job(String id) {
            request = new File(root, id + ".req");
            response = new File(root, id + ".res");
            pending = new File(root, id + ".part");
        }

        void discard() {
            request.delete();
            response.delete();
            pending.delete();
        }
    }
}
