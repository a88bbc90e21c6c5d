package com.flash.download.engine;

/**
 * Posted on RxBus by the engine's poller for each task it reads; status as in TaskInfo.
 */
public class P2pDownloadEvent {
    public String url;
    public int status;
    public long downSize;
    public long fileSize;
    public long rate;
}
