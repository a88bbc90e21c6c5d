package com.valtarel.desktop.utils;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class SafeDecodeUrl {

    /**
     * The URL-decoded link, or the link as given where it can't be decoded.
     */
    public static String decode(String url) {
        try {
            return URLDecoder.decode(url, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return url;
        }
    }
}
