/*
 * Adapts the external DownloadEngine's static calls to IDownloadEngine as one lazily created
 * singleton, turning the JSON strings that engine returns into TaskInfo, TorrentInfo and
 * BtSubTaskDetail objects. Every add method records the new id in tasks and maps it to the link or
 * torrent path the caller passed, before any thunder decoding, in downloadSessions. A thread
 * started by the constructor polls those ids once a second and posts P2pDownloadEvent objects on
 * RxBus, labelled with that recorded string. setParameterProvider has to be called before init and
 * the add methods, because they read guid or token from it.
 */
package com.valtarel.desktop.manager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.flash.download.engine.BtSubTaskDetail;
import com.flash.download.engine.IDownloadEngine;
import com.flash.download.engine.P2pDownloadEvent;
import com.flash.download.engine.TaskInfo;
import com.flash.download.engine.TorrentFileInfo;
import com.flash.download.engine.TorrentInfo;
import com.flash.download.engine.XLTaskInfo;
import com.valtarel.desktop.model.DownloadConfig;
import com.valtarel.desktop.utils.LogUtils;
import com.valtarel.desktop.utils.RxBus;
import com.valtarel.desktop.utils.SafeDecodeUrl;
import com.selnedor.flashdownloadengine.DownloadEngine;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class ValtaRelEngineImpl implements IDownloadEngine {

    /**
     * Becomes true only when DownloadEngine.init returns without throwing; nothing here sets it
     * back to false.
     */
    private boolean isInitOk = false;

    private ParameterProvider parameterProvider;

    /**
     * Ids polled by the monitor thread; a copy-on-write list lets that loop iterate while add and
     * stop calls change it from other threads.
     */
    private final List<Integer> tasks = new CopyOnWriteArrayList<>();

    /**
     * Task id to caller-supplied link or torrent path, used to label progress events and to find
     * an id from a URL in stop and getPlayUrl.
     */
    private final Map<Integer, String> downloadSessions = new ConcurrentHashMap<>();

    private ValtaRelEngineImpl() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                while (true) {

                    for (int id : tasks) {
                        try {
                            XLTaskInfo taskInfo = getTaskInfo(id);

                            LogUtils.w("thunder taskInfo->" + taskInfo.toString());

                            // No event is posted while the engine reports status 0.
                            if (taskInfo.mTaskStatus == 0) {
                                continue;
                            }

                            // Ids left in tasks without a session entry are still polled but
                            // produce no event.
                            String rawURL = downloadSessions.get(id);

                            if (rawURL != null) {
                                P2pDownloadEvent downloadEvent = new P2pDownloadEvent();
                                downloadEvent.url = rawURL;
                                downloadEvent.status = taskInfo.mTaskStatus;
                                downloadEvent.downSize = taskInfo.mDownloadSize;
                                downloadEvent.fileSize = taskInfo.mFileSize;
                                downloadEvent.rate = taskInfo.mDownloadSpeed;
                                // For status 2 the reported downloaded size is forced to equal the
                                // file size.
                                if (taskInfo.mTaskStatus == 2) {
                                    downloadEvent.downSize = downloadEvent.fileSize;
                                }
                                RxBus.getDefault().post(downloadEvent);
                            }

                        } catch (Exception e) {
                            // A failing id, for example one whose info cannot be parsed, is only
                            // printed, and the loop moves on to the next id.
                            e.printStackTrace();
                        }
                    }

                    try {
                        // Fixed one-second poll interval between passes over all ids.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    @Override
    public boolean isIsInitOk() {
        return isInitOk;
    }

    /**
     * volatile is what makes the double-checked locking in instance() publish a fully constructed
     * object to other threads.
     */
    private static volatile ValtaRelEngineImpl instance = null;

    /**
     * The first call constructs the singleton and so starts the polling thread; later calls return
     * the same object.
     */
    public static ValtaRelEngineImpl instance() {

        if (instance == null) {
            synchronized (ValtaRelEngineImpl.class) {
                if (instance == null) {
                    instance = new ValtaRelEngineImpl();
                }
            }
        }
        return instance;
    }

    @Override
    public void init(String tempPath, int maxTaskCount) {
        try {
            // Only guid comes from the provider; the other three arguments are passed as empty
            // strings.
            DownloadEngine.init(parameterProvider.guid(), "", "", "");

            isInitOk = true;
        } catch (Error | Exception e) {
            // Errors are caught as well as exceptions, so any failure here leaves isInitOk false
            // instead of propagating.
            e.printStackTrace();
        }
    }

    @Override
    public String rootPath() {
        String homeDir = System.getProperty("user.home");

        // Uses the first stored DownloadConfig; when none exists a fresh one is built in memory.
        DownloadConfig config = BoxStoreManager.getBoxStore().boxFor(DownloadConfig.class).query().build()
                .findFirst();

        if (config == null) {
            config = new DownloadConfig();

        }
        String filePath = "";
        // With no save path set, the default is built and stored, e.g. home "/home/u" gives
        // "/home/u/Downloads/FlashDownload", so later calls read it back from the box.
        if (StringUtils.isEmpty(config.savePath)) {
            // 初始化默认目录
            filePath = homeDir + File.separator + "Downloads" + File.separator + "FlashDownload";
            config.savePath = filePath;
            BoxStoreManager.getBoxStore().boxFor(DownloadConfig.class).put(config);
        } else {
            filePath = config.savePath;
        }
        File f = new File(filePath);
        // The directory is created on demand so callers always get an existing folder path.
        if (!f.exists()) {
            f.mkdirs();
        }
        return filePath;
    }

    @Override
    public void delete(String path) {
        File file = new File(path);
        // Directories are deleted by their path alone; a file also has its ".cfg" and ".aria2"
        // companions, named by appending to the path, deleted.
        if (file.isDirectory()) {
            DownloadEngine.deleteUrl(path);
        } else {
            DownloadEngine.deleteUrl(path);
            DownloadEngine.deleteUrl(path + ".cfg");
            DownloadEngine.deleteUrl(path + ".aria2");
        }
    }

    @Override
    public void stop(String url) {
        // Linear search for the first id whose recorded string equals url exactly, so the original
        // thunder or magnet form must be passed; with no match nothing happens.
        for (int id : downloadSessions.keySet()) {
            if (url.equals(downloadSessions.get(id))) {
                this.stopTask(id);
                break;
            }
        }
    }

    @Override
    public void stopAll() {
        for (int taskId : tasks) {
            DownloadEngine.stopTask(taskId);
        }
        // Both collections are cleared after every tracked id has been stopped, so the monitor
        // thread has nothing left to poll.
        tasks.clear();
        downloadSessions.clear();
    }

    @Override
    public void stopTask(long taskId) {
        // Ids come from int engine calls, so narrowing back to int recovers them.
        int id = (int) taskId;
        DownloadEngine.stopTask(id);
        // Integer.valueOf makes this remove(Object) by value rather than remove(int) by position.
        tasks.remove(Integer.valueOf(id));
        downloadSessions.remove(id);
        System.out.println("stopTask->" + taskId);
    }

    @Override
    public long addThunderTask(String url, String path, String fileName, Map<String, String> postData)
            throws Exception {

        int taskId = 0;
        String originUrl = url;

        // Thunder links are unwrapped before scheme dispatch, while originUrl keeps the undecoded
        // form for session tracking.
        if (url.startsWith("thunder://")) {
            url = parserThunderUrl(url);
        }

        if (StringUtils.isEmpty(fileName)) {
            // An empty name is derived from the unwrapped URL, e.g. the last path segment of an
            // HTTP link or the name field of an ed2k link.
            fileName = getFileName(url);
        }

        if (url.startsWith("ed2k://")) {
            taskId = DownloadEngine.addEd2kTask(url, path, fileName, parameterProvider.token());
        } else if (url.startsWith("ftp://") || url.startsWith("http://") || url.startsWith("https://")) {
            System.out.println("downUrl->" + url);
            taskId = DownloadEngine.addHttpTask(url, path, fileName, "", false, 0, parameterProvider.token());

        } else if (url.startsWith("magnet")) {
            // Magnet links are handed over with originUrl, so addMagentTask repeats the unwrapping
            // and does its own tracking.
            return addMagentTask(originUrl, path, fileName);
        } else {
            throw new Exception("url illegal.");
        }

        // A non-positive id is still returned to the caller but is never tracked or polled.
        if (taskId > 0) {
            tasks.add(taskId);
            downloadSessions.put(taskId, originUrl);
        }
        System.out.println("addDownload:" + taskId);
        return taskId;
    }

    @Override
    public long addAria2Task(String url, String path, String fileName, Map<String, String> postData, int threadCount)
            throws Exception {

        // Unlike addThunderTask, the post data goes in as a JSON string together with true and the
        // caller's thread count.
        int taskId = DownloadEngine.addHttpTask(url, path, fileName, JSONObject.toJSONString(postData), true,
                threadCount, parameterProvider.token());
        if (taskId > 0) {
            tasks.add(taskId);
            downloadSessions.put(taskId, url);
        }

        return taskId;
    }

    @Override
    public boolean torrentIsDir(String torrentPath) {
        TorrentInfo torrentInfo = getInfoFromTorrentFile(torrentPath);

        // A torrent counts as a directory when its metadata has a non-empty multi-file base
        // folder.
        return !StringUtils.isEmpty(torrentInfo.mMultiFileBaseFolder);
    }

    @Override
    public boolean isMagnet(String url) {
        if (url.startsWith("thunder://")) {
            url = parserThunderUrl(url);
        }

        url = SafeDecodeUrl.decode(url);

        // The null check guards the value returned by SafeDecodeUrl.decode before the prefix test.
        if (url != null && url.startsWith("magnet")) {
            return true;
        }

        return false;
    }

    @Override
    public String getPlayUrl(String path, String url, int index) {
        System.out.println("getPlayUrl->" + url);
        System.out.println(JSONObject.toJSONString(downloadSessions.values()));
        // A local path (starting with "/" or containing ":\") may carry a "#@" suffix; only the
        // part before it is matched, e.g. "/t/a.torrent#@3" becomes "/t/a.torrent".
        if (url.startsWith("/") || url.contains(":\\")) {
            url = url.split("#@")[0];
        }

        for (int id : downloadSessions.keySet()) {
            if (url.equals(downloadSessions.get(id))) {
                System.out.println("getPlayUrl-> ID：" + id);
                return DownloadEngine.getPlayUrl(id, index);
            }
        }

        // An empty string means no tracked task has that URL.
        return "";
    }

    @Override
    public String getFileName(String path) {
        try {
            // Local torrent paths yield the single file's name, or for a multi-file torrent the
            // base folder cut to its first 50 characters.
            if (path.startsWith("/") || path.contains(":\\")) {
                TorrentInfo torrentInfo = getInfoFromTorrentFile(path);

                if (StringUtils.isEmpty(torrentInfo.mMultiFileBaseFolder)) {
                    return torrentInfo.mSubFileInfo.get(0).mFileName;
                } else {
                    String s =  torrentInfo.mMultiFileBaseFolder;
                    if(s.length()>50) {
                        s = s.substring(0,50);
                    }
                    return s;
                }
            }

            if (path.startsWith("thunder://")) {
                path = parserThunderUrl(path);
            }

            path = SafeDecodeUrl.decode(path);

            if (path.startsWith("magnet")) {
                return getMagnetHash(path) + ".torrent";
            }

            if (path.startsWith("ed2k://")) {
                String[] ss = path.split("\\|");

                if (ss.length >= 5) {
                    return ss[2];
                }
            }

            // Any unrecognised form, and any exception from the branches above, ends in the
            // generic URL fallback below.
            throw new Exception("unknown");
        } catch (Exception ex) {

            path = path.split("\\?")[0];

            try {
                path = path.replace(" ", "%20")
                        .replace("+", "%2B")
                        .replace("?", "%3F")
                        .replace("&", "%26")
                        .replace("=", "%3D")
                        .replace("#", "%23");
                URL u = new URL(path);

                String name = u.getFile();
                int i = name.lastIndexOf("/");
                if (i != -1) {
                    name = name.substring(i + 1);
                }

                return URLDecoder.decode(name);
            } catch (MalformedURLException e) {
                // A MalformedURLException, such as a scheme java.net.URL does not know, leaves the
                // result as the empty string.
                e.printStackTrace();
            }


        }
        return "";
    }

    @Override
    public String getFileDir(String torrentFileName) {
        // Drops the last extension and then caps the length at 50, e.g. "my.movie.torrent" becomes
        // "my.movie".
        int index = torrentFileName.lastIndexOf(".");
        if(index!=-1) {
            torrentFileName = torrentFileName.substring(0, index);
        }
        if(torrentFileName.length()> 50) {
            torrentFileName = torrentFileName.substring(0, 50);
        }
        return torrentFileName;
    }

    @Override
    public long addMagentTask(String magent, String path, String fileName) throws Exception {
        String originUrl = magent;

        if (magent.startsWith("thunder://")) {
            magent = parserThunderUrl(magent);
        }

        magent = SafeDecodeUrl.decode(magent);

        // Only the "magnet:?" form is accepted, and only the extracted hash is passed to the
        // engine; an empty hash or any other form ends in the exception below.
        if (magent.startsWith("magnet:?")) {
            String hash = getMagnetHash(magent);

            if (!StringUtils.isEmpty(hash)) {
                int taskId = DownloadEngine.addMagnetTask(hash, path, fileName, parameterProvider.token());
                // Only positive ids are tracked, as for the other task types.
                if (taskId > 0) {
                    tasks.add(taskId);
                    downloadSessions.put(taskId, originUrl);
                }
                return taskId;
            }
        }

        throw new Exception("url illegal.");
    }

    @Override
    public List<TorrentFileInfo> parseTorrentInfoAndGetVideoFile(String torrentPath) {
        TorrentInfo torrentInfo = getInfoFromTorrentFile(torrentPath);

        // Every sub-file is copied, with parent set to the torrent's base folder; with no sub-file
        // list the result is an empty immutable list.
        if (torrentInfo.mSubFileInfo != null) {
            List<TorrentFileInfo> infos = new ArrayList<>();
            for (TorrentFileInfo info : torrentInfo.mSubFileInfo) {
                TorrentFileInfo i = new TorrentFileInfo();
                i.hash = info.hash;
                i.mFileIndex = info.mFileIndex;
                i.mFileName = info.mFileName;
                i.mFileSize = info.mFileSize;
                i.mRealIndex = info.mRealIndex;
                i.mSubPath = info.mSubPath;
                i.playUrl = info.playUrl;
                i.taskId = info.taskId;
                i.parent = torrentInfo.mMultiFileBaseFolder;
                infos.add(i);
            }
            return infos;
        }
        return Collections.emptyList();
    }

    @Override
    public long addTorrentTask(String torrentPath, String path, List<Integer> indexs) {
        // The boxed indices are unboxed into the int array the engine call expects.
        int[] is = new int[indexs.size()];
        for (int i = 0; i < indexs.size(); i++) {
            is[i] = indexs.get(i);
        }
        int taskId = DownloadEngine.addTorrentTask(torrentPath, path, is, parameterProvider.token());
        // The id is recorded whatever its value, and the contains check keeps the list free of
        // duplicates when the same torrent is added again; the map entry is simply overwritten.
        if (!tasks.contains(taskId)) {
            tasks.add(taskId);
        }
        downloadSessions.put(taskId, torrentPath);
        return taskId;
    }


    @Override
    public void setBtPriorSubTask(long id, int index) {

    }

    @Override
    public int updateTorrentTaskIndex(long taskId, List<Integer> oldIndex, List<Integer> newIndex) {
        // Only the new selection is sent to the engine, and its return code is passed straight
        // back.
        int[] is = new int[newIndex.size()];
        for (int i = 0; i < newIndex.size(); i++) {
            is[i] = newIndex.get(i);
        }
        return DownloadEngine.updateTorrentTaskIndex((int) taskId, is);
    }


    @Override
    public BtSubTaskDetail getBtSubTaskInfo(long taskId, int index) {
        String infoStr = DownloadEngine.getBtSubTaskInfo((int) taskId, index);

        // The sub-task fields are read from the nested "info" object, not from the top level as in
        // getTaskInfo.
        JSONObject infoObj = JSONObject.parseObject(infoStr).getJSONObject("info");

        BtSubTaskDetail taskDetail = new BtSubTaskDetail();
        taskDetail.mFileIndex = index;
        // The requested index is echoed back and the sub-task is always marked as selected.
        taskDetail.mIsSelect = true;
        taskDetail.mTaskInfo = new TaskInfo();

        taskDetail.mTaskInfo.mDownloadSize = infoObj.getLongValue("downSize");
        taskDetail.mTaskInfo.mDownloadSpeed = infoObj.getIntValue("downSpeed");
        taskDetail.mTaskInfo.mTaskStatus = infoObj.getIntValue("status");
        taskDetail.mTaskInfo.mFileSize = infoObj.getLongValue("fileSize");

        return taskDetail;
    }

    @Override
    public String getMagnetLintFromTorrentFile(String torrentFilePath) {
        TorrentInfo torrentInfo = getInfoFromTorrentFile(torrentFilePath);
        // Builds a btih magnet link from the info hash found in the torrent file.
        return "magnet:?xt=urn:btih:" + torrentInfo.mInfoHash;
    }

    @Override
    public TorrentInfo getInfoFromTorrentFile(String filePath) {
        TorrentInfo myTorrentInfo = new TorrentInfo();
        String infoStr = DownloadEngine.getInfoFromTorrentFile(filePath);

        // When the engine returns null, a default TorrentInfo is returned with none of these
        // fields set.
        if (infoStr != null) {
            JSONObject obj = JSONObject.parseObject(infoStr);

            JSONArray files = obj.getJSONArray("files");

            String hash = obj.getString("infoHash");
            String multiFileBaseFolder = obj.getString("multiFileBaseFolder");
            int fileCount = obj.getIntValue("fileCount");
            long fileSize = obj.getLongValue("fileSize");

            myTorrentInfo.mFileCount = fileCount;
            myTorrentInfo.mInfoHash = hash;
            // The torrent is treated as multi-file only when fileCount is above one.
            myTorrentInfo.mIsMultiFiles = fileCount > 1;
            myTorrentInfo.mMultiFileBaseFolder = multiFileBaseFolder;

            List<TorrentFileInfo> infos = new ArrayList<>();
            myTorrentInfo.mSubFileInfo = infos;

            for (int i = 0; i < files.size(); i++) {
                int index = files.getJSONObject(i).getIntValue("index");
                long fs = files.getJSONObject(i).getLongValue("fileSize");
                String fn = files.getJSONObject(i).getString("fileName");
                String subPath = files.getJSONObject(i).getString("subPath");

                TorrentFileInfo file = new TorrentFileInfo();
                // Per-file fields the metadata does not provide get fixed defaults, and the real
                // index mirrors the file index.
                file.hash = "";
                file.mFileIndex = index;
                file.mFileName = fn;
                file.mFileSize = fs;
                file.mRealIndex = index;
                file.mSubPath = subPath;
                file.playUrl = "";
                file.taskId = 0;
                file.parent = multiFileBaseFolder;
                infos.add(file);
            }

        }
        return myTorrentInfo;
    }

    @Override
    public String parserUrl(String url) {
        return parserThunderUrl(url);
    }

    @Override
    public int confirmCheck(long taskId, String files) {
        // nothing to do
        return 0;
    }

    @Override
    public int currentDownloadEngine() {
        return 0;
    }

    @Override
    public XLTaskInfo getTaskInfo(long taskId) {

        // The top-level JSON fields are mapped straight into XLTaskInfo, and the id is copied from
        // the argument.
        String infoStr = DownloadEngine.getTaskInfo((int) taskId);

        JSONObject infoObj = JSONObject.parseObject(infoStr);

        XLTaskInfo info = new XLTaskInfo();

        info.mDownloadSize = infoObj.getLongValue("downSize");
        info.mDownloadSpeed = infoObj.getIntValue("downSpeed");
        info.mFileSize = infoObj.getLongValue("fileSize");
        info.mTaskId = taskId;
        info.mTaskStatus = infoObj.getIntValue("status");

        return info;
    }

    private String parserThunderUrl(String thunderUrl) {
        if (thunderUrl.startsWith("thunder://")) {
            thunderUrl = thunderUrl.substring("thunder://".length());
            // The remainder after the prefix is Base64 and is turned into text by the engine's
            // UTF-8 conversion.
            byte[] data = Base64.getDecoder().decode(thunderUrl.getBytes());

            String url = DownloadEngine.checkAndConvertToUtf8(data);

            if (url.length() > 4) {
                int aa = url.indexOf("AA");
                int zz = url.lastIndexOf("ZZ");

                if (aa != -1 && zz != -1) {
                    url = url.substring(aa + 2, zz);
                }
            }

            return url;
        }
        return thunderUrl;
    }

    private static String getMagnetHash(String magnetLink) {
        // The first run of 40 word characters anywhere in the link is taken as the hex hash and
        // upper-cased.
        Pattern pattern = Pattern.compile("\\w{40}");
        Matcher matcher = pattern.matcher(magnetLink);

        if (matcher.find()) {
            return matcher.group().toUpperCase();
        }

        // Only when no 40-character run exists is a 32-character run tried, converted from base32
        // to hex by the engine; with neither the result is empty.
        pattern = Pattern.compile("\\w{32}");
        matcher = pattern.matcher(magnetLink);

        if (matcher.find()) {
            return DownloadEngine.base32MagnetToHex(matcher.group()).toUpperCase();
        }
        return "";
    }

    public void setParameterProvider(ParameterProvider parameterProvider) {
        this.parameterProvider = parameterProvider;
    }

    /**
     * Supplies the token passed to every add call and the guid used once by init.
     */
    public interface ParameterProvider {
        String token();

        String guid();
    }
}
