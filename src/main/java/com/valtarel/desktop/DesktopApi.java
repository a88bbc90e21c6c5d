package com.valtarel.desktop;

import java.awt.Desktop;
import java.io.File;

/**
 * Opens a file or folder with the desktop's handler.
 */
public class DesktopApi {

    /**
     * Whether a handler could be started for the file.
     */
    public static boolean open(File file) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                Desktop.getDesktop().open(file);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (String command : new String[]{"xdg-open", "open", "explorer"}) {
            try {
                new ProcessBuilder(command, file.getAbsolutePath()).start();
                return true;
            } catch (Exception e) {
                // not on this system, the next one is tried
            }
        }
        return false;
    }
}
