/*
 * Owns every Province by id and keeps a per-tier spatial index for point lookups. create,
 * applyDelta and delete change shapes and then call index, reindex or unindex, each of which also
 * clears the sorted snapshot. putRaw adds a province without indexing it, so after loading,
 * rebuildIndexes must run before findAt can see loaded provinces. Shapes are bounded by clipFor,
 * which limits new area to the parent and removes same-tier overlap. clipChildren shrinks
 * descendants when a parent loses area.
 */
package com.sydarix.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 层级行政区划存储。
 *
 * <p>区划形状为矢量多边形（见 {@link VectorShape}），写入时按「同级同层不相交 + 子在父内」裁剪。
 *
 * <p>点查询按层维护空间网格索引：多边形按 bbox 覆盖的 {@link #POINT_GRID} 网格单元登记，
 * 点定位只需对该点所在单元的候选做点包含判定；bbox 覆盖单元过多的多边形放入
 * {@link #tierGlobal} 逐个判定。
 */
public final class ProvinceStore {
    /** 点查询空间网格边长（格）。*/
    private static final double POINT_GRID = 256.0;
    /** 多边形 bbox 覆盖的网格单元数超过该值则走线性兜底（避免巨形多边形撑爆索引）。*/
    private static final long MAX_INDEX_CELLS = 4096L;

    /**
     * A LinkedHashMap, so atTier, siblingUnion, totalArea and rebuildIndexes visit provinces in
     * insertion order.
     */
    private final Map<Integer, Province> byId = new LinkedHashMap<>();
    /** 各层空间索引：tier -> (网格单元 -> 候选多边形)。仅 bbox 跨过多单元的大多边形不入此。*/
    private final Map<Integer, Map<Long, List<Province>>> tierIndex = new HashMap<>();
    /** 各层大多边形线性兜底表：tier -> 不宜入 {@link #tierIndex}（bbox 单元过多）的多边形。*/
    private final Map<Integer, List<Province>> tierGlobal = new HashMap<>();
    /**
     * Next id handed out by create; bumpNextId keeps it above every loaded id.
     */
    private int nextId = 1;
    /**
     * null means stale. index, unindex and rebuildIndexes clear it, and the next allSorted call
     * rebuilds it.
     */
    private List<Province> sortedCache;

    /** 全部区划的稳定快照（按层级、id 升序）。带缓存，结构变动时失效。*/
    public List<Province> allSorted() {
        if (sortedCache == null) {
            List<Province> list = new ArrayList<>(byId.values());
            list.sort((a, b) -> a.tier() != b.tier()
                    ? Integer.compare(a.tier(), b.tier())
                    : Integer.compare(a.id(), b.id()));
            sortedCache = list;
        }
        // The same list instance is returned until it is invalidated, so every caller shares one
        // snapshot.
        return sortedCache;
    }

    public boolean isEmpty() {
        return byId.isEmpty();
    }

    public int size() {
        return byId.size();
    }

    public Province byId(int id) {
        return byId.get(id);
    }

    public int nextId() {
        return nextId;
    }

    /**
     * Only ever raises nextId. Loading id 7 while nextId is 3 sets it to 8; a lower id leaves it
     * unchanged.
     */
    public void bumpNextId(int loadedId) {
        if (loadedId >= nextId) {
            nextId = loadedId + 1;
        }
    }

    public List<Province> atTier(int tier) {
        List<Province> out = new ArrayList<>();
        for (Province province : byId.values()) {
            if (province.tier() == tier) {
                out.add(province);
            }
        }
        return out;
    }

    public List<Province> childrenOf(int parentId) {
        List<Province> out = new ArrayList<>();
        for (Province province : byId.values()) {
            if (province.parentId() == parentId) {
                out.add(province);
            }
        }
        // Results are sorted by order, so tree lists and reorder indices agree.
        sortByOrder(out);
        return out;
    }

    /** 同组内按 {@code order}（id 兜底）升序，保证列表顺序稳定。*/
    private static void sortByOrder(List<Province> list) {
        list.sort((a, b) -> a.order() != b.order()
                ? Integer.compare(a.order(), b.order())
                : Integer.compare(a.id(), b.id()));
    }

    /**
     * 行政区划树序移动：把 {@code id} 在它所属组（同父）内的下标移到 {@code index}（越界钳到首/尾）。
     * 不动后代/形状/id。返回是否变更。
     */
    public boolean reorder(int id, int index) {
        Province target = byId.get(id);
        if (target == null) {
            return false;
        }
        // sibs is a fresh list sorted by order, so list positions are the group's current ranks.
        List<Province> sibs = childrenOf(target.parentId());
        int from = sibs.indexOf(target);
        if (from < 0) {
            return false;
        }
        // The index is clamped into the group. With 5 siblings, index 9 becomes 4 and -2 becomes
        // 0.
        int to = Math.max(0, Math.min(sibs.size() - 1, index));
        if (from == to) {
            return false;
        }
        sibs.remove(from);
        sibs.add(to, target);
        // Every sibling is renumbered 0..n-1, which also removes any gaps or ties left by earlier
        // order values.
        for (int i = 0; i < sibs.size(); i++) {
            sibs.get(i).setOrder(i);
        }
        return true;
    }

    /** 该父组内下一个可用的 order（沉底新建用）。*/
    private int nextOrderUnder(int parentId) {
        // Starting at -1 gives the first child of an empty group order 0.
        int max = -1;
        for (Province province : byId.values()) {
            if (province.parentId() == parentId) {
                max = Math.max(max, province.order());
            }
        }
        return max + 1;
    }

    private static long gridKey(int gx, int gz) {
        // gx goes in the high 32 bits and gz in the low 32. gz is masked so a negative value does
        // not sign-extend over gx: for example, (-1, 5) and (0, 5) give different keys.
        return (((long) gx) << 32) | (gz & 0xFFFFFFFFL);
    }

    private static int gridOf(double v) {
        // floor rounds negatives downward, so -1 maps to cell -1, 255.9 to cell 0 and 256 to cell
        // 1.
        return (int) Math.floor(v / POINT_GRID);
    }

    /**
     * 某层的点查询：先查线性兜底表，再查该点所在网格单元的候选，逐个点包含判定。
     */
    public Province findAt(int tier, double x, double z) {
        // Shapes too large for the grid are checked first, then only the grid cell that holds the
        // point.
        Province hit = firstHit(tierGlobal.get(tier), x, z, -1);
        if (hit != null) {
            return hit;
        }
        Map<Long, List<Province>> grid = tierIndex.get(tier);
        if (grid == null) {
            return null;
        }
        // One cell is enough because each indexed shape is listed in every cell its bounding box
        // covers.
        return firstHit(grid.get(gridKey(gridOf(x), gridOf(z))), x, z, -1);
    }

    /**
     * 跳过 {@code excludeId} 的同层点查询。
     */
    private Province findAtExcluding(int tier, double x, double z, int excludeId) {
        Province hit = firstHit(tierGlobal.get(tier), x, z, excludeId);
        if (hit != null) {
            return hit;
        }
        Map<Long, List<Province>> grid = tierIndex.get(tier);
        if (grid == null) {
            return null;
        }
        return firstHit(grid.get(gridKey(gridOf(x), gridOf(z))), x, z, excludeId);
    }

    /** 候选表中首个（可设排除）实际点包含该点者；无则 null。*/
    private static Province firstHit(List<Province> cands, double x, double z, int excludeId) {
        // null means the tier or cell has no candidates.
        if (cands == null) {
            return null;
        }
        for (int i = 0; i < cands.size(); i++) {
            Province p = cands.get(i);
            if (p.id() != excludeId && p.shape().contains(x, z)) {
                return p;
            }
        }
        return null;
    }

    /** 细→粗：自最深层向上，返回首个实际命中点的区划。*/
    public Province findFinestAt(double x, double z) {
        // Scanning from the deepest tier makes a sub-division win over the divisions that contain
        // it.
        for (int tier = Province.MAX_TIER; tier >= Province.MIN_TIER; tier--) {
            Province hit = findAt(tier, x, z);
            if (hit != null) {
                return hit;
            }
        }
        return null;
    }

    /** 是否已被任何区划占用（细→粗任一层命中）。*/
    public boolean isOccupied(double x, double z) {
        return findFinestAt(x, z) != null;
    }

    /**
     * 某点是否被同层中「其他（非 {@code excludeId}）」区划占用。
     */
    public boolean isOwnedByOther(int tier, int excludeId, double x, double z) {
        return findAtExcluding(tier, x, z, excludeId) != null;
    }

    /**
     * 把 {@code region} 钳成某区划的合法形状：限于父形状内，再减去同层其他区划的形状。
     */
    public VectorShape clipFor(int parentId, int tier, int selfId, VectorShape region) {
        VectorShape cur = region == null ? VectorShape.empty() : region.copy();
        if (cur.isEmpty()) {
            return cur;
        }
        // Intersecting with the parent comes first, so an empty result returns before the sibling
        // union, which scans every province, is built.
        VectorShape parentBound = parentBound(parentId);
        if (parentBound != null) {
            cur.intersect(parentBound);
            if (cur.isEmpty()) {
                return cur;
            }
        }
        // selfId is excluded, so a province is never clipped against its own current shape.
        VectorShape sibs = siblingUnion(tier, selfId);
        if (sibs != null) {
            cur.subtract(sibs);
        }
        return cur;
    }

    /** 父区划形状（顶层/未知父为 null，即无约束）。*/
    public VectorShape parentBound(int parentId) {
        // Both NO_PARENT and an id missing from the store mean no parent limit.
        Province parent = parentId == Province.NO_PARENT ? null : byId.get(parentId);
        return parent == null ? null : parent.shape().copy();
    }

    /** 同层各区形状的并集（排除 {@code selfId}）；无则为 null。*/
    public VectorShape siblingUnion(int tier, int selfId) {
        // The union starts from a copy of the first matching shape, and the later shapes are added
        // into it.
        VectorShape sibs = null;
        for (Province sibling : byId.values()) {
            if (sibling.tier() != tier || sibling.id() == selfId) {
                continue;
            }
            if (sibs == null) {
                sibs = sibling.shape().copy();
            } else {
                sibs.add(sibling.shape());
            }
        }
        return sibs;
    }

    /**
     * 新建区划。顶层（{@code parentId == NO_PARENT}）为第 1 级，子级为父级 + 1，最多
     * {@link Province#MAX_TIER} 级。{@code area} 非空时吸附到方块并按 {@link #clipFor} 裁剪后写入形状。
     */
    public Province create(int parentId, VectorShape area, String nameZh, String nameEn, String levelKey, int color) {
        int tier;
        if (parentId == Province.NO_PARENT) {
            tier = Province.MIN_TIER;
        } else {
            Province parent = byId.get(parentId);
            if (parent == null) {
                throw new IllegalArgumentException("父区划不存在: " + parentId);
            }
            tier = parent.tier() + 1;
        }
        if (tier > Province.MAX_TIER) {
            throw new IllegalStateException("行政区划最多 " + Province.MAX_TIER + " 级");
        }
        // The id is taken only after the parent and tier checks, so a rejected create leaves
        // nextId unchanged.
        Province province = new Province(nextId++, parentId, tier, nameZh, nameEn, levelKey, color);
        // The new province is placed last in its sibling group.
        province.setOrder(nextOrderUnder(parentId));
        if (area != null && !area.isEmpty()) {
            // 吸附到方块后裁剪：限于父内、减去同层其他区划。
            province.shape().copyFrom(clipFor(parentId, tier, province.id(), BlockSnap.snap(area)));
        }
        // The province is stored and indexed only after its shape is set, so the index uses its
        // final bounds.
        byId.put(province.id(), province);
        index(province);
        return province;
    }

    /**
     * 删除区划及其整个子树，返回被删除的所有区划。
     */
    public List<Province> delete(int rootId) {
        List<Province> removed = new ArrayList<>();
        // Collects the subtree pre-order: the root, then each child subtree in sibling order. An
        // unknown rootId yields an empty list and removes nothing.
        collectSubtree(rootId, removed);
        for (Province province : removed) {
            byId.remove(province.id());
            unindex(province);
        }
        return removed;
    }

    private void collectSubtree(int id, List<Province> out) {
        Province province = byId.get(id);
        if (province == null) {
            return;
        }
        out.add(province);
        for (Province child : childrenOf(id)) {
            collectSubtree(child.id(), out);
        }
    }

    /**
     * 应用一笔形状增量：{@code removed} 先从本区剔除，{@code added} 再按 {@link #clipFor} 钳制后并入。
     * 返回 {@code [实际增加面积, 实际剔除面积]}。
     */
    public double[] applyDelta(Province target, VectorShape added, VectorShape removed) {
        double rem = 0;
        double add = 0;
        if (removed != null && !removed.isEmpty()) {
            // The removed area is measured as the overlap with the current shape, before
            // subtracting. For example, removing a 100-unit region that overlaps 30 units of the
            // province reports 30.
            VectorShape gone = target.shape().copy();
            gone.intersect(removed);
            if (!gone.isEmpty()) {
                rem = gone.measure();
                target.shape().subtract(removed);
                // The index is refreshed for the new bounds before descendants are clipped against
                // the smaller shape.
                reindex(target);
                // 本区缩小后，子树各层须同步裁到新形状内
                clipChildren(target);
            }
        }
        if (added != null && !added.isEmpty()) {
            // Added area is clipped to the parent and siblings first; subtracting the current
            // shape then leaves only genuinely new area to measure.
            VectorShape gain = clipFor(target.parentId(), target.tier(), target.id(), added);
            gain.subtract(target.shape());
            if (!gain.isEmpty()) {
                add = gain.measure();
                target.shape().add(gain);
                reindex(target);
            }
        }
        // The result lists the added area first and the removed area second, the opposite of the
        // parameter order.
        return new double[]{add, rem};
    }

    /**
     * 自上而下把 {@code owner} 子树各层形状裁到其父形状内。已在父内的形状不变。
     */
    private void clipChildren(Province owner) {
        for (Province child : childrenOf(owner.id())) {
            VectorShape before = child.shape().copy();
            // Each child is cut to its parent's updated shape before recursing, so grandchildren
            // are bounded by the already-clipped child.
            child.shape().intersect(owner.shape());
            // Reindexing happens only when the area actually changed, judged by comparing the area
            // before and after.
            if (Math.abs(before.measure() - child.shape().measure()) > 1e-9) {
                reindex(child); // 形状变了须重建多边形格索引，点查询才走得到新形状
            }
            clipChildren(child);
        }
    }

    /** 多边形 bbox 覆盖的连续网格单元范围 {gx0,gz0,gx1,gz1}；超 {@link #MAX_INDEX_CELLS} 返回 null（走线性兜底）。*/
    private static int[] cellRange(VectorShape.Bounds b) {
        int gx0 = gridOf(b.minX()), gx1 = gridOf(b.maxX());
        int gz0 = gridOf(b.minZ()), gz1 = gridOf(b.maxZ());
        // Counted in long to avoid int overflow on huge boxes. For example, a box spanning x
        // 0..600 and z 0..300 covers cells gx 0..2 and gz 0..1, which is 6 cells.
        long cells = (gx1 - gx0 + 1L) * (gz1 - gz0 + 1L);
        if (cells > MAX_INDEX_CELLS) {
            return null;
        }
        return new int[]{gx0, gz0, gx1, gz1};
    }

    /** 把区划（其对应层）登记进空间索引；bbox 跨格不超上限入网格，否则入线性兜底。*/
    private void index(Province province) {
        sortedCache = null;
        VectorShape.Bounds b = province.shape().bounds();
        // With null bounds the province is not indexed at all, so point queries cannot return it.
        if (b == null) {
            return;
        }
        int[] r = cellRange(b);
        if (r == null) {
            // Too many cells: the province is kept in the tier's linear list instead of the grid.
            tierGlobal.computeIfAbsent(province.tier(), t -> new ArrayList<>(2)).add(province);
            return;
        }
        Map<Long, List<Province>> grid = tierIndex.computeIfAbsent(province.tier(), t -> new HashMap<>());
        for (int gx = r[0]; gx <= r[2]; gx++) {
            for (int gz = r[1]; gz <= r[3]; gz++) {
                grid.computeIfAbsent(gridKey(gx, gz), c -> new ArrayList<>(2)).add(province);
            }
        }
    }

    /** 把区划从空间索引（网格单元 / 线性兜底）摘除。*/
    private void unindex(Province province) {
        sortedCache = null;
        List<Province> global = tierGlobal.get(province.tier());
        if (global != null) {
            global.remove(province);
        }
        VectorShape.Bounds b = province.shape().bounds();
        Map<Long, List<Province>> grid = tierIndex.get(province.tier());
        if (b == null || grid == null) {
            return;
        }
        int[] r = cellRange(b);
        if (r == null) {
            return; // 入过线性兜底，上面已摘
        }
        for (int gx = r[0]; gx <= r[2]; gx++) {
            for (int gz = r[1]; gz <= r[3]; gz++) {
                long key = gridKey(gx, gz);
                List<Province> cands = grid.get(key);
                if (cands != null) {
                    cands.remove(province);
                    if (cands.isEmpty()) {
                        grid.remove(key); // 单元变空清掉，免残留假候选
                    }
                }
            }
        }
    }

    /** 形状就地变异后重建该区划的空间索引项（摘除再登记）。*/
    private void reindex(Province province) {
        unindex(province);
        // unindex 按变异后的 bbox 摘，旧 bbox 覆盖的其余单元（或入过网格、现入线性兜底时的全部单元）
        // 还留着本区：逐单元摘净，删除后点查询才不会再命中它。
        Map<Long, List<Province>> grid = tierIndex.get(province.tier());
        if (grid != null) {
            // The predicate removes the province from every cell list as a side effect, and drops
            // a cell only when that removal emptied it.
            grid.values().removeIf(cands -> cands.remove(province) && cands.isEmpty());
        }
        index(province);
    }

    /** 全量重建空间索引。*/
    public void rebuildIndexes() {
        // All index state is cleared and every province is re-registered in insertion order from
        // its current shape.
        tierIndex.clear();
        tierGlobal.clear();
        sortedCache = null;
        for (Province province : byId.values()) {
            index(province);
        }
    }

    /** 直接登记一个区划（保留其 id），不建索引。*/
    public void putRaw(Province province) {
        // Replaces any province already stored under this id.
        byId.put(province.id(), province);
        bumpNextId(province.id());
    }

    /** 各区划形状面积之和。*/
    public double totalArea() {
        double sum = 0;
        for (Province province : byId.values()) {
            // Areas are summed across all tiers, so nested area is counted once per level. A
            // parent of 100 with a child of 40 contributes 140.
            sum += province.shape().measure();
        }
        return sum;
    }
}
