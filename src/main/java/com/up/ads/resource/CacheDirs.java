/*
 * Maps remote URLs to files under three subdirectories of an app-private base directory:
 * downloaded resources, extracted content and temporary downloads. Each directory getter creates
 * its directory if it is absent. toLocalPath turns a URL or path into the normalised relative path
 * used inside them.
 */
package com.up.ads.resource;

import android.content.Context;

import com.up.ads.UPAdsSdk;
import com.up.ads.strings.ConfigKeys;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class CacheDirs {

    private static File getBaseDir(){
        File f = UPAdsSdk.getContext().getDir(ConfigKeys.DIR_BASE,Context.MODE_PRIVATE);
        if(!f.exists()){
            f.mkdirs();
        }
        return f;
    }

    public static File getExtractDir(){
        File base = getBaseDir();
        File dir = new File(base, ConfigKeys.DIR_EXTRACT);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }


    public static File getResDir(){
        File base = getBaseDir();
        File dir = new File(base, ConfigKeys.DIR_RESOURCE);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static File getTempDir(){
        File base = getBaseDir();
        File dir = new File(base, ConfigKeys.DIR_TEMP);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }


    /**
     * ResourceDownloader stores files using the same toLocalPath mapping, so hasResource finds
     * them.
     */
    public static File getResourceFile(String url){
        File res = getResDir();
        String localPath = toLocalPath(url);
        return new File(res,localPath);
    }

    public static boolean hasResource(String url){
        return getResourceFile(url).exists();
    }

    /**
     * Accepts a URL or any path, since it is normalised through toLocalPath too.
     */
    public static File getExtractedFile(String localPath){
        File extr = getExtractDir();
        String lPath = toLocalPath(localPath);
        return new File(extr,lPath);
    }


    protected static String toLocalPath(String src){
        //path部分
        if(src.startsWith(ConfigKeys.URL_HTTP) || src.startsWith(ConfigKeys.URL_HTTPS)){
            try {
                URL url = new URL(src);
                src = url.getPath();
            } catch (Throwable t){}
        } else {
            // Any other scheme is cut at the first colon, so file:../x/y.zip leaves ../x/y.zip.
            int schemeIndex = src.indexOf(":");
            if(schemeIndex >= 0){
                src = src.substring(schemeIndex+1);
            }
        }

        List<String> segments = new ArrayList<String>();
        for (String segment : src.split("[/\\\\]")) {
            if (segment.length() == 0 || ".".equals(segment)) {
                continue;
            }
            // A leading .. has nothing to pop and is ignored, so the result never contains a ..
            // segment and cannot climb above the directory it is joined to.
            if ("..".equals(segment)) {
                if (!segments.isEmpty()) {
                    segments.remove(segments.size() - 1);
                }
                continue;
            }
            segments.add(segment);
        }

        StringBuilder path = new StringBuilder();
        for (String segment : segments) {
            if (path.length() > 0) {
                path.append('/');
            }
            path.append(segment);
        }
        return path.toString();
    }
}
