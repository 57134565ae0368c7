/*
 * Generic callbacks for a load keyed by T: done, failed, progress ratio.
 */
package com.up.ads.loader;

public interface AdLoadListener<T> {
    void onLoaded(T key);

    void onError(T key, String message);

    void onProgress(T key, double ratio);
}
