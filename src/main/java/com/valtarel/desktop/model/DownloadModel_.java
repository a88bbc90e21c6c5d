/*
 * Describes the DownloadModel entity to ObjectBox and returns it through the EntityInfo methods:
 * its name and entity id, the nineteen stored properties in ordinal order with their property ids,
 * the id property, an id getter and a cursor factory. The static Property fields also serve as
 * query handles. DownloadModelCursor reads their ids, so the two classes must agree. Transient
 * fields of DownloadModel have no entry here.
 */
package com.valtarel.desktop.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.HashMap;
import java.util.List;

/**
 * Properties for entity "DownloadModel". Can be used for QueryBuilder and for referencing DB names.
 */
public final class DownloadModel_ implements EntityInfo<DownloadModel> {

    // Leading underscores to avoid clashes with property names
    public static final String __ENTITY_NAME = "DownloadModel";

    /**
     * Entity id 1 keeps this type apart from DownloadConfig, which uses 2 in the same store.
     */
    public static final int __ENTITY_ID = 1;

    public static final Class<DownloadModel> __ENTITY_CLASS = DownloadModel.class;

    public static final String __DB_NAME = "DownloadModel";

    public static final CursorFactory<DownloadModel> __CURSOR_FACTORY = new DownloadModelCursor.Factory();
    @Internal
    static final DownloadModelIdGetter __ID_GETTER = new DownloadModelIdGetter();
    /**
     * Static fields initialize top to bottom, and every Property below receives __INSTANCE, so
     * this line must stay above them; moved lower, they would get null.
     */
    public final static DownloadModel_ __INSTANCE = new DownloadModel_();

    /**
     * Arguments are the owning entity info, ordinal, property id, Java type, name, an is-id flag
     * and the database name; throughout this class each property id is its ordinal plus one.
     */
    public final static Property<DownloadModel> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public final static Property<DownloadModel> url = new Property<>(__INSTANCE, 1, 2, String.class, "url");

    public final static Property<DownloadModel> fileSize = new Property<>(__INSTANCE, 2, 3, long.class, "fileSize");

    public final static Property<DownloadModel> downSize = new Property<>(__INSTANCE, 3, 4, long.class, "downSize");

    public final static Property<DownloadModel> fname = new Property<>(__INSTANCE, 4, 5, String.class, "fname");

    public final static Property<DownloadModel> savePath = new Property<>(__INSTANCE, 5, 6, String.class, "savePath");

    public final static Property<DownloadModel> status = new Property<>(__INSTANCE, 6, 7, int.class, "status");

    public final static Property<DownloadModel> updateTime = new Property<>(__INSTANCE, 7, 8, long.class, "updateTime");

    public final static Property<DownloadModel> rate = new Property<>(__INSTANCE, 8, 9, long.class, "rate");

    public final static Property<DownloadModel> remainingTime = new Property<>(__INSTANCE, 9, 10, String.class, "remainingTime");

    public final static Property<DownloadModel> isDir = new Property<>(__INSTANCE, 10, 11, int.class, "isDir");

    public final static Property<DownloadModel> indexs = new Property<>(__INSTANCE, 11, 12, String.class, "indexs");

    /**
     * For converted properties the stored type is String, and the last two arguments name the
     * converter and the Java type. The column therefore holds the JSON text the converter
     * produces.
     */
    public final static Property<DownloadModel> is = new Property<>(__INSTANCE, 12, 13, String.class, "is", false, "is", DownloadModel.IndexConvert.class, List.class);

    public final static Property<DownloadModel> subTaskInfo = new Property<>(__INSTANCE, 13, 14, String.class, "subTaskInfo");

    public final static Property<DownloadModel> subBtTasks = new Property<>(__INSTANCE, 14, 15, String.class, "subBtTasks", false, "subBtTasks", DownloadModel.DownloadModelConvert.class, List.class);

    public final static Property<DownloadModel> prior = new Property<>(__INSTANCE, 15, 16, int.class, "prior");

    /**
     * Declared boolean here, while DownloadModelCursor writes it as 1 or 0 in a long slot.
     */
    public final static Property<DownloadModel> aria2 = new Property<>(__INSTANCE, 16, 17, boolean.class, "aria2");

    public final static Property<DownloadModel> headers = new Property<>(__INSTANCE, 17, 18, String.class, "headers", false, "headers", DownloadModel.HeadersConvert.class, HashMap.class);

    public final static Property<DownloadModel> group = new Property<>(__INSTANCE, 18, 19, String.class, "group");

    /**
     * Each property's ordinal equals its position in this array, e.g. url is ordinal 1 at index 1
     * and group is ordinal 18 at index 18.
     */
    @SuppressWarnings("unchecked")
    public final static Property<DownloadModel>[] __ALL_PROPERTIES = new Property[]{
            id,
            url,
            fileSize,
            downSize,
            fname,
            savePath,
            status,
            updateTime,
            rate,
            remainingTime,
            isDir,
            indexs,
            is,
            subTaskInfo,
            subBtTasks,
            prior,
            aria2,
            headers,
            group
    };

    public final static Property<DownloadModel> __ID_PROPERTY = id;

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Override
    public Class<DownloadModel> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Property<DownloadModel>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<DownloadModel> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<DownloadModel> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<DownloadModel> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Internal
    static final class DownloadModelIdGetter implements IdGetter<DownloadModel> {
        @Override
        public long getId(DownloadModel object) {
            // Goes through getId() because DownloadModel keeps its id field private.
            return object.getId();
        }
    }


}
