/*
 * Keeps the catalogue of administrative-level suffixes, each with a key, Chinese and English text
 * and an optional note. A fixed built-in set is filled once by the static block, and a user set is
 * persisted as compressed NBT in the config directory. Lookups check the built-in set first, then
 * the user set, and finally fall back to the province entry. addUser and removeUser write the file
 * right away, while load replaces the user set from disk. All state is static, so every caller
 * shares the same two collections.
 */
package com.sydarix.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 后缀列表：每条 key + 中文 + 英文，分内置与自定义两组。自定义存 mc-province/levels.nbt。 */
public final class AdminLevels {
    /**
     * The note is only a display qualifier read by noteSuffix; user entries created here or by
     * load always have an empty note.
     */
    public record Name(String key, String zh, String en, String note) {}

    private static final Logger LOGGER = LoggerFactory.getLogger("mc-province");

    /**
     * Each list keeps insertion order for all(), and the map beside it gives lookup by key; every
     * change must update both members of the pair.
     */
    private static final List<Name> BUILTIN = new ArrayList<>();
    private static final Map<String, Name> BUILTIN_BY_KEY = new LinkedHashMap<>();
    private static final List<Name> USER = new ArrayList<>();
    private static final Map<String, Name> USER_BY_KEY = new LinkedHashMap<>();

    /**
     * Matches the built-in entry whose Chinese and English are empty, which labelOf shows as
     * NONE_LABEL.
     */
    public static final String NONE_KEY = "none";
    /**
     * Fallback entry that byKey returns for null or unknown keys.
     */
    public static final String DEFAULT_KEY = "province";
    /** 自定义词条 key：user_ + 序列号。 */
    public static final String USER_PREFIX = "user_";
    public static final String NONE_LABEL = "（无后缀）";

    static {
        // Entries are listed by all() in this order. A repeated key would appear twice in the
        // list, while the map kept only the later entry.
        add("country", "国", "Country");
        add("province", "省", "Province", "中");
        add("municipality", "直辖市", "Municipality");
        add("autonomous_region", "自治区", "Autonomous Region", "中");
        add("sar", "特别行政区", "Special Administrative Region");
        add("prefecture", "地区", "Prefecture", "中");
        add("prefecture_city", "地级市", "Prefecture-level City");
        add("city", "市", "City", "中");
        add("county_level_city", "县级市", "County-level City");
        add("county", "县", "County", "中");
        add("district", "区", "District", "中");
        add("autonomous_county", "自治县", "Autonomous County");
        add("banner", "旗", "Banner");
        add("league", "盟", "League");
        add("subdistrict", "街道", "Subdistrict");
        add("town", "镇", "Town", "中");
        add("township", "乡", "Township", "中");
        add("community", "社区", "Community");
        add("village", "村", "Village", "中");
        add("empire", "帝国", "Empire");
        add("kingdom", "王国", "Kingdom");
        add("metropolis", "都", "Metropolis", "古中国");
        add("commandery", "郡", "Commandery", "古中国");
        add("state_zh", "州", "Zhou", "古中国");
        add("circuit", "道", "Circuit", "古中国");
        add("route", "路", "Route", "古中国");
        add("prefecture_zh", "府", "Fu", "古中国");
        add("army", "军", "Jun", "古中国");
        add("ting", "厅", "Ting", "古中国");
        add("guard", "卫", "Guard", "古中国");
        add("garrison", "所", "Battalion", "古中国");
        add("marquisate", "侯国", "Marquisate");
        add("duchy", "公国", "Duchy");
        add("fief", "藩", "Fief");
        add("tusi", "土司", "Tusi");
        add("tribe", "部落", "Tribe");
        add("bao", "保", "Bao");
        add("jia", "甲", "Jia");
        add("li_zh", "里", "Li", "古中国");
        add("county_zh", "邑", "Yi", "古中国");
        add("shire_zh", "乡", "Xiang", "古中国");
        add("to", "都", "To", "日");
        add("do", "道", "Do", "日");
        add("fu_jp", "府", "Fu", "日");
        add("ken", "县", "Ken", "日");
        add("gun_jp", "郡", "Gun", "日");
        add("city_jp", "市", "Shi", "日");
        add("ward_jp", "区", "Ku", "日");
        add("machi", "町", "Machi", "日");
        add("mura", "村", "Mura", "日");
        add("province_kr", "道", "Province", "韩");
        add("si", "市", "City", "韩");
        add("gun_kr", "郡", "County", "韩");
        add("eup", "邑", "Town", "韩");
        add("myeon", "面", "Township", "韩");
        add("dong", "洞", "Neighborhood");
        add("ri_kr", "里", "Village", "韩");
        add("state_us", "州", "State", "美");
        add("county_us", "县", "County", "美");
        add("parish", "教区", "Parish");
        add("borough", "自治市镇", "Borough");
        add("shire", "郡", "Shire", "英");
        add("hundred", "百户区", "Hundred");
        add("region", "大区", "Region");
        add("department", "省", "Department", "法");
        add("arrondissement", "区", "Arrondissement", "法");
        add("canton", "州", "Canton", "瑞士");
        add("commune", "公社", "Commune");
        add("land", "州", "Land", "德");
        add("federal_state", "联邦州", "Federal State");
        add("voivodeship", "省", "Voivodeship", "波");
        add("powiat", "县", "Powiat", "波");
        add("gmina", "乡", "Gmina", "波");
        add("oblast", "州", "Oblast", "俄");
        add("raion", "区", "Raion", "俄");
        add("okrug", "自治区", "Autonomous Okrug", "俄");
        add("krai", "边疆区", "Krai");
        add("republic", "共和国", "Republic");
        add("caliphate", "哈里发国", "Caliphate");
        add("sultanate", "苏丹国", "Sultanate");
        add("emirate", "酋长国", "Emirate");
        add("khanate", "汗国", "Khanate");
        add("shogunate", "幕府", "Shogunate");
        add("principality", "亲王国", "Principality");
        add("grand_duchy", "大公国", "Grand Duchy");
        add("governorate", "省", "Governorate", "阿拉伯");
        add("territory", "领地", "Territory");
        add("protectorate", "保护国", "Protectorate");
        add("colony", "殖民地", "Colony");
        add("mandate", "委任统治地", "Mandate");
        add("dominion", "自治领", "Dominion");
        add("free_city", "自由市", "Free City");
        add("marches", "边区", "Marches");
        add("none", "", "");
    }

    private AdminLevels() {
    }

    private static void add(String key, String zh, String en) {
        add(key, zh, en, "");
    }

    private static void add(String key, String zh, String en, String note) {
        Name name = new Name(key, zh, en, note);
        BUILTIN.add(name);
        BUILTIN_BY_KEY.put(key, name);
    }

    /**
     * Returns a new list with built-ins first and then user entries, so changing it does not alter
     * the registry.
     */
    public static List<Name> all() {
        List<Name> out = new ArrayList<>(BUILTIN.size() + USER.size());
        out.addAll(BUILTIN);
        out.addAll(USER);
        return out;
    }

    /**
     * Built-in keys shadow user keys, and a null or unknown key yields the province entry, so the
     * result is never null. For example, byKey("nope").zh() gives "省".
     */
    public static Name byKey(String key) {
        Name name = key == null ? null : BUILTIN_BY_KEY.get(key);
        if (name == null) {
            name = key == null ? null : USER_BY_KEY.get(key);
        }
        return name != null ? name : BUILTIN_BY_KEY.get(DEFAULT_KEY);
    }

    public static String zh(String key) {
        return byKey(key).zh();
    }

    public static String en(String key) {
        return byKey(key).en();
    }

    public static boolean isUser(String key) {
        return key != null && USER_BY_KEY.containsKey(key);
    }

    /** 展示用：「中文(备注)」，无备注只有中文，无后缀显示专用占位。 */
    public static String labelOf(Name name) {
        // For example, "province" gives "省（中）", "country" gives "国", and "none" gives "（无后缀）".
        return (name.zh().isEmpty() ? NONE_LABEL : name.zh()) + noteSuffix(name);
    }

    /**
     * Wraps the note in full-width parentheses, or returns "" when there is no note.
     */
    public static String noteSuffix(Name name) {
        return name.note().isEmpty() ? "" : "（" + name.note() + "）";
    }

    /**
     * Returns null when the trimmed Chinese text is blank, and a blank English text defaults to
     * the Chinese one. The new key is user_ followed by one more than the largest numeric serial,
     * and the whole user set is saved on every call.
     */
    public static Name addUser(String zh, String en) {
        String zhTrim = zh == null ? "" : zh.trim();
        if (zhTrim.isEmpty()) {
            return null;
        }
        String enTrim = en == null ? "" : en.trim();
        if (enTrim.isEmpty()) {
            enTrim = zhTrim;
        }
        Name name = new Name(USER_PREFIX + nextUserSerial(), zhTrim, enTrim, "");
        USER.add(name);
        USER_BY_KEY.put(name.key(), name);
        save();
        return name;
    }

    /**
     * Returns false for built-in or unknown keys. After a removal the file is rewritten without
     * the entry.
     */
    public static boolean removeUser(String key) {
        if (!isUser(key)) {
            return false;
        }
        Name removed = USER_BY_KEY.remove(key);
        if (removed == null) {
            return false;
        }
        USER.remove(removed);
        save();
        return true;
    }

    /**
     * Non-numeric tails are skipped. An empty user set gives 1, and existing user_1 and user_3
     * give 4.
     */
    private static int nextUserSerial() {
        int max = 0;
        for (Name name : USER) {
            String tail = name.key().substring(USER_PREFIX.length());
            try {
                max = Math.max(max, Integer.parseInt(tail));
            } catch (NumberFormatException ignored) {
                // 非数字序列号，跳过
            }
        }
        return max + 1;
    }

    public static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("mc-province").resolve("levels.nbt");
    }

    /**
     * The set is cleared before the existence check, so a missing file leaves no user entries. The
     * note field is neither read nor stored. An IOException is logged, and any entries read before
     * the failure are kept.
     */
    public static void load() {
        USER.clear();
        USER_BY_KEY.clear();
        Path path = file();
        if (!Files.exists(path)) {
            return;
        }
        try {
            CompoundTag tag = NbtIo.readCompressed(path, NbtAccounter.defaultQuota());
            ListTag list = tag.getListOrEmpty("levels");
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.getCompoundOrEmpty(i);
                String key = entry.getStringOr("key", "");
                String zh = entry.getStringOr("zh", "");
                String en = entry.getStringOr("en", "");
                // Skips entries without a key or Chinese text, and also skips keys already used by
                // a built-in, which byKey would shadow anyway.
                if (key.isEmpty() || zh.isEmpty() || BUILTIN_BY_KEY.containsKey(key)) {
                    continue;
                }
                Name name = new Name(key, zh, en, "");
                USER.add(name);
                USER_BY_KEY.put(key, name);
            }
        } catch (IOException e) {
            LOGGER.error("读取自定义级别名失败：{}", path, e);
        }
    }

    /**
     * Writes every user entry's key, zh and en under "levels", creating the parent directory
     * first. I/O errors are only logged, so callers get no signal that the save failed.
     */
    public static void save() {
        Path path = file();
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (Name name : USER) {
            CompoundTag entry = new CompoundTag();
            entry.putString("key", name.key());
            entry.putString("zh", name.zh());
            entry.putString("en", name.en());
            list.add(entry);
        }
        tag.put("levels", list);
        try {
            Path parent = path.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            NbtIo.writeCompressed(tag, path);
        } catch (IOException e) {
            LOGGER.error("保存自定义级别名失败：{}", path, e);
        }
    }
}
