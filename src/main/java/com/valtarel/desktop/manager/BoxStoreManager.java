/*
 * Opens one shared ObjectBox store on first request and returns that same store to every caller,
 * using double-checked locking.
 */
package com.valtarel.desktop.manager;

import com.valtarel.desktop.model.MyObjectBox;

import io.objectbox.BoxStore;

public class BoxStoreManager {
    /**
     * volatile lets a thread that skips the lock still see a fully built store.
     */
    static volatile BoxStore store   = null;

    public static BoxStore getBoxStore(){
        if (store == null) {
            synchronized (BoxStoreManager.class){
                if (store == null) {
                    store = MyObjectBox.builder().name("objectbox-notes-db").build();
                }
            }
        }
      return   store;
    }
}
