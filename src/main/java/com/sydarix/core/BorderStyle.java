/*
 * Lists border drawing modes, each with a storage key and a Chinese label. byKey returns OFF for a
 * null or unknown key. shift cycles through the modes in declaration order and wraps at both ends.
 */
package com.sydarix.core;

public enum BorderStyle {
    OFF("off", "不显示"),
    LINE("line", "实线"),
    DASH("dash", "虚线"),
    DASH_DOT("dash_dot", "点划线");

    private final String key;
    private final String label;

    BorderStyle(String key, String label) {
        this.key = key;
        this.label = label;
    }

    public String key() {
        return key;
    }

    public String label() {
        return label;
    }

    public static BorderStyle byKey(String key) {
        for (BorderStyle style : values()) {
            if (style.key.equals(key)) {
                return style;
            }
        }
        return OFF;
    }

    public BorderStyle shift(int delta) {
        BorderStyle[] all = values();
        // Java's % keeps the sign of the left operand, so negative results are wrapped; for
        // example, OFF.shift(-1) gives DASH_DOT.
        int index = (ordinal() + delta) % all.length;
        if (index < 0) {
            index += all.length;
        }
        return all[index];
    }
}
