package com.up.ads.wrapper.icon;

/**
 * An icon ad of the config.
 */
public class IconItem {
    /**
     * All fields stay null or zero until something fills them.
     */
    public String id, title, packageName, iconUrl, imageUrl, downloadUrl, description, clickUrl, checksum,
            startTime, endTime, extra;
    public long version, size;
    public int weight, type, maxShows;
}
