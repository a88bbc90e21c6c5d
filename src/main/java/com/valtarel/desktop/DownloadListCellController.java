/*
 * Loads one list row's layout from FXML, with itself as controller, and fills its labels and
 * progress bar from a download model. A cell takes the root pane from getListCell and then calls
 * updateView with its item.
 */
package com.valtarel.desktop;

import com.valtarel.desktop.model.DownloadModel;
import com.valtarel.desktop.utils.StringUtils;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.AnchorPane;

public class DownloadListCellController{
    @FXML
    private AnchorPane listCell;
    @FXML
    private Label labelName;
    @FXML
    private Label labelDownInfo;
    @FXML
    private Label labelStatus;
    @FXML
    private ProgressBar progressBar;


    public DownloadListCellController(){
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/DownloadListCell.fxml"));
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void updateView(DownloadModel item){
        labelName.setText(item.getFname());


            String info = "";
            float progress = 0;
            String status = "";
            // Three pause states share one label, and any status not listed here shows as waiting.
            switch (item.getStatus()) {
                case DownloadModel.STATUS_FAILED:
                    status = "下载失败";
                    break;
                case DownloadModel.STATUS_DOWNLOADING:
                    status = "下载中";
                    break;
                case DownloadModel.STATUS_PAUSE:
                case DownloadModel.STATUS_HAND_PAUSE:
                case DownloadModel.STATUS_SUB_HAND_PAUSE:
                    status = "下载暂停";
                    break;
                case DownloadModel.STATUS_COMPLETE:
                    status = "下载完成";
                    break;
                case DownloadModel.STATUS_TRANSFERRING:
                    status = "文件转存中";
                    break;
                case DownloadModel.STATUS_QUERING:
                    status = "请求中,无速度暂停重新开始";
                    break;
                default:
                    status = "等待下载";
                    break;
            }

            // Percentage as a float: 50 downloaded of 200 gives 25, which is later divided by 100
            // to give the bar's 0.25. This is float division, so a zero file size yields NaN or
            // infinity rather than an exception.
            progress = (item.getDownSize() * 100f) / item.getFileSize();
            info = StringUtils.convertFileSize(item.getDownSize()) + "/" + StringUtils.convertFileSize(item.getFileSize());
            // Speed, and remaining time when it is non-empty, are appended only while downloading.
            if (item.getStatus() == DownloadModel.STATUS_DOWNLOADING) {
                info+= "  " + StringUtils.convertSpeed(item.getRate());//速度
                if (!org.apache.commons.lang.StringUtils.isEmpty(item.getRemainingTime())) {
                    info += "  " + (item.getRemainingTime());
                }
            }

            labelStatus.setText(status);
            labelDownInfo.setText(info);

            // A completed download hides the bar instead of showing it full.
            if(item.getStatus() == DownloadModel.STATUS_COMPLETE)
                progressBar.setVisible(false);
            else {
                progressBar.setVisible(true);
                progressBar.setProgress(progress/100.0f);
            }
    }

    public AnchorPane getListCell() {
        return listCell;
    }
}
