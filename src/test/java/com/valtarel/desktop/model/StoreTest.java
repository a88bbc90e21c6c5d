/*
 * Puts a DownloadModel into its ObjectBox box and reads it back, checking that a large size,
 * status, index list, flags, group, header map and a torrent sub-task all survive. Storing nulls
 * afterwards shows the index list reading back as an empty list while the headers stay null. A
 * second test, without the store, checks that a complete sub-task whose own part is still
 * downloading reports STATUS_WAIT.
 */
package com.valtarel.desktop.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtarel.desktop.TestEnv;
import com.valtarel.desktop.manager.BoxStoreManager;

import io.objectbox.Box;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * DownloadModel through the hand-written cursor and converters.
 */
class StoreTest {

    @BeforeAll
    static void start() throws Exception {
        TestEnv.service();
    }

    @Test
    void downloadModelKeepsItsListsHeadersAndSubTasks() {
        DownloadModel model = new DownloadModel();
        model.setUrl("/store/a.torrent");
        // Five billion is above Integer.MAX_VALUE, so any narrowing to int would show up as a
        // different value on read.
        model.setFileSize(5_000_000_000L);
        model.setStatus(DownloadModel.STATUS_HAND_PAUSE);
        model.setIs(new ArrayList<>(List.of(0, 2)));
        model.setAria2(true);
        model.setGroup("g");
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Cookie", "a=b");
        model.setHeaders(headers);
        DownloadModel finished = new DownloadModel();
        finished.setUrl("/store/a.torrent#@0");
        finished.setStatus(DownloadModel.STATUS_COMPLETE);
        model.setSubBtTasks(new ArrayList<>(List.of(finished)));
        Box<DownloadModel> box = BoxStoreManager.getBoxStore().boxFor(DownloadModel.class);
        box.put(model);

        // Reads by the id that put gave the model.
        DownloadModel read = box.get(model.getId());
        assertEquals(5_000_000_000L, read.getFileSize());
        assertEquals(DownloadModel.STATUS_HAND_PAUSE, read.getStatus());
        assertEquals(List.of(0, 2), read.getIs());
        assertTrue(read.isAria2());
        assertEquals("g", read.getGroup());
        assertEquals(headers, read.getHeaders());
        // The sub-task was never flagged as one before storing, yet it reads back flagged.
        assertTrue(read.getBTSubTask(0).isSubTask());
        assertEquals(DownloadModel.STATUS_COMPLETE, read.getBTSubTask(0).getStatus());

        // Storing nulls: the index list then comes back as List.of(), while the headers come back
        // null.
        read.setIs(null);
        read.setHeaders(null);
        box.put(read);
        assertEquals(List.of(), box.get(model.getId()).getIs());
        assertNull(box.get(model.getId()).getHeaders());
    }

    @Test
    void aFinishedSubTaskWithAnUnfinishedPartWaits() {
        DownloadModel part = new DownloadModel();
        part.setStatus(DownloadModel.STATUS_DOWNLOADING);
        DownloadModel sub = new DownloadModel();
        // Stored as complete, but its one part is downloading, so getStatus reports STATUS_WAIT
        // instead.
        sub.setSubTask(true);
        sub.setStatus(DownloadModel.STATUS_COMPLETE);
        sub.setSubBtTasks(List.of(part));
        assertEquals(DownloadModel.STATUS_WAIT, sub.getStatus());
    }
}
