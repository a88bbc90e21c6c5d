package com.flash.download.engine;

/**
 * One file of a torrent; mSubPath is its path inside the base folder (parent).
 */
public class TorrentFileInfo {
    public String hash;
    public int mFileIndex;
    public String mFileName;
    public long mFileSize;
    public int mRealIndex;
    public String mSubPath;
    public String playUrl;
    public long taskId;
    public String parent;
}
