/*
 * Lists a torrent's files as check boxes in a modal window and starts a download of the checked
 * file indexes through DownloadService. The files come from the engine's reading of the .torrent.
 * The check state starts from the index list of an existing model for the same path, so reopening
 * shows the earlier choice. Each box carries its file index as user data, which the default
 * button's handler collects.
 */
package com.valtarel.desktop;

import com.flash.download.engine.DownloadEngine;
import com.flash.download.engine.TorrentFileInfo;
import com.flash.download.engine.TorrentInfo;
import com.valtarel.desktop.manager.DownloadService;
import com.valtarel.desktop.model.DownloadModel;
import com.valtarel.desktop.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Modal window listing a torrent's files; the checked ones are downloaded.
 */
public class BTSelectDialog {

    public static void show(String torrentPath) {
        TorrentInfo torrentInfo = DownloadEngine.getEngine().getInfoFromTorrentFile(torrentPath);
        if (torrentInfo.mSubFileInfo == null) {
            ToastUtil.toast("无法读取种子文件:" + torrentPath);
            return;
        }
        // The choice of an existing task of this torrent comes checked, else every file.
        DownloadModel model = DownloadService.getInstance().getDownloadModelByUrl(torrentPath);
        List<Integer> chosen = model != null ? model.getIs() : null;

        VBox files = new VBox(6);
        List<CheckBox> checkBoxes = new ArrayList<>();
        for (TorrentFileInfo file : torrentInfo.mSubFileInfo) {
            CheckBox checkBox = new CheckBox(file.mFileName);
            // Example: a saved choice of [1, 2] leaves file 0 unchecked; with no model, or with an
            // empty list, every box starts checked.
            checkBox.setSelected(chosen == null || chosen.isEmpty() || chosen.contains(file.mFileIndex));
            checkBox.setUserData(file.mFileIndex);
            checkBoxes.add(checkBox);
            files.getChildren().add(new HBox(20, checkBox, new Label(StringUtils.convertFileSize(file.mFileSize))));
        }

        Stage stage = new Stage();
        Button btnOk = new Button("确定");
        btnOk.setDefaultButton(true);
        btnOk.setOnAction(event -> {
            List<Integer> indexs = new ArrayList<>();
            for (CheckBox checkBox : checkBoxes) {
                if (checkBox.isSelected()) {
                    indexs.add((Integer) checkBox.getUserData());
                }
            }
            // Refused here because DownloadManager.addDownload starts no task for a torrent whose
            // index list is empty.
            if (indexs.isEmpty()) {
                ToastUtil.toast("请选择要下载的文件");
                return;
            }
            // The url is the torrent path; DownloadManager.addDownload, given a url it already
            // runs, changes that task's file indexes rather than adding a second task.
            DownloadService.getInstance().startDownload(torrentPath, null, indexs, null);
            stage.close();
        });
        ScrollPane scrollPane = new ScrollPane(files);
        scrollPane.setPrefHeight(360);
        VBox root = new VBox(10, scrollPane, btnOk);
        root.setPadding(new Insets(10));
        stage.setScene(new Scene(root, 600, 420));
        // The title holds the file name and the count, e.g. pack.torrent(共3个文件); tests find the
        // window by a part of it.
        stage.setTitle(new File(torrentPath).getName() + "(共" + torrentInfo.mSubFileInfo.size() + "个文件)");
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.show();
    }
}
