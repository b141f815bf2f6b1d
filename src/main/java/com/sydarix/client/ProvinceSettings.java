/*
 * Holds every province display, editing, export and title option as public mutable fields on one
 * shared instance reached through get(), with defaults set by the field initializers. load() reads
 * a compressed NBT file from the Fabric config directory and overwrites each field. Any missing
 * key falls back to the field's current value, so loading into the fresh instance leaves defaults
 * for absent keys, and numeric fields are clamped to their ranges. save() writes every field back
 * under the same keys. The collapsed id set is stored as one comma-separated string, and I/O
 * errors are only logged.
 */
package com.sydarix.client;

import com.sydarix.core.BorderStyle;
import com.sydarix.core.NameFormat;
import com.sydarix.core.Province;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 政区显示的全部设置，单例、NBT 持久化（存在客户端配置目录下）。
 */
public final class ProvinceSettings {

    private static final Logger LOGGER = LoggerFactory.getLogger("mc-province");

    /**
     * Eagerly created single instance; the private constructor below means get() is the only way
     * to reach the settings.
     */
    private static final ProvinceSettings INSTANCE = new ProvinceSettings();

    /** 大地图上政区层开关。 */
    public boolean worldMapEnabled;
    /** 小地图上政区层开关。 */
    public boolean minimapEnabled;
    /** 显示到第几级。 */
    public int shownTier = 1;
    /** 树上被折叠的节点 id。 */
    public final Set<Integer> collapsed = new HashSet<>();

    // ---- 说明 / 渲染（跟随客户端）----
    /** 显示方块政区名字。 */
    public boolean showNames;
    /** 命名容差的取值范围。 */
    public static final int NAME_SLACK_MIN = -12;
    /**
     * load() clamps nameSlack to these bounds, so a stored 20 comes back as 12.
     */
    public static final int NAME_SLACK_MAX = 12;
    /** 命名容差，范围 NAME_SLACK_MIN..NAME_SLACK_MAX。 */
    public int nameSlack;
    /** 名字的中/英/双语格式。 */
    public NameFormat nameFormat = NameFormat.ZH_FULL;
    /** 显示已绘制区域。 */
    public boolean showFilled = true;
    /** 已绘区域透明度 0..100。 */
    public int fillOpacityPercent = 50;
    /** 智能填充。 */
    public boolean smartFill;
    /** 智能画笔。 */
    public boolean smartStroke;

    // ---- 地图编辑工具 ----
    /** 画笔大小 2..48。 */
    public int brushPixels = 9;

    // ---- 说明：序号与面积（跟随客户端）----
    /** 名字前显示序号。 */
    public boolean serialMarks;
    /** 序号所在角。 */
    public SerialCorner serialCorner = SerialCorner.TOP_RIGHT;
    /** m² 按 km² 显示。 */
    public boolean areaInKilo;

    // ---- 导出（跟随客户端）----
    /** 描边样式。 */
    public BorderStyle borderStyle = BorderStyle.LINE;
    /** 描边宽度 1..8。 */
    public int borderWidth = 1;
    public boolean exportWithProvinces = true;

    // ---- 切换提示（跟随客户端）----
    public boolean titleEnabled;
    /** 标题下另起一行显示上一级（父级）。 */
    public boolean titleSubtitle;
    /** 提示显示到第几级。 */
    public int titleTier = 1;
    /**
     * ProvinceTitleTracker uses this format for both the title and the parent subtitle.
     */
    public NameFormat titleFormat = NameFormat.ZH_FULL;
    /** 淡入时长，单位 tick，0..200。 */
    public int titleFadeIn = 10;
    /** 停留时长，单位 tick，10..600。 */
    public int titleStay = 40;
    /** 淡出时长，单位 tick，0..200。 */
    public int titleFadeOut = 10;

    private ProvinceSettings() {
    }

    public static ProvinceSettings get() {
        return INSTANCE;
    }

    /** 描边宽度夹到 1..8。 */
    public int borderWidthPixels() {
        // Clamps again at read time, so an out-of-range value set directly on the field still
        // gives 1..8. For example, 0 gives 1 and 12 gives 8.
        return Math.max(1, Math.min(8, borderWidth));
    }

    /** 已绘区域透明度 0..100 → 0..255 字节。 */
    public int fillAlphaByte() {
        // The percentage is clamped first and then scaled. For example, 50 gives 50*255/100 =
        // 127.5, which rounds to 128, and 150 is treated as 100, giving 255.
        return Math.round(clamp(fillOpacityPercent, 0, 100) * 255f / 100f);
    }

    public Path file() {
        // Resolved anew on each call as <config dir>/mc-province/settings.nbt.
        return FabricLoader.getInstance().getConfigDir().resolve("mc-province").resolve("settings.nbt");
    }

    public void load() {
        Path file = file();
        // On first run there is no file, so every field keeps its initializer default and nothing
        // is logged.
        if (!Files.exists(file)) {
            return;
        }
        try {
            // This is the only step here that throws IOException, and it runs before any field is
            // assigned, so a read failure leaves every field untouched.
            CompoundTag tag = NbtIo.readCompressed(file, NbtAccounter.defaultQuota());
            worldMapEnabled = tag.getBooleanOr("worldMapEnabled", worldMapEnabled);
            minimapEnabled = tag.getBooleanOr("minimapEnabled", minimapEnabled);
            // Tiers are clamped to Province.MIN_TIER..MAX_TIER so the stored tier always names a
            // valid level.
            shownTier = clamp(tag.getIntOr("shownTier", shownTier), Province.MIN_TIER, Province.MAX_TIER);
            // Cleared first so that the stored list replaces the in-memory set instead of merging
            // into it.
            collapsed.clear();
            // Splitting "" yields one empty part, which the filter skips, so an empty string gives
            // an empty set. Only all-digit parts are kept, so "3,x,-2,7" gives {3, 7}.
            for (String part : tag.getStringOr("collapsed", "").split(",")) {
                if (!part.isEmpty() && part.chars().allMatch(Character::isDigit)) {
                    collapsed.add(Integer.parseInt(part));
                    }
            }
            showNames = tag.getBooleanOr("showNames", showNames);
            nameSlack = clamp(tag.getIntOr("nameSlack", nameSlack), NAME_SLACK_MIN, NAME_SLACK_MAX);
            // Enums are stored by their key string and mapped back through byKey. The current
            // value's key serves as the fallback.
            nameFormat = NameFormat.byKey(tag.getStringOr("nameFormat", nameFormat.key()));
            showFilled = tag.getBooleanOr("showFilled", showFilled);
            fillOpacityPercent = clamp(tag.getIntOr("fillOpacity", fillOpacityPercent), 0, 100);
            smartFill = tag.getBooleanOr("smartFill", smartFill);
            smartStroke = tag.getBooleanOr("smartStroke", smartStroke);
            // The brush size range comes from ProvinceEditor's constants rather than from literals
            // here.
            brushPixels = clamp(tag.getIntOr("brushPixels", brushPixels),
                    ProvinceEditor.MIN_BRUSH_PIXELS, ProvinceEditor.MAX_BRUSH_PIXELS);
            serialMarks = tag.getBooleanOr("serialMarks", serialMarks);
            // SerialCorner.byName returns TOP_RIGHT for any unknown name.
            serialCorner = SerialCorner.byName(tag.getStringOr("serialCorner", serialCorner.name()));
            areaInKilo = tag.getBooleanOr("areaInKilo", areaInKilo);
            borderStyle = BorderStyle.byKey(tag.getStringOr("borderStyle", borderStyle.key()));
            borderWidth = clamp(tag.getIntOr("borderWidth", borderWidth), 1, 8);
            exportWithProvinces = tag.getBooleanOr("exportWithProvinces", exportWithProvinces);
            titleEnabled = tag.getBooleanOr("titleEnabled", titleEnabled);
            titleSubtitle = tag.getBooleanOr("titleSubtitle", titleSubtitle);
            titleTier = clamp(tag.getIntOr("titleTier", titleTier), Province.MIN_TIER, Province.MAX_TIER);
            titleFormat = NameFormat.byKey(tag.getStringOr("titleFormat", titleFormat.key()));
            titleFadeIn = clamp(tag.getIntOr("titleFadeIn", titleFadeIn), 0, 200);
            // The stay time has a floor of 10 ticks, while the fade-in and fade-out times may be
            // 0.
            titleStay = clamp(tag.getIntOr("titleStay", titleStay), 10, 600);
            titleFadeOut = clamp(tag.getIntOr("titleFadeOut", titleFadeOut), 0, 200);
        } catch (IOException exception) {
            LOGGER.error("读取设置失败：{}", file, exception);
        }
    }

    /**
     * Values are written as they are, without clamping, and load() re-clamps them. Each key must
     * match the one load() reads. For example, the opacity field is stored under "fillOpacity",
     * and renaming that key would drop the stored value.
     */
    public void save() {
        Path file = file();
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("worldMapEnabled", worldMapEnabled);
        tag.putBoolean("minimapEnabled", minimapEnabled);
        tag.putInt("shownTier", shownTier);
        // Joins the ids with commas, giving "4,9" for {4, 9}. HashSet iteration order is
        // unspecified, which does not matter because load() rebuilds a set.
        StringBuilder collapsedIds = new StringBuilder();
        for (int id : collapsed) {
            if (!collapsedIds.isEmpty()) {
                collapsedIds.append(',');
            }
            collapsedIds.append(id);
        }
        tag.putString("collapsed", collapsedIds.toString());
        tag.putBoolean("showNames", showNames);
        tag.putInt("nameSlack", nameSlack);
        tag.putString("nameFormat", nameFormat.key());
        tag.putBoolean("showFilled", showFilled);
        tag.putInt("fillOpacity", fillOpacityPercent);
        tag.putBoolean("smartFill", smartFill);
        tag.putBoolean("smartStroke", smartStroke);
        tag.putInt("brushPixels", brushPixels);
        tag.putBoolean("serialMarks", serialMarks);
        tag.putString("serialCorner", serialCorner.name());
        tag.putBoolean("areaInKilo", areaInKilo);
        tag.putString("borderStyle", borderStyle.key());
        tag.putInt("borderWidth", borderWidth);
        tag.putBoolean("exportWithProvinces", exportWithProvinces);
        tag.putBoolean("titleEnabled", titleEnabled);
        tag.putBoolean("titleSubtitle", titleSubtitle);
        tag.putInt("titleTier", titleTier);
        tag.putString("titleFormat", titleFormat.key());
        tag.putInt("titleFadeIn", titleFadeIn);
        tag.putInt("titleStay", titleStay);
        tag.putInt("titleFadeOut", titleFadeOut);
        try {
            Path dir = file.getParent();
            // getParent() can be null for a bare file name. Otherwise the mc-province folder is
            // created if it does not exist yet.
            if (dir != null) {
                Files.createDirectories(dir);
            }
            NbtIo.writeCompressed(tag, file);
        } catch (IOException exception) {
            LOGGER.error("保存设置失败：{}", file, exception);
        }
    }

    /**
     * When min exceeds max, min wins because Math.max is applied last. For example, clamp(15, -12,
     * 12) gives 12.
     */
    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
