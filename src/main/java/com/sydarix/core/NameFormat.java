/*
 * Defines four display styles for a Province name and resolves them from a stored string key.
 * byKey maps a key back to a constant. format picks the Chinese or English name and, for the two
 * full styles, appends the level word that AdminLevels gives for the province's level key.
 */
package com.sydarix.core;

/**
 * 名字展示格式：中文全称 = 中文名 + 级别名；英文全称 = 英文名 + 空格 + 级别名；
 * 另有仅显示中文名 / 仅显示英文名。
 */
public enum NameFormat {
    ZH_FULL("zh_full", "中文全称", "中文名 + 级别名"),
    EN_FULL("en_full", "英文全称", "英文名 + 级别名"),
    ZH_ONLY("zh_only", "仅中文名", "只显示中文名"),
    EN_ONLY("en_only", "仅英文名", "只显示英文名");

    private final String key;
    private final String label;
    private final String description;

    NameFormat(String key, String label, String description) {
        this.key = key;
        this.label = label;
        this.description = description;
    }

    public String key() { return key; }

    public String label() { return label; }

    public String description() { return description; }

    /**
     * A null or unknown key falls back to ZH_FULL rather than failing, so an unrecognised saved
     * setting still yields a usable format.
     */
    public static NameFormat byKey(String key) {
        if (key != null) {
            for (NameFormat format : values()) {
                if (format.key.equals(key)) {
                    return format;
                }
            }
        }
        return ZH_FULL;
    }

    /** 按该格式拼出显示名。*/
    public String format(Province province) {
        String name = province.nameZh();
        String nameEn = province.nameEn();
        return switch (this) {
            case ZH_FULL -> concat(name, AdminLevels.zh(province.levelKey()));
            case EN_FULL -> concatSpaced(nameEn, AdminLevels.en(province.levelKey()));
            case ZH_ONLY -> name;
            case EN_ONLY -> nameEn;
        };
    }

    /** 中文拼级：「吉林」+「省」=「吉林省」，名字与级别词直连。*/
    private static String concat(String name, String levelText) {
        // An empty level word leaves the bare name, and an empty name yields only the level word,
        // so no partial join is produced.
        if (levelText.isEmpty()) return name;
        if (name.isEmpty()) return levelText;
        return name + levelText;
    }

    /** 英文拼级：名字与级别词之间加空格。*/
    private static String concatSpaced(String name, String levelText) {
        // Uses the same empty checks as concat; the space is inserted only when both the name and
        // the level word are non-empty.
        if (levelText.isEmpty()) return name;
        if (name.isEmpty()) return levelText;
        return name + " " + levelText;
    }
}
