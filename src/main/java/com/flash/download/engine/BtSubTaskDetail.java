package com.flash.download.engine;

/**
 * Progress of one file of a torrent task.
 */
public class BtSubTaskDetail {
    public int mFileIndex;
    public boolean mIsSelect;
    public TaskInfo mTaskInfo;
}
