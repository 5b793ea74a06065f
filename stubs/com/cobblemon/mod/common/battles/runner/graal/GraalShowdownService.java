package com.cobblemon.mod.common.battles.runner.graal;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.relocations.graalvm.polyglot.Value;
import java.io.File;
import org.graalvm.polyglot.Context;

/** Stand-in for Cobblemon's GraalShowdownService: runs npm's pokemon-showdown in GraalJS. */
public class GraalShowdownService {
    private Context context;
    private Value startBattle;

    public void boot() {
        String showdown = new File("stubs/showdown").getAbsolutePath() + "/";
        context = Context.newBuilder("js")
                .allowAllAccess(true)
                .allowExperimentalOptions(true)
                .option("engine.WarnInterpreterOnly", "false")
                .option("js.commonjs-require", "true")
                .option("js.commonjs-require-cwd", showdown + "node_modules/pokemon-showdown/dist")
                // Node built-ins that GraalJS lacks; a battle never calls those in empty.js
                .option("js.commonjs-core-modules-replacements", "path:path-browserify,fs:" + showdown + "fs.js,"
                        + "util,net,repl,http,https,child_process,cluster".replaceAll("\\w+", "$0:" + showdown + "empty.js"))
                .build();
        startBattle = new Value(context.eval("js", """
                globalThis.global = globalThis;
                globalThis.process = {env: {}, argv: []};
                globalThis.crypto = {getRandomValues: array => array.set(array.map(() => Math.random() * 2 ** 32))};
                const {BattleStream} = require('./sim/battle-stream');
                (battle, battleId, messages) => {
                  const stream = new BattleStream();
                  (async () => {
                    for await (const chunk of stream) battle.showdownOutput.add(chunk);
                  })();
                  for (const message of messages) stream.write(message);
                }
                """));
    }

    /**
     * Only boot and startBattle exist here; Cobblemon's service offers more calls than these.
     */
    public void startBattle(PokemonBattle battle, String[] messages) {
        startBattle.execute(battle, battle.battleId.toString(), messages);
    }
}
