/*
 * A process-wide map from battle id to weather id: request stores one entry per battle and
 * replaces any earlier one, and consume hands it out once.
 */
package com.calvotro.oscobblemon.internal;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Weather that a battle should open with, queued by battle id until the battle starts.
 */
public final class BattleWeatherRequests {
    /**
     * ConcurrentHashMap rejects null keys and values, so a null battle id or weather id throws
     * NullPointerException.
     */
    private static final Map<UUID, String> REQUESTS = new ConcurrentHashMap<>();

    private BattleWeatherRequests() {
    }

    public static void request(UUID battleId, String weatherId) {
        REQUESTS.put(battleId, weatherId);
    }

    /**
     * Returns the weather requested for the battle and forgets it, or null when there is none.
     */
    public static String consume(UUID battleId) {
        return REQUESTS.remove(battleId);
    }
}
