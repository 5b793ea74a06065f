package com.cobblemon.mod.common.api.battles.model;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Stand-in for Cobblemon's PokemonBattle: its id and the Showdown output that reaches it. */
public class PokemonBattle {
    public final UUID battleId = UUID.randomUUID();
    public final List<String> showdownOutput = new ArrayList<>();
}
