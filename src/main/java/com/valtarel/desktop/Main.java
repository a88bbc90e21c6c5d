/*
 * Entry point: it redirects standard output and error to a log, creates the download service, then
 * launches JavaFX, whose start shows the fixed-size main window and hands it to the system tray.
 */
package com.valtarel.desktop;

import com.valtarel.desktop.manager.DownloadService;
import com.valtarel.desktop.utils.StdOutErrRedirect;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class Main extends Application {

    @Override
    public void start(Stage primaryStage) throws Exception{
        Parent root = FXMLLoader.load(getClass().getResource("/fxml/sample.fxml"));
        primaryStage.setTitle("闪电下载1.0测试版");
        primaryStage.setResizable(false);
        Scene scene = new Scene(root, 800, 500);
        scene.getStylesheets().add(getClass().getResource("/css/style.css").toExternalForm());
        primaryStage.setScene(scene);
        primaryStage.show();
        MySystemTray.getInstance().listen(primaryStage);
    }


    public static void main(String[] args) {
        StdOutErrRedirect.redirectSystemOutAndErrToLog();

        // Called only for the side effect of creating the singleton before the UI starts.
        DownloadService.getInstance();

        System.err.println("start launch~");
        // launch blocks until the application exits, so the next line prints at shutdown.
        launch(args);
        System.err.println("end launch~");
    }
}
