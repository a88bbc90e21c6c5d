package com.flash.download.engine;

/**
 * Progress of one task or one file of a torrent task. Status: 0 waiting, 1 downloading,
 * 2 finished, 3 failed, 4 stopped.
 */
public class TaskInfo {
    public int mTaskStatus;
    public long mFileSize;
    public long mDownloadSize;
    public long mDownloadSpeed;
}
