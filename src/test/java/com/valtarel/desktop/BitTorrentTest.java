/*
 * Runs the application end to end against a tracker and seeder that TestEnv starts once for the
 * class. One DownloadService and the downloads folder are shared across tests. Helpers open, read
 * and click windows through TestEnv.fx, poll with TestEnv.await, and compare downloaded bytes with
 * the seeded originals. The tests cover choosing a torrent's files, pausing, starting and removing
 * files in the sub-task window, and a magnet link whose saved .torrent is then downloaded with a
 * choice that changes. Each test deletes its download at the end.
 */
package com.valtarel.desktop;

import static com.valtarel.desktop.TestEnv.DOWNLOADS;
import static com.valtarel.desktop.TestEnv.await;
import static com.valtarel.desktop.TestEnv.fx;
import static com.valtarel.desktop.TestEnv.model;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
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

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.MouseButton;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Torrents, their files and magnet links, and the refused delete of a torrent file in use, with
 * a local tracker and seeder.
 */
class BitTorrentTest {

    static DownloadService service;

    @BeforeAll
    static void start() throws Exception {
        service = TestEnv.service();
        TestEnv.startBitTorrent();
    }

    /**
     * Reads both whole files and compares them byte for byte; the file name is the failure
     * message.
     */
    static void assertSeeded(String torrent, String file, File downloaded) throws Exception {
        assertArrayEquals(Files.readAllBytes(new File(new File(TestEnv.seedDir, torrent), file).toPath()),
                Files.readAllBytes(downloaded.toPath()), file);
    }

    /**
     * Null when the index is not in the torrent's choice, which assertNull(sub(url, 0)) relies on.
     */
    static DownloadModel sub(String url, int index) {
        return model(url).getBTSubTask(index);
    }

    static void fire(ContextMenu menu, String text) {
        // orElseThrow fails the test when the menu has no item with that text.
        menu.getItems().stream().filter(item -> item.getText().equals(text)).findFirst().orElseThrow().fire();
    }

    /** The window whose title holds the name, once it opens. */
    static Stage awaitStage(String name) throws Exception {
        assertTrue(await(10, () -> {
            // Lookups that throw while windows open or close count as not yet found, so polling
            // goes on.
            try {
                return fx(() -> stage(name)) != null;
            } catch (Exception e) {
                return false;
            }
        }));
        return fx(() -> stage(name));
    }

    /** The open BTSelectDialog whose title holds the name, its check boxes by file name. */
    static Map<String, CheckBox> dialog(String name) throws Exception {
        Stage dialog = awaitStage(name);
        return fx(() -> {
            // A TreeMap orders the boxes by name, so keySet compares against alphabetical lists
            // whatever the layout order.
            Map<String, CheckBox> boxes = new TreeMap<>();
            for (Node node : dialog.getScene().getRoot().lookupAll(".check-box")) {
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
        // The first showing Stage whose title contains the name; titles such as the file dialog's
        // name and count, or the sub-task window's (共3个任务), are matched by part.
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
        fx(() -> {
            BTSelectDialog.show(url);
            return null;
        });
        Map<String, CheckBox> boxes = dialog(TestEnv.PACK);
        assertEquals(List.of("a.mp4", "b.mp3", "c.txt"), List.copyOf(boxes.keySet()));
        fx(() -> {
            // Here a.mp4 is index 0, b.mp3 is 1 and c.txt is 2, so the choice becomes [1, 2].
            boxes.get("a.mp4").setSelected(false);
            return null;
        });
        confirm(TestEnv.PACK);
        // The row shows the torrent's name cut to 50 characters; its files lie in its whole folder.
        assertEquals(TestEnv.PACK.substring(0, 50), TestEnv.row(url)[0]);
        File folder = new File(DOWNLOADS, TestEnv.PACK);
        assertEquals(folder.getPath(), model(url).getSavePath());
        assertEquals("b.mp3", sub(url, 1).getFname());
        assertEquals(2_000_000, sub(url, 1).getFileSize());
        // Index 0 was left out, so no sub model exists for it.
        assertNull(sub(url, 0));

        assertTrue(await(60, () -> TestEnv.shows(url, "下载完成")));
        assertEquals(DownloadModel.STATUS_COMPLETE, sub(url, 1).getStatus());
        assertSeeded(TestEnv.PACK, "b.mp3", new File(folder, "b.mp3"));
        assertSeeded(TestEnv.PACK, "c.txt", new File(folder, "c.txt"));
        File unchosen = new File(folder, "a.mp4");
        // a.mp4 may still appear on disk, so the check is only that it is not a full copy: full
        // length with non-zero bytes at offsets 0 and 1,500,000 would mean it was downloaded.
        assertFalse(unchosen.exists() && unchosen.length() == 6_000_000
                && Files.readAllBytes(unchosen.toPath())[0] != 0 && Files.readAllBytes(unchosen.toPath())[1_500_000] != 0);

        String copied = fx(() -> {
            fire(new DownloadItemMenu(model(url)), "复制下载链接");
            return Clipboard.getSystemClipboard().getString();
        });
        // The copied link is a magnet built from the torrent's info hash, not the file path the
        // task was started with.
        assertEquals("magnet:?xt=urn:btih:" + TestEnv.hash(TestEnv.packTorrent), copied);

        service.deleteDownload(url, null);
        assertNull(model(url));
        // Deleting removes both the model and the files' folder.
        assertFalse(folder.exists());
    }

    /** Selects the file's row in the sub-task window and chooses the item of the menu that its right click opens. */
    @SuppressWarnings("unchecked")
    static void subMenu(Node files, String url, String item) throws Exception {
        fx(() -> {
            ListView<DownloadModel> list = (ListView<DownloadModel>) files;
            ListViewCell cell = TestEnv.cell(files, url);
            // The selection is cleared first so the right click acts on this row alone.
            list.getSelectionModel().clearSelection();
            list.getSelectionModel().select(cell.getItem());
            TestEnv.click(cell, MouseButton.SECONDARY);
            // A copy of the window list is walked, since firing an item and hiding the menu change
            // the open windows.
            for (Window window : List.copyOf(Window.getWindows())) {
                if (window instanceof DownloadSubItemMenu && window.isShowing()) {
                    fire((ContextMenu) window, item);
                    window.hide();
                }
            }
            return null;
        });
    }

    @Test
    void subTaskWindowPausesStartsAndRemovesFiles() throws Exception {
        String url = TestEnv.packTorrent.getPath();
        String a = url + "#@0";
        String b = url + "#@1";
        service.startDownload(url, null, List.of(0, 1, 2), null);
        // The sub-task window is opened only once a.mp4 runs, so its row can be seen downloading.
        assertTrue(await(30, () -> sub(url, 0).getStatus() == DownloadModel.STATUS_DOWNLOADING));

        Platform.runLater(() -> fire(new DownloadItemMenu(model(url)), "显示子任务"));
        Stage window = awaitStage("(共3个任务)");
        Node files = window.getScene().lookup("#listView");
        assertEquals("a.mp4", TestEnv.row(files, a)[0]);
        assertTrue(await(10, () -> "下载中".equals(TestEnv.row(files, a)[1])));

        // Pausing b.mp3 leaves the task running: a.mp4's size keeps growing, and b.mp3 holds the
        // hand-pause status rather than the plain pause.
        subMenu(files, b, "暂停");
        assertTrue(await(5, () -> "下载暂停".equals(TestEnv.row(files, b)[1])));
        long done = sub(url, 0).getDownSize();
        assertTrue(await(20, () -> sub(url, 0).getDownSize() > done));
        assertEquals(DownloadModel.STATUS_SUB_HAND_PAUSE, sub(url, 1).getStatus());

        // Starting b.mp3 again and removing c.txt leaves the choice [0, 1] and deletes c.txt from
        // disk.
        subMenu(files, b, "开始");
        subMenu(files, url + "#@2", "移除");
        assertEquals(List.of(0, 1), model(url).getIs());
        assertFalse(new File(DOWNLOADS, TestEnv.PACK + "/c.txt").exists());
        assertTrue(await(5, () -> TestEnv.row(files, url + "#@2") == null));

        // The whole task paused from the main window: its unfinished files show it.
        TestEnv.click("#btnPause", url);
        // b.mp3 is only required to have left the downloading text.
        assertTrue(await(5, () -> "下载暂停".equals(TestEnv.row(files, a)[1])
                && !"下载中".equals(TestEnv.row(files, b)[1])));

        // Removing the only file that runs, while the other is paused, stops the task.
        TestEnv.click("#btnSatrt", url);
        assertTrue(await(20, () -> sub(url, 0).getStatus() == DownloadModel.STATUS_DOWNLOADING));
        subMenu(files, b, "暂停");
        subMenu(files, a, "移除");
        assertTrue(await(5, () -> TestEnv.shows(url, "下载暂停")));
        // Still paused after three seconds: events the engine posts for the stopped task must not
        // bring it back.
        Thread.sleep(3000);
        assertTrue(TestEnv.shows(url, "下载暂停"));
        assertFalse(new File(DOWNLOADS, TestEnv.PACK + "/a.mp4").exists());
        // Only b.mp3, which was paused by hand, is left in the choice.
        assertEquals(List.of(1), model(url).getIs());

        // a.mp4 chosen again downloads whole; the task ends paused while b.mp3 stays paused by
        // hand, and 开始 on b.mp3 finishes it.
        service.startDownload(url, null, List.of(0, 1), null);
        assertTrue(await(60, () -> sub(url, 0).getStatus() == DownloadModel.STATUS_COMPLETE
                && !"下载中".equals(TestEnv.row(url)[1])));
        assertEquals("下载暂停", TestEnv.row(url)[1]);
        assertSeeded(TestEnv.PACK, "a.mp4", new File(DOWNLOADS, TestEnv.PACK + "/a.mp4"));
        subMenu(files, b, "开始");
        fx(() -> {
            window.close();
            return null;
        });
        assertTrue(await(30, () -> TestEnv.shows(url, "下载完成")));
        assertSeeded(TestEnv.PACK, "b.mp3", new File(DOWNLOADS, TestEnv.PACK + "/b.mp3"));
        // The closed window's rows no longer follow the task.
        Object closedRow = ((ListView<?>) files).getItems().stream()
                .filter(item -> ((DownloadModel) item).getUrl().equals(b)).findFirst().orElseThrow();
        assertNotEquals(DownloadModel.STATUS_COMPLETE, ((DownloadModel) closedRow).getStatus());
        service.deleteDownload(url, null);
    }

    @Test
    void magnetSavesTheTorrentAndItsChoiceCanChange() throws Exception {
        String hash = TestEnv.hash(TestEnv.duoTorrent);
        String magnet = "magnet:?xt=urn:btih:" + hash.toLowerCase() + "&dn=duo";
        service.startDownload(magnet);
        // The magnet's model is named from its hash as soon as it is added, before the download
        // completes.
        assertEquals(hash + ".torrent", model(magnet).getFname());

        assertTrue(await(30, () -> model(magnet).getStatus() == DownloadModel.STATUS_COMPLETE));
        File saved = new File(DOWNLOADS, hash + ".torrent");
        assertEquals(hash, TestEnv.hash(saved));
        // No show call comes before this: once the magnet completes, the file dialog for the saved
        // .torrent opens by itself.
        Map<String, CheckBox> boxes = dialog(hash);
        assertEquals(List.of("x.bin", "y.bin"), List.copyOf(boxes.keySet()));
        fx(() -> {
            boxes.get("y.bin").setSelected(false);
            return null;
        });
        confirm(hash);

        String url = saved.getPath();
        assertNotNull(model(url));
        // Deleting the magnet while the torrent task it led to still runs is refused, and its
        // model stays.
        service.deleteDownload(magnet, null);
        assertNotNull(model(magnet), "the .torrent a running task downloads from stays");
        assertTrue(await(30, () -> model(url).getStatus() == DownloadModel.STATUS_COMPLETE));
        assertSeeded("duo", "x.bin", new File(DOWNLOADS, "duo/x.bin"));
        // y.bin was unchecked, so it must not be a full copy: full length with a non-zero byte in
        // the middle.
        assertFalse(new File(DOWNLOADS, "duo/y.bin").length() == 400_000
                && Files.readAllBytes(new File(DOWNLOADS, "duo/y.bin").toPath())[200_000] != 0);

        fx(() -> {
            fire(new DownloadItemMenu(model(magnet)), "打开种子");
            return null;
        });
        Map<String, CheckBox> again = dialog(hash);
        // Reopening from the magnet's menu shows the earlier choice: x.bin checked, y.bin not.
        assertTrue(again.get("x.bin").isSelected());
        assertFalse(again.get("y.bin").isSelected());
        fx(() -> {
            again.get("y.bin").setSelected(true);
            return null;
        });
        confirm(hash);
        // Checking y.bin adds index 1 to the running choice; the wait needs its sub model to exist
        // and finish.
        assertTrue(await(30, () -> model(url).getStatus() == DownloadModel.STATUS_COMPLETE
                && sub(url, 1) != null && sub(url, 1).getStatus() == DownloadModel.STATUS_COMPLETE));
        assertSeeded("duo", "y.bin", new File(DOWNLOADS, "duo/y.bin"));

        service.deleteDownload(magnet, null);
        // With the torrent task finished, deleting the magnet goes through and also removes the
        // saved .torrent.
        assertNull(model(magnet));
        assertFalse(saved.exists());
    }
}
