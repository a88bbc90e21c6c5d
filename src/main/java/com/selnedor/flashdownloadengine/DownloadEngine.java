/*
 * Loads a native download engine once, when the class is first initialized, and exposes its
 * functions as static native methods that take paths, links, headers and task ids. isWindows
 * chooses between two sets of libraries: one for Windows and one for every other system. A load
 * failure is only printed, so initialization still completes, and the first native call that has
 * no linked body throws UnsatisfiedLinkError instead.
 */
package com.selnedor.flashdownloadengine;

public class DownloadEngine {

    static {
        System.out.println("start loadLibrary ");
        System.out.println(" load  library: " + System.getProperty("java.library.path"));
        try {
            // Any system whose os.name lacks WINDOWS takes the else branch, not only macOS.
            if (isWindows()) {
                System.loadLibrary("libwinpthread-1");
                System.loadLibrary("libgcc_s_sjlj-1");
                System.loadLibrary("libstdc++-6");
                System.loadLibrary("libdownengine");
            } else {
                System.out.println("start load mac library. ");
                System.loadLibrary("aria2");
                System.loadLibrary("downengine");
            }
        } catch (Error e) {
            System.out.println(" load  library.error: " + e.getMessage());
            e.printStackTrace();
        }
        System.out.println("load library complete.");
    }

    public static boolean isWindows() {
        // The match ignores case, so "Windows 10" and "windows" both give true.
        return System.getProperties().getProperty("os.name")
                .toUpperCase()
                .contains("WINDOWS");
    }

    public static native int init(String appPath, String saveDir, String logPath, String configPath);

    public static native void stopTask(int taskId);

    public static native int deleteUrl(String url);

    public static native int addHttpTask(String url, String savePath, String fname, String cookie, boolean follow, int split_size, String headers);

    public static native int addEd2kTask(String link, String savePath, String fname, String headers);

    public static native int addMagnetTask(String magnet, String savePath, String fname, String headers);

    public static native int addTorrentTask(String file, String savePath, int[] indexs, String headers);

    public static native String getBtSubTaskInfo(int taskId, int index);

    public static native String getInfoFromTorrentFile(String torrentFile);

    public static native String getTaskInfo(int taskId);

    public static native String getPlayUrl(int taskId, int index);

    public static native String base32MagnetToHex(String base32Magnet);

    public static native int updateTorrentTaskIndex(int tid, int[] indexs);

    public static native String checkAndConvertToUtf8(byte[] data);

    public static native byte[] convertToGBK(byte[] data);

}
