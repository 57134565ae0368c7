/*
 * Holds one placement's load settings under a fixed id: timeout, strategy type, parallel count and
 * a map from network name to priority.
 */
package com.up.ads.core.strategy;

import java.util.HashMap;
import java.util.Map;

/**
 * How a placement loads its networks: timeout, strategy type, parallel count and network priorities.
 */
public class LoadStrategy {
    private final String id;
    private int timeout, strategyType, parallelCount;
    /**
     * Priorities stay as strings; a network added twice keeps only its last priority.
     */
    private final Map<String, String> networkPriorities = new HashMap<>();

    public LoadStrategy(String id) {
        this.id = id;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setStrategyType(int strategyType) {
        this.strategyType = strategyType;
    }

    public void setParallelCount(int parallelCount) {
        this.parallelCount = parallelCount;
    }

    public void addNetworkPriority(String network, String priority) {
        networkPriorities.put(network, priority);
    }
}
