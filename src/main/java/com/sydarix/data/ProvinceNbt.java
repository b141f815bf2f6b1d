/*
 * Converts a ProvinceStore to and from a single CompoundTag holding a version number, the next
 * free id and a list with one compound per province, each with its scalar fields and its shape as
 * a VectorCodec byte array. write stamps DATA_VERSION. read treats a missing or lower version as
 * the older curved format and passes each decoded shape through BlockSnap.snap before storing it.
 * read inserts provinces with putRaw, then raises the id counter and calls rebuildIndexes, so it
 * expects an empty store and the store should not be used until it returns.
 */
package com.sydarix.data;

import com.sydarix.core.BlockSnap;
import com.sydarix.core.Province;
import com.sydarix.core.ProvinceStore;
import com.sydarix.core.VectorCodec;
import com.sydarix.core.VectorShape;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * {@link com.sydarix.core.ProvinceStore} 的 NBT 编解码器。所有行政区划形状均以二进制保存。
 * 数据版本号用于识别旧格式的文件。
 */
public final class ProvinceNbt {

    /** 当前存档格式版本。历史：1 = 曲线多边形；2 = 方块格点图形。 */
    public static final int DATA_VERSION = 2;

    private static final String TAG_VERSION = "version";
    private static final String TAG_NEXT_ID = "nextId";
    private static final String TAG_PROVINCES = "provinces";
    private static final String TAG_ID = "id";
    private static final String TAG_PARENT = "parent";
    private static final String TAG_TIER = "tier";
    private static final String TAG_NAME_ZH = "nameZh";
    private static final String TAG_NAME_EN = "nameEn";
    private static final String TAG_LEVEL = "level";
    private static final String TAG_COLOR = "color";
    private static final String TAG_VISIBLE = "visible";
    private static final String TAG_ORDER = "order";
    private static final String TAG_SHAPE = "shape";

    private ProvinceNbt() {
    }

    /**
     * 将{@linkplain ProvinceStore 行政区划仓库}序列化为 NBT 标签。
     *
     * @param store 行政区划仓库
     * @return 含版本号、下一个可用 ID 与行政区划列表的标签
     */
    public static CompoundTag write(ProvinceStore store) {
        CompoundTag root = new CompoundTag();
        root.putInt(TAG_VERSION, DATA_VERSION);
        // The counter is written so read can restore it alongside the ids found in the list.
        root.putInt(TAG_NEXT_ID, store.nextId());

        ListTag list = new ListTag();
        for (Province p : store.allSorted()) {
            list.add(writeProvince(p));
        }
        root.put(TAG_PROVINCES, list);
        return root;
    }

    private static CompoundTag writeProvince(Province p) {
        CompoundTag t = new CompoundTag();
        t.putInt(TAG_ID, p.id());
        t.putInt(TAG_PARENT, p.parentId());
        t.putInt(TAG_TIER, p.tier());
        t.putString(TAG_NAME_ZH, p.nameZh());
        t.putString(TAG_NAME_EN, p.nameEn());
        t.putString(TAG_LEVEL, p.levelKey());
        t.putInt(TAG_COLOR, p.color());
        t.putBoolean(TAG_VISIBLE, p.visible());
        t.putInt(TAG_ORDER, p.order());
        // 二进制图形载荷。
        t.putByteArray(TAG_SHAPE, VectorCodec.encode(p.shape()));
        return t;
    }

    /**
     * 把 NBT 内容装载进一个空 {@link ProvinceStore}，返回是否做过旧版吸附。
     * 加载前 store 应为空 —— ID 直接取自标签。
     *
     * @return 本次读取是否把旧版（version &lt; 2）曲线边界吸附到方块格线上（由调用方决定是否回写磁盘）。
     */
    public static boolean read(CompoundTag root, ProvinceStore store) {
        // version < 2 = 曲线边界 —— 在此处吸附到方块格线。
        boolean legacy = root.getIntOr(TAG_VERSION, 1) < 2;
        ListTag list = root.getListOrEmpty(TAG_PROVINCES);
        int maxId = 0;
        for (int i = 0; i < list.size(); i++) {
            // List entries that are not compounds come back empty and are skipped, as are
            // compounds with no usable id.
            CompoundTag t = list.getCompoundOrEmpty(i);
            if (t.isEmpty()) continue;

            int id = t.getIntOr(TAG_ID, -1);
            if (id < 0) continue;

            // A province without shape bytes gets an empty shape instead of failing.
            byte[] encoded = t.getByteArray(TAG_SHAPE).orElse(null);
            VectorShape shape = encoded == null ? VectorShape.empty() : VectorCodec.decode(encoded);
            if (legacy) {
                shape = BlockSnap.snap(shape);
            }

            // Missing fields fall back to no parent, tier 1, empty names, level "custom" and
            // colour 0xFFFFFF.
            Province p = new Province(
                    id,
                    t.getIntOr(TAG_PARENT, Province.NO_PARENT),
                    t.getIntOr(TAG_TIER, 1),
                    t.getStringOr(TAG_NAME_ZH, ""),
                    t.getStringOr(TAG_NAME_EN, ""),
                    t.getStringOr(TAG_LEVEL, "custom"),
                    t.getIntOr(TAG_COLOR, 0xFFFFFF)
            );
            p.setVisible(t.getBooleanOr(TAG_VISIBLE, true));
            // Without a stored order, the id itself is the sort position.
            p.setOrder(t.getIntOr(TAG_ORDER, id));
            // The decoded shape is copied into the province's own shape object rather than
            // replacing it.
            p.shape().copyFrom(shape);
            store.putRaw(p);
            maxId = Math.max(maxId, id);
        }

        // The counter is set to at least maxId + 1. A stored 5 with ids up to 9 gives 10; an empty
        // list with no stored value gives 1.
        int storedNext = root.getIntOr(TAG_NEXT_ID, maxId + 1);
        store.bumpNextId(Math.max(storedNext, maxId + 1));
        store.rebuildIndexes();
        return legacy;
    }
}
