package host;

import com.calvotro.oscobblemon.internal.BattleWeatherHookStatus;
import com.calvotro.oscobblemon.internal.BattleWeatherRequests;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import java.io.*;
import java.net.URL;
import java.util.*;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.*;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.*;
import org.spongepowered.asm.service.*;
import org.spongepowered.asm.util.IConsumer;

/** Stand-in for NeoForge's mod loader: applies the mod's mixin config to the classes it creates. */
public final class MixinHost extends MixinServiceAbstract
        implements IClassProvider, IClassBytecodeProvider, IGlobalPropertyService {
    private static final Map<IPropertyKey, Object> PROPERTIES = new HashMap<>();
    private static final Loader LOADER = new Loader();
    private static IConsumer<Phase> phaseConsumer;
    private static IMixinTransformer transformer;

    /** The example: the game's part around the mod, with the battle's messages from standard input. */
    public static void main(String[] args) throws Exception {
        start();
        Object service = create("com.cobblemon.mod.common.battles.runner.graal.GraalShowdownService");
        service.getClass().getMethod("boot").invoke(service);
        System.out.println("Weather hook installed: " + BattleWeatherHookStatus.isBootPatchInstalled());
        PokemonBattle battle = new PokemonBattle();
        if (args.length > 0) {
            BattleWeatherRequests.request(battle.battleId, args[0]);
        }
        String[] messages = new String(System.in.readAllBytes()).split("\\R");
        service.getClass().getMethod("startBattle", PokemonBattle.class, String[].class)
                .invoke(service, battle, messages);
        battle.showdownOutput.forEach(System.out::println);
    }

    public static void start() {
        MixinBootstrap.init();
        Mixins.addConfiguration("os_cobblemon_library.mixins.json");
        // Mixin selects configs on entering the default phase
        phaseConsumer.accept(Phase.DEFAULT);
    }

    public static Object create(String className) throws ReflectiveOperationException, IOException {
        // Only classes passed to create are transformed here, whereas NeoForge's loader applies
        // mixins to every class it loads.
        byte[] bytes = transformer.transformClassBytes(className, className, read(className));
        return LOADER.define(className, bytes).getConstructor().newInstance();
    }

    private static byte[] read(String className) throws IOException {
        try (InputStream in = LOADER.getResourceAsStream(className.replace('.', '/') + ".class")) {
            return in.readAllBytes();
        }
    }

    /** The parent keeps all but the transformed classes, so callers share the mod's own classes. */
    private static final class Loader extends ClassLoader {
        Loader() {
            super(MixinHost.class.getClassLoader());
        }

        Class<?> define(String name, byte[] bytes) {
            return defineClass(name, bytes, 0, bytes.length);
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            // @ModifyArgs needs Args classes that Mixin generates on demand
            byte[] bytes = transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), name);
            if (bytes == null) {
                throw new ClassNotFoundException(name);
            }
            return define(name, bytes);
        }
    }

    private record Key(String name) implements IPropertyKey {
    }

    @Override
    public void wire(Phase phase, IConsumer<Phase> consumer) {
        super.wire(phase, consumer);
        phaseConsumer = consumer;
    }

    @Override
    public void offer(IMixinInternal internal) {
        super.offer(internal);
        if (internal instanceof IMixinTransformerFactory factory) {
            transformer = factory.createTransformer();
        }
    }

    public String getName() {
        return "MixinHost";
    }

    public boolean isValid() {
        return true;
    }

    public IClassProvider getClassProvider() {
        return this;
    }

    public IClassBytecodeProvider getBytecodeProvider() {
        return this;
    }

    public ITransformerProvider getTransformerProvider() {
        return null;
    }

    public IClassTracker getClassTracker() {
        return null;
    }

    public IMixinAuditTrail getAuditTrail() {
        return null;
    }

    public Collection<String> getPlatformAgents() {
        return List.of();
    }

    public IContainerHandle getPrimaryContainer() {
        return new ContainerHandleVirtual(getName());
    }

    public InputStream getResourceAsStream(String name) {
        return LOADER.getResourceAsStream(name);
    }

    public URL[] getClassPath() {
        return new URL[0];
    }

    public Class<?> findClass(String name) throws ClassNotFoundException {
        return findClass(name, true);
    }

    public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, LOADER);
    }

    public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
        return findClass(name, initialize);
    }

    public ClassNode getClassNode(String name) throws IOException {
        return getClassNode(name, true);
    }

    public ClassNode getClassNode(String name, boolean runTransformers) throws IOException {
        return getClassNode(name, runTransformers, 0);
    }

    /**
     * runTransformers is ignored and the node always holds the untransformed bytes, although the
     * interface lets a caller ask for the transformed class.
     */
    public ClassNode getClassNode(String name, boolean runTransformers, int flags) throws IOException {
        ClassNode node = new ClassNode();
        new ClassReader(read(name)).accept(node, flags);
        return node;
    }

    public IPropertyKey resolveKey(String name) {
        return new Key(name);
    }

    public <T> T getProperty(IPropertyKey key) {
        return getProperty(key, null);
    }

    public void setProperty(IPropertyKey key, Object value) {
        PROPERTIES.put(key, value);
    }

    public <T> T getProperty(IPropertyKey key, T defaultValue) {
        return (T) PROPERTIES.getOrDefault(key, defaultValue);
    }

    public String getPropertyString(IPropertyKey key, String defaultValue) {
        Object value = PROPERTIES.get(key);
        return value == null ? defaultValue : value.toString();
    }
}
