/*
 * Edits one province's area as a shape held in working, under a parent mask. beginEdit must run
 * first: it loads the stored shape and caches the parent bound and sibling union. onPress, onDrag
 * and onRelease build a transient preview, from the stroke points or from a start/end pair. On
 * release the preview is merged into or cut from working, its outline is saved as guide segments,
 * and the mask is reapplied. applyMagic uses the guides, the shape outlines and the outer bound as
 * fences to pick an enclosed face, falling back to a connected component. The diff and status
 * methods compare working with the province as the store still holds it.
 */
package com.sydarix.edit;

import com.sydarix.client.ProvinceSettings;
import com.sydarix.core.AreaFormat;
import com.sydarix.core.BlockSnap;
import com.sydarix.core.FenceFaces;
import com.sydarix.core.NameFormat;
import com.sydarix.core.Province;
import com.sydarix.core.ProvinceStore;
import com.sydarix.core.VectorShape;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 客户端区划编辑会话：选区式编辑（更像 Photoshop），不用改边的操作。
 *
 * <ul>
 *   <li><b>选区笔 / 直线 / 矩形 / 圆形</b> — 画出/拖出“选中范围”，直接加进目标区。
 *   <li><b>选区擦</b> — 拖过/拉一块，从目标区里切掉。
 *   <li><b>魔棒</b> — 画过的选区当成围栏，点一下自动选中围起来的那整块。
 * </ul>
 *
 * <p>操作中只把轮廓放进 {@link #preview}；松手落定后一次写入 {@link #working}，并由父级掩膜守门——
 * 只能圈进父域，不越界、不压兄弟。
 *
 * <p>鼠标坐标先向下取整到方块格；矩形/圆形输出经 {@link BlockSnap#snap} 吸附到方块格。
 */
public final class EditSession {

    /** 笔宽下限：允许细到 0.05 块的笔画。 */
    public static final double MIN_BRUSH_WIDTH = 0.05;
    /** 笔宽上限（块）。 */
    public static final double MAX_BRUSH_WIDTH = 4096.0;
    /** 默认笔宽（块）。 */
    public static final double DEFAULT_BRUSH_WIDTH = 12.0;
    /** 单笔采样点上限，防超长一笔撑爆构建。 */
    public static final int MAX_STROKE_POINTS = 8192;
    /** 画线段最多缓存多少段（防内存/构建爆炸）。 */
    private static final int MAX_GUIDES = 1200;
    /** 单条选区拍平轮廓抽稀后的点数上限。 */
    private static final int GUIDE_MAX_POINTS = 320;
    /** 原始拍平点上限（先存这么多再抽稀）。 */
    private static final int MAX_RAW_GUIDE_POINTS = 40000;
    /** 两条笔迹断口“闭合搭口”最小允许距离上限基准（块）——这么近的端点才补桥。 */
    private static final double CLOSE_GAP_MAX = 24.0;
    /** 参与搭口配对的自由端点上限，防极端大量。 */
    private static final int MAX_FREE_ENDS = 96;

    /** 端点折格精度（块）：仅用于端点占用计数，几何坐标不变。 */
    private static final double CLOSE_CELL = 1.0 / 10000.0;
    /** 拖动终点相对起点的最大跨度（块）。 */
    public static final int MAX_DRAG_SPAN = 4096;

    private final ProvinceStore store;

    /**
     * -1 means no province has been chosen; target() checks for it before asking the store.
     */
    private int targetId = -1;
    private int tier = 1;
    private int parentId = Province.NO_PARENT;

    /** 工作形状：编辑中实时反映在地图上。 */
    private final VectorShape working = VectorShape.empty();
    /** 限域区（父域）与禁区（兄弟并集）缓存的轮廓，做掩膜用。 */
    private VectorShape limit;
    /**
     * Either mask may be null, and applyMask and quickFill then skip that side.
     */
    private VectorShape blocked;

    /** 操作中的预览轮廓（高亮显示）；null 表示当前无进行中的操作。 */
    private VectorShape preview;

    /** 已记录的画线段，每段 {x0,z0,x1,z1}，供魔棒当围栏。 */
    private final List<double[]> guides = new ArrayList<>();
    /** 当前工具。 */
    private EditTool tool = EditTool.SELECT_BRUSH;
    /** 按住 Shift 约束：直线锁水平/竖直，矩形/椭圆成正方形/正圆（取 dx、dz 绝对值较大者）。 */
    private boolean constrain = false;
    /**
     * Always kept within [MIN_BRUSH_WIDTH, MAX_BRUSH_WIDTH] by setBrushWidth.
     */
    private double brushWidth = DEFAULT_BRUSH_WIDTH;

    /** 拖动手势状态。 */
    private boolean dragging = false;
    /**
     * Floored cell of the press. It is the fixed corner for line, rectangle and ellipse, and the
     * base that clampSpan measures from.
     */
    private double strokeStartX, strokeStartZ;
    /** 最新拖动格——松手记录画线时用作终点。 */
    private double lastX, lastZ;
    /** 拖画笔迹落点折线，预览与落定共用；单笔上限 {@link #MAX_STROKE_POINTS}。 */
    private final List<double[]> stroke = new ArrayList<>();

    /** 外沿方框相对选区与禁区的外扩边距（块）。 */
    private static final double MAGIC_WORLD_MARGIN = 512.0;

    /** 魔棒围栏条数基准：每类轮廓的条数上限按它的五分之一递增。 */
    private static final int MAGIC_MAX_FENCE = 3000;

    public EditSession(ProvinceStore store) {
        this.store = store;
    }

    /** 选中要编辑的省：建立父级掩膜、取工作形状副本。 */
    public boolean beginEdit(int provinceId) {
        Province province = store.byId(provinceId);
        if (province == null) {
            return false;
        }
        this.targetId = provinceId;
        this.tier = province.tier();
        this.parentId = province.parentId();
        // Masks are fetched once here and reused by every later applyMask, quickFill and magic
        // call until the next beginEdit.
        this.limit = store.parentBound(parentId);
        this.blocked = store.siblingUnion(tier, provinceId);
        this.working.copyFrom(province.shape());
        // Masking right after the copy means working starts already limited to the parent and
        // clear of siblings, before any stroke.
        applyMask();
        this.preview = null;
        // Guides belong to the previously edited province, so they would act as stray fences for
        // the wand.
        this.guides.clear();
        this.dragging = false;
        this.stroke.clear();
        return true;
    }

    public int targetId() {
        return targetId;
    }

    public Province target() {
        return targetId == -1 ? null : store.byId(targetId);
    }

    public Province parentProvince() {
        return parentId == Province.NO_PARENT ? null : store.byId(parentId);
    }

    public int tier() {
        return tier;
    }

    public int parentId() {
        return parentId;
    }

    public VectorShape working() {
        return working;
    }

    public VectorShape preview() {
        return preview;
    }

    public EditTool tool() {
        return tool;
    }

    /**
     * Switching tools mid-drag abandons the gesture. With dragging false, the coming onRelease
     * returns early and nothing is committed.
     */
    public void setTool(EditTool tool) {
        if (this.tool == tool) {
            return;
        }
        this.tool = tool;
        this.preview = null;
        this.dragging = false;
        this.stroke.clear();
    }

    public double brushWidth() {
        return brushWidth;
    }

    public void setBrushWidth(double width) {
        // Clamps the width: 0.01 becomes 0.05 and 5000 becomes 4096.
        this.brushWidth = Math.max(MIN_BRUSH_WIDTH, Math.min(MAX_BRUSH_WIDTH, width));
    }

    /** 清空当前选区（不动原省、不清画线记录）。 */
    public void clearSelection() {
        // Guides survive, so the magic wand can still fill areas fenced by earlier strokes after a
        // clear.
        working.clear();
        preview = null;
    }

    /** 本会话记录的画线段数。 */
    public int guideCount() {
        return guides.size();
    }

    /** 用父级掩膜修剪工作形状：与限域区取交、扣掉兄弟禁区。 */
    private void applyMask() {
        if (limit != null) {
            working.intersect(limit);
        }
        if (blocked != null) {
            working.subtract(blocked);
        }
    }

    /**
     * Unlike clearSelection, this also drops the guides. If the target no longer resolves, working
     * ends up empty.
     */
    public void resetToOriginal() {
        Province province = target();
        if (province == null) {
            working.clear();
        } else {
            working.copyFrom(province.shape());
        }
        preview = null;
        guides.clear();
        
        dragging = false;
        stroke.clear();
        applyMask();
    }

    private boolean removing() {
        return tool.isErasing();
    }

    /**
     * 鼠标按下：开启一次操作。点选工具不在此处理；拖动工具初始化预览并落第一格。
     */
    public void onPress(double x, double z) {
        // Click-only tools leave dragging false, so onDrag and onRelease ignore them too.
        if (tool.isClickOnly()) {
            return; // 魔棒等点选型不走拖动
        }
        // floor snaps negative input down, not toward zero: x = -0.3 gives cell -1.
        double gx = Math.floor(x);
        double gz = Math.floor(z);
        dragging = true;
        strokeStartX = gx;
        strokeStartZ = gz;
        lastX = gx;
        lastZ = gz;
        stroke.clear();
        stroke.add(new double[] {gx, gz});
        preview = VectorShape.empty();
        // The first build has end equal to start, giving a zero-size shape or a single brush dot.
        if (tool.isDragShape()) {
            rebuildShape(gx, gz);
        } else {
            paintSegment(gx, gz);
        }
    }

    /** 拖动：形状工具重建起点到终点的轮廓；描笔/擦追加笔迹并重建预览。 */
    public void onDrag(double x, double z) {
        if (!dragging) {
            return;
        }
        double gx = Math.floor(x);
        double gz = Math.floor(z);
        if (tool.isDragShape()) {
            rebuildShape(gx, gz);
        } else {
            paintSegment(gx, gz);
        }
        // Stored after the rebuild, so recordGuides on release sees the last drag cell. A click
        // with no drag keeps the press cell that onPress wrote.
        lastX = gx;
        lastZ = gz;
    }

    /** 把终点限制在起点 ±{@link #MAX_DRAG_SPAN} 以内。 */
    private static double clampSpan(double from, double to) {
        // Example: from 10, to 5000 returns 4106, to -5000 returns -4086, and to 300 is returned
        // unchanged.
        double d = to - from;
        if (d > MAX_DRAG_SPAN) {
            return from + MAX_DRAG_SPAN;
        }
        return d < -MAX_DRAG_SPAN ? from - MAX_DRAG_SPAN : to;
    }

    /**
     * 鼠标松手：提交预览——描笔/直线/矩形/圆形 preview=选区加进目标区，选区擦 preview=擦掉；清掉预览与笔迹。
     * 点选工具不走这里。
     */
    public void onRelease() {
        if (!dragging) {
            return;
        }
        // Cleared first so a second release without a new press does nothing.
        dragging = false;
        // An empty preview commits nothing and records no guide.
        if (preview != null && !preview.isEmpty()) {
            if (removing()) {
                working.subtract(preview);
            } else {
                working.add(preview);
            }
            // Guides come from the stroke and drag endpoints, not from the masked result, so a
            // guide can run outside the parent bound.
            recordGuides(); // 把本次选区轮廓记成画线
            applyMask();
        }
        preview = null;
        // The stroke is cleared only after recordGuides, because brush guides are built from it.
        stroke.clear();
    }

    /**
     * 记录新落点（与上一点相同则跳过），并用 {@link BlockSnap#brushStroke} 把整条笔迹按笔宽实心化进
     * {@link #preview}。
     */
    private void paintSegment(double x, double z) {
        // Skipping a repeated point avoids duplicate vertices while the pointer stays inside one
        // cell. Once 8192 points are stored, new points are ignored and the preview stops growing.
        if (dragging && stroke.size() < MAX_STROKE_POINTS) {
            double[] last = stroke.get(stroke.size() - 1);
            if (x != last[0] || z != last[1]) {
                stroke.add(new double[] {x, z});
            }
        }
        // The whole stroke is rebuilt on every call, so the cost grows with the point count, which
        // MAX_STROKE_POINTS bounds.
        preview = BlockSnap.brushStroke(stroke, brushWidth);
    }

    /** 形状重建：直线按笔宽画成一条带；矩形/圆形整块填并吸附到方块格。 */
    private void rebuildShape(double x, double z) {
        double sx = strokeStartX;
        double sz = strokeStartZ;
        // The end is first clamped to MAX_DRAG_SPAN, then Shift-constrained, and the start is
        // never moved.
        double[] end = constrainedEnd(x, z); // 按 Shift 约束终点
        double ex = end[0];
        double ez = end[1];
        VectorShape shape;
        switch (tool) {
            case SELECT_LINE ->
                shape =
                        BlockSnap.brushStroke(
                                List.of(new double[] {sx, sz}, new double[] {ex, ez}), brushWidth);
            case SELECT_RECT -> shape = BlockSnap.snap(VectorShape.ofRect(sx, sz, ex, ez));
            case SELECT_ELLIPSE -> shape = BlockSnap.snap(VectorShape.ofEllipse(sx, sz, ex, ez));
            default -> shape = VectorShape.empty();
        }
        preview = shape;
    }

    /** 设置 Shift 约束状态。 */
    public void setConstrain(boolean on) {
        constrain = on;
    }

    /**
     * 拖动终点经裁剪后按 Shift 约束：直线锁水平/竖直，矩形/圆形成正方形 / 正圆（取 dx、dz 绝对值较大者）。
     * {@code constrain} 关时原样返回裁剪值。
     */
    private double[] constrainedEnd(double x, double z) {
        double sx = strokeStartX, sz = strokeStartZ;
        double ex = clampSpan(sx, x);
        double ez = clampSpan(sz, z);
        if (!constrain) {
            return new double[] {ex, ez};
        }
        // Example: start (0,0), end (7,-3). A line locks to (7,0). A rectangle or ellipse uses s =
        // 7 and ends at (7,-7), keeping each axis's direction.
        double dx = ex - sx, dz = ez - sz;
        return switch (tool) {
            case SELECT_LINE ->
                    Math.abs(dx) >= Math.abs(dz)
                            ? new double[] {ex, sz} // 锁水平
                            : new double[] {sx, ez}; // 锁竖直
            case SELECT_RECT, SELECT_ELLIPSE -> {
                double s = Math.max(Math.abs(dx), Math.abs(dz)); // 正方形边长 / 正圆直径
                yield new double[] {sx + Math.copySign(s, dx), sz + Math.copySign(s, dz)};
            }
            default -> new double[] {ex, ez};
        };
    }

    /**
     * 记录画线轮廓：把当前拖动的矩形/椭圆/直线/笔迹拍平成折线段存入 {@link #guides}。
     * 矩形/椭圆/直线走带 Shift 约束的最终终点；笔刷/擦记笔迹中心线。存轮廓，不存每格方块。
     */
    private void recordGuides() {
        // The end is recomputed from lastX and lastZ with the constrain flag as it is at release.
        switch (tool) {
            case SELECT_LINE -> {
                double[] e = constrainedEnd(lastX, lastZ);
                Path2D.Double p = new Path2D.Double();
                p.moveTo(strokeStartX, strokeStartZ);
                p.lineTo(e[0], e[1]);
                appendGuides(p);
            }
            case SELECT_RECT -> {
                double[] e = constrainedEnd(lastX, lastZ);
                double ex = e[0], ez = e[1];
                Path2D.Double p = new Path2D.Double();
                p.moveTo(strokeStartX, strokeStartZ);
                p.lineTo(ex, strokeStartZ);
                p.lineTo(ex, ez);
                p.lineTo(strokeStartX, ez);
                p.closePath();
                appendGuides(p);
            }
            case SELECT_ELLIPSE -> {
                double[] e = constrainedEnd(lastX, lastZ);
                double sx = strokeStartX, sz = strokeStartZ, ex = e[0], ez = e[1];
                double x = Math.min(sx, ex), z = Math.min(sz, ez);
                double w = Math.max(sx, ex) - x, h = Math.max(sz, ez) - z;
                // A zero-width or zero-height ellipse records nothing. A degenerate rectangle or
                // line still passes through, and addGuideLine drops its zero-length pieces.
                if (w > 1e-3 && h > 1e-3) {
                    appendGuides(new Ellipse2D.Double(x, z, w, h));
                }
            }
            case SELECT_BRUSH, ERASER -> {
                appendGuides(polyline(stroke));
            }
            default -> {
                /* 魔棒等不画线 */
            }
        }
    }

    /** 把一个轮廓形状拍平成折线段（带上限）存入 {@link #guides}。 */
    private void appendGuides(Shape shape) {
        if (shape == null || guides.size() >= MAX_GUIDES) {
            return;
        }
        // A null transform and a 0.35-block flatness turn ellipse curves into straight pieces.
        // Rectangles and polylines pass through as they are.
        PathIterator it = shape.getPathIterator(null, 0.35); // 拍平精度 0.35 块
        double[] c = new double[6];
        List<double[]> pts = new ArrayList<>();
        boolean closed = false;
        // Points past 40000 are dropped, so an extremely long outline is cut short before
        // decimation.
        while (!it.isDone() && pts.size() < MAX_RAW_GUIDE_POINTS) {
            int t = it.currentSegment(c);
            if (t == PathIterator.SEG_MOVETO || t == PathIterator.SEG_LINETO) {
                pts.add(new double[] {c[0], c[1]});
            } else if (t == PathIterator.SEG_CLOSE) {
                closed = true;
            }
            it.next();
        }
        // A brush click with no movement yields one moveTo point and records no guide.
        if (pts.size() < 2) {
            return;
        }
        List<double[]> sp = decimate(pts, GUIDE_MAX_POINTS);
        for (int i = 1; i < sp.size(); i++) {
            addGuideLine(sp.get(i - 1), sp.get(i));
            // Once MAX_GUIDES is reached, the rest of this outline and every later one are
            // discarded.
            if (guides.size() >= MAX_GUIDES) {
                return;
            }
        }
        // SEG_CLOSE adds the edge from the last kept point back to the first, so rectangles and
        // ellipses become closed rings of guides.
        if (closed && guides.size() < MAX_GUIDES) {
            addGuideLine(sp.get(sp.size() - 1), sp.get(0)); // 闭合一段
        }
    }

    /** 折线点 → 连续路径，供记录画线轮廓；顶点不四舍五入。 */
    private static Shape polyline(List<double[]> pts) {
        Path2D.Double p = new Path2D.Double();
        if (pts.isEmpty()) {
            return p;
        }
        p.moveTo(pts.get(0)[0], pts.get(0)[1]);
        for (int i = 1; i < pts.size(); i++) {
            p.lineTo(pts.get(i)[0], pts.get(i)[1]);
        }
        return p;
    }

    private void addGuideLine(double[] a, double[] b) {
        if (guides.size() >= MAX_GUIDES) {
            return;
        }
        // Rounding to whole block corners matches the rounding in appendGridEdge and dedupe, so
        // guides and outline edges meet at identical points. Segments shorter than half a block
        // collapse and are dropped.
        double ax = Math.round(a[0]);
        double az = Math.round(a[1]);
        double bx = Math.round(b[0]);
        double bz = Math.round(b[1]);
        if (ax == bx && az == bz) {
            return;
        }
        guides.add(new double[] {ax, az, bx, bz});
    }

    /** 把折线按弧长等距抽稀到最多 {@code max} 点（端点必留）。 */
    private static List<double[]> decimate(List<double[]> pts, int max) {
        // Example: points at x = 0,1,2,3,4 with max 3. total = 4 and step = 2, so (2,0) is kept at
        // acc 2, the loop stops at max-1, and the last point is added: 0, 2, 4.
        if (pts.size() <= max) {
            return pts;
        }
        double total = 0;
        for (int i = 1; i < pts.size(); i++) {
            total +=
                    Math.hypot(
                            pts.get(i)[0] - pts.get(i - 1)[0], pts.get(i)[1] - pts.get(i - 1)[1]);
        }
        double step = total / (max - 1);
        // If every point coincides, step is 0 and the list comes back unreduced, even when it is
        // over max.
        if (!(step > 0)) {
            return pts;
        }
        List<double[]> out = new ArrayList<>(max);
        out.add(pts.get(0));
        double acc = 0;
        double next = step;
        // The loop walks interior points only and stops at max-1 entries, leaving room for the
        // last point, so the result never exceeds max.
        for (int i = 1; i < pts.size() - 1 && out.size() < max - 1; i++) {
            acc +=
                    Math.hypot(
                            pts.get(i)[0] - pts.get(i - 1)[0], pts.get(i)[1] - pts.get(i - 1)[1]);
            if (acc >= next) {
                out.add(pts.get(i));
                next += step;
            }
        }
        out.add(pts.get(pts.size() - 1));
        return out;
    }

    /**
     * 魔棒（选围合区）：没有画线时先直接取点击处的连通块；否则以工作区/禁区/外沿轮廓与画线（含补桥）为围栏，
     * 取点击处所在的那一面，失败再回落到连通块。结果经父级裁剪后加进目标区（选区擦则切掉）。
     * 返回面积变化量（块²）；0=无变化；<0=没有可选的围合区。
     */
    public double applyMagic(double x, double z) {
        double flx = Math.floor(x);
        double flz = Math.floor(z);
        // The cell's centre is the sample point: a click at (-0.3, 2.7) samples (-0.5, 2.5),
        // keeping the point off the integer grid where fence edges lie.
        double clx = flx + 0.5, clz = flz + 0.5; // 取格中心采样
        // With no guides, the cheaper component lookup is tried first. With guides, the fences
        // take priority.
        VectorShape select = guides.isEmpty() ? quickFill(clx, clz) : null;
        if (select == null) {
            List<double[]> fences = magicFences(clx, clz);
            // Fewer than three segments cannot enclose a face, so FenceFaces is not asked.
            select = fences.size() >= 3 ? FenceFaces.faceAt(fences, clx, clz) : null;
            if (select != null && !select.isEmpty()) {
                select = BlockSnap.snap(select);
            }
        }
        if (select == null || select.isEmpty()) {
            // This also reruns quickFill when it already failed at the start, which yields null
            // again and ends at -1.
            select = quickFill(clx, clz);
        }
        if (select == null || select.isEmpty()) {
            preview = null;
            return -1;
        }
        // The clip depends on parent, tier and target, so the wand never relies on applyMask
        // alone.
        select = store.clipFor(parentId, tier, targetId, select);
        if (select.isEmpty()) {
            preview = null;
            return 0;
        }
        double before = working.measure();
        if (removing()) {
            working.subtract(select);
        } else {
            working.add(select);
        }
        applyMask();
        preview = null;
        // The absolute difference makes erasing report a positive amount too: 100 before and 64
        // after gives 36.
        double delta = Math.abs(working.measure() - before);
        return delta < 1e-6 ? 0.0 : delta;
    }

    /**
     * 直接取连通块：点在选区内取选区中该块；点在兄弟禁区内返回 null；否则取外沿减去选区与禁区后含该点的块。
     */
    private VectorShape quickFill(double clx, double clz) {
        // A click inside the selection takes that whole piece, so the wand in erase mode removes
        // one connected part at once.
        if (working.contains(clx, clz)) {
            return componentAt(working, clx, clz);
        }
        if (blocked != null && blocked.contains(clx, clz)) {
            return null;
        }
        // outerBound returns null when there is neither a parent bound nor any sibling, so such a
        // province cannot fill outside its selection.
        VectorShape outside = outerBound(clx, clz);
        if (outside == null) {
            return null;
        }
        if (!working.isEmpty()) {
            outside.subtract(working);
        }
        if (blocked != null && !blocked.isEmpty()) {
            outside.subtract(blocked);
        }
        return componentAt(outside, clx, clz);
    }

    /** 外沿：有父级取父域副本；否则有禁区时取包住点、选区与禁区的外扩方框。 */
    private VectorShape outerBound(double clx, double clz) {
        if (limit != null) {
            return limit.copy();
        }
        if (blocked != null && !blocked.isEmpty()) {
            double minX = clx;
            double maxX = clx;
            double minZ = clz;
            double maxZ = clz;
            for (var s : new VectorShape[] {working, blocked}) {
                if (s == null) {
                    continue;
                }
                var b = s.bounds();
                if (b != null) {
                    minX = Math.min(minX, b.minX());
                    maxX = Math.max(maxX, b.maxX());
                    minZ = Math.min(minZ, b.minZ());
                    maxZ = Math.max(maxZ, b.maxZ());
                }
            }
            // The box covers the click, working and blocked, widened by 512. Blocked bounds x
            // 0..100 with a click at x 200 give x -512..712.
            return VectorShape.ofRect(
                    minX - MAGIC_WORLD_MARGIN,
                    minZ - MAGIC_WORLD_MARGIN,
                    maxX + MAGIC_WORLD_MARGIN,
                    maxZ + MAGIC_WORLD_MARGIN);
        }
        return null; // 无父无禁区 = 没有外沿
    }

    /** 取含 (clx,clz) 的连通块；点不在形状内返回 null。 */
    private static VectorShape componentAt(VectorShape region, double clx, double clz) {
        if (!region.contains(clx, clz)) {
            return null;
        }
        for (VectorShape part : region.components()) {
            if (part.contains(clx, clz)) {
                return part;
            }
        }
        // The whole region is returned when no single component contains the point the region
        // itself contains.
        return region; // 退化：找不到单块时用整个形状
    }

    /**
     * 组围栏：工作区 / 禁区 / 外沿轮廓（各带条数上限）加上画线与补桥段，去重后交给 {@link FenceFaces#faceAt}。
     */
    private List<double[]> magicFences(double clx, double clz) {
        List<double[]> all = new ArrayList<>();
        // each is 600. The caps compare against the list's total size, so working may fill up to
        // 600 edges, blocked up to 1200 in total and the outer bound up to 1800. Guides and
        // bridges are added without this cap.
        int each = Math.max(64, MAGIC_MAX_FENCE / 5);
        appendOutline(all, working, each);
        appendOutline(all, blocked, each * 2);
        appendOutline(all, outerBound(clx, clz), each * 3);
        all.addAll(guidesWithClosure());
        return dedupe(all);
    }

    /**
     * 去重：端点取整后丢掉零长段，方向相反的同一段只留一条。
     */
    private static List<double[]> dedupe(List<double[]> all) {
        Set<String> seen = new HashSet<>();
        List<double[]> out = new ArrayList<>(all.size());
        for (double[] n : all) {
            double ax = Math.round(n[0]);
            double az = Math.round(n[1]);
            double bx = Math.round(n[2]);
            double bz = Math.round(n[3]);
            if (ax == bx && az == bz) {
                continue;
            }
            // Endpoints are ordered before building the key, so (5,0)-(0,0) and (0,0)-(5,0) both
            // give 0.0,0.0,5.0,0.0 and only the first survives.
            String key =
                    (ax < bx || ax == bx && az <= bz)
                            ? ax + "," + az + "," + bx + "," + bz
                            : bx + "," + bz + "," + ax + "," + az;
            if (seen.add(key)) {
                out.add(new double[] {ax, az, bx, bz});
            }
        }
        return out;
    }

    /** 轮廓转围栏：outlinePoints 每一环是 [x0,z0,x1,z1…] 点列，折成闭合网格边附加进 {@code all}，总数达 {@code max} 即停。 */
    private static void appendOutline(List<double[]> all, VectorShape shape, int max) {
        if (shape == null || shape.isEmpty()) {
            return;
        }
        // Each ring is a flat x,z array. Rings with fewer than three points enclose nothing and
        // are skipped.
        List<double[]> rings = shape.outlinePoints();
        if (rings.isEmpty()) {
            return;
        }
        for (double[] ring : rings) {
            int n = ring.length / 2;
            if (n < 3) {
                continue;
            }
            // Starting p at the last point makes the first edge close the ring from its last point
            // to its first.
            int p = n - 1;
            for (int q = 0; q < n; q++) {
                if (all.size() >= max) {
                    return;
                }
                appendGridEdge(all, ring, p, q);
                p = q;
            }
        }
    }

    /** 轴向边：端点取整，斜边拆成一横一竖两段（较长方向在先）。 */
    private static void appendGridEdge(List<double[]> all, double[] ring, int p, int q) {
        double ax = Math.round(ring[p * 2]);
        double az = Math.round(ring[p * 2 + 1]);
        double bx = Math.round(ring[q * 2]);
        double bz = Math.round(ring[q * 2 + 1]);
        // 取整后重合的零长段跳过
        if (ax == bx && az == bz) {
            return;
        }
        if (ax == bx || az == bz) {
            all.add(new double[] {ax, az, bx, bz});
            return;
        }
        // Splitting keeps every fence axis-aligned. (0,0)-(5,2) becomes (0,0)-(5,0) then
        // (5,0)-(5,2), because the x run is longer.
        boolean horizontalFirst = Math.abs(bx - ax) >= Math.abs(bz - az);
        double mx = horizontalFirst ? bx : ax;
        double mz = horizontalFirst ? az : bz;
        all.add(new double[] {ax, az, mx, mz});
        all.add(new double[] {mx, mz, bx, bz});
    }

    /** 画线加补桥：找出只有一段到达的自由端点，贪心地把足够近的两端连起来。 */
    private List<double[]> guidesWithClosure() {
        List<double[]> out = new ArrayList<>(guides.size() + 4);
        out.addAll(guides);
        if (guides.size() < 2) {
            return out; // 单段：不补桥
        }
        // Counts how many segment endpoints land in each fine cell. A point shared by two joined
        // segments gets a count of 2.
        Map<Long, Integer> deg = new HashMap<>();
        for (double[] g : guides) {
            bump(deg, g[0], g[1]);
            bump(deg, g[2], g[3]);
        }
        List<double[]> free = new ArrayList<>();
        for (double[] g : guides) {
            // A free end has a count below 2, so it belongs to exactly one segment and appears
            // once in the list.
            if (isFreeEnd(deg, g[0], g[1])) {
                free.add(new double[] {g[0], g[1]});
            }
            if (isFreeEnd(deg, g[2], g[3])) {
                free.add(new double[] {g[2], g[3]});
            }
        }
        if (free.isEmpty()) {
            return out;
        }
        if (free.size() > MAX_FREE_ENDS) {
            // Beyond 96, the later free ends are simply left unbridged.
            free = new ArrayList<>(free.subList(0, MAX_FREE_ENDS));
        }
        // 断口最大距离（块）：CLOSE_GAP_MAX 与笔宽取大者，封顶 32
        double maxGap = Math.min(Math.max(CLOSE_GAP_MAX, brushWidth), 32.0);
        boolean[] used = new boolean[free.size()];
        // Greedy pairing: each unused end joins its nearest unused end later in the list. If that
        // end is beyond maxGap, both stay unpaired and the later one can still be taken by another
        // end. Bridges do not update the counts.
        for (int i = 0; i < free.size(); i++) {
            if (used[i]) {
                continue;
            }
            // 贪心找最近的未配对端点；足够近才搭
            int bestJ = -1;
            double best = Double.MAX_VALUE;
            for (int j = i + 1; j < free.size(); j++) {
                if (used[j]) {
                    continue;
                }
                double d =
                        Math.hypot(
                                free.get(i)[0] - free.get(j)[0], free.get(i)[1] - free.get(j)[1]);
                if (d < best) {
                    best = d;
                    bestJ = j;
                }
            }
            if (bestJ >= 0 && best <= maxGap) {
                used[i] = true;
                used[bestJ] = true;
                out.add(
                        new double[] {
                            free.get(i)[0], free.get(i)[1], free.get(bestJ)[0], free.get(bestJ)[1]
                        });
            }
        }
        return out;
    }

    /** 端点坐标折到 {@link #CLOSE_CELL} 精度的格键（仅用于占用计数）。 */
    private static long cellOf(double x, double z) {
        long cx = Math.round(x / CLOSE_CELL);
        long cz = Math.round(z / CLOSE_CELL);
        // Packs the x cell into the high 32 bits and the low 32 bits of the z cell into the low
        // half. isFreeEnd builds the same key inline, so both must change together.
        return (cx << 32) ^ (cz & 0xFFFFFFFFL);
    }

    private static void bump(Map<Long, Integer> deg, double x, double z) {
        deg.merge(cellOf(x, z), 1, Integer::sum);
    }

    /** 端点及相邻格的占用总数 < 2：只有一段到此，才是断口端。 */
    private static boolean isFreeEnd(Map<Long, Integer> deg, double x, double z) {
        long cx = Math.round(x / CLOSE_CELL);
        long cz = Math.round(z / CLOSE_CELL);
        int n = 0;
        for (long dx = -1; dx <= 1; dx++) {
            for (long dz = -1; dz <= 1; dz++) {
                // Summing the 3x3 block of neighbouring cells lets endpoints that differ by a hair
                // still count as joined.
                Integer v = deg.get(((cx + dx) << 32) ^ ((cz + dz) & 0xFFFFFFFFL));
                if (v != null) {
                    n += v;
                }
            }
        }
        return n < 2;
    }

    public VectorShape currentShape() {
        return working.copy();
    }

    /** 新增区域：当前形状中原本没有的部分（即玩家画进来的范围）。 */
    public VectorShape addedSinceOriginal() {
        // Works on the copy from currentShape, so the subtraction leaves working untouched.
        VectorShape result = currentShape();
        Province original = target();
        if (original != null) {
            result.subtract(original.shape());
        }
        return result;
    }

    /** 减少区域：原本有、现在没有的部分。 */
    public VectorShape removedSinceOriginal() {
        Province original = target();
        VectorShape result = VectorShape.empty();
        if (original != null) {
            result.copyFrom(original.shape());
            result.subtract(currentShape());
        }
        return result;
    }

    public boolean hasChanges() {
        Province original = target();
        if (original == null) {
            // With no resolvable target, any non-empty selection counts as a change.
            return !currentShape().isEmpty();
        }
        return !addedSinceOriginal().isEmpty() || !removedSinceOriginal().isEmpty();
    }

    public String statusLine() {
        Province original = target();
        // Falls back to the tier number when the target province cannot be found.
        String name = (original == null) ? "第 " + tier + " 级" : original.displayName(NameFormat.ZH_FULL);
        return name + " · 选区 " + AreaFormat.format(currentShape().measure(), ProvinceSettings.get().areaInKilo);
    }
}
