/*
 * Stores two-file torrent tasks straight into the ObjectBox box, then calls
 * DownloadService.startDownload or stopDownload by URL and reads the task back to check the status
 * the parent ends with. storeTorrentTask builds every fixture, and the service comes from TestEnv
 * once for the class. Each test uses its own URL under /nowhere, and model(url) reads the task
 * back by it.
 */
package com.valtarel.desktop.manager;

import static com.valtarel.desktop.TestEnv.model;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valtarel.desktop.TestEnv;
import com.valtarel.desktop.model.DownloadModel;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * DownloadService's rules for torrent tasks whose files are finished or paused.
 */
class ServiceRulesTest {

    static DownloadService service;

    @BeforeAll
    static void start() throws Exception {
        service = TestEnv.service();
    }

    /** A stored torrent task of two files with the given file statuses. */
    static String storeTorrentTask(String url, int status, int first, int second) {
        DownloadModel model = new DownloadModel();
        model.setUrl(url);
        model.setFname("rules");
        model.setSavePath(TestEnv.DOWNLOADS + "/rules");
        model.setStatus(status);
        // Indexes 0 and 1 are listed, one for each of the two sub-tasks built below.
        model.setIs(new ArrayList<>(List.of(0, 1)));
        List<DownloadModel> subs = new ArrayList<>();
        int[] statuses = {first, second};
        for (int i = 0; i < 2; i++) {
            DownloadModel sub = new DownloadModel();
            // A sub-task URL is the task URL plus "#@" and its index, the form stopDownload is
            // given in the last test.
            sub.setUrl(url + "#@" + i);
            sub.setStatus(statuses[i]);
            subs.add(sub);
        }
        model.setSubBtTasks(subs);
        // Written to the box directly, so the service meets the task only through the store.
        BoxStoreManager.getBoxStore().boxFor(DownloadModel.class).put(model);
        return url;
    }

    @Test
    void startingATorrentWhoseFilesAreAllFinishedCompletesIt() {
        String url = storeTorrentTask("/nowhere/finished.torrent", DownloadModel.STATUS_HAND_PAUSE,
                DownloadModel.STATUS_COMPLETE, DownloadModel.STATUS_COMPLETE);
        // The parent is hand-paused but both files are complete, so starting it ends in
        // STATUS_COMPLETE.
        service.startDownload(url);
        assertEquals(DownloadModel.STATUS_COMPLETE, model(url).getStatus());
    }

    @Test
    void startingATorrentWhoseFilesAreFinishedOrPausedKeepsItPaused() {
        String url = storeTorrentTask("/nowhere/paused.torrent", DownloadModel.STATUS_PAUSE,
                DownloadModel.STATUS_COMPLETE, DownloadModel.STATUS_SUB_HAND_PAUSE);
        // One file is complete and the other hand-paused, so nothing is left to run; the parent
        // ends STATUS_HAND_PAUSE, not the STATUS_PAUSE it was stored with.
        service.startDownload(url);
        assertEquals(DownloadModel.STATUS_HAND_PAUSE, model(url).getStatus());
    }

    @Test
    void pausingTheLastRunningFilePausesTheTask() {
        String url = storeTorrentTask("/nowhere/last.torrent", DownloadModel.STATUS_DOWNLOADING,
                DownloadModel.STATUS_DOWNLOADING, DownloadModel.STATUS_SUB_HAND_PAUSE);
        // File 0 is the only one downloading; stopping it by its sub-task URL hand-pauses that
        // file, and the parent moves from downloading to hand-paused.
        service.stopDownload(url + "#@0");
        assertEquals(DownloadModel.STATUS_SUB_HAND_PAUSE, model(url).getBTSubTask(0).getStatus());
        assertEquals(DownloadModel.STATUS_HAND_PAUSE, model(url).getStatus());
    }
}
