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

    /**
     * Whether a handler could be started for the file.
     */
    public static boolean open(File file) {
        return launch(Desktop.Action.OPEN, file.getAbsolutePath(), () -> Desktop.getDesktop().open(file));
    }

    public static boolean browse(URI uri) {
        return launch(Desktop.Action.BROWSE, uri.toString(), () -> Desktop.getDesktop().browse(uri));
    }

    private static boolean launch(Desktop.Action action, String target, DesktopCall call) {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(action)) {
            // Off the JavaFX thread: AWT's GTK call waits for the GTK lock that thread holds.
            new Thread(() -> {
                try {
                    call.run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
            return true;
        }
        for (String command : new String[]{"xdg-open", "open", "explorer"}) {
            try {
                new ProcessBuilder(command, target).start();
                return true;
            } catch (Exception e) {
                // not on this system, the next one is tried
            }
        }
        return false;
    }
}
