package com.brivoto.vpn;

/**
 * Build constants of the one build this repo makes.
 */
public final class BuildConfig {
    public static final boolean IS_ENABLE_NETWORK_LOG = true;
}
