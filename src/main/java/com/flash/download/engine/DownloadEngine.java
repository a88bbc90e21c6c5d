package com.flash.download.engine;

/**
 * Holds the one engine the application downloads through; DownloadService sets it at start.
 */
public class DownloadEngine {

    private static final DownloadEngine INSTANCE = new DownloadEngine();

    private IDownloadEngine engine;

    public static DownloadEngine instance() {
        return INSTANCE;
    }

    public void init(IDownloadEngine engine) {
        this.engine = engine;
    }

    public static IDownloadEngine getEngine() {
        return INSTANCE.engine;
    }
}
