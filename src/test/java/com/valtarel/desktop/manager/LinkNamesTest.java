/*
 * Checks engine.getFileName on two inputs: an HTTP URL whose last segment is percent-encoded and
 * followed by a query, which yields the decoded name, and an ed2k link that stops after its file
 * marker, which yields an empty string.
 */
package com.valtarel.desktop.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valtarel.desktop.TestEnv;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The branches of ValtaRelEngineImpl.getFileName that no other test reaches.
 */
class LinkNamesTest {

    static ValtaRelEngineImpl engine;

    @BeforeAll
    static void start() throws Exception {
        // Called for its setup before the engine instance is read; the service it returns is not
        // kept.
        TestEnv.service();
        engine = ValtaRelEngineImpl.instance();
    }

    @Test
    void urlNamesAreDecodedWithoutTheQuery() {
        assertEquals("中文 名.zip", engine.getFileName("http://127.0.0.1/dir/%E4%B8%AD%E6%96%87%20%E5%90%8D.zip?token=1"));
    }

    @Test
    void ed2kLinksWithPartsMissingHaveNoName() {
        assertEquals("", engine.getFileName("ed2k://|file|a.avi"));
    }
}
