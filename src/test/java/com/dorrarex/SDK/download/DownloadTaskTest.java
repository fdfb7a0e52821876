/*
 * Tests DownloadTask against a local HttpServer that records each request's query and Range
 * header. The cases are a fresh download, a resume from a partial ".temp" file, keeping or
 * replacing an existing file by checksum and the overwrite flag, failures that spend retries
 * before reaching the callback, and cancellation. Callback events are collected in a list and read
 * only after the main looper is drained, because DownloadListener posts them there.
 */
package com.dorrarex.SDK.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
    /**
     * 16 characters repeated 1250 times make a 20000-byte body.
     */
    private static final byte[] BODY = "0123456789abcdef".repeat(1250).getBytes(StandardCharsets.US_ASCII);
    /**
     * The expected checksum for BODY. The tests rely on it matching, since downloads checked
     * against it succeed and an existing file holding BODY is kept without a request.
     */
    private static final String MD5 = "54f1990a20afd23e50d8fb4e54d83333";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private String base;
    /**
     * The server's threads write to this list and the test reads it, so the handler adds entries
     * under a lock.
     */
    private final List<String> requests = new ArrayList<>();
    private final List<String> events = new ArrayList<>();

    private final DownloadConfig.Callback callback = new DownloadConfig.Callback() {
        @Override
        public void onStart(DownloadRequest request) {
            events.add("start " + request.getRequestId());
        }

        @Override
        public void onSuccess(DownloadRequest request) {
            events.add("success " + request.getRequestId());
        }

        @Override
        public void onFailure(DownloadRequest request) {
            events.add("failure " + request.getRequestId());
        }
    };

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the OS pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    /** Serves BODY, or its tail for "Range: bytes=N-", and 404 under /missing. */
    private void serve(HttpExchange exchange) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        synchronized (requests) {
            // Each entry is the raw query plus the Range header, which shows as "null" when
            // absent, e.g. "v=2&requestID=r2 bytes=3000-".
            requests.add(exchange.getRequestURI().getRawQuery() + " " + range);
        }
        byte[] body = BODY;
        int status = 200;
        if (exchange.getRequestURI().getPath().startsWith("/missing")) {
            body = "not found".getBytes(StandardCharsets.US_ASCII);
            status = 404;
        } else if (range != null) {
            // Stripping every non-digit from "bytes=3000-" leaves 3000, so the reply is the last
            // 17000 bytes with status 206. Only the open-ended "N-" form is handled.
            body = Arrays.copyOfRange(BODY, Integer.parseInt(range.replaceAll("\\D", "")), BODY.length);
            status = 206;
        }
        // The length sent here must equal the number of bytes written next.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private DownloadTask task(DownloadRequest request, boolean overwrite, int retries) {
        return new DownloadTask(RuntimeEnvironment.getApplication(), request, new DownloadConfig(callback), overwrite) {
            {
                // The instance initializer runs after DownloadTask's constructor, so the retry
                // count is set before any call.
                setRetryCount(retries);
            }
        };
    }

    private List<String> events() {
        // Callbacks are posted to the main looper, so draining it first makes every posted event
        // visible.
        shadowOf(Looper.getMainLooper()).idle();
        return events;
    }

    @Test
    public void freshDownloadLandsAtTheFileAndReportsSuccess() throws Exception {
        File file = new File(folder.getRoot(), "sub/app.bin");
        // the '%' of an escaped URL must reach the logs unformatted
        DownloadRequest request = new DownloadRequest(base + "/app%20v1.bin", file, MD5, "r1");

        String path = task(request, false, 0).download();

        // download returns the final path, and readable bytes there show that the missing "sub"
        // directory was created.
        assertEquals(file.getAbsolutePath(), path);
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertFalse(new File(file.getPath() + ".temp").exists());
        // The task appends requestID as a query parameter and sends no Range header when there is
        // no temp file.
        assertEquals(Arrays.asList("requestID=r1 null"), requests);
        assertEquals(Arrays.asList("start r1", "success r1"), events());
    }

    @Test
    public void partialTempFileIsResumedWithARangeRequest() throws Exception {
        File file = new File(folder.getRoot(), "app.bin");
        // A 3000-byte temp file makes this a resume: the task must ask for bytes from 3000 on and
        // join both parts into BODY.
        Files.write(new File(file.getPath() + ".temp").toPath(), Arrays.copyOf(BODY, 3000));

        task(new DownloadRequest(base + "/app.bin?v=2", file, MD5, "r2"), false, 0).call();

        assertEquals(Arrays.asList("v=2&requestID=r2 bytes=3000-"), requests);
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertEquals(Arrays.asList("start r2", "success r2"), events());
    }

    @Test
    public void existingFileIsKeptOnlyWhenItsChecksumMatchesAndOverwriteIsOff() throws Exception {
        File file = folder.newFile("app.bin");
        Files.write(file.toPath(), BODY);
        task(new DownloadRequest(base + "/app.bin", file, MD5, "kept"), false, 0).call();
        // The file already matches MD5 and overwrite is off, so nothing is fetched and success is
        // reported with no start event.
        assertEquals(0, requests.size());

        Files.write(file.toPath(), "stale".getBytes(StandardCharsets.US_ASCII));
        // The stale content doesn't match MD5, so the file is downloaded again.
        task(new DownloadRequest(base + "/app.bin", file, MD5, "stale"), false, 0).call();
        assertEquals(1, requests.size());
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));

        // With overwrite on, even a matching file is downloaded again.
        task(new DownloadRequest(base + "/app.bin", file, MD5, "overwrite"), true, 0).call();
        assertEquals(2, requests.size());
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertEquals(Arrays.asList("success kept", "start stale", "success stale", "start overwrite", "success overwrite"),
                events());
    }

    @Test
    public void failuresReachTheCallbackOnceNoRetryIsLeft() throws Exception {
        File file = new File(folder.getRoot(), "app.bin");
        task(new DownloadRequest(base + "/missing.bin", file, MD5, "404"), false, 0).call();
        // Checksum "0000" matches no download, so the fetched body is rejected and neither the
        // file nor its temp remains.
        task(new DownloadRequest(base + "/app.bin", file, "0000", "bad"), false, 0).call();
        assertFalse(file.exists());
        assertFalse(new File(file.getPath() + ".temp").exists());
        assertEquals(Arrays.asList("start 404", "failure 404", "start bad", "failure bad"), events());
        events.clear();

        DownloadTask retried = task(new DownloadRequest(base + "/missing.bin", file, MD5, "retry"), false, 2);
        retried.call();
        // A failed call with retries left spends one and reports only start; failure is reported
        // once the count reaches 0.
        assertEquals(1, retried.getRetryCount());
        assertEquals(Arrays.asList("start retry"), events());
        retried.call();
        assertEquals(0, retried.getRetryCount());
        assertEquals(Arrays.asList("start retry", "start retry", "failure retry"), events());

        DownloadTask badUrl = task(new DownloadRequest(base + "/app v1.bin", file, MD5, "space"), false, 2);
        badUrl.call();
        // A URL with a raw space also fails and spends a retry.
        assertEquals(1, badUrl.getRetryCount());
    }

    @Test
    public void cancelReportsFailureAndLeavesNoRetries() {
        DownloadTask task = task(new DownloadRequest(base + "/app.bin", new File(folder.getRoot(), "app.bin"), MD5, "c"), false, 3);

        task.cancel();

        // Cancelling before any call reports failure at once, leaves no retries and makes no
        // request.
        assertFalse(task.getRetryCount() > 0);
        assertEquals(Arrays.asList("failure c"), events());
        assertEquals(0, requests.size());
    }
}
