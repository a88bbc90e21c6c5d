/*
 * Sorts file names into picture, video, music or other, by the text after the last dot compared in
 * lower case against fixed suffix lists. Each check lowercases the name first, which requires a
 * non-null name, and treats names that start with magnet as links rather than files. isOthers is
 * true for any name that none of the picture, video or music lists accepts, so the document and
 * archive lists do not change its answer.
 */
package com.valtarel.desktop.utils;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class FileUtils {

    /**
     * Entries are lowercase and matched whole: "a.jpeg2000" matches, "a.jp2" does not.
     */
    static List<String> pictureSuffixes = Arrays.asList("png", "jpeg", "bmp", "jpg", "icon", "jpe", "gif", "jpeg2000" );
    static List<String> videoSuffixes = Arrays.asList("wmv", "asf", "asx", "rm", "rmvb", "mpg", "mpeg", "mpe", "3gp", "mov", "mp4", "m4v", "avi", "mkv", "flv", "f4v", "vob", "ts", "xv");
    static List<String> musicSuffixes = Arrays.asList("wav", "midi", "cda", "mp3", "mp3pro", "wma", "sacd", "vqf", "ra", "rmx", "voc", "au", "aif", "snd", "aac", "flac" ,"ape" );
    static List<String> documentSuffixes = Arrays.asList("txt" , "pdf", "doc", "docx", "xls","xlsx","ppt", "html","htm");
    static List<String> archiveSuffixes = Arrays.asList("zip", "rar", "7z", "7zip");

    public static boolean isVideo(String fname) {
        fname = fname.toLowerCase();
        if(fname.startsWith("magnet")){
            return false;
        }
        if (StringUtils.isEmpty(fname)) {
            return false;
        }
        // Only the last dot counts: "Show.S01.MKV" becomes "show.s01.mkv", the index is 8, the
        // suffix is "mkv", and the result is true.
        int index = fname.lastIndexOf(".");
        if(index ==-1){
            return false;
        }
        String suffix = fname.substring(index+1);
        // A trailing dot, as in "clip.", leaves an empty suffix and gives false.
        if(StringUtils.isEmpty(suffix)){
            return false;
        }
        if(videoSuffixes.contains(suffix)){
            return true;
        }
        return false;
    }

    public static boolean isMusic(String fname) {
        fname = fname.toLowerCase();
        if(fname.startsWith("magnet")){
            return false;
        }
        if (StringUtils.isEmpty(fname)) {
            return false;
        }
        int index = fname.lastIndexOf(".");
        if(index ==-1){
            return false;
        }
        String suffix = fname.substring(index+1);
        if(StringUtils.isEmpty(suffix)){
            return false;
        }
        if(musicSuffixes.contains(suffix)){
            return true;
        }
        return false;
    }

    public static boolean isPicture(String fname) {
        fname = fname.toLowerCase();
        if(fname.startsWith("magnet")){
            return false;
        }
        if (StringUtils.isEmpty(fname)) {
            return false;
        }
        int index = fname.lastIndexOf(".");
        if(index ==-1){
            return false;
        }
        String suffix = fname.substring(index+1);
        if(StringUtils.isEmpty(suffix)){
            return false;
        }
        if(pictureSuffixes.contains(suffix)){
            return true;
        }
        return false;
    }

    public static boolean isOthers(String fname){
        // A magnet link counts as other, even though the other three checks reject it.
        fname = fname.toLowerCase();
        if(fname.startsWith("magnet")){
            return true;
        }
        if (StringUtils.isEmpty(fname)) {
            return false;
        }
        int index = fname.lastIndexOf(".");
        // A name with no extension, or with an empty one, counts as other, while an empty name
        // still gives false.
        if(index ==-1){
            return true;
        }
        String suffix = fname.substring(index+1);
        if(StringUtils.isEmpty(suffix)){
            return true;
        }
        if(pictureSuffixes.contains(suffix)){
            return false;
        }
        if(videoSuffixes.contains(suffix)){
            return false;
        }
        if(musicSuffixes.contains(suffix)){
            return false;
        }

        // Reached by any unlisted suffix, the document and archive ones included: "notes.pdf"
        // gives true.
        return true;
    }

}
