/*
 * Shows a short message in a borderless, transparent window that closes itself after a delay. One
 * Stage is shared by all calls and created on first use on the FX thread, and each call puts a new
 * scene on it. Each call also starts its own Timer, and a fired timer closes the stage only if it
 * belongs to the newest toast, so an older timer cannot close a newer message early.
 */
package com.valtarel.desktop;

import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class ToastUtil {

    private static Stage stage = null;

    private static Label label = null;

    /**
     * The newest toast's timer, read and set on the FX thread.
     */
    private static Timer lastTimer = null;

    public static void toast(String msg) {
        // Uses a default delay of 2500 milliseconds.
        toast(msg, 2500);
    }

    /**
     * time is the delay in milliseconds. Each call starts its own Timer, which ends once it has
     * fired; only the newest toast's timer closes the shared stage.
     */
    public static void toast(String msg, int time  ) {
        /*
         * 开启线程延时关闭窗口
         */
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Cancelling after the single run lets the Timer's thread end.
                timer.cancel();
                Platform.runLater(() -> {
                    // Suppose toast A is shown at 0 ms and toast B at 1000 ms, both with 2500 ms.
                    // A fires at 2500, but lastTimer is B's, so the stage stays open until 3500.
                    if (timer == lastTimer) {
                        stage.close();
                    }
                });
            }
        };
        timer.schedule(task, time);

        // Stage work and setting lastTimer happen on the FX thread, where the close check also
        // runs.
        Platform.runLater(() -> {
            lastTimer = timer;
            if (stage == null) {
                stage = new Stage();
                label = new Label();
                stage.initStyle(StageStyle.TRANSPARENT);
            }
            label.setText(msg);
            init(msg);
            stage.show();
        });
    }


    private static void init(String msg) {
        // A new label and scene are built on every call, and they replace the stage's previous
        // scene.
        Label label = new Label(msg);
        label.setStyle("-fx-background: rgba(56,56,56,0.7);-fx-border-radius: 15;-fx-background-radius: 15");
        label.setTextFill(Color.rgb(225, 255, 226));
        label.setPrefHeight(30);
        label.setPadding(new Insets(8));
        label.setAlignment(Pos.CENTER);
        label.setFont(new Font(15  ));
        Scene scene = new Scene(label);
        // A null fill together with the TRANSPARENT stage style leaves only the rounded label
        // visible.
        scene.setFill(null);
        stage.setScene(scene);
    }
}
