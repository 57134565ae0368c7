package com.up.channel;

/** The channel the analysis agent reports under when no other is given. */
public class ChannelConfig {
    /**
     * A compile-time constant, so classes using it keep this value until they are recompiled too.
     */
    public static final String CHANNEL_ID = "default";
}
