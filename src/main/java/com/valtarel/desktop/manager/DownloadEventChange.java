/*
 * Event carried on the bus: evnet holds a numeric code and info holds text.
 */
package com.valtarel.desktop.manager;

public class DownloadEventChange {
    public int evnet;
    public String info;
}
