package com.up.ads.tool.down;

/**
 * One file to download to savepath, with the callback that hears how it went.
 */
public class ResQuest {
    public String url;
    public String savepath;
    public String md5;
    public long fileSize;
    public int retryTimes;
    /**
     * Must be set: download calls it with no null check.
     */
    public DownQueue.DownCallback processCallback;
}
