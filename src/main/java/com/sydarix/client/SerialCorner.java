/*
 * Names the four corners where a name's serial mark can sit, each with a short Chinese label, and
 * supports cycling through them and parsing a stored name.
 */
package com.sydarix.client;

/** 名字序号标注所在的角。 */
public enum SerialCorner {
    TOP_LEFT("左上"), TOP_RIGHT("右上"), BOTTOM_LEFT("左下"), BOTTOM_RIGHT("右下");

    private final String label;
    SerialCorner(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    /** 按 delta 循环切换到另一个角。 */
    public SerialCorner shift(int delta) {
        SerialCorner[] all = values();
        // Adding the length keeps the index non-negative for deltas down to -4. For example,
        // TOP_LEFT shifted by -1 gives (0-1+4)%4 = 3, which is BOTTOM_RIGHT.
        return all[(ordinal() + delta + all.length) % all.length];
    }

    public static SerialCorner byName(String name) {
        for (SerialCorner c : values()) {
            // Matches the exact constant name, so any other string, including null, falls through
            // to TOP_RIGHT.
            if (c.name().equals(name)) return c;
        }
        return TOP_RIGHT;
    }
}
