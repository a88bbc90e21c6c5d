/*
 * Checks how FileUtils sorts names into kinds, and that after StdOutErrRedirect lines printed to
 * System.out and System.err reach flash_download.log under TestEnv.RUN, marked DEBUG and ERROR.
 */
package com.valtarel.desktop.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtarel.desktop.TestEnv;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * File kinds, and what the program prints reaches the log file.
 */
class FileKindsAndLogTest {

    @Test
    void fileKindsFollowTheLastSuffix() {
        // Only the last suffix counts and case is ignored, so a.tar.MP4 is a video.
        assertTrue(FileUtils.isVideo("a.tar.MP4"));
        assertTrue(FileUtils.isMusic("song.flac"));
        assertTrue(FileUtils.isPicture("x.JPG"));
        // A magnet link is no video even ending in .mp4, yet counts as other; "trailing." with an
        // empty suffix is other too, while "" is not.
        assertFalse(FileUtils.isVideo("magnet:?xt=urn:btih:abc.mp4"));
        assertFalse(FileUtils.isVideo("noext"));
        assertTrue(FileUtils.isOthers("doc.pdf"));
        assertTrue(FileUtils.isOthers("trailing."));
        assertTrue(FileUtils.isOthers("magnet:?xt=urn:btih:abc"));
        assertFalse(FileUtils.isOthers("movie.mkv"));
        assertFalse(FileUtils.isOthers(""));
    }

    @Test
    void printedLinesReachTheLogFile() throws Exception {
        // The log file keeps the lines of earlier runs.
        long run = System.nanoTime();
        // Both streams are saved and restored in finally, so output after this test goes back to
        // the console.
        PrintStream out = System.out;
        PrintStream err = System.err;
        try {
            StdOutErrRedirect.redirectSystemOutAndErrToLog();
            System.out.println("log line from out " + run);
            System.err.println("log line from err " + run);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        String log = Files.readString(new File(TestEnv.RUN, "flash_download.log").toPath());
        // The nanoTime stamp makes both lines unique to this run, so lines already in the log
        // cannot pass the check.
        assertTrue(log.contains("DEBUG log line from out " + run) && log.contains("ERROR log line from err " + run));
    }
}
