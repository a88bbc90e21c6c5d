/*
 * Holds one download task, either a top-level task or one file inside a torrent task, and is
 * stored as an ObjectBox entity. Plain fields are written as columns, while the index list, the
 * child-task list and the header map pass through the nested converters as JSON strings. Fields
 * marked transient live only in memory. Child tasks are kept inside their parent's subBtTasks
 * string rather than as separate records, and DownloadModelConvert flags each one as a sub-task
 * when it is read back, which getStatus relies on. Status codes are the int constants below,
 * turned into display labels by getStatusInfo.
 */
package com.valtarel.desktop.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import io.objectbox.annotation.Convert;
import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.annotation.Transient;
import io.objectbox.converter.PropertyConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

@Entity
public class DownloadModel {

    /**
     * Stored as a plain int in the status column; the codes are not consecutive, and getStatusInfo
     * labels only some of them.
     */
    public final static int STATUS_WAIT = 0;
    public final static int STATUS_DOWNLOADING = 1;
    public final static int STATUS_PAUSE = 2;
    public final static int STATUS_COMPLETE = 3;
    /**
     * torrent下载完成，并且正在转种子文件
     */
    public final static int STATUS_TRANSFERRING = 4;

    /**
     * 其他错误状态
     */
    public final static int STATUS_FAILED = -1;

    /**
     * 用户手动暂停状态
     */
    public final static int STATUS_HAND_PAUSE = 5;

    /**
     * 种子子链接暂停状态
     */
    public final static int STATUS_SUB_HAND_PAUSE = 6;
    /**
     * 自动解析中
     */
    public final static int STATUS_QUERING = 66;

    /**
     * 文件索引改变
     */
    public final static int STATUS_BT_TASK_CHANGE = 1000;


    /**
     * Stays 0 until the first put, which writes the store-assigned id back through setId.
     */
    @Id
    private long id;

    private String url;

    /**
     * Transient fields like this one are never written by DownloadModelCursor.put, so they come
     * back as defaults after loading.
     */
    @Transient
    private long taskId;

    /**
     * 文件的所有大小，不是已下载的
     */
    private long fileSize;

    /**
     * 已下载文件的大小，不是文件大小
     */
    private long downSize;

    private String fname;

    private String savePath;

    private int status;

    /**
     * 更新时间戳
     */
    private long updateTime;

    @Transient
    private long time;

    /**
     * 下载速率
     */
    private long rate;

    private String remainingTime;

    /**
     * 1 代表链接是文件夹，不需要进行下载
     */
    private int isDir;

    /**
     * 种子文件和文件夹索引  [0,1,2,4,5]
     */
    private String indexs;

    /**
     * 种子文件下载列表索引
     */
    @Convert(converter = IndexConvert.class, dbType = String.class)
    private List<Integer> is;


    private String subTaskInfo;

    /**
     * 是子任务
     */
    @Transient
    private boolean isSubTask;

    /**
     * 种子文件下载，每个文件都是一个DownloadModel
     */
    @Convert(converter = DownloadModelConvert.class, dbType = String.class)
    private List<DownloadModel> subBtTasks;

    /**
     * 优先级
     */
    private int prior = -1;

    @Transient
    private boolean selected;

    /**
     * 该任务由aria2组件进行下载
     */
    private boolean aria2;

    /**
     * Not stored, unlike the aria2 flag, so it is null on any model loaded from the store.
     */
    @Transient
    private String aria2Gid;

    /**
     * 下载请求头
     */
    @Convert(converter = HeadersConvert.class, dbType = String.class)
    private HashMap<String, String> headers;

    /**
     * 下载分组
     */
    private String group;

    /**
     * startTime and totalDownRate are memory-only as well.
     */
    @Transient
    private long startTime;
    /***
     * 下载总速度
     */
    @Transient
    private long totalDownRate;

    /**
     * Reads through getStatus, so a sub-task's adjustment applies first. Codes 2 and 5 share the
     * paused label, and any code without a case, such as 0, 4, 6, 66 or 1000, keeps the default
     * waiting label.
     */
    public String getStatusInfo() {
        String status = "等待中";
        switch (getStatus()) {
            case STATUS_FAILED:
                status = "失败";
                break;
            case STATUS_COMPLETE:
                status = "完成";
                break;
            case STATUS_PAUSE:
            case STATUS_HAND_PAUSE:
                status = "已暂停";
                break;
            case STATUS_DOWNLOADING:
                status = "下载中";
                break;
        }
        return status;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getDownSize() {
        return downSize;
    }

    public void setDownSize(long downSize) {
        this.downSize = downSize;
    }

    public String getFname() {
        // Never returns null; DownloadModelCursor.put reads this getter, so a missing name is
        // stored as an empty string.
        return fname == null ? "" : fname;
    }

    public void setFname(String fname) {
        this.fname = fname;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public int getStatus() {
        // Applies only to a sub-task marked complete that has its own children. If any child is
        // not complete, the field itself is overwritten with STATUS_WAIT, so the change is also
        // written on the next put. Example: status 3 with children at 3 and 1 returns 0. Every
        // other case returns the field unchanged.
        if (isSubTask && status == STATUS_COMPLETE && subBtTasks != null && subBtTasks.size() > 0) {
            for (DownloadModel dm : subBtTasks) {
                if (dm.status != STATUS_COMPLETE) {
                    status = STATUS_WAIT;
                }
            }
        }
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getRate() {
        return rate;
    }

    public void setRate(long rate) {
        this.rate = rate;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public String getIndexs() {
        return indexs;
    }

    public void setIndexs(String indexs) {
        this.indexs = indexs;
    }

    public List<Integer> getIs() {
        return is;
    }

    public void setIs(List<Integer> is) {
        this.is = is;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getIsDir() {
        return isDir;
    }

    public void setIsDir(int isDir) {
        this.isDir = isDir;
    }


    public String getSubTaskInfo() {
        return subTaskInfo;
    }

    public void setSubTaskInfo(String subTaskInfo) {
        this.subTaskInfo = subTaskInfo;
    }

    public boolean isSubTask() {
        return isSubTask;
    }

    /**
     * DownloadModelConvert sets this to true on each child it parses, which enables the check in
     * getStatus.
     */
    public void setSubTask(boolean subTask) {
        isSubTask = subTask;
    }

    public int getPrior() {
        return prior;
    }

    public void setPrior(int prior) {
        this.prior = prior;
    }

    public String getRemainingTime() {
        return remainingTime;
    }

    public void setRemainingTime(String remainingTime) {
        this.remainingTime = remainingTime;
    }

    public boolean isAria2() {
        return aria2;
    }

    public void setAria2(boolean aria2) {
        this.aria2 = aria2;
    }

    public String getAria2Gid() {
        return aria2Gid;
    }

    public void setAria2Gid(String aria2Gid) {
        this.aria2Gid = aria2Gid;
    }


    /**
     * Linear search that returns the first child whose url equals the argument exactly. The
     * argument must be non-null, and the method returns null when there are no children or no
     * match.
     */
    public DownloadModel getBTSubTask(String url) {
        if (subBtTasks != null && subBtTasks.size() > 0) {
            for (DownloadModel dm : subBtTasks) {
                if (url.equals(dm.url)) {
                    return dm;
                }
            }
        }
        return null;
    }

    public DownloadModel getBTSubTask(int index) {
        // Child urls are the parent url followed by "#@" and the file index, e.g. parent "u" with
        // index 2 gives "u#@2". A null parent url yields "null#@2".
        String url = this.url + "#@" + index;
        if (subBtTasks != null && subBtTasks.size() > 0) {
            for (DownloadModel dm : subBtTasks) {
                if (url.equals(dm.url)) {
                    return dm;
                }
            }
        }
        return null;
    }

    public List<DownloadModel> getSubBtTasks() {
        return subBtTasks;
    }

    public void setSubBtTasks(List<DownloadModel> subBtTasks) {
        this.subBtTasks = subBtTasks;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    /**
     * Stores the index list as a JSON array string, e.g. the list 0, 2, 5 becomes "[0,2,5]".
     */
    public static class IndexConvert implements PropertyConverter<List<Integer>, String> {


        @Override
        public List<Integer> convertToEntityProperty(String databaseValue) {
            // A null or empty column reads back as a new empty list, never null, so callers can
            // iterate without a check.
            if (StringUtils.isEmpty(databaseValue)) {
                return new ArrayList<>();
            }
            return JSON.parseArray(databaseValue, Integer.class);
        }

        @Override
        public String convertToDatabaseValue(List<Integer> entityProperty) {
            // A null list is stored as an empty string, which the read path turns into an empty
            // list, so null does not survive a round trip.
            if (entityProperty == null) {
                return "";
            }
            return JSON.toJSONString(entityProperty);
        }
    }

    /**
     * Serializes the whole child-task list into one JSON string column, so children are saved and
     * loaded only together with their parent.
     */
    public static class DownloadModelConvert implements PropertyConverter<List<DownloadModel>, String> {


        @Override
        public List<DownloadModel> convertToEntityProperty(String databaseValue) {
            if (StringUtils.isEmpty(databaseValue)) {
                return new ArrayList<>();
            }
            List<DownloadModel> downloadModels = JSON.parseArray(databaseValue, DownloadModel.class);
            if (databaseValue != null) {
                // The sub-task flag is transient, so it has to be set again here on every load.
                for (DownloadModel dw : downloadModels) {
                    dw.setSubTask(true);
                }
            }
            return downloadModels;
        }

        @Override
        public String convertToDatabaseValue(List<DownloadModel> entityProperty) {
            if (entityProperty == null) {
                return "";
            }
            return JSON.toJSONString(entityProperty);
        }
    }

    public HashMap<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(HashMap<String, String> headers) {
        this.headers = headers;
    }


    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getTotalDownRate() {
        return totalDownRate;
    }

    public void setTotalDownRate(long totalDownRate) {
        this.totalDownRate = totalDownRate;
    }

    /**
     * Unlike the two list converters, this one keeps null as null in both directions instead of
     * turning it into an empty string or an empty collection.
     */
    public static class HeadersConvert implements PropertyConverter<HashMap<String, String>, String> {

        @Override
        public HashMap<String, String> convertToEntityProperty(String databaseValue) {
            if (databaseValue == null) {
                return null;
            }
            // The anonymous TypeReference subclass carries the String-to-String generic types, so
            // the JSON object is parsed into a HashMap with those key and value types.
            return JSON.parseObject(databaseValue, new TypeReference<HashMap<String, String>>() {
            });
        }

        @Override
        public String convertToDatabaseValue(HashMap<String, String> entityProperty) {
            return (entityProperty == null) ? null : JSON.toJSONString(entityProperty);
        }
    }


    @Override
    public boolean equals(Object obj) {
        if (null == obj) {
            return false;
        }

        if (obj instanceof DownloadModel) {
            // Two models are equal when their urls match, and no other field, including id, takes
            // part. The other object's url must be non-null.
            return ((DownloadModel) obj).url.equals(this.url);
        }

        return false;
    }

    /**
     * Copies only progress and display fields from another model, leaving id, url, savePath,
     * children, headers and the aria2 fields as they are. Status is read from the raw field, so
     * the sub-task adjustment in getStatus is skipped.
     */
    public void copy(DownloadModel model) {
        this.downSize = model.downSize;
        this.fileSize = model.fileSize;
        this.taskId = model.taskId;
        this.fname = model.fname;
        this.rate = model.rate;
        this.remainingTime = model.remainingTime;
        this.status = model.status;
    }
}
