/*
 * A process-wide flag: markBootPatchInstalled overwrites it on each boot and isBootPatchInstalled
 * reads it back, false until the first mark.
 */
package com.calvotro.oscobblemon.internal;

/**
 * Whether the last Showdown boot installed the 'osclweather' command.
 */
public final class BattleWeatherHookStatus {
    /**
     * volatile, so a read on another thread sees the last boot's value.
     */
    private static volatile boolean bootPatchInstalled;

    private BattleWeatherHookStatus() {
    }

    public static void markBootPatchInstalled(boolean installed) {
        bootPatchInstalled = installed;
    }

    public static boolean isBootPatchInstalled() {
        return bootPatchInstalled;
    }
}
