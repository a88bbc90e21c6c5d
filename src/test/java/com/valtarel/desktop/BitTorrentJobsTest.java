package com.valtarel.desktop;

import static com.valtarel.desktop.TestEnv.DOWNLOADS;
import static com.valtarel.desktop.TestEnv.await;
import static com.valtarel.desktop.TestEnv.fx;
import static com.valtarel.desktop.TestEnv.model;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtarel.desktop.manager.DownloadService;
import com.valtarel.desktop.model.DownloadModel;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.input.Clipboard;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs 3, 6, 8, 9 and 10, and the refused delete of job 7, with a local tracker and seeder.
 */
class BitTorrentJobsTest {

    static DownloadService service;

    @BeforeAll
    static void start() throws Exception {
        service = TestEnv.service();
        TestEnv.startBitTorrent();
    }

    static void assertSeeded(String torrent, String file, File downloaded) throws Exception {
        assertArrayEquals(Files.readAllBytes(new File(new File(TestEnv.seedDir, torrent), file).toPath()),
                Files.readAllBytes(downloaded.toPath()), file);
    }

    static DownloadModel sub(String url, int index) {
        return model(url).getBTSubTask(index);
    }

    static void fire(ContextMenu menu, String text) {
        menu.getItems().stream().filter(item -> item.getText().equals(text)).findFirst().orElseThrow().fire();
    }

    /** The open BTSelectDialog whose title holds the name, its check boxes by file name. */
    static Map<String, CheckBox> dialog(String name) throws Exception {
        assertTrue(await(10, () -> {
            try {
                return fx(() -> stage(name)) != null;
            } catch (Exception e) {
                return false;
            }
        }));
        return fx(() -> {
            Map<String, CheckBox> boxes = new TreeMap<>();
            for (Node node : stage(name).getScene().getRoot().lookupAll(".check-box")) {
                boxes.put(((CheckBox) node).getText(), (CheckBox) node);
            }
            return boxes;
        });
    }

    static void confirm(String name) throws Exception {
        fx(() -> {
            for (Node node : stage(name).getScene().getRoot().lookupAll(".button")) {
                if ("确定".equals(((Button) node).getText())) {
                    ((Button) node).fire();
                }
            }
            return null;
        });
    }

    static Stage stage(String name) {
        for (Window window : Window.getWindows()) {
            if (window instanceof Stage && window.isShowing() && ((Stage) window).getTitle() != null
                    && ((Stage) window).getTitle().contains(name)) {
                return (Stage) window;
            }
        }
        return null;
    }

    @Test
    void torrentDownloadsTheCheckedFilesAndCopiesItsMagnet() throws Exception {
        String url = TestEnv.packTorrent.getPath();
        service.startDownload(url, null, List.of(1, 2), null);
        assertEquals("pack", model(url).getFname());
        assertEquals(1, model(url).getIsDir());
        assertEquals("b.mp3", sub(url, 1).getFname());
        assertEquals(2_000_000, sub(url, 1).getFileSize());
        assertNull(sub(url, 0));

        assertTrue(await(60, () -> model(url).getStatus() == DownloadModel.STATUS_COMPLETE));
        assertEquals(DownloadModel.STATUS_COMPLETE, sub(url, 1).getStatus());
        assertSeeded("pack", "b.mp3", new File(DOWNLOADS, "pack/b.mp3"));
        assertSeeded("pack", "c.txt", new File(DOWNLOADS, "pack/c.txt"));
        File unchosen = new File(DOWNLOADS, "pack/a.mp4");
        assertFalse(unchosen.exists() && unchosen.length() == 6_000_000
                && Files.readAllBytes(unchosen.toPath())[0] != 0 && Files.readAllBytes(unchosen.toPath())[1_500_000] != 0);

        String copied = fx(() -> {
            fire(new DownloadItemMenu(model(url)), "复制下载链接");
            return Clipboard.getSystemClipboard().getString();
        });
        assertEquals("magnet:?xt=urn:btih:" + TestEnv.hash(TestEnv.packTorrent), copied);

        service.deleteDownload(url, null);
        assertNull(model(url));
        assertFalse(new File(DOWNLOADS, "pack").exists());
    }

    @Test
    void subTaskMenuPausesStartsAndRemovesFiles() throws Exception {
        String url = TestEnv.packTorrent.getPath();
        service.startDownload(url, null, List.of(0, 1, 2), null);
        assertTrue(await(30, () -> sub(url, 0).getStatus() == DownloadModel.STATUS_DOWNLOADING));

        fx(() -> {
            fire(new DownloadSubItemMenu(List.of(sub(url, 1))), "暂停");
            return null;
        });
        assertEquals(DownloadModel.STATUS_SUB_HAND_PAUSE, sub(url, 1).getStatus());
        long done = sub(url, 0).getDownSize();
        assertTrue(await(20, () -> sub(url, 0).getDownSize() > done));
        assertEquals(DownloadModel.STATUS_SUB_HAND_PAUSE, sub(url, 1).getStatus());

        fx(() -> {
            fire(new DownloadSubItemMenu(List.of(sub(url, 1))), "开始");
            fire(new DownloadSubItemMenu(List.of(sub(url, 2))), "移除");
            return null;
        });
        assertEquals(List.of(0, 1), model(url).getIs());
        assertFalse(new File(DOWNLOADS, "pack/c.txt").exists());

        assertTrue(await(60, () -> model(url).getStatus() == DownloadModel.STATUS_COMPLETE));
        assertSeeded("pack", "a.mp4", new File(DOWNLOADS, "pack/a.mp4"));
        assertSeeded("pack", "b.mp3", new File(DOWNLOADS, "pack/b.mp3"));
        service.deleteDownload(url, null);
    }

    @Test
    void magnetSavesTheTorrentAndItsChoiceCanChange() throws Exception {
        String hash = TestEnv.hash(TestEnv.duoTorrent);
        String magnet = "magnet:?xt=urn:btih:" + hash.toLowerCase() + "&dn=duo";
        service.startDownload(magnet);
        assertEquals(hash + ".torrent", model(magnet).getFname());

        assertTrue(await(30, () -> model(magnet).getStatus() == DownloadModel.STATUS_COMPLETE));
        File saved = new File(DOWNLOADS, hash + ".torrent");
        assertEquals(hash, TestEnv.hash(saved));
        Map<String, CheckBox> boxes = dialog(hash);
        assertEquals(List.of("x.bin", "y.bin"), List.copyOf(boxes.keySet()));
        fx(() -> {
            boxes.get("y.bin").setSelected(false);
            return null;
        });
        confirm(hash);

        String url = saved.getPath();
        assertNotNull(model(url));
        service.deleteDownload(magnet, null);
        assertNotNull(model(magnet), "the .torrent a running task downloads from stays");
        assertTrue(await(30, () -> model(url).getStatus() == DownloadModel.STATUS_COMPLETE));
        assertSeeded("duo", "x.bin", new File(DOWNLOADS, "duo/x.bin"));
        assertFalse(new File(DOWNLOADS, "duo/y.bin").length() == 400_000
                && Files.readAllBytes(new File(DOWNLOADS, "duo/y.bin").toPath())[200_000] != 0);

        fx(() -> {
            fire(new DownloadItemMenu(model(magnet)), "打开种子");
            return null;
        });
        Map<String, CheckBox> again = dialog(hash);
        assertTrue(again.get("x.bin").isSelected());
        assertFalse(again.get("y.bin").isSelected());
        fx(() -> {
            again.get("y.bin").setSelected(true);
            return null;
        });
        confirm(hash);
        assertTrue(await(30, () -> model(url).getStatus() == DownloadModel.STATUS_COMPLETE
                && sub(url, 1) != null && sub(url, 1).getStatus() == DownloadModel.STATUS_COMPLETE));
        assertSeeded("duo", "y.bin", new File(DOWNLOADS, "duo/y.bin"));

        service.deleteDownload(magnet, null);
        assertNull(model(magnet));
        assertFalse(saved.exists());
    }
}
