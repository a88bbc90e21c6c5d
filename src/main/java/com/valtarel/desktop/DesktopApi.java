package com.valtarel.desktop;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;

/**
 * Opens a file, folder or web page with the desktop's handler.
 */
public class DesktopApi {

    private interface DesktopCall {
        void run() throws Exception;
    }

    public static void open(File file) {
        launch(Desktop.Action.OPEN, file.getAbsolutePath(), () -> Desktop.getDesktop().open(file));
    }

    public static void browse(URI uri) {
        launch(Desktop.Action.BROWSE, uri.toString(), () -> Desktop.getDesktop().browse(uri));
    }

    private static void launch(Desktop.Action action, String target, DesktopCall call) {
        // Off the JavaFX thread, the checks too: AWT's GTK call holds AWT's lock while it waits
        // for the GTK lock that the JavaFX thread holds.
        new Thread(() -> {
            try {
                if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(action)) {
                    call.run();
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            for (String command : new String[]{"xdg-open", "open", "explorer"}) {
                try {
                    new ProcessBuilder(command, target).start();
                    return;
                } catch (Exception e) {
                    // not on this system, the next one is tried
                }
            }
        }).start();
    }
}
