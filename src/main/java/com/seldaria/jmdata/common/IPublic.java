package com.seldaria.jmdata.common;

/**
 * Marks the classes that are the SDK's public surface.
 */
public interface IPublic {
}
