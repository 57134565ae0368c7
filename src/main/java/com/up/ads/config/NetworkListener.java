/*
 * Told when network availability changes, and whether the network is the wanted type.
 */
package com.up.ads.config;

public interface NetworkListener {
    void onNetworkChanged(boolean available, boolean isTargetNetType);
}
