/*
 * Tests SelfDownloadService against a local HTTP server that serves /big and /small only for
 * "bytes=a-b" Range requests, and records every Range header in ranges. Each test builds a JSON
 * list of [name, url, md5, length] entries and starts the service with ACTION_DOWNLOAD_UPDATE. It
 * then waits for the SelfDownloadThread instances to end, replays the start commands those threads
 * issued, and reads the broadcasts. Files land in the app's files directory, and after a clean
 * finish the DAO holds no thread rows.
 */
package com.velverel.plugin.coz2.downloadService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SelfDownloadServiceTest {
    private Application app;
    private HttpServer server;
    /**
     * 150 KiB, that is 153600 bytes, which is large enough that a resumed download asks for a real
     * tail.
     */
    private final byte[] big = new byte[150 * 1024];
    private final byte[] small = "small file".getBytes();
    private final List<String> ranges = new ArrayList<String>();
    private ServiceController<SelfDownloadService> service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A fixed seed gives the same bytes on every run.
        new Random(1).nextBytes(big);
        // Port 0 lets the system pick a free port; entry reads back the real one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().equals("/big") ? big : exchange.getRequestURI().getPath().equals("/small") ? small : null;
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            // String.valueOf turns a missing header into "null", which fails the match, so a
            // request without a Range gets 404.
            Matcher m = Pattern.compile("bytes=(\\d+)-(\\d+)").matcher(String.valueOf(range));
            if (body == null || !m.matches()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                int from = Integer.parseInt(m.group(1));
                // Both bounds are inclusive: "bytes=1000-153599" gives 153599 + 1 - 1000 = 152600
                // bytes.
                int length = Integer.parseInt(m.group(2)) + 1 - from;
                exchange.sendResponseHeaders(206, length);
                exchange.getResponseBody().write(body, from, length);
            }
            exchange.close();
        });
        server.start();
        service = Robolectric.buildService(SelfDownloadService.class).create();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String entry(String name, String path, byte[] data) throws Exception {
        // A null path writes a JSON null in place of the URL.
        String url = path == null ? "null" : "\"http://127.0.0.1:" + server.getAddress().getPort() + path + "\"";
        String md5 = DownloaderFile.toHexString(MessageDigest.getInstance("MD5").digest(data));
        return "[\"" + name + "\"," + url + ",\"" + md5 + "\"," + data.length + "]";
    }

    private void start(String... entries) {
        Intent start = new Intent(app, SelfDownloadService.class).setAction(SelfDownloadService.ACTION_DOWNLOAD_UPDATE)
                .putExtra(SelfDownloadService.EXTRA_DOWNLOAD_FILES, Arrays.toString(entries));
        service.withIntent(start).startCommand(0, 1);
    }

    private static void joinThreads() throws InterruptedException {
        // The threads are found by type among all live threads, with a 10-second cap on each join.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof SelfDownloadThread) {
                thread.join(10000);
            }
        }
    }

    /**
     * Starts the download, waits for its thread, then hands the thread's start commands to the
     * service as Android would, and gives back what the service broadcast.
     */
    private List<Intent> download(String... entries) throws Exception {
        start(entries);
        joinThreads();
        Intent next;
        // Drains the started-service queue; the thread's starts reach the service only through
        // this loop.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            service.withIntent(next).startCommand(0, 2);
        }
        // Broadcasts pile up across calls within one test, so callers look at the last one.
        return shadowOf(app).getBroadcastIntents();
    }

    private File local(String name) {
        return new File(app.getFilesDir(), name);
    }

    @Test
    public void downloadsEveryFileAndReportsProgress() throws Exception {
        List<Intent> sent = download(entry("big.bin", "/big", big), entry("small.bin", "/small", small));
        Intent last = sent.get(sent.size() - 1);
        assertEquals(SelfDownloadService.ACTION_DOWNLOAD_PROGRESS, last.getAction());
        // Both counts equal 153600 + 10 = 153610 once every file is done.
        assertEquals(big.length + small.length, last.getIntExtra("total", 0));
        assertEquals(big.length + small.length, last.getIntExtra("finish", 0));
        assertArrayEquals(big, Files.readAllBytes(local("big.bin").toPath()));
        assertArrayEquals(small, Files.readAllBytes(local("small.bin").toPath()));
        assertTrue(new SelfDownloadDAO(app).selectAllThreads().isEmpty());
    }

    @Test
    public void aCleanFinishStopsTheServiceAndTheNextListStarts() throws Exception {
        download(entry("big.bin", "/big", big));
        // A second list started after the service has stopped itself must still download.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        download(entry("small.bin", "/small", small));
        assertArrayEquals(small, Files.readAllBytes(local("small.bin").toPath()));
        service.destroy();
        // Destroying the service after clean finishes must not broadcast an error.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            assertNotEquals(SelfDownloadService.ACTION_DOWNLOAD_ERROR, sent.getAction());
        }
    }

    @Test
    public void resumesFromTheFinishedPart() throws Exception {
        FileOutputStream out = new FileOutputStream(local("big.bin"));
        out.write(big, 0, 1000);
        out.close();
        // The saved row records 1000 finished bytes for big.bin, matching the 1000 bytes already
        // on disk.
        new SelfDownloadDAO(app).insertDownloadThreads(Arrays.asList(new SelfDownloadModel("big.bin", "", 0, big.length - 1, 1000)));
        download(entry("big.bin", "/big", big));
        // A single request for "bytes=1000-153599" shows that the first 1000 bytes were not
        // fetched again.
        assertEquals(Arrays.asList("bytes=1000-" + (big.length - 1)), ranges);
        assertArrayEquals(big, Files.readAllBytes(local("big.bin").toPath()));
    }

    @Test
    public void failuresAreBroadcast() throws Exception {
        // The /small URL is paired with big's MD5 and length, so what arrives can't match; the
        // reason names MD5 and no local file is left.
        List<Intent> sent = download(entry("small.bin", "/small", big));
        Intent last = sent.get(sent.size() - 1);
        assertEquals(SelfDownloadService.ACTION_DOWNLOAD_ERROR, last.getAction());
        assertTrue(last.getStringExtra("reason"), last.getStringExtra("reason").contains("MD5"));
        assertFalse(local("small.bin").exists());

        // The server has no /gone body, so it answers 404.
        sent = download(entry("gone.bin", "/gone", small));
        last = sent.get(sent.size() - 1);
        assertEquals(SelfDownloadService.ACTION_DOWNLOAD_ERROR, last.getAction());
        assertTrue(last.getStringExtra("reason"), last.getStringExtra("reason").contains("HTTP 404"));
    }

    @Test
    public void entryWithoutUrlRemovesTheFile() throws Exception {
        assertTrue(local("old.bin").createNewFile());
        // An entry with no URL deletes the existing local file.
        download(entry("old.bin", null, small));
        assertFalse(local("old.bin").exists());
    }

    @Test
    public void stoppingWhileTheThreadRunsBroadcastsTheError() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // A more specific context than "/": the request hangs until release counts down, so the
        // thread is still mid-request when the service is destroyed.
        server.createContext("/held", exchange -> {
            try {
                release.await();
            } catch (InterruptedException e) {
            }
            exchange.close();
        });
        start(entry("held.bin", "/held", small));
        // Destroying before the release puts the stop ahead of the thread's end; the thread's last
        // broadcast is then the error, with the reason spelled "Service stoped!".
        service.destroy();
        release.countDown();
        joinThreads();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals(SelfDownloadService.ACTION_DOWNLOAD_ERROR, last.getAction());
        assertEquals("Service stoped!", last.getStringExtra("reason"));
    }
}
