/*
 * Patches the Graal-hosted Showdown service so battles can begin with an ambient weather. When the
 * service boots, a JavaScript snippet is evaluated in its context; it wraps
 * BattleStream._writeLine so that an "osclweather" line sets or clears weather, and passes every
 * other line through. Later, each startBattle call is intercepted: if BattleWeatherRequests hands
 * back a weather id for that battle's UUID, a ">osclweather <id>" message is placed right after
 * the ">start" message. The result of the boot patch is recorded in BattleWeatherHookStatus and
 * logged.
 */
package com.calvotro.oscobblemon.internal.mixin;

import com.cobblemon.mod.common.battles.runner.graal.GraalShowdownService;
import com.calvotro.oscobblemon.internal.BattleWeatherHookStatus;
import com.calvotro.oscobblemon.internal.BattleWeatherRequests;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.UUID;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

@Mixin(value = GraalShowdownService.class, remap = false)
public abstract class GraalShowdownServiceMixin {
    // Adds an 'osclweather' command to Showdown's BattleStream that sets or clears ambient weather
    private static final String INSTALL_SCRIPT = """
            (() => {
              const BattleStream = require('./sim/battle-stream').BattleStream;
              if (!BattleStream || !BattleStream.prototype ||
                  typeof BattleStream.prototype._writeLine !== 'function') return false;
              const prototype = BattleStream.prototype;
              if (prototype.__osclAmbientWeatherInstalled) return true;
              const originalWriteLine = prototype._writeLine;
              prototype._writeLine = function(type, message) {
                if (type !== 'osclweather') {
                  return originalWriteLine.call(this, type, message);
                }
                const battle = this.battle;
                if (!battle || battle.ended || !battle.field) return;
                const weatherId = String(message || '').trim().toLowerCase();
                const field = battle.field;

                if (!battle.started) {
                  if (field.weather) return;
                  const initialCondition = battle.dex.conditions.get(weatherId);
                  if (!initialCondition || initialCondition.effectType !== 'Weather') return;
                  const previousWeather = field.weather;
                  const previousState = field.weatherState;
                  const state = {id: initialCondition.id, duration: 0, osclAmbient: true};
                  field.weather = initialCondition.id;
                  field.weatherState = state;
                  try {
                    if (!battle.singleEvent('FieldStart', initialCondition, state, field, null, battle.effect)) {
                      field.weather = previousWeather;
                      field.weatherState = previousState;
                      return;
                    }
                    battle.eachEvent('WeatherChange');
                  } catch (error) {
                    field.weather = previousWeather;
                    field.weatherState = previousState;
                  }
                  return;
                }

                if (!field.weatherState || (field.weather && !field.weatherState.osclAmbient)) return;
                if (weatherId === 'none') {
                  if (!field.weather) return;
                  field.clearWeather();
                  return;
                }

                const condition = battle.dex.conditions.get(weatherId);
                if (!condition || condition.effectType !== 'Weather') return;
                if (field.weather === condition.id && field.weatherState.osclAmbient) return;
                const previousWeather = field.weather;
                const previousState = field.weatherState;
                if (previousWeather) {
                  const previousCondition = field.getWeather();
                  if (previousCondition) {
                    battle.singleEvent('FieldEnd', previousCondition, previousState, field);
                  }
                }
                const state = {id: condition.id, duration: 0, osclAmbient: true};
                field.weather = condition.id;
                field.weatherState = state;
                try {
                  if (!battle.singleEvent('FieldStart', condition, state, field, null, battle.effect)) {
                    field.weather = previousWeather;
                    field.weatherState = previousState;
                    return;
                  }
                  battle.eachEvent('WeatherChange');
                } catch (error) {
                  field.weather = previousWeather;
                  field.weatherState = previousState;
                }
              };
              Object.defineProperty(prototype, '__osclAmbientWeatherInstalled', {value: true});
              return true;
            })()
            """;

    /**
     * Runs at the end of boot() so the service's script context already exists when the patch is
     * evaluated; the outcome is logged at INFO on success and ERROR otherwise.
     */
    @Inject(method = "boot()V", at = @At("TAIL"), remap = false)
    private void oscl$installWeatherCommand(CallbackInfo callbackInfo) {
        boolean installed = installShowdownPatch(this);
        BattleWeatherHookStatus.markBootPatchInstalled(installed);
        System.getLogger("os_cobblemon_library").log(
                installed ? System.Logger.Level.INFO : System.Logger.Level.ERROR,
                installed ? "Installed the Cobblemon 1.8.2 ambient battle weather hook"
                        : "Cobblemon 1.8.2 ambient battle weather hook is unavailable");
    }

    /**
     * Rewrites the varargs passed to Value.execute inside startBattle; argument 0 is the whole
     * Object[] handed to the JavaScript function.
     */
    @ModifyArgs(
            method = "startBattle(Lcom/cobblemon/mod/common/api/battles/model/PokemonBattle;[Ljava/lang/String;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/cobblemon/mod/relocations/graalvm/polyglot/Value;execute([Ljava/lang/Object;)Lcom/cobblemon/mod/relocations/graalvm/polyglot/Value;",
                    remap = false
            ),
            remap = false
    )
    private void oscl$addInitialWeather(Args call) {
        Object[] invocation = call.get(0);
        // Only an invocation with a String battle id at index 1 and a String[] of messages at
        // index 2 is touched; anything else passes through unchanged.
        if (invocation == null || invocation.length < 3 || !(invocation[1] instanceof String battleId)
                || !(invocation[2] instanceof String[] messages)) {
            return;
        }
        // The battle id must parse as a UUID, since UUID.fromString throws otherwise; a null
        // weather id leaves the call as it was.
        String weatherId = BattleWeatherRequests.consume(UUID.fromString(battleId));
        if (weatherId == null) {
            return;
        }
        // Finds the first ">start " message; if there is none, no weather line is added.
        int startIndex = -1;
        for (int index = 0; index < messages.length; index++) {
            if (messages[index].startsWith(">start ")) {
                startIndex = index;
                break;
            }
        }
        if (startIndex < 0) {
            return;
        }
        // Insert the weather command right after the ">start" message
        String[] updatedMessages = new String[messages.length + 1];
        // Example: messages ["a", ">start x", "b"] give startIndex 1; two elements are copied, the
        // weather line goes to index 2, and "b" moves to index 3 in the new array of length 4.
        System.arraycopy(messages, 0, updatedMessages, 0, startIndex + 1);
        updatedMessages[startIndex + 1] = ">osclweather " + weatherId;
        System.arraycopy(messages, startIndex + 1, updatedMessages, startIndex + 2, messages.length - startIndex - 1);
        // The invocation is copied before index 2 is replaced, so the array received from the call
        // is not written to.
        Object[] updatedInvocation = Arrays.copyOf(invocation, invocation.length);
        updatedInvocation[2] = updatedMessages;
        call.set(0, updatedInvocation);
    }

    /**
     * Reads the service's private "context" field by reflection and calls eval("js",
     * INSTALL_SCRIPT) on it. The script returns false when BattleStream._writeLine is missing, and
     * true when it installs the wrapper or finds the non-enumerable __osclAmbientWeatherInstalled
     * marker, so a second run does not wrap the method twice. Before the battle starts, the
     * wrapper sets weather only when the field has none. After that, it changes weather only when
     * the current weather is absent or was itself set as ambient, and "none" clears it. A failed
     * FieldStart event or an exception restores the previous weather and state.
     */
    private static boolean installShowdownPatch(Object service) {
        try {
            Field contextField = service.getClass().getDeclaredField("context");
            contextField.setAccessible(true);
            Object context = contextField.get(service);
            Method eval = context.getClass().getMethod("eval", String.class, CharSequence.class);
            Object result = eval.invoke(context, "js", INSTALL_SCRIPT);
            Method asBoolean = result.getClass().getMethod("asBoolean");
            // Boolean.TRUE.equals yields true only for a Boolean true, so a null or non-true
            // result counts as a failed install.
            return Boolean.TRUE.equals(asBoolean.invoke(result));
        } catch (ReflectiveOperationException | RuntimeException exception) {
            // Reflection and runtime failures are logged and reported as false rather than thrown,
            // so boot() still completes without the hook.
            System.getLogger("os_cobblemon_library").log(
                    System.Logger.Level.ERROR,
                    "Unable to install the Cobblemon 1.8.2 ambient battle weather hook",
                    exception);
            return false;
        }
    }
}
