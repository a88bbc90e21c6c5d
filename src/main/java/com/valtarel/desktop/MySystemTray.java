package com.valtarel.desktop;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;

import javafx.application.Platform;
import javafx.stage.Stage;

/**
 * Closing the main window hides it to a tray icon whose menu shows it again or exits. Where the
 * desktop has no tray, closing the window ends the program.
 */
public class MySystemTray {

    private static final MySystemTray INSTANCE = new MySystemTray();

    public static MySystemTray getInstance() {
        return INSTANCE;
    }

    public void listen(Stage stage) {
        // System.exit, since the engine's poller thread never ends by itself.
        if (!SystemTray.isSupported()) {
            stage.setOnCloseRequest(event -> System.exit(0));
            return;
        }
        Platform.setImplicitExit(false);
        PopupMenu menu = new PopupMenu();
        MenuItem showItem = new MenuItem("显示主界面");
        MenuItem exitItem = new MenuItem("退出");
        showItem.addActionListener(e -> Platform.runLater(() -> {
            stage.show();
            stage.toFront();
        }));
        exitItem.addActionListener(e -> System.exit(0));
        menu.add(showItem);
        menu.add(exitItem);
        // A blank placeholder image in one opaque colour.
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(new Color(0x1E90FF));
        graphics.fillRect(0, 0, 16, 16);
        TrayIcon trayIcon = new TrayIcon(image, stage.getTitle(), menu);
        trayIcon.setImageAutoSize(true);
        trayIcon.addActionListener(showItem.getActionListeners()[0]);
        try {
            SystemTray.getSystemTray().add(trayIcon);
        } catch (Exception e) {
            e.printStackTrace();
            Platform.setImplicitExit(true);
            stage.setOnCloseRequest(event -> System.exit(0));
            return;
        }
        stage.setOnCloseRequest(event -> stage.hide());
    }
}
