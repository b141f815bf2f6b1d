/*
 * Turns drawn vector geometry into shapes made of whole blocks, treating the Area's Y axis as
 * world Z. snap scanline-fills any shape, sampling at block-centre rows. brushStroke walks the
 * sampled pen points into a connected cell path and stamps a disc on each cell. Both feed Builder
 * per-row lists of inclusive [from, to] column runs in increasing row order. Builder joins
 * consecutive rows that have identical runs into rectangles and returns their union as a
 * VectorShape.
 */
package com.sydarix.core;

import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 方块取整：把画出的几何折算成整方块。
 */
public final class BlockSnap {
    /** 曲线拉平的误差（方块）。 */
    private static final double FLATTEN = 0.35;
    /** 笔迹采样点上限，超出就等距下抽。 */
    private static final int MAX_PATH_POINTS = 512;
    /**
     * Shared run list for rows with no fill. Consecutive empty rows compare equal in same() and
     * merge, and flush emits no rectangle for them.
     */
    private static final List<int[]> NO_RUNS = List.of();

    private BlockSnap() {
    }

    /** 任意形状 → 方块折算；空进空出。 */
    public static VectorShape snap(VectorShape shape) {
        if (shape == null || shape.isEmpty()) {
            return VectorShape.empty();
        }
        Area area = shape.areaView();
        Rectangle2D box = area.getBounds2D();

        // 行 r 取格心扫描线 z = r + 0.5，只扫外接矩形覆盖的行。
        int rowFrom = (int) Math.floor(box.getMinY());
        // Covers rows whose centre can lie inside the bounds; for example, Y from 2.3 to 5.0 gives
        // rows 2 to 4, because row 5's centre at 5.5 is outside.
        int rowTo = (int) Math.ceil(box.getMaxY()) - 1;
        List<double[]> edges = edgesOf(area);
        if (rowTo < rowFrom || edges.isEmpty()) {
            return VectorShape.empty();
        }

        // 扫描线填充：边按上端排序，逐行维护活动边。
        edges.sort((a, b) -> Double.compare(a[1], b[1]));
        Builder builder = new Builder();
        List<double[]> active = new ArrayList<>();
        double[] hits = new double[8];
        int cursor = 0;
        for (int row = rowFrom; row <= rowTo; row++) {
            double z = row + 0.5;
            while (cursor < edges.size() && edges.get(cursor)[1] <= z) {
                active.add(edges.get(cursor++));
            }
            int kept = 0;
            for (int i = 0; i < active.size(); i++) {
                double[] edge = active.get(i);
                // The half-open test, lower z <= z < upper z, counts a vertex shared by two edges
                // only once. Edges whose upper end has passed are dropped for good, which is valid
                // because z only grows.
                if (edge[1] <= z && edge[3] > z) {
                    active.set(kept++, edge);
                }
            }
            if (kept < active.size()) {
                active.subList(kept, active.size()).clear();
            }
            // Fewer than two crossings cannot bound a span.
            if (active.size() < 2) {
                builder.row(row, NO_RUNS);
                continue;
            }
            if (hits.length < active.size()) {
                hits = new double[active.size()];
            }
            for (int i = 0; i < active.size(); i++) {
                double[] edge = active.get(i);
                // The edge's z span is never zero because addEdge drops horizontal segments, so
                // this interpolation cannot divide by zero.
                double t = (z - edge[1]) / (edge[3] - edge[1]);
                hits[i] = edge[0] + (edge[2] - edge[0]) * t;
            }
            Arrays.sort(hits, 0, active.size());
            // Crossings are sorted and then paired in order, with each pair bounding an inside
            // stretch of the row.
            builder.row(row, runsOf(hits, active.size()));
        }
        return builder.build();
    }

    /** 把区域轮廓拉平成线段，每条为 {x0, z0, x1, z1}，且 z0 < z1。 */
    private static List<double[]> edgesOf(Area area) {
        List<double[]> edges = new ArrayList<>();
        // Passing a flatness makes the iterator return only move, line and close segments, with
        // curves replaced by lines within 0.35 blocks.
        PathIterator it = area.getPathIterator(null, FLATTEN);
        double[] coords = new double[6];
        double startX = 0;
        double startZ = 0;
        double curX = 0;
        double curZ = 0;
        while (!it.isDone()) {
            switch (it.currentSegment(coords)) {
                case PathIterator.SEG_MOVETO -> {
                    startX = curX = coords[0];
                    startZ = curZ = coords[1];
                }
                case PathIterator.SEG_LINETO -> {
                    addEdge(edges, curX, curZ, coords[0], coords[1]);
                    curX = coords[0];
                    curZ = coords[1];
                }
                case PathIterator.SEG_CLOSE -> {
                    addEdge(edges, curX, curZ, startX, startZ);
                    curX = startX;
                    curZ = startZ;
                }
                default -> {
                }
            }
            it.next();
        }
        return edges;
    }

    /** 水平线段跳过：扫描线定不出落点。 */
    private static void addEdge(List<double[]> edges, double x0, double z0, double x1, double z1) {
        if (z0 == z1) {
            return;
        }
        edges.add(z0 < z1 ? new double[]{x0, z0, x1, z1} : new double[]{x1, z1, x0, z0});
    }

    /** 落点两两配对，格心落在其间的格子算内部。 */
    private static List<int[]> runsOf(double[] hits, int count) {
        List<int[]> runs = new ArrayList<>(count / 2 + 1);
        for (int i = 0; i + 1 < count; i += 2) {
            // A cell c counts when its centre c + 0.5 lies in [left, right); for example,
            // crossings 1.2 and 4.7 give cells 1 to 4.
            int from = (int) Math.ceil(hits[i] - 0.5);
            int to = (int) Math.ceil(hits[i + 1] - 0.5) - 1;
            if (to >= from) {
                runs.add(new int[]{from, to});
            }
        }
        return runs;
    }

    /** 画笔直径 → 半径。 */
    public static int radiusOf(double width) {
        // For example, width 5 gives radius 2, width 2 gives round(0.5) = 1, and widths up to 1
        // give 0, which is a single cell.
        if (width > 1) {
            return (int) Math.round((width - 1) / 2.0);
        }
        return 0;
    }

    /**
     * 笔迹折算：沿笔经过的每一格盖一个半径为 radius 的圆盘。
     */
    public static VectorShape brushStroke(List<double[]> points, double width) {
        List<int[]> path = pathCells(points);
        if (path.isEmpty()) {
            return VectorShape.empty();
        }
        int radius = radiusOf(width);

        // 按行收集各格圆盘的区间，再逐行归并。
        Map<Integer, List<int[]>> spans = new HashMap<>();
        int rowFrom = Integer.MAX_VALUE;
        int rowTo = Integer.MIN_VALUE;
        for (int[] cell : path) {
            for (int dz = -radius; dz <= radius; dz++) {
                // Computes the disc's half width on row dz as floor(sqrt(r² − dz²)). The epsilon
                // keeps an exact square from rounding down; for example, r = 2 and dz = 1 give
                // sqrt(3) ≈ 1.73, which becomes 1.
                double squared = (double) radius * radius - (double) dz * dz;
                int half = (int) Math.floor(Math.sqrt(Math.max(0, squared)) + 1e-9);
                int row = cell[1] + dz;
                spans.computeIfAbsent(row, k -> new ArrayList<>()).add(new int[]{cell[0] - half, cell[0] + half});
                rowFrom = Math.min(rowFrom, row);
                rowTo = Math.max(rowTo, row);
            }
        }

        Builder builder = new Builder();
        for (int row = rowFrom; row <= rowTo; row++) {
            List<int[]> list = spans.get(row);
            builder.row(row, list == null ? NO_RUNS : merge(list));
        }
        return builder.build();
    }

    /**
     * Sorts spans by start and joins those that overlap or touch (start <= to + 1); for example,
     * [1,3] and [4,6] become [1,6]. The list must not be empty, and brushStroke only passes rows
     * that hold at least one span.
     */
    private static List<int[]> merge(List<int[]> spans) {
        spans.sort((a, b) -> Integer.compare(a[0], b[0]));
        List<int[]> runs = new ArrayList<>(spans.size());
        int from = spans.get(0)[0];
        int to = spans.get(0)[1];
        for (int i = 1; i < spans.size(); i++) {
            int[] span = spans.get(i);
            if (span[0] <= to + 1) {
                to = Math.max(to, span[1]);
            } else {
                runs.add(new int[]{from, to});
                from = span[0];
                to = span[1];
            }
        }
        runs.add(new int[]{from, to});
        return runs;
    }

    /** 连续采样 → 所经过方块。相邻采样所在格不同时按直线补齐。 */
    private static List<int[]> pathCells(List<double[]> points) {
        List<int[]> cells = new ArrayList<>();
        if (points == null || points.isEmpty()) {
            return cells;
        }
        int n = points.size();
        // Down-samples long strokes; for example, 1500 points give step 2. The final point is
        // handled after the loop, so the end of the stroke is kept even when the step skips it.
        int step = Math.max(1, n / MAX_PATH_POINTS);
        int[] previous = null;
        for (int i = 0; i < n; i += step) {
            int[] cell = cellOf(points.get(i));
            if (previous == null) {
                cells.add(cell);
            } else if (previous[0] != cell[0] || previous[1] != cell[1]) {
                connect(cells, previous, cell);
            }
            previous = cell;
        }
        int[] last = cellOf(points.get(n - 1));
        if (previous != null && (previous[0] != last[0] || previous[1] != last[1])) {
            connect(cells, previous, last);
        }
        return cells;
    }

    private static int[] cellOf(double[] point) {
        return new int[]{(int) Math.floor(point[0]), (int) Math.floor(point[1])};
    }

    /** 两格之间按 Bresenham 补齐，不含起点。 */
    private static void connect(List<int[]> cells, int[] a, int[] b) {
        // Each iteration moves along one axis only, so consecutive cells share an edge and there
        // are no diagonal gaps. The path ends exactly on b.
        int dx = Math.abs(b[0] - a[0]);
        int dz = Math.abs(b[1] - a[1]);
        int sx = a[0] < b[0] ? 1 : -1;
        int sz = a[1] < b[1] ? 1 : -1;
        int error = dx - dz;
        int x = a[0];
        int z = a[1];
        while (x != b[0] || z != b[1]) {
            int doubled = error * 2;
            if (doubled > -dz && x != b[0]) {
                error -= dz;
                x += sx;
            } else if (z != b[1]) {
                error += dx;
                z += sz;
            } else {
                error -= dz;
                x += sx;
            }
            cells.add(new int[]{x, z});
        }
    }

    /**
     * 逐行累积：行区间与上一行完全相同就并入同一批矩形。
     */
    private static final class Builder {
        private final List<double[]> rects = new ArrayList<>();
        /**
         * The run list of the pending batch, which covers rows firstRow to lastRow, or null when
         * nothing is pending.
         */
        private List<int[]> current;
        private int firstRow;
        private int lastRow;

        /**
         * Rows must arrive in increasing order. A row that is not adjacent to the batch, or whose
         * runs differ, flushes the batch and starts a new one.
         */
        void row(int row, List<int[]> runs) {
            if (current != null && row == lastRow + 1 && same(current, runs)) {
                lastRow = row;
                return;
            }
            flush();
            current = runs;
            firstRow = row;
            lastRow = row;
        }

        VectorShape build() {
            flush();
            return rects.isEmpty() ? VectorShape.empty() : toShape(rects);
        }

        private void flush() {
            if (current == null) {
                return;
            }
            for (int[] run : current) {
                // The run end and the last row are inclusive, so one is added; for example, run
                // [2,4] over rows 5 to 7 becomes x 2..5 and z 5..8.
                rects.add(new double[]{run[0], firstRow, run[1] + 1.0, lastRow + 1.0});
            }
            current = null;
        }
    }

    private static boolean same(List<int[]> a, List<int[]> b) {
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (a.get(i)[0] != b.get(i)[0] || a.get(i)[1] != b.get(i)[1]) {
                return false;
            }
        }
        return true;
    }

    private static VectorShape toShape(List<double[]> rects) {
        // Every rectangle is traced in the same direction, so under non-zero winding any
        // overlapping rectangles stay filled when the path becomes an Area.
        Path2D.Double path = new Path2D.Double(Path2D.WIND_NON_ZERO);
        for (double[] rect : rects) {
            path.moveTo(rect[0], rect[1]);
            path.lineTo(rect[2], rect[1]);
            path.lineTo(rect[2], rect[3]);
            path.lineTo(rect[0], rect[3]);
            path.closePath();
        }
        return VectorShape.wrap(new Area(path));
    }
}
