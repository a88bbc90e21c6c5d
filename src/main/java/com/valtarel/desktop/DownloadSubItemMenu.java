/*
 * Context menu whose start, pause and remove entries each act on every model in the list given at
 * construction, calling the download service once per model URL; removal passes a callback that
 * does nothing.
 */
package com.valtarel.desktop;

import com.valtarel.desktop.manager.DownloadService;
import com.valtarel.desktop.model.DownloadModel;

import java.util.List;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;

public class DownloadSubItemMenu extends ContextMenu{
    /**
     * The list is held by reference, so changes made to it before an entry is chosen affect which
     * models are acted on.
     */
    private List<DownloadModel> downloadModels;

    public DownloadSubItemMenu(List<DownloadModel> downloadModels){
        this.downloadModels = downloadModels;
        MenuItem startTask = new MenuItem("开始");
        MenuItem pauseTask = new MenuItem("暂停");
        MenuItem removeTask = new MenuItem("移除");
        getItems().add(startTask);
        getItems().add(pauseTask);
        getItems().add(removeTask);

        startTask.setOnAction((event)->{
            for(DownloadModel m:downloadModels)
                DownloadService.getInstance().startDownload(m.getUrl());
        });

        pauseTask.setOnAction((event)->{
            for(DownloadModel m:downloadModels)
                DownloadService.getInstance().stopDownload(m.getUrl());
        });
        removeTask.setOnAction((event)->{
            for(DownloadModel m:downloadModels)
                DownloadService.getInstance().deleteDownload(m.getUrl(),()->{});
        });

    }

}
