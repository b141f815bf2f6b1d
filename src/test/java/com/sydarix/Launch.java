/*
 * Runs the game launcher in a separate JVM on a command script inside a fresh folder under
 * target/jobs, then exposes what the run left: console output, screenshots and NBT files. A test
 * constructs it, which empties the folder, and seeds files with the write methods. It then calls
 * run and reads results back through file, image, nbt and store, all resolved against that one
 * folder. blend and near give expected colours and a tolerant comparison for pixel checks.
 */
package com.sydarix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydarix.core.ProvinceStore;
import com.sydarix.data.ProvinceNbt;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

/**
 * Starts the stand-in launcher in a new JVM on a command script, as a player would start the game,
 * in its own game folder under target/jobs, and reads back what the player gets.
 */
final class Launch {
    /**
     * Absolute folder of this run; the child uses it as both working directory and --gameDir.
     */
    final Path game;
    /**
     * Merged stdout and stderr of the last run; empty until run is called, replaced by each call.
     */
    String output = "";

    /**
     * Starts from an empty folder so files from an earlier run can neither satisfy nor break the
     * checks.
     */
    Launch(String name) throws IOException {
        game = Path.of("target", "jobs", name).toAbsolutePath();
        if (Files.exists(game)) {
            try (Stream<Path> files = Files.walk(game)) {
                // A path sorts after its parent, so reverse order deletes a directory's entries
                // before the directory itself, when it is already empty.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        Files.createDirectories(game);
    }

    /** Runs the script; {@code extra} holds environment entries {@code K=V} and JVM options {@code -D…}. */
    Launch run(String script, String... extra) throws Exception {
        Path commands = game.resolve("commands.txt");
        Files.writeString(commands, script);
        // Uses the test JVM's own java binary and class path, so the child sees the same mod,
        // launcher and test classes.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
        // -D options must come before the main class name to become system properties of the
        // child.
        for (String option : extra) {
            if (option.startsWith("-D")) {
                command.add(option);
            }
        }
        command.addAll(List.of("standin.boot.Launcher", "--gameDir", game.toString(), commands.toString()));
        ProcessBuilder builder = new ProcessBuilder(command).directory(game.toFile()).redirectErrorStream(true);
        // Both mode switches are removed from the inherited environment, so a value set for the
        // test JVM cannot turn self-test or auto-world on in a run that did not ask for it.
        builder.environment().remove("SYDARIX_SELFTEST");
        builder.environment().remove("SYDARIX_AUTOWORLD");
        for (String option : extra) {
            if (!option.startsWith("-D")) {
                // Splits at the first '=', so a value may itself contain '='; an entry with no '='
                // gives indexOf -1 and substring throws.
                builder.environment().put(option.substring(0, option.indexOf('=')), option.substring(option.indexOf('=') + 1));
            }
        }
        Process process = builder.start();
        // Reads until the child closes its output before waiting, so a full pipe cannot stall it;
        // the 120-second limit starts only after that.
        output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Passes only if the child exited within the limit and printed the launcher's stop line;
        // the whole output is the failure message.
        assertTrue(process.waitFor(120, TimeUnit.SECONDS) && output.contains("[host] client stopped"), output);
        return this;
    }

    Path file(String relative) {
        return game.resolve(relative);
    }

    BufferedImage image(String relative) throws IOException {
        return ImageIO.read(file(relative).toFile());
    }

    /**
     * Files are read as gzip-compressed NBT under the default size quota.
     */
    CompoundTag nbt(String relative) throws IOException {
        return NbtIo.readCompressed(file(relative), NbtAccounter.defaultQuota());
    }

    ProvinceStore store(String relative) throws IOException {
        ProvinceStore store = new ProvinceStore();
        ProvinceNbt.read(nbt(relative), store);
        return store;
    }

    /**
     * Builds a new compound through the callback, creates the parent folders, then writes it
     * compressed as the mod reads it.
     */
    void write(String relative, Consumer<CompoundTag> fill) throws IOException {
        CompoundTag tag = new CompoundTag();
        fill.accept(tag);
        Files.createDirectories(file(relative).getParent());
        NbtIo.writeCompressed(tag, file(relative));
    }

    void write(String relative, ProvinceStore store) throws IOException {
        Files.createDirectories(file(relative).getParent());
        NbtIo.writeCompressed(ProvinceNbt.write(store), file(relative));
    }

    /** One source-over blend of {@code rgb} at {@code alpha} (0..255) onto {@code background}. */
    static int blend(int background, int rgb, int alpha) {
        // Works per channel at shifts 0, 8 and 16 and leaves the top byte 0. Red of
        // blend(0x14181E, 0xB02E26, 128): 176 × 128 / 255 ≈ 88.35 plus 20 × 127 / 255 ≈ 9.96 is
        // 98.31, rounded to 98.
        int out = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int b = background >> shift & 0xFF;
            int c = rgb >> shift & 0xFF;
            out |= Math.round(c * alpha / 255f + b * (255 - alpha) / 255f) << shift;
        }
        return out;
    }

    /** Whether two RGB colours differ by at most 1 in each channel. */
    static boolean near(int expected, int actual) {
        // Only the low 24 bits are compared, so the alpha byte from BufferedImage.getRGB is
        // ignored; a gap of 1 absorbs rounding differences between blend and the game's drawing.
        for (int shift = 0; shift <= 16; shift += 8) {
            if (Math.abs((expected >> shift & 0xFF) - (actual >> shift & 0xFF)) > 1) {
                return false;
            }
        }
        return true;
    }
}
