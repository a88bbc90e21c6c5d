/*
 * Exercises downloads end to end against TestEnv's local HTTP server. A link goes into
 * DownloadService or through the main window's buttons, and the test polls the model the service
 * keeps for that link, the row the window draws for it and the bytes saved in the download folder.
 * The server records each request's path and headers in TestEnv.REQUESTS, which rangeRequested
 * searches to tell a continued download from one that restarted at zero. All tests share one
 * service, store and folder, so each uses its own file names, and the test that changes the stored
 * folder restores it in finally.
 */
package com.valtarel.desktop.manager;

import static com.valtarel.desktop.TestEnv.DOWNLOADS;
import static com.valtarel.desktop.TestEnv.await;
import static com.valtarel.desktop.TestEnv.model;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtarel.desktop.TestEnv;
import com.valtarel.desktop.model.DownloadConfig;
import com.valtarel.desktop.model.DownloadModel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Links of each kind, pause, start and delete, resume at start, request headers and the chosen
 * folder, through DownloadService or the main window's buttons, the engine's poller,
 * DownloadManager, the store and the main window's rows, against the HTTP server on 127.0.0.1.
 */
class HttpDownloadsTest {

    /**
     * The service shared with every other test class in the JVM.
     */
    static DownloadService service;

    @BeforeAll
    static void start() throws Exception {
        service = TestEnv.service();
    }

    static byte[] saved(String name) throws Exception {
        return Files.readAllBytes(new File(DOWNLOADS, name).toPath());
    }

    @Test
    void thunderLinkDownloadsItsUrlAndKeepsTheLink() throws Exception {
        byte[] data = TestEnv.file("thunder.bin", 50_000);
        // The link is Base64 of the URL wrapped in "AA" and "ZZ"; the service must unwrap it and
        // fetch the URL, yet keep the thunder link as the task's key, which model(thunder) relies
        // on.
        String thunder = "thunder://" + Base64.getEncoder().encodeToString(
                ("AA" + TestEnv.url("thunder.bin") + "ZZ").getBytes(StandardCharsets.UTF_8));
        service.startDownload(thunder);

        assertTrue(await(20, () -> model(thunder).getStatus() == DownloadModel.STATUS_COMPLETE));
        assertEquals("thunder.bin", model(thunder).getFname());
        assertArrayEquals(data, saved("thunder.bin"));
    }

    @Test
    void ed2kLinkIsNamedFromTheLinkAndWaits() throws Exception {
        String link = "ed2k://|file|电影.mkv|734003200|0123456789ABCDEF0123456789ABCDEF|/";
        service.startDownload(link);
        // There is no status to poll for, so the test gives the row time to settle; the name and
        // size must come from the link itself.
        Thread.sleep(2500);
        assertArrayEquals(new String[]{"电影.mkv", "等待下载"}, Arrays.copyOf(TestEnv.row(link), 2));
        assertEquals(DownloadModel.STATUS_WAIT, model(link).getStatus());
    }

    @Test
    void illegalLinkGivesAFailedRow() throws Exception {
        String link = "foo://nowhere/x.bin";
        service.startDownload(link);
        // Checked right after the call with no wait, so an unknown scheme must be marked failed
        // synchronously.
        assertEquals(DownloadModel.STATUS_FAILED, model(link).getStatus());
        assertTrue(await(5, () -> TestEnv.shows(link, "下载失败")));
    }

    @Test
    void pauseStopsRowsStartContinuesDeleteRemoves() throws Exception {
        String[] names = {"slow-p1.bin", "slow-p2.bin"};
        String[] urls = {TestEnv.url(names[0]), TestEnv.url(names[1])};
        for (String name : names) {
            TestEnv.file(name, 1_500_000);
            service.startDownload(TestEnv.url(name));
        }
        for (String url : urls) {
            // Each task must have received bytes, so the pause below interrupts a running transfer
            // rather than one not yet connected.
            assertTrue(await(20, () -> model(url).getDownSize() > 0));
        }
        TestEnv.click("#btnPause", urls);
        for (String url : urls) {
            // No other task runs, so no later event redraws the rows.
            assertTrue(await(3, () -> TestEnv.shows(url, "下载暂停")));
            assertEquals(DownloadModel.STATUS_HAND_PAUSE, model(url).getStatus());
        }
        long size = new File(DOWNLOADS, names[0]).length();
        Thread.sleep(2000);
        // The partial file must not grow during two seconds of pause.
        assertEquals(size, new File(DOWNLOADS, names[0]).length());
        assertTrue(TestEnv.shows(urls[1], "下载暂停"));

        TestEnv.click("#btnSatrt", urls);
        for (String name : names) {
            assertTrue(await(30, () -> TestEnv.shows(TestEnv.url(name), "下载完成")));
            assertArrayEquals(TestEnv.FILES.get(name), saved(name));
        }
        // A Range request starting at 1 or more proves that start continued the paused file
        // instead of fetching it again from zero.
        assertTrue(rangeRequested(names[0], 1));

        TestEnv.click("#btnDelete", urls);
        assertTrue(await(10, () -> model(urls[0]) == null && model(urls[1]) == null));
        assertTrue(await(5, () -> TestEnv.row(urls[0]) == null && TestEnv.row(urls[1]) == null));
        assertFalse(new File(DOWNLOADS, names[0]).exists() || new File(DOWNLOADS, names[1]).exists());
    }

    /**
     * Scans the recorded requests for one to this path whose first Range value starts at or after
     * from; for example, "bytes=300000-" parses to 300000, which satisfies from 200000.
     */
    static boolean rangeRequested(String name, int from) {
        for (Map<String, List<String>> request : TestEnv.REQUESTS) {
            List<String> range = request.get("Range");
            if (request.get("path").contains(name) && range != null
                    && Integer.parseInt(range.get(0).replaceAll("bytes=(\\d+)-.*", "$1")) >= from) {
                return true;
            }
        }
        return false;
    }

    @Test
    void taskUnfinishedAtLastExitResumesAtStart() throws Exception {
        String url = TestEnv.url(TestEnv.RESUME_NAME);
        assertTrue(await(30, () -> model(url).getStatus() == DownloadModel.STATUS_COMPLETE));
        assertArrayEquals(TestEnv.FILES.get(TestEnv.RESUME_NAME), saved(TestEnv.RESUME_NAME));
        // TestEnv left 300000 of the 1000000 bytes on disk, so the resumed request must start at
        // 200000 or later rather than at zero.
        assertTrue(rangeRequested(TestEnv.RESUME_NAME, 200_000));
    }

    @Test
    void requestHeadersReachTheServer() throws Exception {
        TestEnv.file("baidu.bin", 20_000);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Token", "abc123");
        String url = TestEnv.url("baidu.bin");
        service.startBaiduDownload(url, "baidu.bin", headers);

        assertTrue(await(20, () -> model(url).getStatus() == DownloadModel.STATUS_COMPLETE));
        // This path is expected to run the task through aria2.
        assertTrue(model(url).isAria2());
        // HttpServer's Headers store a name with only its first letter upper case, so the sent
        // X-Token is recorded as X-token.
        assertTrue(TestEnv.REQUESTS.stream().anyMatch(r -> r.get("path").contains("baidu.bin")
                && List.of("abc123").equals(r.get("X-token"))), TestEnv.REQUESTS.toString());
    }

    @Test
    void newTasksGoToTheChosenFolder() throws Exception {
        File other = new File(TestEnv.RUN, "other-folder");
        DownloadConfig config = BoxStoreManager.getBoxStore().boxFor(DownloadConfig.class).query().build().findFirst();
        config.savePath = other.getAbsolutePath();
        // New tasks are expected to read the save folder from the stored config when they start,
        // without a restart.
        BoxStoreManager.getBoxStore().boxFor(DownloadConfig.class).put(config);
        try {
            TestEnv.file("moved.bin", 10_000);
            String url = TestEnv.url("moved.bin");
            service.startDownload(url);
            assertTrue(await(20, () -> model(url).getStatus() == DownloadModel.STATUS_COMPLETE));
            assertArrayEquals(TestEnv.FILES.get("moved.bin"), Files.readAllBytes(new File(other, "moved.bin").toPath()));
        } finally {
            // The shared folder is restored even when an assertion fails, since the other tests
            // look for their files under DOWNLOADS.
            config.savePath = DOWNLOADS.getAbsolutePath();
            BoxStoreManager.getBoxStore().boxFor(DownloadConfig.class).put(config);
        }
    }
}
