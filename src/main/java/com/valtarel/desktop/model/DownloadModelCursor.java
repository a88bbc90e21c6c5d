/*
 * Writes DownloadModel objects into the store through four chained native calls that make up a
 * single put. The first call opens the write, the next two add more values, and the last passes
 * the object's id, closes the write and returns the id the store settled on, which is copied back
 * onto the object. Values are read through the model's getters, and this cursor's own converter
 * instances turn the three converted fields into JSON strings. The Factory creates one cursor per
 * transaction, and getId reads ids through DownloadModel_'s getter.
 */
package com.valtarel.desktop.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

import java.util.HashMap;
import java.util.List;

public final class DownloadModelCursor extends Cursor<DownloadModel> {

    @Internal
    static final class Factory implements CursorFactory<DownloadModel> {

        @Override
        public Cursor<DownloadModel> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new DownloadModelCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }

    private static final DownloadModel_.DownloadModelIdGetter ID_GETTER = DownloadModel_.__ID_GETTER;

    /**
     * The converters are per-cursor instance fields, and put calls them only for non-null values.
     */
    private final DownloadModel.IndexConvert isConverter = new DownloadModel.IndexConvert();

    private final DownloadModel.DownloadModelConvert subBtTasksConverter = new DownloadModel.DownloadModelConvert();

    private final DownloadModel.HeadersConvert headersConverter = new DownloadModel.HeadersConvert();

    /**
     * These ids are read from DownloadModel_ and must equal the ids declared there. Transient
     * fields have no id here and are never written.
     */
    private static final int __ID_url = DownloadModel_.url.id;
    private static final int __ID_fileSize = DownloadModel_.fileSize.id;
    private static final int __ID_downSize = DownloadModel_.downSize.id;
    private static final int __ID_fname = DownloadModel_.fname.id;
    private static final int __ID_savePath = DownloadModel_.savePath.id;
    private static final int __ID_status = DownloadModel_.status.id;
    private static final int __ID_updateTime = DownloadModel_.updateTime.id;
    private static final int __ID_rate = DownloadModel_.rate.id;
    private static final int __ID_remainingTime = DownloadModel_.remainingTime.id;
    private static final int __ID_isDir = DownloadModel_.isDir.id;
    private static final int __ID_indexs = DownloadModel_.indexs.id;
    private static final int __ID_is = DownloadModel_.is.id;
    private static final int __ID_subTaskInfo = DownloadModel_.subTaskInfo.id;
    private static final int __ID_subBtTasks = DownloadModel_.subBtTasks.id;
    private static final int __ID_prior = DownloadModel_.prior.id;
    private static final int __ID_aria2 = DownloadModel_.aria2.id;
    private static final int __ID_headers = DownloadModel_.headers.id;
    private static final int __ID_group = DownloadModel_.group.id;

    public DownloadModelCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, DownloadModel_.__INSTANCE, boxStore);
    }

    /**
     * @see IdGetter#getId
     */
    @Override
    public final long getId(DownloadModel entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public final long put(DownloadModel entity) {
        // Reading through getters matters here: getFname never returns null, so fname is always
        // written, and getStatus can reset a sub-task's status before it is stored.
        String url = entity.getUrl();
        // A slot id of 0 makes the store skip that value, which is how a null string is left
        // unwritten.
        int __id1 = url != null ? __ID_url : 0;
        String fname = entity.getFname();
        int __id4 = fname != null ? __ID_fname : 0;
        String savePath = entity.getSavePath();
        int __id5 = savePath != null ? __ID_savePath : 0;
        String remainingTime = entity.getRemainingTime();
        int __id9 = remainingTime != null ? __ID_remainingTime : 0;

        // PUT_FLAG_FIRST with key 0 starts the put; the real id is supplied only in the final
        // call.
        collect400000(
                cursor, 0,
                PUT_FLAG_FIRST,
                __id1, url,
                __id4, fname,
                __id5, savePath,
                __id9, remainingTime);

        String indexs = entity.getIndexs();
        int __id11 = indexs != null ? __ID_indexs : 0;
        List is = entity.getIs();
        int __id12 = is != null ? __ID_is : 0;
        String subTaskInfo = entity.getSubTaskInfo();
        int __id13 = subTaskInfo != null ? __ID_subTaskInfo : 0;
        List subBtTasks = entity.getSubBtTasks();
        int __id14 = subBtTasks != null ? __ID_subBtTasks : 0;

        // Because the converters run only for non-null fields, a null list writes nothing rather
        // than the converter's empty string.
        collect400000(
                cursor, 0,
                0,
                __id11, indexs,
                __id12, __id12 != 0 ? isConverter.convertToDatabaseValue(is) : null,
                __id13, subTaskInfo,
                __id14, __id14 != 0 ? subBtTasksConverter.convertToDatabaseValue(subBtTasks) : null);

        HashMap headers = entity.getHeaders();
        int __id17 = headers != null ? __ID_headers : 0;
        String group = entity.getGroup();
        int __id18 = group != null ? __ID_group : 0;

        // Fills the long slots with fileSize, downSize and updateTime, and the int slots with
        // status, isDir and prior. These slots always carry real property ids, so zero values are
        // still written.
        collect313311(
                cursor, 0,
                0,
                __id17, __id17 != 0 ? headersConverter.convertToDatabaseValue(headers) : null,
                __id18, group,
                0, null,0, null,
                __ID_fileSize, entity.getFileSize(),
                __ID_downSize, entity.getDownSize(),
                __ID_updateTime, entity.getUpdateTime(),
                __ID_status, entity.getStatus(),
                __ID_isDir, entity.getIsDir(),
                __ID_prior, entity.getPrior(),
                0, 0,
                0, 0);

        // PUT_FLAG_COMPLETE ends the put. An id of 0 asks the store for a new one; any other id
        // replaces that record. aria2 goes into a long slot as 1 for true and 0 for false.
        long __assignedId = collect004000(
                cursor, entity.getId(),
                PUT_FLAG_COMPLETE,
                __ID_rate, entity.getRate(),
                __ID_aria2, entity.isAria2() ? 1 : 0,
                0, 0,
                0, 0);
        // Writing the id back makes a later put of the same object update its record instead of
        // inserting a new one.
        entity.setId(__assignedId);
        return __assignedId;
    }
}
