/*
 * Holds a mutable planar region in block-grid units as a java.awt.geom.Area, with factories that
 * build regions from rectangles, ellipses, stroked lines and control-point curves. Callers change
 * the region in place with add, subtract, intersect, clear and copyFrom; each call that changes
 * the Area clears two lazily built caches, so segments, measure and components are recomputed on
 * their next use. Outlines are read by flattening the Area's path iterator at a fixed tolerance.
 * outlinePoints and ofPoints convert to and from interleaved coordinate arrays. Bounds carries the
 * axis-aligned box.
 */
package com.sydarix.core;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * 由 {@link java.awt.geom.Area} 支撑的任意形状矢量图形。
 * 曲线可经笔触描边展开成一片带宽的面，之后与矩形、椭圆一样以"加入 / 减去"方式参与组合。
 * 坐标单位为方块格点（block grid units）。
 */
public final class VectorShape {

    /** 轮廓线展平精度（单位：方块）。 */
    private static final double FLATTEN = 0.35;
    /** 带宽曲线在抽稀前允许的最大控制点数。 */
    private static final int MAX_CURVE_POINTS = 768;

    /** 自身的唯一状态。 */
    private final Area area;

    /** 轮廓线段缓存。 */
    private List<double[]> segmentCache;

    /** 子路径切分缓存。 */
    private List<VectorShape> componentCache;

    /** 点是否位于面积之内。 */
    public boolean contains(double x, double z) {
        // Tests against the exact Area, not the flattened outline used by segments and measure.
        return area.contains(x, z);
    }

    /**
     * The given Area becomes this object's state without a copy; every factory below passes a
     * freshly built one.
     */
    private VectorShape(Area area) {
        this.area = area;
    }

    /**
     * Must follow every change to area, otherwise segments() and components() would keep returning
     * outlines of the old region.
     */
    private void invalidate() {
        segmentCache = null;
        componentCache = null;
    }

    /** 按子路径切分为各自独立的形状（结果被缓存）。 */
    public List<VectorShape> components() {
        // Returns the same cached list instance on every call until the next mutation.
        if (componentCache != null) return componentCache;
        List<VectorShape> parts = new ArrayList<>();
        // With a flattening tolerance the iterator yields only MOVETO, LINETO and CLOSE, so the
        // QUADTO and CUBICTO cases below are there only for completeness.
        PathIterator iterator = area.getPathIterator(null, FLATTEN);
        Path2D.Double current = null;
        double[] coords = new double[6];
        while (!iterator.isDone()) {
            int type = iterator.currentSegment(coords);
            // Each MOVETO begins a new subpath, so the one built so far is finished and stored
            // first.
            if (type == PathIterator.SEG_MOVETO) {
                if (current != null) addComponent(parts, current);
                current = new Path2D.Double(Path2D.WIND_NON_ZERO);
                current.moveTo(coords[0], coords[1]);
            } else if (current != null) {
                switch (type) {
                    case PathIterator.SEG_LINETO -> current.lineTo(coords[0], coords[1]);
                    case PathIterator.SEG_QUADTO -> current.quadTo(coords[0], coords[1], coords[2], coords[3]);
                    case PathIterator.SEG_CUBICTO -> current.curveTo(coords[0], coords[1], coords[2], coords[3], coords[4], coords[5]);
                    case PathIterator.SEG_CLOSE -> current.closePath();
                    default -> {}
                }
            }
            iterator.next();
        }
        // The final subpath has no MOVETO after it, so it is flushed here.
        if (current != null) addComponent(parts, current);
        componentCache = parts;
        return parts;
    }

    /**
     * Each subpath is filled on its own, whatever its orientation, so a ring gives one disc for
     * its outer edge and a separate disc for its hole; subpaths that enclose nothing are dropped.
     */
    private static void addComponent(List<VectorShape> parts, Path2D.Double path) {
        Area part = new Area(path);
        if (!part.isEmpty()) parts.add(new VectorShape(part));
    }

    public static VectorShape empty() {
        return new VectorShape(new Area());
    }

    /** 由任意 AWT 图形构造。 */
    public static VectorShape of(Shape shape) {
        return new VectorShape(new Area(shape));
    }

    /**
     * The Area is adopted directly, so the caller must not go on changing it, because such changes
     * would not clear the caches.
     */
    static VectorShape wrap(Area area) {
        return new VectorShape(area);
    }

    /** 底层 {@link Area}（只读视图 —— 调用方切勿修改它）。 */
    Area areaView() {
        return area;
    }

    /** 由任意锚点得到的轴对齐矩形区域。 */
    public static VectorShape ofRect(double x0, double z0, double x1, double z1) {
        // Anchors may be given in any corner order; see normalize.
        double[] box = normalize(x0, z0, x1, z1);
        return box == null ? empty() : of(new Rectangle2D.Double(box[0], box[1], box[2], box[3]));
    }

    /** 由任意锚点得到的轴对齐椭圆区域。 */
    public static VectorShape ofEllipse(double x0, double z0, double x1, double z1) {
        double[] box = normalize(x0, z0, x1, z1);
        return box == null ? empty() : of(new Ellipse2D.Double(box[0], box[1], box[2], box[3]));
    }

    /**
     * Returns {minX, minZ, width, height}, e.g. (4,7) and (1,3) give [1,3,3,4]; null when either
     * side is under 0.001, which the callers turn into an empty shape.
     */
    private static double[] normalize(double x0, double z0, double x1, double z1) {
        double w = Math.abs(x1 - x0);
        double h = Math.abs(z1 - z0);
        if (w < 0.001 || h < 0.001) return null;
        return new double[]{Math.min(x0, x1), Math.min(z0, z1), w, h};
    }

    /** 端点为圆头的带宽线段。 */
    public static VectorShape ofThickLine(double x0, double z0, double x1, double z1, double thickness) {
        // The width is clamped to at least 0.25 and cast to float because BasicStroke takes a
        // float; round caps extend the shape half a width past each endpoint.
        float w = (float) Math.max(0.25, thickness);
        Shape stroked = new BasicStroke(w, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                .createStrokedShape(new Line2D.Double(x0, z0, x1, z1));
        return of(stroked);
    }

    /**
     * 一条曲线（控制点列表，至少 2 个，否则得空形状）。
     * {@code thickness <= 0.01}：由通过各点的光滑 Catmull-Rom 路径围成的面。
     * {@code thickness > 0.01}：为每段线段各描一条宽度为 {@code thickness} 的带（笔刷大小）。
     */
    public static VectorShape ofCurve(List<double[]> pts, boolean closed, double thickness) {
        if (pts == null || pts.size() < 2) return empty();
        // A thin curve becomes the filled interior of the smooth path; Area closes an open path
        // implicitly, so an open curve still encloses a region.
        if (thickness <= 0.01) return of(smoothPath(pts, closed));

        // Long point lists are thinned first, because each point below adds one Area union.
        List<double[]> points = decimate(pts);
        float w = (float) Math.max(0.25, thickness);
        int n = points.size();
        // A closed curve gets one more segment, from the last point back to the first through the
        // modulo below. For example, 4 open points give segments 0-1, 1-2 and 2-3; closed adds
        // 3-0.
        int last = closed ? n : n - 1;
        Area out = new Area();
        for (int i = 0; i < last; i++) {
            double[] a = points.get(i);
            double[] b = points.get((i + 1) % n);
            // 端点为圆头的胶囊体 —— 整个拐点处近乎无缝。
            out.add(new Area(capsule(a[0], a[1], b[0], b[1], w)));
        }
        return of(out);
    }

    /**
     * Same stroke as ofThickLine, but without the clamp, because ofCurve has already clamped w.
     */
    private static Shape capsule(double x0, double z0, double x1, double z1, float w) {
        return new BasicStroke(w, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                .createStrokedShape(new Line2D.Double(x0, z0, x1, z1));
    }

    /**
     * step is n / MAX_CURVE_POINTS by integer division, so any list under 1536 points is returned
     * as the same instance. For n = 2000, step is 2 and indices 0 to 1998 are kept (1000 points);
     * the point at 1999 is then appended because its coordinates differ from the last kept point.
     */
    private static List<double[]> decimate(List<double[]> pts) {
        int n = pts.size();
        int step = Math.max(1, n / MAX_CURVE_POINTS);
        if (step <= 1) return pts;
        List<double[]> out = new ArrayList<>(n / step + 2);
        for (int i = 0; i < n; i += step) out.add(pts.get(i));
        double[] veryLast = pts.get(n - 1);
        double[] tail = out.get(out.size() - 1);
        if (tail[0] != veryLast[0] || tail[1] != veryLast[1]) out.add(veryLast);
        return out;
    }

    /**
     * 通过各控制点的光滑路径。
     *
     * @param pts    控制点列表；少于 2 个时得到空路径，恰为 2 个时得到直线
     * @param closed 是否闭合（闭合时末点再连回首点）
     * @return 通过各点的 Catmull-Rom 三次贝塞尔曲线
     */
    public static Path2D.Double smoothPath(List<double[]> pts, boolean closed) {
        Path2D.Double path = new Path2D.Double();
        int n = pts.size();
        // Below two points the path has not even a moveTo.
        if (n < 2) return path;
        double[] first = pts.get(0);
        path.moveTo(first[0], first[1]);
        if (n == 2) {
            double[] second = pts.get(1);
            path.lineTo(second[0], second[1]);
            if (closed) path.closePath();
            return path;
        }
        // Open paths draw n-1 segments; closed paths draw n, wrapping the indices.
        int last = closed ? n : n - 1;
        for (int i = 0; i < last; i++) {
            // On an open path the neighbour indices are clamped to the ends, so the first segment
            // uses p0 = p1 and the last uses p3 = p2.
            double[] p0 = pts.get(closed ? (i - 1 + n) % n : Math.max(0, i - 1));
            double[] p1 = pts.get(i % n);
            double[] p2 = pts.get((i + 1) % n);
            double[] p3 = pts.get(closed ? (i + 2) % n : Math.min(n - 1, i + 2));
            // Catmull-Rom → 三次贝塞尔的转换。
            double c1x = p1[0] + (p2[0] - p0[0]) / 6.0;
            double c1z = p1[1] + (p2[1] - p0[1]) / 6.0;
            double c2x = p2[0] - (p3[0] - p1[0]) / 6.0;
            double c2z = p2[1] - (p3[1] - p1[1]) / 6.0;
            path.curveTo(c1x, c1z, c2x, c2z, p2[0], p2[1]);
        }
        if (closed) path.closePath();
        return path;
    }

    /** @return 若不含任何面积，为 true。 */
    public boolean isEmpty() {
        return area.isEmpty();
    }

    // ------------------------------------------------------------------
    // CSG —— 支持笔刷：抹除 = 减去，添加 = 加上
    // ------------------------------------------------------------------

    /** 并上：自身与 {@code o} 的合集。 */
    public void add(VectorShape o) {
        // A null or empty operand changes nothing, so the caches stay valid and are not cleared.
        if (o == null || o.area.isEmpty()) return;
        area.add(o.area);
        invalidate();
    }

    /**
     * 差集：自身减去 {@code o}。
     *
     * @param o 另一个形状（{@code null} 或空形状不做任何事）
     */
    public void subtract(VectorShape o) {
        if (o == null || o.area.isEmpty()) return;
        area.subtract(o.area);
        invalidate();
    }

    /** 裁剪：与 {@code o} 相交。{@code o} 为 {@code null} 或空时得到空形状。 */
    public void intersect(VectorShape o) {
        // Unlike add and subtract, a null or empty operand empties this shape, because
        // intersecting with nothing leaves nothing.
        if (o == null || o.area.isEmpty()) {
            area.reset();
            invalidate();
            return;
        }
        area.intersect(o.area);
        invalidate();
    }

    /** 清空为无任何面积。 */
    public void clear() {
        area.reset();
        invalidate();
    }

    /**
     * 把 {@code src} 的全部面积拷入自身（本对象独立，无共享状态）。
     *
     * @param src 源形状；{@code null} 等同于 {@link #empty()}
     */
    public void copyFrom(VectorShape src) {
        // The content is copied into this object's own Area instance rather than taking src's, so
        // later changes to either do not reach the other.
        area.reset();
        if (src != null) area.add(src.area);
        invalidate();
    }

    /** 深拷贝，状态与自身相同而可独立修改。 */
    public VectorShape copy() {
        // Caches are not carried over; the copy rebuilds them on first use.
        return new VectorShape((Area) area.clone());
    }

    /** 面积的轴对齐包围盒；为空时返回 {@code null}。 */
    public Bounds bounds() {
        // Callers must check for null before using the box.
        if (area.isEmpty()) return null;
        Rectangle2D r = area.getBounds2D();
        return new Bounds(r.getMinX(), r.getMinY(), r.getMaxX(), r.getMaxY());
    }

    /** 面积大小（对展平轮廓线段使用鞋带公式）。 */
    public double measure() {
        // Shoelace sum over all outline segments at once. Each segment adds x0*z1 - x1*z0; for the
        // unit square (0,0)-(1,0)-(1,1)-(0,1) the terms are 0,1,1,0, so the area is 2/2 = 1.
        // Curved shapes are measured on their flattened outline.
        double total = 0;
        for (double[] s : segments()) {
            total += s[0] * s[3] - s[2] * s[1]; // cross(p0, p1)
        }
        return Math.abs(total) / 2.0;
    }

    // ------------------------------------------------------------------
    // 轮廓线
    // ------------------------------------------------------------------

    /**
     * 面积边界展平后的线段列表。
     * 各条子路径的末点若不在起点，则补上回到起点的合笔线段，保证每条轮廓都是闭合的。
     * 缓存结果 —— 调用方切勿修改它。
     *
     * @return 展平后的线段列表（每段长 4，分量依次为 x0,z0,x1,z1）
     */
    public List<double[]> segments() {
        // The cached list is shared with every caller until the next mutation.
        if (segmentCache != null) return segmentCache;
        List<double[]> out = new ArrayList<>();
        if (area.isEmpty()) {
            segmentCache = out;
            return out;
        }
        PathIterator it = area.getPathIterator(null, FLATTEN);
        double[] coords = new double[6];
        // startX and startZ remember where the current subpath began, so CLOSE can draw the
        // segment back to it.
        double startX = 0, startZ = 0, curX = 0, curZ = 0;
        while (!it.isDone()) {
            switch (it.currentSegment(coords)) {
                case PathIterator.SEG_MOVETO -> {
                    startX = curX = coords[0];
                    startZ = curZ = coords[1];
                }
                case PathIterator.SEG_LINETO -> {
                    out.add(new double[]{curX, curZ, coords[0], coords[1]});
                    curX = coords[0];
                    curZ = coords[1];
                }
                case PathIterator.SEG_CLOSE -> {
                    // A zero-length closing segment is skipped when the subpath already ends at
                    // its start.
                    if (curX != startX || curZ != startZ) {
                        out.add(new double[]{curX, curZ, startX, startZ});
                    }
                    // The pen returns to the start so that any later LINETO continues from there.
                    curX = startX;
                    curZ = startZ;
                }
                default -> {} // SEG_QUADTO / SEG_CUBICTO：展平迭代器不会产出。
            }
            it.next();
        }
        segmentCache = out;
        return out;
    }

    // ------------------------------------------------------------------
    // 展平多边形
    // ------------------------------------------------------------------

    /**
     * 每条子路径一个展平多边形，元素为交错的 {@code x0,z0,x1,z1,...} 坐标；
     * 不足 3 个顶点的子路径被丢弃。
     *
     * @return 每条子路径一个展平多边形；空形状得空列表
     */
    public List<double[]> outlinePoints() {
        // Not cached; a new list is built on every call.
        List<double[]> parts = new ArrayList<>();
        if (area.isEmpty()) return parts;
        PathIterator it = area.getPathIterator(null, FLATTEN);
        double[] coords = new double[6];
        List<Double> current = new ArrayList<>();
        while (!it.isDone()) {
            switch (it.currentSegment(coords)) {
                case PathIterator.SEG_MOVETO -> {
                    // MOVETO flushes the previous subpath; after a CLOSE the list is already
                    // empty, so the flush adds nothing.
                    flushPart(parts, current);
                    current.add(coords[0]);
                    current.add(coords[1]);
                }
                case PathIterator.SEG_LINETO -> {
                    current.add(coords[0]);
                    current.add(coords[1]);
                }
                case PathIterator.SEG_CLOSE -> flushPart(parts, current);
                default -> {}
            }
            it.next();
        }
        // Catches a trailing subpath that ended without CLOSE.
        flushPart(parts, current);
        return parts;
    }

    private static void flushPart(List<double[]> parts, List<Double> current) {
        // Two vertices (4 doubles) or fewer are dropped, because they enclose no area.
        if (current.size() >= 6) { // 至少 3 个顶点。
            double[] part = new double[current.size()];
            for (int i = 0; i < part.length; i++) part[i] = current.get(i);
            parts.add(part);
        }
        current.clear();
    }

    /**
     * 由展平多边形重建一个形状（{@link #outlinePoints()} 输出的逆运算）。
     * 坐标按 double 保留，不做整数量化；各子路径按 {@link Area} 的非零环绕规则合成。
     *
     * @param parts 展平多边形列表（交错坐标），空或 {@code null} 得空形状；不足 3 个顶点的多边形被跳过
     */
    public static VectorShape ofPoints(List<double[]> parts) {
        // All subpaths go into one path, so under non-zero winding a polygon traced in the
        // opposite direction inside another cancels out as a hole, while same-direction overlaps
        // merge.
        if (parts == null || parts.isEmpty()) return empty();
        Path2D.Double path = new Path2D.Double(Path2D.WIND_NON_ZERO);
        boolean any = false;
        for (double[] part : parts) {
            if (part == null || part.length < 6) continue;
            path.moveTo(part[0], part[1]);
            // The bound i + 1 < length ignores a trailing odd value; for a 7-element array only
            // the pairs at 0, 2 and 4 are used.
            for (int i = 2; i + 1 < part.length; i += 2) {
                path.lineTo(part[i], part[i + 1]);
            }
            path.closePath();
            any = true;
        }
        // When every part was skipped, the result is an empty shape rather than an empty path
        // wrapped in an Area.
        return any ? of(path) : empty();
    }

    /** 轴对齐包围盒；{@link #bounds()} 在形状为空时返回 {@code null}。 */
    public record Bounds(double minX, double minZ, double maxX, double maxZ) {
        /**
         * 点是否位于包围盒内（含边界）。
         */
        public boolean contains(double x, double z) {
            // Both edges count as inside, so a point on maxX or maxZ matches.
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        }

        public double width() {
            return maxX - minX;
        }

        public double height() {
            return maxZ - minZ;
        }

        public double centerX() {
            // Midpoints of each axis; for minX 2 and maxX 6 the centre is 4.
            return (minX + maxX) / 2;
        }

        public double centerZ() {
            return (minZ + maxZ) / 2;
        }
    }
}
