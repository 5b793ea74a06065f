/*
 * Boots the Showdown service once through MixinHost, so the mod's mixins apply, then plays short
 * battles where both sides only know Splash and searches the text output for weather lines. Every
 * run also checks that starting the battle used up the queued request.
 */
package com.calvotro.oscobblemon.internal;

import static org.junit.jupiter.api.Assertions.*;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import host.MixinHost;
import java.util.stream.Stream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BattleWeatherTest {
    /**
     * A packed Showdown team entry up to the ability: name, empty species and item, then the
     * ability; battle appends the moves.
     */
    private static final String MAGIKARP = "Magikarp|||swiftswim";
    private static Object service;

    @BeforeAll
    static void boot() throws Exception {
        MixinHost.start();
        // Reflection is needed because the class is defined in MixinHost's loader after mixins are
        // applied, not the one this test compiles against.
        service = MixinHost.create("com.cobblemon.mod.common.battles.runner.graal.GraalShowdownService");
        service.getClass().getMethod("boot").invoke(service);
    }

    // Both sides only know Splash, so nothing depends on chance
    private static String[] battle(String firstPokemon, String... more) {
        String player = ">player p%d {\"team\":\"%s|splash|||||||\"}";
        return Stream.concat(Stream.of(">start {\"formatid\":\"gen9customgame\"}", player.formatted(1, firstPokemon),
                player.formatted(2, MAGIKARP), ">p1 team 1", ">p2 team 1"), Stream.of(more))
                .toArray(String[]::new);
    }

    private static String run(String weatherId, String... messages) throws Exception {
        PokemonBattle battle = new PokemonBattle();
        if (weatherId != null) {
            BattleWeatherRequests.request(battle.battleId, weatherId);
        }
        service.getClass().getMethod("startBattle", PokemonBattle.class, String[].class)
                .invoke(service, battle, messages);
        // The request must be gone even when the battle never used it, as with no >start message.
        assertNull(BattleWeatherRequests.consume(battle.battleId));
        return String.join("\n", battle.showdownOutput);
    }

    @Test
    void bootInstallsTheWeatherCommand() {
        assertTrue(BattleWeatherHookStatus.isBootPatchInstalled());
    }

    @Test
    void requestedWeatherOpensTheBattle() throws Exception {
        String output = run("raindance", battle(MAGIKARP));
        // Rain must come before the |player| lines; indexOf gives -1 when it is missing, so the
        // next assertion checks that it is there.
        assertTrue(output.indexOf("|-weather|RainDance") < output.indexOf("|player|"));
        assertTrue(output.contains("|-weather|RainDance"));
    }

    @Test
    void commandChangesAndClearsAmbientWeather() throws Exception {
        String output = run("raindance", battle(MAGIKARP, ">osclweather sunnyday", ">osclweather none"));
        // Each command shows up as its own weather line in consecutive updates, ending with none.
        assertTrue(output.contains("|-weather|SunnyDay\nupdate\n|-weather|none"));
    }

    @Test
    void withoutRequestOrStartNothingIsInserted() throws Exception {
        assertFalse(run(null, battle(MAGIKARP)).contains("|-weather|"));
        // Without >start Showdown writes nothing, yet run still expects the request to have been
        // consumed.
        assertEquals("", run("raindance", ">p1 team 1"));
    }

    @Test
    void idThatIsNoWeatherChangesNothing() throws Exception {
        String output = run("electricterrain", battle(MAGIKARP, ">osclweather electricterrain"));
        // electricterrain is a terrain rather than a weather, so neither a weather line nor a
        // field start may appear.
        assertFalse(output.contains("|-weather|") || output.contains("|-fieldstart|"));
    }

    @Test
    void weatherThatTheBattleSetStays() throws Exception {
        String output = run(null, battle("Pelipper|||drizzle", ">osclweather sunnyday"));
        // Drizzle sets rain from the battle itself, and the later command must not replace it.
        assertTrue(output.contains("|-weather|RainDance|[from] ability: Drizzle"));
        assertFalse(output.contains("SunnyDay"));
    }
}
