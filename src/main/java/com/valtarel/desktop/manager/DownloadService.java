/*
 * Keeps the stored download list in step with the download engine. A single instance is built on
 * the first getInstance call. It loads or creates the stored config and client id, wires the
 * engine's parameter provider and registers itself as the manager's event listener. It then
 * rebuilds each stored task's index and sub-task lists from their JSON fields and re-queues
 * unfinished tasks. Start, stop and delete calls update the stored DownloadModel rows and forward
 * to DownloadManager, and the engine's status, progress and sub-task callbacks write back into
 * those rows under a shared lock. Most changes end with a DownloadEventChange post on RxBus so
 * views can redraw. Torrent sub-tasks are addressed by the parent's local path followed by "#@"
 * and the file index.
 */
package com.valtarel.desktop.manager;

import com.alibaba.fastjson.JSON;
import com.flash.download.engine.DownloadEngine;
import com.valtarel.desktop.BTSelectDialog;
import com.valtarel.desktop.ToastUtil;
import com.valtarel.desktop.model.DownloadConfig;
import com.valtarel.desktop.model.DownloadModel;
import com.valtarel.desktop.model.DownloadModel_;
import com.valtarel.desktop.utils.RxBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javafx.application.Platform;

import org.apache.commons.lang.StringUtils;

public class DownloadService implements DownloadManager.OnEventChangeListener {
	/* 状态 */
	String guid = null;
	public static final int VCODE = 100;

	private DownloadService() {
		
		/* 初始化用户设置 */
		System.err.println("init DownloadService");
		
			// Only the first stored config row is used; a fresh one is created when none exists.
			DownloadConfig config = BoxStoreManager.getBoxStore()
					.boxFor(DownloadConfig.class).query().build().findFirst();
			if (config == null) {
				config = new DownloadConfig();
			}
			// A missing id is generated once and saved with the config, so later runs reuse the
			// same id.
			if (StringUtils.isEmpty(config.guid)) {
				config.guid = "W" + com.valtarel.desktop.utils.StringUtils.getRandomString(11).toUpperCase() + "889X";
			}
			guid = config.guid;
			BoxStoreManager.getBoxStore().boxFor(DownloadConfig.class)
					.put(config);
			
			/* 初始化引擎 */
			DownloadEngine.instance().init(ValtaRelEngineImpl.instance());
			// The provider reads guid through the outer instance on each call, so the engine sees
			// the value set above; the token is the fixed text WIN## followed by VCODE, giving
			// WIN##100.
			ValtaRelEngineImpl.instance().setParameterProvider(new ValtaRelEngineImpl.ParameterProvider() {
				@Override
				public String token() {
					return ("WIN##" + VCODE);
				}
				
				@Override
				public String guid() {
					return DownloadService.this.guid;
				}
			});
			ValtaRelEngineImpl.instance().init("" , 1);
		
		/* 初始化状态 */
		onCreate();
		
		System.err.println("end DownloadService");
	}
	
	/**
	 * Volatile so the double-checked locking in getInstance hands other threads a fully built
	 * instance.
	 */
	private static volatile DownloadService instance = null;
	
	/**
	 * Builds the service on first call; the constructor does store reads and engine setup and
	 * resumes unfinished tasks, so the first call can take a while.
	 */
	public static DownloadService getInstance() {
		if (null == instance) {
			synchronized (DownloadService.class) {
				if (null == instance) {
					instance = new DownloadService();
				}
			}
		}
		return instance;
	}

	/**
	 * Guards the read-modify-write of DownloadModel rows done by the engine callbacks and by
	 * deletions. Java monitors are reentrant, so the nested deletes called while holding it do not
	 * block.
	 */
	private final Object lock = new Object();

	/**
	 * Stays false until onCreate has run init; engine callbacks arriving before that are dropped.
	 */
	boolean isInit = false;
	
	private static final String TAG = "MyService";

	/**
	 * The listener is registered before init, so callbacks from resumed tasks reach this instance,
	 * but they are ignored until isInit is set.
	 */
	public void onCreate() {
		System.out.println("downloadService-> onCreate");
		
        //注册回调
        DownloadManager.getInstance().setEventChangeListener(this);
		
		init();
		
		isInit = true;
	}
	
	public boolean isDownloading() {
		return DownloadManager.getInstance().isDownloading();
	}
	
	/**
	 * For each stored row, fills the in-memory index list and sub-task list from their JSON text
	 * fields when those lists are empty, flags parsed entries as sub-tasks and saves the row, then
	 * resumes unfinished tasks. E.g. indexs "[0,2]" gives getIs() = [0, 2].
	 */
	private void init() {
		List<DownloadModel> downloadingModels = BoxStoreManager.getBoxStore()
				.boxFor(DownloadModel.class).query()
				.build().find();
		
		for (DownloadModel model : downloadingModels) {
			if (model.getIs().isEmpty() && !StringUtils.isEmpty(model.getIndexs())) {
				model.getIs().addAll(JSON.parseArray(model.getIndexs(), Integer.class));
			}
			if (model.getSubBtTasks().isEmpty() && !StringUtils.isEmpty(model.getSubTaskInfo())) {
				model.getSubBtTasks().addAll(JSON.parseArray(model.getSubTaskInfo(), DownloadModel.class));
				for (DownloadModel dm : model.getSubBtTasks()) {
					dm.setSubTask(true);
				}
			}
					
			BoxStoreManager.getBoxStore()
					.boxFor(DownloadModel.class).put(model);
		}
		resumeAllDownload();		
	}

	/**
	 * Pauses waiting, running and paused tasks with isAuto true, which stores STATUS_PAUSE;
	 * resumeAllDownload picks those up again on the next start.
	 */
	private void pauseAllDownload() {
		List<DownloadModel> downloadingModels = BoxStoreManager.getBoxStore()
				.boxFor(DownloadModel.class).query()
				.notEqual(DownloadModel_.status, DownloadModel.STATUS_COMPLETE)
				.build().find();
		for (DownloadModel downloadModel : downloadingModels) {
			int status = downloadModel.getStatus();
			if (status != DownloadModel.STATUS_WAIT && status != DownloadModel.STATUS_DOWNLOADING
					&& status != DownloadModel.STATUS_PAUSE) {
				continue;
			}

			stopDownload(downloadModel.getUrl() ,true);
		}
	}
	
	/**
	 * 停止所有任务，并且设定为未启动
	 */
	public void stopAllDownload() {
		// Stops with isAuto false, so tasks end as STATUS_HAND_PAUSE, which resumeAllDownload does
		// not restart.
		List<DownloadModel> downloadingModels = BoxStoreManager.getBoxStore()
				.boxFor(DownloadModel.class).query()
				.notEqual(DownloadModel_.status, DownloadModel.STATUS_COMPLETE)
				.build().find();
		for (DownloadModel downloadModel : downloadingModels) {
			int status = downloadModel.getStatus();
			if (status != DownloadModel.STATUS_WAIT && status != DownloadModel.STATUS_DOWNLOADING
					&& status != DownloadModel.STATUS_PAUSE) {
				continue;
			}

			stopDownload(downloadModel.getUrl());
		}
	}

	/**
	 * Re-queues tasks whose status is wait, downloading, paused or querying; hand-paused and
	 * complete ones are left alone. Each is set to WAIT and saved before being handed to the
	 * manager with play false and prior -1.
	 */
	private void resumeAllDownload() {
		List<DownloadModel> downloadingModels = BoxStoreManager.getBoxStore()
				.boxFor(DownloadModel.class).query()
				.notEqual(DownloadModel_.status, DownloadModel.STATUS_COMPLETE)
				.build().find();
		for (DownloadModel downloadModel : downloadingModels) {
			int status = downloadModel.getStatus();
			if (status != DownloadModel.STATUS_WAIT && status != DownloadModel.STATUS_DOWNLOADING
					&& status != DownloadModel.STATUS_PAUSE && status != DownloadModel.STATUS_QUERING) {
				continue;
			}
			downloadModel.setStatus(DownloadModel.STATUS_WAIT);			
			String path = downloadModel.getSavePath();
			downloadModel.setSavePath(path);
			BoxStoreManager.getBoxStore().boxFor(DownloadModel.class).put(downloadModel);
			
			//是种子，剔除已完成或已暂停的子任务
			List<Integer> indexs = downloadModel.getIs();
			List<Integer> is = null;			
			
			// For torrents, passes the selected indexes minus files already complete or
			// hand-paused. E.g. [0,1,2] with 1 complete gives [0,2]. With no selection, null is
			// passed.
			if (indexs != null && indexs.size() > 0) {
				is = new ArrayList<>(indexs);
				List<Integer> deletes = new ArrayList<>();
				for (int index : is) {
					DownloadModel dm = downloadModel.getBTSubTask(downloadModel.getUrl() + "#@" + index);
					if (dm != null && (dm.getStatus() == DownloadModel.STATUS_COMPLETE
							|| dm.getStatus() == DownloadModel.STATUS_SUB_HAND_PAUSE)) {
						deletes.add(index);
					}
				}
				is.removeAll(deletes);
			}
			
			DownloadManager.getInstance().addDownload(
					downloadModel.getUrl(), downloadModel.getFname(),
					downloadModel.getSavePath()
					, is, false, -1, downloadModel.getHeaders(), downloadModel.isAria2());
		}
	}
	
	public void stopPlay(String downloadUrl) {
		stopDownload(downloadUrl);
	}
	
	public DownloadModel startDownload(String url) {
		return startDownload(url, null, null);
	}
	
	public DownloadModel startDownload(String url, HashMap<String, String> headers) {
		return startDownload(url, null, headers);
	}
	
	public DownloadModel startDownload(String url, String fileName, HashMap<String, String> headers) {
		return startDownload(url, fileName, null, headers);
	}
	
	/**
	 * Every other overload reaches here. A sub-task url restarts the parent and resumes just that
	 * file. Otherwise an existing row supplies stored indexes, headers, name, save path and aria2
	 * flag, and a new url gets a fresh row with the given prior, aria2, headers and group. Returns
	 * the stored or newly built model; the sub-task branch returns null when no parent row exists.
	 */
	public DownloadModel startDownload(String url, String fileName, List<Integer> indexs,
			boolean play, int prior, HashMap<String, String> headers, boolean aria2, String group) {
		//如果有#@说明是启动子任务，需要做数据上的改变
		if ((url.startsWith("/") || url.contains(":\\")) && url.contains("#@")) {
			// E.g. "/data/a.torrent#@3" splits to parent url "/data/a.torrent" and index 3.
			String[] strs = url.split("#@");
			url = strs[0];
			int index = Integer.parseInt(strs[1]);
			DownloadModel downloadModel = BoxStoreManager.getBoxStore()
					.boxFor(DownloadModel.class).query()
					.equal(DownloadModel_.url, url).build().findFirst();
			if (downloadModel != null) {
				DownloadModel dm = downloadModel.getBTSubTask(index);
				if (dm != null) {
					dm.setStatus(DownloadModel.STATUS_WAIT);
				}

				BoxStoreManager.getBoxStore().boxFor(DownloadModel.class)
						.put(downloadModel);
				
				// Starts the parent through the normal path first, then asks the manager to resume
				// the single file.
				startDownload(url);
				DownloadManager.getInstance().resumeSubTask(url, index, play);
			}
			return downloadModel;
		}

		List<Integer> oldIndexs = null;
		DownloadModel downloadModel = BoxStoreManager.getBoxStore()
				.boxFor(DownloadModel.class).query()
				.equal(DownloadModel_.url, url).build().findFirst();
		if (downloadModel != null) {
			// A null selection keeps the stored one; a changed selection resets the task to WAIT,
			// and the sub-task list is rebuilt before saving.
			if (indexs == null) {
				oldIndexs = downloadModel.getIs();
				indexs = oldIndexs;
			}
			
			if (oldIndexs == null && downloadModel.getIs() != null) {
				oldIndexs = downloadModel.getIs();
			}
			
			if (indexs != null && indexs.size() > 0) {
				if (!indexs.equals(oldIndexs)) {
					downloadModel.setStatus(DownloadModel.STATUS_WAIT);
				}
				downloadModel.setIs(indexs);
				downloadModel.setSubBtTasks(DownloadManager
						.getInstance().buildSubTorrentTaskInfo(downloadModel));
				//修改任务列表内容
				BoxStoreManager.getBoxStore().boxFor(DownloadModel.class)
						.put(downloadModel);
			}

			if (headers == null)
				headers = downloadModel.getHeaders();
		}
		// A completed task is returned as is, without contacting the manager.
		if (downloadModel != null && downloadModel.getStatus() == DownloadModel.STATUS_COMPLETE)
			return downloadModel;
		
		//是种子，判断子任务是否全部完成
		List<Integer> is = null;			
		
		if (indexs != null && indexs.size() > 0) {
			is = new ArrayList<>(indexs);
			if (downloadModel != null) {
				List<Integer> deletes = new ArrayList<>();
				boolean allComplete = true;
				boolean allIsPause = true;
				// Complete and hand-paused files are dropped from the list passed on. allComplete
				// stays true only if every selected file is complete; allIsPause stays true only
				// if every file is complete or hand-paused. E.g. [0,1,2] with 0 complete, 1
				// hand-paused and 2 running passes [2]; if 2 were hand-paused too, the task
				// becomes HAND_PAUSE.
				for (int index : is) {
					DownloadModel dm = downloadModel.getBTSubTask(downloadModel.getUrl() + "#@" + index);
					if (dm != null && dm.getStatus() == DownloadModel.STATUS_COMPLETE) {
						deletes.add(index);
						continue;
					} else {
						allComplete = false;
					}
					
					if (dm != null && dm.getStatus() == DownloadModel.STATUS_SUB_HAND_PAUSE) {
						deletes.add(index);
						continue;
					} else {
						allIsPause = false;
					}
				}
				is.removeAll(deletes);
				if (allComplete) {
					downloadModel.setStatus(DownloadModel.STATUS_COMPLETE);
					//修改任务列表内容
					BoxStoreManager.getBoxStore().boxFor(DownloadModel.class)
							.put(downloadModel);
					RxBus.getDefault().post(new DownloadEventChange());
					return downloadModel;
				}
				if (allIsPause || is.isEmpty()) {
					downloadModel.setStatus(DownloadModel.STATUS_HAND_PAUSE);
					BoxStoreManager.getBoxStore().boxFor(DownloadModel.class)
							.put(downloadModel);
					RxBus.getDefault().post(new DownloadEventChange());
					ToastUtil.toast("种子子任务都暂停了，请前往文件夹内开始任务。");
					return downloadModel;
				}
			}
		}
		
		if (downloadModel != null) {
			String path = downloadModel.getSavePath();
			downloadModel.setSavePath(path);
			BoxStoreManager.getBoxStore().boxFor(DownloadModel.class).put(downloadModel);
		}
		
		// For an existing row, its stored name, save path, headers and aria2 flag win over the
		// arguments; the manager's returned model replaces the local one.
		downloadModel = DownloadManager
				.getInstance().addDownload(url,
						downloadModel != null ? downloadModel.getFname() : fileName,
						downloadModel != null ? downloadModel.getSavePath() : null, is, play, prior,
						downloadModel != null ? downloadModel.getHeaders() :  headers, downloadModel != null ? downloadModel.isAria2() : aria2);
		
        // Only a url not yet stored gets a new row, with update time, sub-task info and the
        // caller's prior, aria2, headers and group.
        if (BoxStoreManager.getBoxStore()
        		.boxFor(DownloadModel.class).query()
        		.equal(DownloadModel_.url, url)
        		.build().findFirst() == null) {
        	downloadModel.setUpdateTime(System.currentTimeMillis());
        	//构建子任务信息
        	downloadModel.setSubBtTasks(DownloadManager
    				.getInstance().buildSubTorrentTaskInfo(downloadModel));
        	downloadModel.setPrior(prior);
        	downloadModel.setAria2(aria2);
        	downloadModel.setFname(downloadModel.getFname());
        	downloadModel.setHeaders(headers);
        	downloadModel.setGroup(group);
			BoxStoreManager.getBoxStore()
					.boxFor(DownloadModel.class).put(downloadModel);
			// The new row shows at once, also for a task that gives no progress yet.
			RxBus.getDefault().post(new DownloadEventChange());
        }
        return downloadModel;
	}
	
	public DownloadModel startDownload(String url, String fileName, List<Integer> indexs,
			boolean play, int prior, HashMap<String, String> headers) {
		return startDownload(url, fileName, indexs, play, prior, headers, false, null);
	}
	
	public DownloadModel startBaiduDownload(String url, String fileName, HashMap<String, String> headers) {
		return startDownload(url,fileName, null, false, -1, headers, true, null);
	}
	
	public DownloadModel startBaiduDownload(String url, String fileName, HashMap<String, String> headers, String group) {
		return startDownload(url,fileName, null, false, -1, headers, true, group);
	}
	
	public DownloadModel startDownload(String url, String fileName, List<Integer> indexs, HashMap<String, String> headers) {
		return startDownload(url, fileName, indexs, false, -1, headers);
	}
	
	public void stopDownload(String url) {
		stopDownload(url, false);
	}
	
	/**
	 * isAuto true stores STATUS_PAUSE, false stores STATUS_HAND_PAUSE. For a sub-task url only
	 * that file is marked SUB_HAND_PAUSE and paused in the manager.
	 */
	public void stopDownload(String url, boolean isAuto) {
		if ((url.startsWith("/") || url.contains(":\\")) && url.contains("#@")) {
			String[] strs = url.split("#@");
			url = strs[0];
			Integer index = Integer.parseInt(strs[1]);
			DownloadModel downloadModel = BoxStoreManager.getBoxStore()
					.boxFor(DownloadModel.class).query()
					.equal(DownloadModel_.url, url).build().findFirst();
			if (downloadModel != null) {
				DownloadModel dm = downloadModel.getBTSubTask(index);
				if (dm != null) {
					dm.setStatus(DownloadModel.STATUS_SUB_HAND_PAUSE);
				}
				BoxStoreManager.getBoxStore().boxFor(DownloadModel.class)
						.put(downloadModel);
				DownloadManager.getInstance().pauseSubTask(strs[0], index);
				//是种子，子任务全部完成或暂停时停止整个任务
				List<Integer> downloadIndexs = new ArrayList<>(downloadModel.getIs());
				List<Integer> deletes = new ArrayList<>();
				// Counts selected files that are neither complete nor hand-paused; when none
				// remain, the whole task is stopped as hand-paused.
				for (int i : downloadIndexs) {
					DownloadModel d = downloadModel.getBTSubTask(i);
					if (d != null && (d.getStatus() == DownloadModel.STATUS_COMPLETE
							|| d.getStatus() == DownloadModel.STATUS_SUB_HAND_PAUSE)) {
						deletes.add(i);
					}
				}
				downloadIndexs.removeAll(deletes);
				if (downloadIndexs.isEmpty()) {
					stopDownload(url);
				}
			}
		} else {
			DownloadManager.getInstance().pauseDownload(url, isAuto);
			DownloadModel downloadModel = BoxStoreManager.getBoxStore()
					.boxFor(DownloadModel.class).query()
					.equal(DownloadModel_.url, url).build().findFirst();
			if (downloadModel != null) {
				downloadModel.setStatus(isAuto? DownloadModel.STATUS_PAUSE : DownloadModel.STATUS_HAND_PAUSE);
				downloadModel.setSubBtTasks(DownloadManager
						.getInstance().buildSubTorrentTaskInfo(downloadModel));
				BoxStoreManager.getBoxStore().boxFor(DownloadModel.class)
						.put(downloadModel);
			}
			// The engine no longer polls the task, so no later event would redraw its row.
			RxBus.getDefault().post(new DownloadEventChange());
		}
	}

	/**
	 * One worker thread, so bulk deletions run one after another, off the caller's thread.
	 */
	private Executor executor = Executors.newSingleThreadExecutor();
	/**
	 * Deletes on the calling thread and runs r afterwards when given.
	 */
	public void deleteDownload(String url, Runnable r) {
		_deleteDownload(url);
		if (r != null) {
			r.run();
		}
	}
	
	/**
	 * r runs on the executor thread after every url in the list has been deleted.
	 */
	public void deleteDownloadAll(List<String> urls, final Runnable r) {
		executor.execute(new Runnable() {			
			@Override
			public void run() {
				for (String url : urls) {
					_deleteDownload(url);
				}
				
				r.run();
			}
		});
		
	}
	
	/**
	 * Drops one file of a torrent task from the stored row and removes its saved file from disk;
	 * when no sub-task is left, the whole task is deleted. Errors are printed and not rethrown.
	 */
	private void deleteSubDownload(String url, Integer index) {
		try {
			DownloadModel downloadModel = BoxStoreManager.getBoxStore()
					.boxFor(DownloadModel.class).query()
					.equal(DownloadModel_.url, url).build().findFirst();
			if (downloadModel != null) {
				List<DownloadModel> subModels = downloadModel.getSubBtTasks();
				DownloadModel subDownload = downloadModel.getBTSubTask(index);
				if (subDownload != null) {	
					subModels.remove(subDownload);
					// index is an Integer, so List.remove(Object) removes the entry equal to it,
					// not the entry at that position.
					downloadModel.getIs().remove(index);
					BoxStoreManager.getBoxStore()
							.boxFor(DownloadModel.class).put(downloadModel);
					
					File file = new File(subDownload.getSavePath());
					if (file.exists()) {
						file.delete();
					}
					
					if (subModels.isEmpty()) {
						_deleteDownload(url);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	private void _deleteDownload(String url) {
		synchronized (lock) {
			if ((url.startsWith("/") || url.contains(":\\")) && url.contains("#@")) {
				String[] strs = url.split("#@");
				// Only a url that splits into exactly two parts is handled; the engine sub-task is
				// deleted before the stored row is changed.
				if (strs.length == 2) {
					String path = strs[0];
					int index = Integer.parseInt(strs[1]);
					DownloadManager.getInstance().deleteSubTask(path, index);
					deleteSubDownload(path, index);
					RxBus.getDefault().post(new DownloadEventChange());
				}
				return;
			}
			
			DownloadModel downloadModel = BoxStoreManager.getBoxStore()
					.boxFor(DownloadModel.class).query()
					.equal(DownloadModel_.url, url).build().findFirst();
			if (downloadModel != null) {
				String savePath = downloadModel.getSavePath();
				// A task that saved a .torrent file is not deleted while a task using that file as
				// its url is unfinished; the user is told and nothing is removed.
				if (savePath.toLowerCase().endsWith(".torrent")) {
					DownloadModel dm = BoxStoreManager.getBoxStore()
							.boxFor(DownloadModel.class).query()
							.equal(DownloadModel_.url, savePath).build().findFirst();
					if (dm != null) {
						if (dm.getStatus() != DownloadModel.STATUS_COMPLETE) {
							ToastUtil.toast("该种子正在下载中，需先删除:" + dm.getFname());
							return;
						}
					}
				}
			
				// The engine deletes the task and its files before the row is removed from the
				// store.
				DownloadManager.getInstance().deleteDownload(url,
						downloadModel.getSavePath());
				BoxStoreManager.getBoxStore()
						.boxFor(DownloadModel.class).remove(downloadModel);
			}

			RxBus.getDefault().post(new DownloadEventChange());
		}
	}

	/**
	 * Writes the engine's status into the row, then rebuilds sub-task info. A task reported
	 * complete while any sub-task is not complete is stored as HAND_PAUSE instead; e.g. files
	 * [complete, sub-hand-paused] yield HAND_PAUSE.
	 */
	@Override
	public void onStatusChange(String url, int status) {
		if (!isInit) {
			return;
		}
		synchronized (lock) {
			DownloadModel downloadModel = BoxStoreManager.getBoxStore()
					.boxFor(DownloadModel.class).query()
					.equal(DownloadModel_.url, url).build().findFirst();
			if (downloadModel != null) {
				System.out.println("set status:" + status);
				downloadModel.setStatus(status);
				// 种子看每个子文件的下载状态
				downloadModel.setSubBtTasks(DownloadManager
						.getInstance().buildSubTorrentTaskInfo(downloadModel));
				// 种子任务结束时，有手动暂停的子任务则整个任务为暂停
				for (DownloadModel dm : downloadModel.getSubBtTasks()) {
					if (status == DownloadModel.STATUS_COMPLETE && dm.getStatus() != DownloadModel.STATUS_COMPLETE) {
						downloadModel.setStatus(DownloadModel.STATUS_HAND_PAUSE);
					}
				}
				BoxStoreManager.getBoxStore()
						.boxFor(DownloadModel.class).put(downloadModel);
				
				// When a magnet task completes, its save path is posted with evnet 1 and the file
				// selection dialog opens through Platform.runLater, since JavaFX UI work must run
				// on its application thread.
				if (status == DownloadModel.STATUS_COMPLETE
						&& DownloadEngine.getEngine().isMagnet(url)) {
					//磁力下载完成，发出种子文件路径并弹出选择框
					DownloadEventChange eventChange = new DownloadEventChange();
					eventChange.evnet = 1;
					eventChange.info = downloadModel.getSavePath();
					RxBus.getDefault().post(eventChange);

					if (DownloadEngine.getEngine().isMagnet(url)) {
						Platform.runLater(() -> BTSelectDialog.show(downloadModel.getSavePath()));
					}
				}
			}

			RxBus.getDefault().post(new DownloadEventChange());
		}
	}

	/**
	 * Stored sizes only grow, so a lower reading never shrinks the shown values. Status is set to
	 * DOWNLOADING on each report.
	 */
	@Override
	public void onProgressChange(String url, String savePath, long fileSize, long downSize, long rate) {
		if (!isInit) {
			return;
		}
		synchronized (lock) {
			DownloadModel downloadModel = BoxStoreManager.getBoxStore()
					.boxFor(DownloadModel.class).query()
					.equal(DownloadModel_.url, url).build().findFirst();
			if (downloadModel != null) {
				downloadModel.setRate(rate);
				// 大小只取较大值
				if (downSize > downloadModel.getDownSize()) {
					downloadModel.setDownSize(downSize);
				}
				if (fileSize > downloadModel.getFileSize()) {
					downloadModel.setFileSize(fileSize);
				}
				downloadModel.setSubBtTasks(DownloadManager
						.getInstance().buildSubTorrentTaskInfo(downloadModel));
				downloadModel.setStatus(DownloadModel.STATUS_DOWNLOADING);
				if (rate > 0) {
					// Uses the reported sizes, not the stored maxima. E.g. fileSize 10,000,000,
					// downSize 4,000,000 and rate 2,000,000 give 6,000,000 × 1000 / 2,000,000 =
					// 3000 for getTimeDes. Skipped when rate is 0, which avoids dividing by zero.
					long time = (fileSize - downSize) * 1000 / rate;
					downloadModel.setRemainingTime(com.valtarel.desktop.utils.StringUtils.getTimeDes(time));
				}
				// An empty save path keeps the stored one.
				if (!StringUtils.isEmpty(savePath)) {
					downloadModel.setSavePath(savePath);
				}
				
				BoxStoreManager.getBoxStore().boxFor(DownloadModel.class)
						.put(downloadModel);
			}
			RxBus.getDefault().post(new DownloadEventChange());
		}
	}
	
	/**
	 * A non-empty id list replaces the stored selection and rebuilds sub-task info; a null or
	 * empty list deletes the whole task.
	 */
	@Override
	public void onBtSubTaskChange(String url, List<Integer> ids) {
		if (!isInit) {
			return;
		}
		synchronized (lock) {			
			DownloadModel downloadModel = BoxStoreManager.getBoxStore()
					.boxFor(DownloadModel.class).query()
					.equal(DownloadModel_.url, url).build().findFirst();
			if (downloadModel != null) {
				//剔除掉不用的子任务
				if (ids != null && ids.size() > 0) {
					downloadModel.setIs(ids);
					downloadModel.setSubBtTasks(DownloadManager
							.getInstance().buildSubTorrentTaskInfo(downloadModel));
					BoxStoreManager.getBoxStore().boxFor(DownloadModel.class).put(downloadModel);
				} else {
					//没有子任务了，删除整个任务
					deleteDownload(url, null);
				}
			}
			RxBus.getDefault().post(new DownloadEventChange());
		}
	}

	/**
	 * Returns the first row with this exact url, or null.
	 */
	public DownloadModel getDownloadModelByUrl(String url) {
		return BoxStoreManager.getBoxStore()
				.boxFor(DownloadModel.class).query()
				.equal(DownloadModel_.url, url).build().findFirst();
	}
}
