/*
 * Opens a modal window where links are pasted one per line. The default button hands each trimmed,
 * non-empty line to DownloadService.startDownload and closes the window, while text holding no
 * link keeps it open with a toast.
 */
package com.valtarel.desktop;

import com.valtarel.desktop.manager.DownloadService;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Modal window for new links, one a line; each non-empty line becomes a download.
 */
public class AddDialog {

    public static void show() {
        Stage stage = new Stage();
        TextArea textArea = new TextArea();
        textArea.setPromptText("http/https/ftp/magnet/thunder/ed2k");
        Button btnOk = new Button("开始下载");
        btnOk.setDefaultButton(true);
        btnOk.setOnAction(event -> {
            int count = 0;
            // Splitting on \n alone leaves \r at the end of Windows line breaks; trim() removes it
            // along with any other surrounding spaces.
            for (String line : textArea.getText().split("\n")) {
                String link = line.trim();
                if (!link.isEmpty()) {
                    DownloadService.getInstance().startDownload(link);
                    count++;
                }
            }
            // No download was started, so the window stays open for a link to be typed.
            if (count == 0) {
                ToastUtil.toast("请输入下载链接");
                return;
            }
            stage.close();
        });
        VBox root = new VBox(10, new Label("下载链接(每行一个):"), textArea, btnOk);
        root.setPadding(new Insets(10));
        stage.setScene(new Scene(root, 500, 300));
        stage.setTitle("新建下载");
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.show();
    }
}
