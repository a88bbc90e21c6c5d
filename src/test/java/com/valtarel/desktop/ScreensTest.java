package com.valtarel.desktop;

import static com.valtarel.desktop.TestEnv.await;
import static com.valtarel.desktop.TestEnv.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtarel.desktop.manager.BoxStoreManager;
import com.valtarel.desktop.model.DownloadConfig;
import com.valtarel.desktop.model.DownloadModel;

import java.io.File;
import java.net.Socket;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.input.Clipboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 1 (the main window as Main starts it, with the announcement from the stand-in server that
 * the test hosts file points site.example at), job 13's copied group number, and the other views.
 */
class ScreensTest {

    static Process announcement;

    @BeforeAll
    static void start() throws Exception {
        TestEnv.service();
        String java = System.getProperty("java.home") + "/bin/java";
        File server = new File(TestEnv.RUN.getParentFile(), "stubs/announce/AnnounceServer.java");
        announcement = new ProcessBuilder(java, server.getPath(), "80", "今日公告").inheritIO().start();
        assertTrue(await(30, () -> {
            try (Socket socket = new Socket("127.0.0.1", 80)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        }));
    }

    @AfterAll
    static void stop() {
        announcement.destroy();
    }

    @Test
    void mainWindowShowsStoredTasksFolderAndAnnouncement() throws Exception {
        Stage stage = fx(() -> {
            Stage s = new Stage();
            new Main().start(s);
            return s;
        });
        Parent root = stage.getScene().getRoot();
        assertEquals("闪电下载1.0测试版", stage.getTitle());
        assertEquals("下载路径:" + TestEnv.DOWNLOADS.getAbsolutePath(), ((Label) root.lookup("#labelDownloadPath")).getText());
        assertEquals(BoxStoreManager.getBoxStore().boxFor(DownloadModel.class).count(),
                ((ListView<?>) root.lookup("#listView")).getItems().size());
        for (String button : new String[]{"#btnAdd", "#btnOpenTorrent", "#btnSatrt", "#btnPause", "#btnDelete"}) {
            assertNotNull(root.lookup(button), button);
        }
        assertTrue(await(15, () -> "今日公告".equals(((Label) root.lookup("#labelInfo")).getText())));
        String guid = BoxStoreManager.getBoxStore().boxFor(DownloadConfig.class).query().build().findFirst().guid;
        assertTrue(guid.matches("W[A-Z0-9]{11}889X"), guid);

        Label labelQQ = (Label) root.lookup("#labelQQ");
        String copied = fx(() -> {
            labelQQ.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.SECONDARY, 1,
                    false, false, false, false, false, false, true, false, false, true, null));
            return Clipboard.getSystemClipboard().getString();
        });
        assertEquals(labelQQ.getText(), copied);
        fx(() -> {
            stage.hide();
            return null;
        });
    }

    @Test
    void addDialogStartsEachLineAndStaysOpenWhenEmpty() throws Exception {
        Stage dialog = fx(() -> {
            AddDialog.show();
            return BitTorrentJobsTest.stage("新建下载");
        });
        Button start = (Button) dialog.getScene().getRoot().lookup(".button");
        fx(() -> {
            start.fire();
            return null;
        });
        assertTrue(dialog.isShowing());

        String first = "ed2k://|file|one.iso|100|0123456789ABCDEF0123456789ABCDEF|/";
        String second = "ed2k://|file|two.iso|100|0123456789ABCDEF0123456789ABCDEF|/";
        fx(() -> {
            ((TextArea) dialog.getScene().getRoot().lookup(".text-area")).setText(first + "\n\n" + second + "\n");
            start.fire();
            return null;
        });
        assertFalse(dialog.isShowing());
        assertEquals("one.iso", TestEnv.model(first).getFname());
        assertEquals("two.iso", TestEnv.model(second).getFname());
    }

    @Test
    void subTaskViewBindsItsController() throws Exception {
        FXMLLoader loader = new FXMLLoader(Main.class.getResource("/fxml/sub_task.fxml"));
        fx(loader::load);
        assertNotNull(((SubTaskController) loader.getController()).listView);
    }
}
