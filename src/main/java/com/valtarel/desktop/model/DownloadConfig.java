/*
 * Stores a save path and a guid string under a numeric id, which the store assigns on the first
 * put when it is 0.
 */
package com.valtarel.desktop.model;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

@Entity
public class DownloadConfig {

    @Id
    public long id;


    public String savePath;

    public String guid;

    public DownloadConfig(){}

    public DownloadConfig(long id, String savePath, String guid) {
        this.id = id;
        this.savePath = savePath;
        this.guid = guid;
    }
}
