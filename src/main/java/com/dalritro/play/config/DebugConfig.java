package com.dalritro.play.config;

/**
 * Debug switch; App turns it off at start.
 */
public final class DebugConfig {

    public static boolean enabled;
}
