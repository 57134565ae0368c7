/*
 * Exit placement config: a plain AdConfig fixed to the EXIT type.
 */
package com.up.ads.config;

import com.up.ads.adapter.model.AdType;
import com.up.ads.core.config.AdConfig;

public class ExitConfig extends AdConfig {
    public ExitConfig() {
        super(AdType.EXIT);
    }
}
