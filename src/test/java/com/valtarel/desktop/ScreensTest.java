/*
 * Drives the single main window that TestEnv.service() opens for the whole JVM and checks what a
 * user sees and triggers. It covers the title, the download folder, the stored rows and the
 * fetched announcement, and the add dialog that turns each line of text into a task. It also
 * covers the desktop opener reached from labels and a row menu, the clipboard copy of labelQQ, and
 * hiding to the tray. UI work goes through TestEnv.fx, which runs on the JavaFX thread and blocks
 * until the call returns. Background results are polled with TestEnv.await. The window, store and
 * download folder are shared, so the downloading tests use file names of their own.
 */
package com.valtarel.desktop;

import static com.valtarel.desktop.TestEnv.DOWNLOADS;
import static com.valtarel.desktop.TestEnv.RUN;
import static com.valtarel.desktop.TestEnv.await;
import static com.valtarel.desktop.TestEnv.click;
import static com.valtarel.desktop.TestEnv.fx;
import static com.valtarel.desktop.TestEnv.row;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtarel.desktop.manager.BoxStoreManager;
import com.valtarel.desktop.model.DownloadConfig;

import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.input.Clipboard;
import javafx.scene.input.MouseButton;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The main window as Main starts it (with the announcement from the stand-in server), new links
 * through AddDialog, the folder and pages opened by the desktop handler, the copied group number
 * and the tray.
 */
class ScreensTest {

    /**
     * Root of the shared main window's scene, searched by id for the labels and buttons under
     * test.
     */
    static Parent root;

    @BeforeAll
    static void start() throws Exception {
        // The first call in the JVM starts the toolkit, tray, store, HTTP server and main window;
        // later calls return the same service, so this class sees whatever state other test
        // classes left behind.
        TestEnv.service();
        root = TestEnv.mainWindow.getScene().getRoot();
    }

    @Test
    void mainWindowShowsStoredTasksFolderAndAnnouncement() throws Exception {
        assertEquals("闪电下载1.0测试版", TestEnv.mainWindow.getTitle());
        // The path comes from the DownloadConfig that TestEnv stored before the window opened, not
        // from a default.
        assertEquals("下载路径:" + DOWNLOADS.getAbsolutePath(), ((Label) root.lookup("#labelDownloadPath")).getText());
        // The resume task that TestEnv stored before start must already have a row whose name
        // label shows its file name.
        assertEquals(TestEnv.RESUME_NAME, row(TestEnv.url(TestEnv.RESUME_NAME))[0]);
        for (String button : new String[]{"#btnAdd", "#btnOpenTorrent", "#btnSatrt", "#btnPause", "#btnDelete"}) {
            assertNotNull(root.lookup(button), button);
        }
        // The announcement is fetched over the network from the process that TestEnv starts on
        // port 80, so the label may change some seconds after the window opens.
        assertTrue(await(15, () -> "今日公告".equals(((Label) root.lookup("#labelInfo")).getText())));
        String guid = BoxStoreManager.getBoxStore().boxFor(DownloadConfig.class).query().build().findFirst().guid;
        assertTrue(guid.matches("W[A-Z0-9]{11}889X"), guid);

        Label labelQQ = (Label) root.lookup("#labelQQ");
        // A secondary click copies the label's text; the clipboard is read inside fx because the
        // JavaFX clipboard is only usable on the JavaFX thread.
        String copied = fx(() -> {
            click(labelQQ, MouseButton.SECONDARY);
            return Clipboard.getSystemClipboard().getString();
        });
        assertEquals(labelQQ.getText(), copied);
    }

    @Test
    void addDialogDownloadsEachLineAndStaysOpenWhenEmpty() throws Exception {
        // Names starting with "slow" are throttled by the server: 16384-byte chunks with a 40 ms
        // pause each at 400000 bytes/s, so 1200000 bytes take about 3 s and the row can be caught
        // mid-download.
        byte[] slow = TestEnv.file("slow-added.bin", 1_200_000);
        byte[] quick = TestEnv.file("added.bin", 30_000);
        Stage dialog = fx(() -> {
            AddDialog.show();
            return BitTorrentTest.stage("新建下载");
        });
        // The first node with the button style class is taken as the dialog's start button.
        Button start = (Button) dialog.getScene().getRoot().lookup(".button");
        // Firing with an empty text area must leave the dialog open and only show a toast.
        fx(() -> {
            start.fire();
            return null;
        });
        assertTrue(dialog.isShowing());
        // The timer thread of the toast that asks for a link ends once it has closed the toast.
        assertTrue(await(5, () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().startsWith("Timer-"))));

        // Two links separated by a blank line and ending with a newline, so empty lines must be
        // skipped and each non-empty line started as its own task.
        String url = TestEnv.url("slow-added.bin");
        fx(() -> {
            ((TextArea) dialog.getScene().getRoot().lookup(".text-area")).setText(url + "\n\n" + TestEnv.url("added.bin") + "\n");
            start.fire();
            return null;
        });
        assertFalse(dialog.isShowing());
        // 1200000 bytes is 1.14 MB in units of 1048576, so the info label must show that total
        // along with a speed and a remaining-time part while the status reads downloading.
        assertTrue(await(20, () -> {
            String[] row = row(url);
            return row != null && row[1].equals("下载中") && row[2].contains("/1.14MB") && row[2].contains("/s")
                    && row[2].contains("剩余");
        }));
        assertEquals("slow-added.bin", row(url)[0]);
        // Both tasks must finish, and the saved files must match the served bytes exactly.
        assertTrue(await(30, () -> TestEnv.shows(url, "下载完成") && TestEnv.shows(TestEnv.url("added.bin"), "下载完成")));
        assertArrayEquals(slow, Files.readAllBytes(new File(DOWNLOADS, "slow-added.bin").toPath()));
        assertArrayEquals(quick, Files.readAllBytes(new File(DOWNLOADS, "added.bin").toPath()));
    }

    /**
     * A .desktop entry that writes what it is asked to open into the returned file, the default for
     * folders, web pages and text files in the test JVM's XDG folders (pom.xml).
     */
    static File recordingHandler() throws Exception {
        File opened = new File(RUN, "opened.txt");
        // The file is removed first so that lines from an earlier run cannot satisfy the check.
        opened.delete();
        File script = new File(RUN, "xdg-data/record-open");
        File applications = new File(RUN, "xdg-data/applications");
        applications.mkdirs();
        new File(RUN, "xdg-config").mkdirs();
        Files.writeString(script.toPath(), "#!/bin/sh\necho \"$1\" | sed 's|^file://||' >> " + opened + "\n");
        script.setExecutable(true);
        String types = "inode/directory;x-scheme-handler/http;x-scheme-handler/https;text/plain;";
        Files.writeString(new File(applications, "record-open.desktop").toPath(), "[Desktop Entry]\nType=Application\n"
                + "Name=record-open\nExec=" + script + " %u\nMimeType=" + types + "\n");
        Files.writeString(new File(RUN, "xdg-config/mimeapps.list").toPath(),
                "[Default Applications]\n" + types.replace(";", "=record-open.desktop\n"));
        return opened;
    }

    @Test
    void folderPagesAndTaskPathOpenWithTheDesktopHandler() throws Exception {
        // The handler must be registered before anything is opened, since the desktop looks up the
        // default application at open time.
        File opened = recordingHandler();
        TestEnv.FILES.put("shown.txt", "shown".getBytes());
        String url = TestEnv.url("shown.txt");
        // The task's file must exist on disk before its row menu can show it in the folder.
        TestEnv.service().startDownload(url);
        assertTrue(await(20, () -> TestEnv.shows(url, "下载完成")));

        // Three label clicks and one menu item each ask the desktop to open something; the
        // openings may be recorded in any order, hence containsAll below.
        fx(() -> {
            click(root.lookup("#labelDownloadPath"), MouseButton.PRIMARY);
            click(root.lookup("#labelInfo"), MouseButton.PRIMARY);
            click(root.lookup("#labelQQ"), MouseButton.PRIMARY);
            BitTorrentTest.fire(new DownloadItemMenu(TestEnv.model(url)), "在文件夹中显示");
            return null;
        });
        List<String> expected = List.of(DOWNLOADS.getAbsolutePath(), "http://bbs.site.example/download.html",
                "https://shang.qq.com/wpa/qunwpa?idkey=YOUR_IDKEY", new File(DOWNLOADS, "shown.txt").getPath());
        // Reading fails until the script has written the file for the first time, and a failed
        // read counts as not yet.
        assertTrue(await(20, () -> {
            try {
                return Files.readAllLines(opened.toPath()).containsAll(expected);
            } catch (Exception e) {
                return false;
            }
        }), () -> opened.exists() ? opened + ": " + opened.length() + " bytes" : "nothing opened");
    }

    @Test
    void closingHidesToAVisibleTrayIconWhoseMenuShowsTheWindow() throws Exception {
        Stage stage = TestEnv.mainWindow;
        TrayIcon icon = SystemTray.getSystemTray().getTrayIcons()[0];
        // Shifting the ARGB pixel right by 24 bits leaves its alpha byte, and 0xFF means the pixel
        // is fully opaque.
        assertEquals(0xFF, ((BufferedImage) icon.getImage()).getRGB(8, 8) >>> 24, "an opaque icon");
        fx(() -> {
            // A close request must hide the window rather than end the program; TestEnv turned
            // implicit exit off, so the toolkit stays up while the window is hidden.
            stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
            return null;
        });
        assertFalse(stage.isShowing());

        java.awt.MenuItem show = icon.getPopupMenu().getItem(0);
        assertEquals("显示主界面", show.getLabel());
        // The AWT listener is invoked directly with a synthetic event, and the window may reappear
        // later on the JavaFX thread, hence the await.
        show.getActionListeners()[0].actionPerformed(new java.awt.event.ActionEvent(show, 0, show.getLabel()));
        assertTrue(await(10, stage::isShowing));
    }
}
