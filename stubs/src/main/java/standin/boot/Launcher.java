package standin.boot;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

/**
 * The stand-in for Fabric Loader's start: applies the mixin config named in fabric.mod.json with
 * the real Mixin, then runs the stand-in client ({@code standin.Client}) through a class loader
 * whose classes pass through Mixin's transformer.
 *
 * <p>Arguments: {@code [--gameDir DIR] [COMMAND_FILE]}; commands come from standard input
 * without a file.
 */
public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length >= 2 && args[0].equals("--gameDir")) {
            System.setProperty("standin.gameDir", Path.of(args[1]).toAbsolutePath().toString());
            args = java.util.Arrays.copyOfRange(args, 2, args.length);
        }
        JsonObject mod;
        try (Reader reader = new InputStreamReader(Launcher.class.getClassLoader().getResourceAsStream("fabric.mod.json"), StandardCharsets.UTF_8)) {
            mod = JsonParser.parseReader(reader).getAsJsonObject();
        }
        MixinBootstrap.init();
        // Each entry must be a string; Fabric Loader also accepts {config, environment} objects,
        // which fail here.
        mod.getAsJsonArray("mixins").forEach(config -> Mixins.addConfiguration(config.getAsString()));
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);

        ClassLoader game = new TransformingClassLoader(Launcher.class.getClassLoader(), MixinService.transformer);
        MixinService.gameLoader = game;
        Thread.currentThread().setContextClassLoader(game);
        Class.forName("standin.Client", true, game).getMethod("main", JsonObject.class, String[].class).invoke(null, mod, args);
    }
}
