/*
 * Describes the DownloadConfig entity to ObjectBox and returns it through the EntityInfo methods:
 * its name and entity id, its three stored properties, which of them is the id, an id getter and a
 * cursor factory. The static Property fields also serve as handles for building queries.
 * DownloadConfigCursor reads its property ids and its id getter from here, so the numbers in both
 * classes must agree.
 */
package com.valtarel.desktop.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "DownloadConfig". Can be used for QueryBuilder and for referencing DB names.
 */
public final class DownloadConfig_ implements EntityInfo<DownloadConfig> {

    // Leading underscores to avoid clashes with property names
    public static final String __ENTITY_NAME = "DownloadConfig";

    /**
     * Entity id 2 keeps this type apart from DownloadModel, which uses 1.
     */
    public static final int __ENTITY_ID = 2;

    public static final Class<DownloadConfig> __ENTITY_CLASS = DownloadConfig.class;

    public static final String __DB_NAME = "DownloadConfig";

    public static final CursorFactory<DownloadConfig> __CURSOR_FACTORY = new DownloadConfigCursor.Factory();
    @Internal
    static final DownloadConfigIdGetter __ID_GETTER = new DownloadConfigIdGetter();
    /**
     * Static fields initialize top to bottom, and each Property below receives __INSTANCE, so this
     * line must stay above them; moved lower, they would get null.
     */
    public final static DownloadConfig_ __INSTANCE = new DownloadConfig_();

    /**
     * Arguments are the owning entity info, ordinal, property id, Java type, name, an is-id flag
     * and the database name; ordinals 0 to 2 pair with ids 1 to 3 here.
     */
    public final static Property<DownloadConfig> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public final static Property<DownloadConfig> savePath = new Property<>(__INSTANCE, 1, 2, String.class, "savePath");

    public final static Property<DownloadConfig> guid = new Property<>(__INSTANCE, 2, 3, String.class, "guid");

    /**
     * Each property's ordinal equals its position in this array, e.g. guid is ordinal 2 and sits
     * at index 2.
     */
    @SuppressWarnings("unchecked")
    public final static Property<DownloadConfig>[] __ALL_PROPERTIES = new Property[]{
            id,
            savePath,
            guid
    };

    public final static Property<DownloadConfig> __ID_PROPERTY = id;

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Override
    public Class<DownloadConfig> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Property<DownloadConfig>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<DownloadConfig> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<DownloadConfig> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<DownloadConfig> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Internal
    static final class DownloadConfigIdGetter implements IdGetter<DownloadConfig> {
        @Override
        public long getId(DownloadConfig object) {
            // Reads the public id field directly; this is the value DownloadConfigCursor.put
            // passes as the record key.
            return object.id;
        }
    }


}
