/*
 * Prints the message as one line on whatever System.out currently is.
 */
package com.valtarel.desktop.utils;

public class LogUtils {

    public static void w(String s) {
        System.out.println(s);
    }
}
