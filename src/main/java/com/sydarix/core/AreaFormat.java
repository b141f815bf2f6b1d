/*
 * Formats an area in square blocks, switching to millions with three decimals only when useKilo is
 * set and the area exceeds 1,000,000; for example, 2,500,000 gives "2.500 平方千格".
 */
package com.sydarix.core;

import java.util.Locale;

/** 面积格式化，单位按规模切换。 */
public final class AreaFormat {
    public static final double PER_KILO = 1_000_000.0;
    public static final double KILO_THRESHOLD = 1_000_000.0;

    private AreaFormat() {
    }

    public static String format(double area, boolean useKilo) {
        if (useKilo && area > KILO_THRESHOLD) {
            return String.format(Locale.ROOT, "%.3f 平方千格", area / PER_KILO);
        }
        return Math.round(area) + " 平方格";
    }
}
