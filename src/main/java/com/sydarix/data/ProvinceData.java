/*
 * Tracks which world and dimension the client is in, maps that to a per-dimension NBT file, and
 * owns the ProvinceStore loaded from it. checkWorld is the entry point: when the computed key
 * changes, it writes the current store to the old file, points file at the new dimension's file
 * and loads it into a fresh store. markDirty signals edits, save writes only dirty data, and
 * saveNow writes unconditionally. snapshot and applySnapshot move the whole store through the NBT
 * format of ProvinceNbt. Keys and file names come from the server address or singleplayer
 * directory name plus the dimension id, each passed through sanitize.
 */
package com.sydarix.data;

import com.sydarix.core.ProvinceStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 每个世界、每个维度专属的行政区划存档。每个维度独立保存一份 NBT 文件。
 * <p>
 * <b>世界键（world key）</b> ——
 * 联机服务器用 {@code server_<ip>__<dimension>}，单机用 {@code world_<名称>__<dimension>}。
 * <p>
 * 每次世界/维度切换都会新生成 {@link ProvinceStore}，绝不就地清空。
 */
public final class ProvinceData {

    private static final Logger LOGGER = LoggerFactory.getLogger("mc-province");
    private static final String DIR_NAME = "province";
    private static final String WORLD_DIR = "worlds";
    private static final String EXPORT_DIR = "exports";

    /**
     * An empty store is in place before any world is seen, so store() never returns null.
     */
    private ProvinceStore store = new ProvinceStore();
    private Path file;
    private String worldKey;
    private boolean dirty;

    /** 当前活动的行政区划仓库。 */
    public ProvinceStore store() {
        return store;
    }

    /**
     * 当前世界{@linkplain #dimensionKey 维度}对应的存档文件，尚未加载世界时为 {@code null}。
     */
    public Path file() {
        return file;
    }

    /** 当前对象对应的世界键，尚未加载世界时返回 {@code null}。 */
    public String worldKey() {
        return worldKey;
    }

    /**
     * 把当前行政区划标记为脏数据，待下一次 {@link #save()} 写入磁盘。
     */
    public void markDirty() {
        dirty = true;
    }

    /**
     * 每逢玩家切换世界 / 维度，原存档先落盘，再载入目标世界 / 维度的数据。
     */
    public void checkWorld(Minecraft mc) {
        String key = worldKey(mc);
        // The key includes the dimension, so changing dimension within the same world also
        // triggers a save and reload.
        if (key.equals(worldKey)) return;
        // This writes even when nothing is dirty; on the very first call file is still null, so
        // saveNow does nothing.
        saveNow(); // 先把旧世界的数据落盘。
        worldKey = key;
        // The file name is the sanitized dimension id, e.g. minecraft:the_nether becomes
        // minecraft_the_nether.nbt.
        file = dataDir(mc).resolve(dimensionKey(mc) + ".nbt");
        load();
    }

    /** 单机时为存档目录下的 province 目录；否则为配置目录下按服务器 / 世界区分的目录。 */
    public static Path dataDir(Minecraft mc) {
        // In singleplayer the data lives at <world>/province; otherwise under
        // config/province/worlds/<baseKey>, or .../default when mc is null.
        IntegratedServer server = mc == null ? null : mc.getSingleplayerServer();
        if (server != null) {
            Path root = server.getWorldPath(LevelResource.ROOT); // <world>/
            if (root != null) return root.resolve(DIR_NAME);
        }
        return FabricLoader.getInstance().getConfigDir().resolve(DIR_NAME)
                .resolve(WORLD_DIR).resolve(mc == null ? "default" : baseKey(mc));
    }

    /** {@link #dataDir} 下的行政区划导出子目录。 */
    public static Path exportDir(Minecraft mc) {
        return dataDir(mc).resolve(EXPORT_DIR);
    }

    /**
     * 当前 store 的快照，格式与存档文件相同。
     */
    public CompoundTag snapshot() {
        return ProvinceNbt.write(store);
    }

    /**
     * 以一份快照替换当前 store，并标记为脏数据。
     *
     * @param snapshot 由 {@link #snapshot()} 取得的快照；读取的是它的拷贝，快照本身不被修改
     */
    public void applySnapshot(CompoundTag snapshot) {
        // The snapshot is decoded into a new store, so a failed or partial read never touches the
        // current one; the legacy flag returned by read is not used here.
        ProvinceStore fresh = new ProvinceStore();
        ProvinceNbt.read(snapshot.copy(), fresh);
        store = fresh;
        dirty = true;
    }

    /** 从磁盘读取当前世界 / 维度的行政区划；文件缺失或读取失败时为空存档。 */
    public void load() {
        // The store is replaced and dirty cleared before the file checks, so a missing file gives
        // an empty, clean store.
        store = new ProvinceStore();
        dirty = false;
        if (file == null || !Files.exists(file)) return;
        try {
            CompoundTag tag = NbtIo.readCompressed(file, NbtAccounter.defaultQuota());
            boolean legacy = ProvinceNbt.read(tag, store);
            LOGGER.info("载入 {} 个行政区划（{}）", store.size(), worldKey);
            // A legacy file is rewritten at once in the current format.
            if (legacy) {
                dirty = true;
                saveNow(); // 把改写后的形状落盘，下次载入无需重复吸附。
                LOGGER.info("已把旧版曲线边界吸附到方块格线上（{}）", worldKey);
            }
        } catch (IOException e) {
            LOGGER.error("读取行政区划数据失败：{}", file, e);
        }
    }

    /** 写入已修改的行政区划；无改动时为空操作。 */
    public void save() {
        if (dirty) saveNow();
    }

    /**
     * 立即写入当前世界 / 维度的 NBT 文件。
     */
    public void saveNow() {
        // Without a file nothing is written and dirty stays set.
        if (file == null) return;
        try {
            Path parent = file.getParent();
            if (parent != null) Files.createDirectories(parent);
            NbtIo.writeCompressed(ProvinceNbt.write(store), file);
            // dirty is cleared only after a successful write, so a failed write is retried by the
            // next save().
            dirty = false;
        } catch (IOException e) {
            LOGGER.error("保存行政区划数据失败：{}", file, e);
        }
    }

    /** 逐维度存档的世界键（world key）。 */
    public static String worldKey(Minecraft mc) {
        // With no client the key is "default" with no dimension suffix.
        if (mc == null) return "default";
        String base = baseKey(mc);
        return base + "__" + dimensionKey(mc);
    }

    private static String baseKey(Minecraft mc) {
        ServerData server = mc.getCurrentServer();
        if (server != null && server.ip != null && !server.ip.isBlank()) {
            return "server_" + sanitize(server.ip);
        }
        IntegratedServer single = mc.getSingleplayerServer();
        if (single != null) {
            // Only the last element of the server directory path is used in the key.
            Path dir = single.getServerDirectory();
            if (dir != null && dir.getFileName() != null) {
                return "world_" + sanitize(dir.getFileName().toString());
            }
        }
        return "default";
    }

    /** 当前玩家所在的维度标识（dimension id），尚无世界时为 {@code "unknown"}。 */
    public static String dimensionKey(Minecraft mc) {
        ClientLevel level = mc.level;
        if (level == null) return "unknown";
        return sanitize(level.dimension().identifier().toString());
    }

    /**
     * Lower-cases with Locale.ROOT and replaces every character other than letters, digits, '.',
     * '-' and '_' with '_'. Character.isLetterOrDigit also accepts non-ASCII letters, so those are
     * kept.
     */
    private static String sanitize(String raw) {
        StringBuilder sb = new StringBuilder(raw.length());
        for (char c : raw.toLowerCase(Locale.ROOT).toCharArray()) {
            boolean safe = Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == '_';
            sb.append(safe ? c : '_');
        }
        return sb.toString();
    }
}
