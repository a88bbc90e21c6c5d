package com.valtarel.desktop.utils;

import java.security.SecureRandom;

public class StringUtils {

    private static final String CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String getRandomString(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    /**
     * A size in bytes as B, KB, MB or GB, for example 1536 as "1.50KB".
     */
    public static String convertFileSize(long size) {
        long kb = 1024;
        long mb = kb * 1024;
        long gb = mb * 1024;
        if (size >= gb) {
            return String.format("%.2fGB", (float) size / gb);
        } else if (size >= mb) {
            return String.format("%.2fMB", (float) size / mb);
        } else if (size >= kb) {
            return String.format("%.2fKB", (float) size / kb);
        }
        return size + "B";
    }

    /**
     * A speed in bytes per second, for example 1536 as "1.50KB/s".
     */
    public static String convertSpeed(long rate) {
        return convertFileSize(rate) + "/s";
    }

    /**
     * A remaining time in milliseconds as hours, minutes and seconds, for example 3,725,000 as
     * "剩余1小时2分5秒".
     */
    public static String getTimeDes(long ms) {
        long seconds = ms / 1000;
        long hours = seconds / 3600;
        long minutes = seconds % 3600 / 60;
        StringBuilder sb = new StringBuilder("剩余");
        if (hours > 0) {
            sb.append(hours).append("小时");
        }
        if (hours > 0 || minutes > 0) {
            sb.append(minutes).append("分");
        }
        return sb.append(seconds % 60).append("秒").toString();
    }
}
