package com.flash.download.engine;

import java.util.List;

/**
 * What a .torrent file holds; the base folder is empty for a one-file torrent.
 */
public class TorrentInfo {
    public int mFileCount;
    public String mInfoHash;
    public boolean mIsMultiFiles;
    public String mMultiFileBaseFolder;
    public List<TorrentFileInfo> mSubFileInfo;
}
