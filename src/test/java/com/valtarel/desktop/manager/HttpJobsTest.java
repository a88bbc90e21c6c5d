package com.valtarel.desktop.manager;

import static com.valtarel.desktop.TestEnv.DOWNLOADS;
import static com.valtarel.desktop.TestEnv.await;
import static com.valtarel.desktop.TestEnv.fx;
import static com.valtarel.desktop.TestEnv.model;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtarel.desktop.DownloadListCellController;
import com.valtarel.desktop.TestEnv;
import com.valtarel.desktop.model.DownloadConfig;
import com.valtarel.desktop.model.DownloadModel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.control.Label;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs 2, 4, 5, 7, 12, 15 and 17 through DownloadService, the engine's poller, DownloadManager
 * and the store, against the HTTP server on 127.0.0.1.
 */
class HttpJobsTest {

    static DownloadService service;

    @BeforeAll
    static void start() throws Exception {
        service = TestEnv.service();
    }

    static byte[] saved(String name) throws Exception {
        return Files.readAllBytes(new File(DOWNLOADS, name).toPath());
    }

    static String[] cellText(DownloadModel model) throws Exception {
        return fx(() -> {
            DownloadListCellController cell = new DownloadListCellController();
            cell.updateView(model);
            return new String[]{((Label) cell.getListCell().lookup("#labelStatus")).getText(),
                    ((Label) cell.getListCell().lookup("#labelDownInfo")).getText()};
        });
    }

    @Test
    void httpLinkShowsProgressThenCompletes() throws Exception {
        byte[] data = TestEnv.file("slow-job2.bin", 1_200_000);
        String url = TestEnv.url("slow-job2.bin");
        assertEquals("slow-job2.bin", service.startDownload(url).getFname());

        assertTrue(await(20, () -> model(url).getStatus() == 1 && model(url).getFileSize() == data.length
                && model(url).getRate() > 0 && model(url).getRemainingTime() != null));
        String[] downloading = cellText(model(url));
        assertEquals("下载中", downloading[0]);
        assertTrue(downloading[1].contains("/1.14MB") && downloading[1].contains("/s") && downloading[1].contains("剩余"),
                downloading[1]);

        assertTrue(await(30, () -> model(url).getStatus() == DownloadModel.STATUS_COMPLETE));
        assertEquals("下载完成", cellText(model(url))[0]);
        assertArrayEquals(data, saved("slow-job2.bin"));
    }

    @Test
    void thunderLinkDownloadsItsUrlAndKeepsTheLink() throws Exception {
        byte[] data = TestEnv.file("thunder.bin", 50_000);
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
        Thread.sleep(2500);
        assertEquals("电影.mkv", model(link).getFname());
        assertEquals(DownloadModel.STATUS_WAIT, model(link).getStatus());
    }

    @Test
    void illegalLinkGivesAFailedRow() throws Exception {
        String link = "foo://nowhere/x.bin";
        service.startDownload(link);
        assertEquals(DownloadModel.STATUS_FAILED, model(link).getStatus());
        assertEquals("下载失败", cellText(model(link))[0]);
    }

    @Test
    void pauseStopsRowsStartContinuesDeleteRemoves() throws Exception {
        String[] names = {"slow-p1.bin", "slow-p2.bin"};
        for (String name : names) {
            TestEnv.file(name, 1_500_000);
            service.startDownload(TestEnv.url(name));
        }
        for (String name : names) {
            assertTrue(await(20, () -> model(TestEnv.url(name)).getDownSize() > 0));
            service.stopDownload(TestEnv.url(name));
        }
        for (String name : names) {
            assertEquals(DownloadModel.STATUS_HAND_PAUSE, model(TestEnv.url(name)).getStatus());
            assertEquals("下载暂停", cellText(model(TestEnv.url(name)))[0]);
        }
        long size = new File(DOWNLOADS, names[0]).length();
        Thread.sleep(2000);
        assertEquals(size, new File(DOWNLOADS, names[0]).length());

        for (String name : names) {
            service.startDownload(TestEnv.url(name));
        }
        for (String name : names) {
            assertTrue(await(30, () -> model(TestEnv.url(name)).getStatus() == DownloadModel.STATUS_COMPLETE));
            assertArrayEquals(TestEnv.FILES.get(name), saved(name));
        }
        assertTrue(rangeRequested(names[0], 1));

        service.deleteDownloadAll(List.of(TestEnv.url(names[0]), TestEnv.url(names[1])), () -> { });
        assertTrue(await(10, () -> model(TestEnv.url(names[1])) == null));
        assertNull(model(TestEnv.url(names[0])));
        assertFalse(new File(DOWNLOADS, names[0]).exists() || new File(DOWNLOADS, names[1]).exists());
    }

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
        assertTrue(model(url).isAria2());
        assertTrue(TestEnv.REQUESTS.stream().anyMatch(r -> r.get("path").contains("baidu.bin")
                && List.of("abc123").equals(r.get("X-token"))), TestEnv.REQUESTS.toString());
    }

    @Test
    void newTasksGoToTheChosenFolder() throws Exception {
        File other = new File(TestEnv.RUN, "other-folder");
        DownloadConfig config = BoxStoreManager.getBoxStore().boxFor(DownloadConfig.class).query().build().findFirst();
        config.savePath = other.getAbsolutePath();
        BoxStoreManager.getBoxStore().boxFor(DownloadConfig.class).put(config);
        try {
            TestEnv.file("moved.bin", 10_000);
            String url = TestEnv.url("moved.bin");
            service.startDownload(url);
            assertTrue(await(20, () -> model(url).getStatus() == DownloadModel.STATUS_COMPLETE));
            assertArrayEquals(TestEnv.FILES.get("moved.bin"), Files.readAllBytes(new File(other, "moved.bin").toPath()));
        } finally {
            config.savePath = DOWNLOADS.getAbsolutePath();
            BoxStoreManager.getBoxStore().boxFor(DownloadConfig.class).put(config);
        }
    }
}
