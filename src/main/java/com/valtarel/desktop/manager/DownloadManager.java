/*
 * Tracks, per url, the engine task started for it, between DownloadService and the engine.
 * addDownload builds a DownloadModel and starts a task or reuses the running one. Pause and delete
 * drop a task from the map and stop it, while the sub-task calls change a running torrent task's
 * file indexes. P2pDownloadEvent from RxBus is matched by url to a tracked task and passed to the
 * single listener, and a finished or failed task is dropped and stopped. buildSubTorrentTaskInfo
 * reads per-file progress only for tasks still tracked.
 */
package com.valtarel.desktop.manager;

import com.flash.download.engine.BtSubTaskDetail;
import com.flash.download.engine.DownloadEngine;
import com.flash.download.engine.IDownloadEngine;
import com.flash.download.engine.P2pDownloadEvent;
import com.flash.download.engine.TorrentFileInfo;
import com.flash.download.engine.TorrentInfo;
import com.valtarel.desktop.model.DownloadModel;
import com.valtarel.desktop.utils.RxBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

/**
 * Starts and stops the engine's tasks for DownloadService and turns the engine's
 * P2pDownloadEvent into the listener's progress and status calls.
 */
public class DownloadManager {

    /**
     * The one listener set through setEventChangeListener; onDownloadEvent calls it on the thread
     * that posts to RxBus, since the subscription does not switch threads.
     */
    public interface OnEventChangeListener {
        void onStatusChange(String url, int status);

        void onProgressChange(String url, String savePath, long fileSize, long downSize, long rate);

        void onBtSubTaskChange(String url, List<Integer> ids);
    }

    /**
     * A task the engine runs: its id and, for a torrent, the file indexes it downloads.
     */
    private static class Task {
        long taskId;
        List<Integer> indexs;

        Task(long taskId, List<Integer> indexs) {
            this.taskId = taskId;
            // Copied so later changes to the caller's list, such as the model's own index list,
            // don't alter what the task is recorded to download.
            this.indexs = new ArrayList<>(indexs);
        }
    }

    /**
     * volatile so that a thread seeing a non-null instance in the unlocked check below also sees
     * it fully built.
     */
    private static volatile DownloadManager instance = null;

    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }

    /**
     * Keyed by the url given to addDownload, with one task per url. It is concurrent because
     * onDownloadEvent runs on the posting thread while the other methods run on their callers'
     * threads.
     */
    private final Map<String, Task> tasks = new ConcurrentHashMap<>();

    private OnEventChangeListener eventChangeListener;

    private DownloadManager() {
        RxBus.getDefault().toObserverable(P2pDownloadEvent.class).subscribe(event -> {
            // Caught here, so one failed event does not end the subscription.
            try {
                onDownloadEvent(event);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, Throwable::printStackTrace);
    }

    public void setEventChangeListener(OnEventChangeListener eventChangeListener) {
        this.eventChangeListener = eventChangeListener;
    }

    private void onDownloadEvent(P2pDownloadEvent event) {
        Task task = tasks.get(event.url);
        // Events for urls not tracked (never started here, paused, deleted or already finished)
        // are dropped, so a late event can't change a stopped task's status.
        if (task == null || eventChangeListener == null) {
            return;
        }
        // Status as in TaskInfo: 1 forwards progress, 2 forwards a last progress and then
        // completion, and 3 forwards failure; 0, 4 and any other value change nothing.
        switch (event.status) {
            case 1:
                eventChangeListener.onProgressChange(event.url, "", event.fileSize, event.downSize, event.rate);
                break;
            case 2:
                eventChangeListener.onProgressChange(event.url, "", event.fileSize, event.downSize, event.rate);
                eventChangeListener.onStatusChange(event.url, DownloadModel.STATUS_COMPLETE);
                stopPolling(event.url, task);
                break;
            case 3:
                eventChangeListener.onStatusChange(event.url, DownloadModel.STATUS_FAILED);
                stopPolling(event.url, task);
                break;
            default:
                break;
        }
    }

    private void stopPolling(String url, Task task) {
        // The two-argument remove drops the entry only while it still maps to this Task, so a task
        // added anew for the url in the meantime stays tracked.
        tasks.remove(url, task);
        DownloadEngine.getEngine().stopTask(task.taskId);
    }

    public boolean isDownloading() {
        return !tasks.isEmpty();
    }

    private static boolean isTorrent(String url) {
        return url.startsWith("/") || url.contains(":\\");
    }

    /**
     * Engine file status (0 waiting, 1 downloading, 2 finished, 3 failed, 4 stopped) as a model
     * status.
     */
    static int toModelStatus(int engineStatus) {
        switch (engineStatus) {
            case 1:
                return DownloadModel.STATUS_DOWNLOADING;
            case 2:
                return DownloadModel.STATUS_COMPLETE;
            case 3:
                return DownloadModel.STATUS_FAILED;
            case 4:
                return DownloadModel.STATUS_PAUSE;
            default:
                return DownloadModel.STATUS_WAIT;
        }
    }

    /**
     * Starts url in the folder of savePath (the engine's root folder when none is given) and
     * returns its model, which the caller stores. A url the engine refuses gives STATUS_FAILED.
     */
    public DownloadModel addDownload(String url, String fname, String savePath, List<Integer> is, boolean play,
                                     int prior, HashMap<String, String> headers, boolean aria2) {
        IDownloadEngine engine = DownloadEngine.getEngine();
        DownloadModel model = new DownloadModel();
        model.setUrl(url);
        // A copy, so indexes added below for a whole torrent never reach the caller's list; null
        // starts as an empty list.
        model.setIs(is == null ? new ArrayList<>() : new ArrayList<>(is));
        // savePath names the file, so its parent is the folder: /d/movie.mp4 gives /d.
        String folder = StringUtils.isEmpty(savePath) ? engine.rootPath() : new File(savePath).getParent();
        if (StringUtils.isEmpty(fname)) {
            fname = engine.getFileName(url);
        }
        // A link no name can be read from keeps the link as its name.
        model.setFname(StringUtils.isEmpty(fname) ? url : fname);
        model.setSavePath(new File(folder, model.getFname()).getPath());
        try {
            boolean torrent = isTorrent(url);
            if (torrent) {
                TorrentInfo torrentInfo = engine.getInfoFromTorrentFile(url);
                // A null choice means every file of the torrent; an empty list from the caller
                // stays empty and ends the call below.
                if (is == null) {
                    for (TorrentFileInfo info : torrentInfo.mSubFileInfo) {
                        model.getIs().add(info.mFileIndex);
                    }
                }
                model.setIsDir(engine.torrentIsDir(url) ? 1 : 0);
                if (model.getIsDir() == 1) {
                    // The row's name may be cut short; the files lie in the torrent's base folder.
                    model.setSavePath(new File(folder, torrentInfo.mMultiFileBaseFolder).getPath());
                }
                // Nothing is chosen: the model returns with no task id set and nothing tracked.
                if (model.getIs().isEmpty()) {
                    return model;
                }
            }
            // A url that is already tracked is not started twice; the running task's id is
            // returned.
            Task running = tasks.get(url);
            if (running != null) {
                // List.equals depends on order, so [0, 1] against [1, 0] also counts as a change
                // and is sent to the engine.
                if (torrent && !running.indexs.equals(model.getIs())) {
                    engine.updateTorrentTaskIndex(running.taskId, running.indexs, model.getIs());
                    running.indexs = new ArrayList<>(model.getIs());
                }
                model.setTaskId(running.taskId);
                return model;
            }
            long taskId;
            if (torrent) {
                taskId = engine.addTorrentTask(url, folder, model.getIs());
            } else if (aria2) {
                taskId = engine.addAria2Task(url, folder, model.getFname(), headers, 0);
            } else {
                taskId = engine.addThunderTask(url, folder, model.getFname(), headers);
            }
            // Zero or less means refused. The throw reaches the catch below, which marks the model
            // failed, and the url stays untracked.
            if (taskId <= 0) {
                throw new Exception("engine refused " + url + ": " + taskId);
            }
            tasks.put(url, new Task(taskId, model.getIs()));
            model.setTaskId(taskId);
        } catch (Error | Exception e) {
            e.printStackTrace();
            model.setStatus(DownloadModel.STATUS_FAILED);
        }
        return model;
    }

    /**
     * One sub model per chosen file of a torrent task, with its name, size, path and status.
     */
    public List<DownloadModel> buildSubTorrentTaskInfo(DownloadModel model) {
        List<DownloadModel> subModels = new ArrayList<>();
        if (model.getIs() == null || model.getIs().isEmpty()) {
            return subModels;
        }
        IDownloadEngine engine = DownloadEngine.getEngine();
        // Read once for all indexes; an index with no matching file keeps the fields copied from
        // the earlier sub model.
        List<TorrentFileInfo> files = engine.parseTorrentInfoAndGetVideoFile(model.getUrl());
        // The model's path lies directly in the download folder, whether it names the file or the
        // torrent's base folder. Each file is rebuilt as folder/parent/mSubPath, e.g. /d + pack +
        // b.mp3 gives /d/pack/b.mp3.
        File folder = new File(model.getSavePath()).getParentFile();
        Task task = tasks.get(model.getUrl());
        for (int index : model.getIs()) {
            DownloadModel sub = new DownloadModel();
            // Copying the earlier sub model carries its fields over, so a hand pause and the last
            // known status survive between calls.
            DownloadModel old = model.getBTSubTask(index);
            if (old != null) {
                sub.copy(old);
            }
            sub.setUrl(model.getUrl() + "#@" + index);
            sub.setSubTask(true);
            for (TorrentFileInfo file : files) {
                if (file.mFileIndex == index) {
                    sub.setFname(file.mFileName);
                    sub.setFileSize(file.mFileSize);
                    sub.setSavePath(new File(StringUtils.isEmpty(file.parent) ? folder : new File(folder, file.parent),
                            file.mSubPath).getPath());
                }
            }
            // A file the user paused stays paused, and one the engine no longer runs keeps its
            // last status; the unfinished files of a paused task show it paused.
            if (sub.getStatus() != DownloadModel.STATUS_SUB_HAND_PAUSE && task != null && task.indexs.contains(index)) {
                // Per-file progress is read only for indexes that the tracked task still
                // downloads.
                BtSubTaskDetail detail = engine.getBtSubTaskInfo(task.taskId, index);
                sub.setStatus(toModelStatus(detail.mTaskInfo.mTaskStatus));
                sub.setDownSize(detail.mTaskInfo.mDownloadSize);
                sub.setRate(detail.mTaskInfo.mDownloadSpeed);
            } else if (task == null && (model.getStatus() == DownloadModel.STATUS_PAUSE
                    || model.getStatus() == DownloadModel.STATUS_HAND_PAUSE)
                    && sub.getStatus() != DownloadModel.STATUS_SUB_HAND_PAUSE && sub.getStatus() != DownloadModel.STATUS_COMPLETE) {
                sub.setStatus(DownloadModel.STATUS_PAUSE);
            }
            subModels.add(sub);
        }
        return subModels;
    }

    private void changeSubTask(String url, int index, boolean add) {
        Task task = tasks.get(url);
        // There is nothing to do when no task is tracked for url, or when the index is already in
        // (adding) or already out (removing) of its list.
        if (task == null || task.indexs.contains(index) == add) {
            return;
        }
        // A new list, so task.indexs still holds the old choice that is passed to the engine
        // below.
        List<Integer> indexs = new ArrayList<>(task.indexs);
        if (add) {
            indexs.add(index);
        } else {
            indexs.remove(Integer.valueOf(index));
        }
        if (!indexs.isEmpty()) {
            DownloadEngine.getEngine().updateTorrentTaskIndex(task.taskId, task.indexs, indexs);
            task.indexs = indexs;
        } else {
            // With no file left the task stops, and its row shows it paused.
            pauseDownload(url, false);
            eventChangeListener.onStatusChange(url, DownloadModel.STATUS_HAND_PAUSE);
        }
    }

    public void pauseSubTask(String url, int index) {
        changeSubTask(url, index, false);
    }

    public void resumeSubTask(String url, int index, boolean play) {
        changeSubTask(url, index, true);
    }

    public void deleteSubTask(String url, int index) {
        changeSubTask(url, index, false);
    }

    public void pauseDownload(String url, boolean isAuto) {
        // The remove comes before the stop, so events the engine posts for this url from now on
        // are dropped; an untracked url changes nothing.
        Task task = tasks.remove(url);
        if (task != null) {
            DownloadEngine.getEngine().stopTask(task.taskId);
        }
    }

    /**
     * Stops the task and deletes its file or folder with aria2's control file.
     */
    public void deleteDownload(String url, String savePath) {
        // Stopped first so the engine is no longer writing to the path being deleted.
        pauseDownload(url, false);
        IDownloadEngine engine = DownloadEngine.getEngine();
        // Checked before deleting, since afterwards the path no longer exists to test.
        boolean dir = new File(savePath).isDirectory();
        engine.delete(savePath);
        if (dir) {
            engine.delete(savePath + ".aria2");
        }
    }
}
