/*
 * Builds a right-click menu for one download, choosing its entries from the model's state at
 * construction; each entry acts on that same model.
 */
package com.valtarel.desktop;

import com.flash.download.engine.DownloadEngine;
import com.valtarel.desktop.model.DownloadModel;

import java.io.File;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

public class DownloadItemMenu extends ContextMenu {

    private DownloadModel downloadModel;

    public DownloadItemMenu(DownloadModel downloadModel){
        this.downloadModel = downloadModel;
        MenuItem open = new MenuItem("打开种子");
        MenuItem showSubTask = new MenuItem("显示子任务");
        MenuItem copyDownLink = new MenuItem("复制下载链接");
        MenuItem showInFinder = new MenuItem("在文件夹中显示");

        // The sub-task entry appears only when getIs is non-null and non-empty.
        if(downloadModel.getIs()!=null && downloadModel.getIs().size() >0)
            getItems().add(showSubTask);
        // Opening the torrent is offered only for a magnet URL whose download is complete, and it
        // passes the save path to the BT dialog.
        if(downloadModel.getUrl().startsWith("magnet") && downloadModel.getStatus() == DownloadModel.STATUS_COMPLETE)
            getItems().add(open);
        // Copy link and show in folder are always added, so the menu is never empty.
        getItems().add(copyDownLink);
        getItems().add(showInFinder);

        showSubTask.setOnAction((event)->{
            SubTaskController.show(downloadModel);
        });

        open.setOnAction((event)->{
            BTSelectDialog.show(downloadModel.getSavePath());
        });
        copyDownLink.setOnAction((event)->{
            Clipboard clipboard = Clipboard.getSystemClipboard();
            ClipboardContent clipboardContent = new ClipboardContent();
            String url = downloadModel.getUrl();
            //目录任务或者种子文件复制磁力链接
            if(downloadModel.getIsDir() == 1 ||downloadModel.getUrl().endsWith(".torrent")){
                url = DownloadEngine.getEngine().getMagnetLintFromTorrentFile(downloadModel.getUrl());
            }
            clipboardContent.putString(url);
            clipboard.setContent(clipboardContent);
        });

        showInFinder.setOnAction((event)->{
            File file = new File(downloadModel.getSavePath());
            DesktopApi.open(file);
        });
    }
}
