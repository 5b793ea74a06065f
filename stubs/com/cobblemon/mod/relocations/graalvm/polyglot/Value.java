package com.cobblemon.mod.relocations.graalvm.polyglot;

/** Stand-in for Cobblemon's relocated GraalVM Value: hands execute on to the real one. */
public class Value {
    private final org.graalvm.polyglot.Value value;

    public Value(org.graalvm.polyglot.Value value) {
        this.value = value;
    }

    /**
     * Only execute is forwarded; GraalVM's Value has many more members, such as asString.
     */
    public Value execute(Object... arguments) {
        return new Value(value.execute(arguments));
    }
}
