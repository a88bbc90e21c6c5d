package com.flash.download.engine;

/**
 * Progress of one engine task, as the poller reads it.
 */
public class XLTaskInfo extends TaskInfo {
    public long mTaskId;

    @Override
    public String toString() {
        return "XLTaskInfo{taskId=" + mTaskId + ", status=" + mTaskStatus + ", fileSize=" + mFileSize
                + ", downloadSize=" + mDownloadSize + ", speed=" + mDownloadSpeed + "}";
    }
}
