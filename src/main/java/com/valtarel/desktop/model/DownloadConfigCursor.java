/*
 * Writes DownloadConfig objects into the store. The nested Factory builds one cursor per
 * transaction, and getId reads the id through DownloadConfig_'s getter. put packs both string
 * fields into a single native call and copies the returned id back onto the object, so a later put
 * of the same object updates its record.
 */
package com.valtarel.desktop.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

public final class DownloadConfigCursor extends Cursor<DownloadConfig> {

    @Internal
    static final class Factory implements CursorFactory<DownloadConfig> {

        @Override
        public Cursor<DownloadConfig> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new DownloadConfigCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }

    private static final DownloadConfig_.DownloadConfigIdGetter ID_GETTER = DownloadConfig_.__ID_GETTER;


    /**
     * These property ids are read from DownloadConfig_ and must match the ids declared there.
     */
    private static final int __ID_savePath = DownloadConfig_.savePath.id;
    private static final int __ID_guid = DownloadConfig_.guid.id;

    public DownloadConfigCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, DownloadConfig_.__INSTANCE, boxStore);
    }

    /**
     * @see IdGetter#getId
     */
    @Override
    public final long getId(DownloadConfig entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public final long put(DownloadConfig entity) {

        // A slot id of 0 makes the store skip that value, so a null savePath or guid is simply not
        // written.
        int __id1 = entity.savePath != null ? __ID_savePath : 0;
        int __id2 = entity.guid != null ? __ID_guid : 0;

        // Flag 3 combines the first and complete put flags, so this one call opens and finishes
        // the write; an entity id of 0 asks the store for a new id.
        long __assignedId = collect313311(
                cursor, entity.id,
                3,
                __id1, entity.savePath,
                __id2, entity.guid,
                0, null,0, null,
                0, 0,
                0, 0,
                0, 0,
                0, 0,
                0, 0,
                0, 0,
                0, 0,
                0, 0);
        entity.id = __assignedId;
        return __assignedId;
    }
}
