package com.valtarel.desktop.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.flash.download.engine.TorrentInfo;
import com.valtarel.desktop.TestEnv;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * How ValtaRelEngineImpl names and reads links and torrent files.
 */
class LinkNamesTest {

    static ValtaRelEngineImpl engine;

    @BeforeAll
    static void start() throws Exception {
        TestEnv.service();
        engine = ValtaRelEngineImpl.instance();
    }

    static String thunder(byte[] inner) {
        return "thunder://" + Base64.getEncoder().encodeToString(inner);
    }

    static String torrent(String name, String bencode) throws Exception {
        File file = new File(TestEnv.RUN, name);
        Files.write(file.toPath(), bencode.getBytes(StandardCharsets.ISO_8859_1));
        return file.getAbsolutePath();
    }

    @Test
    void urlNamesAreDecodedWithoutTheQuery() {
        assertEquals("中文 名.zip", engine.getFileName("http://127.0.0.1/dir/%E4%B8%AD%E6%96%87%20%E5%90%8D.zip?token=1"));
    }

    @Test
    void magnetNamesAreTheUpperCaseHexHash() {
        String hex = "0123456789abcdef0123456789abcdef01234567";
        assertEquals(hex.toUpperCase() + ".torrent", engine.getFileName("magnet:?xt=urn:btih:" + hex + "&dn=x"));
        assertEquals("6162636465666768696A6B6C6D6E6F7071727374.torrent",
                engine.getFileName("magnet:?xt=urn:btih:MFRGGZDFMZTWQ2LKNNWG23TPOBYXE43U"));
        assertTrue(engine.isMagnet(thunder(("AAmagnet:?xt=urn:btih:" + hex + "ZZ").getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    void thunderLinksAreDecodedFromUtf8OrGbk() {
        assertEquals("f.rar", engine.getFileName(thunder("AAhttp://h/f.rarZZ".getBytes(StandardCharsets.UTF_8))));
        assertEquals("中.rar", engine.getFileName(thunder("AAhttp://h/中.rarZZ".getBytes(Charset.forName("GBK")))));
    }

    @Test
    void ed2kNamesNeedAllParts() {
        assertEquals("a.avi", engine.getFileName("ed2k://|file|a.avi|1|0123456789ABCDEF0123456789ABCDEF|/"));
        assertEquals("", engine.getFileName("ed2k://|file|a.avi"));
    }

    @Test
    void torrentFilesGiveTheirFilesAndName() throws Exception {
        String single = torrent("single.torrent",
                "d4:infod6:lengthi5e4:name5:a.txt12:piece lengthi16384e6:pieces20:01234567890123456789ee");
        String multi = torrent("multi.torrent", "d4:infod5:filesld6:lengthi3e4:pathl1:x5:y.txteed6:lengthi4e4:pathl"
                + "5:z.mp4eee4:name4:fold12:piece lengthi16384e6:pieces20:01234567890123456789ee");
        assertEquals("a.txt", engine.getFileName(single));
        assertEquals("fold", engine.getFileName(multi));
        assertTrue(engine.torrentIsDir(multi));

        TorrentInfo info = engine.getInfoFromTorrentFile(multi);
        assertEquals(2, info.mFileCount);
        assertEquals("x/y.txt", info.mSubFileInfo.get(0).mSubPath);
        assertEquals("y.txt", info.mSubFileInfo.get(0).mFileName);
        assertEquals(4, info.mSubFileInfo.get(1).mFileSize);
        assertEquals(40, info.mInfoHash.length());
        assertNull(engine.getInfoFromTorrentFile(torrent("broken.torrent", "d4:infod4:name")).mSubFileInfo);
    }
}
