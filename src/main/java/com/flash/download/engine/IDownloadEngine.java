/*
 * Declares the calls the application makes on the download engine, which it reaches through
 * DownloadEngine.getEngine(). They add thunder, aria2, magnet and torrent tasks, stop them, read
 * .torrent files and per-file progress, change a torrent task's chosen files and delete paths.
 * DownloadManager drives the task calls, and BTSelectDialog reads torrents before any task exists.
 */
package com.flash.download.engine;

import java.util.List;
import java.util.Map;

/**
 * The download engine as the application sees it; ValtaRelEngineImpl implements it over the
 * native engine.
 */
public interface IDownloadEngine {

    boolean isIsInitOk();

    void init(String tempPath, int maxTaskCount);

    String rootPath();

    void delete(String path);

    void stop(String url);

    void stopAll();

    void stopTask(long taskId);

    /**
     * Returns the new task's id; DownloadManager.addDownload treats an id of zero or less from
     * this, addAria2Task or addTorrentTask as a refusal.
     */
    long addThunderTask(String url, String path, String fileName, Map<String, String> postData) throws Exception;

    long addAria2Task(String url, String path, String fileName, Map<String, String> postData, int threadCount)
            throws Exception;

    boolean torrentIsDir(String torrentPath);

    boolean isMagnet(String url);

    String getPlayUrl(String path, String url, int index);

    String getFileName(String path);

    String getFileDir(String torrentFileName);

    long addMagentTask(String magent, String path, String fileName) throws Exception;

    List<TorrentFileInfo> parseTorrentInfoAndGetVideoFile(String torrentPath);

    long addTorrentTask(String torrentPath, String path, List<Integer> indexs);

    void setBtPriorSubTask(long id, int index);

    /**
     * DownloadManager passes the task's current list as oldIndex and the full new choice as
     * newIndex, then records newIndex as the task's list.
     */
    int updateTorrentTaskIndex(long taskId, List<Integer> oldIndex, List<Integer> newIndex);

    BtSubTaskDetail getBtSubTaskInfo(long taskId, int index);

    String getMagnetLintFromTorrentFile(String torrentFilePath);

    /**
     * BTSelectDialog treats a result whose mSubFileInfo is null as an unreadable torrent.
     */
    TorrentInfo getInfoFromTorrentFile(String filePath);

    String parserUrl(String url);

    int confirmCheck(long taskId, String files);

    int currentDownloadEngine();

    XLTaskInfo getTaskInfo(long taskId);
}
