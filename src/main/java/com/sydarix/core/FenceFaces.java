/*
 * Finds the smallest closed region, formed by 2D fence segments, that contains a query point.
 * faceAt checks the input size. splitAtIntersections then cuts every segment where other segments
 * cross it. nodeId merges endpoints that fall in the same snap cell into shared vertices, and
 * repeated undirected edges are dropped. smallestFace turns each edge into two directed darts and
 * links each dart to one successor by turning angle. It walks the resulting cycles into polygons
 * and keeps the smallest-area one that contains the point. Nothing is kept between calls.
 */
package com.sydarix.core;

import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 由平面围栏线段识别闭合面：先在交点处切割线段、合并端点构成平面图，
 * 再沿每条有向边取转角最小的下一条边遍历出所有面，返回包含落点的面积最小者。
 */
public final class FenceFaces {

    /** 端点合并容差。 */
    private static final double SNAP = 1e-4;
    /**
     * Parametric tolerance: crossings within EPS of a segment's ends are not cut points, and
     * sub-pieces spanning less than EPS in parameter are dropped.
     */
    private static final double EPS = 1e-9;

    /** 围栏线段数上限；超过则跳过识别。 */
    public static final int MAX_SEGMENTS = 4000;

    private FenceFaces() {}

    /**
     * 由平面围栏线段识别包含 (px, pz) 的最小闭围栏面。
     * @param segments 每条为 {ax, az, bx, bz}
     * @return 包含落点的最小围合形状；无任何闭环围住该点则 null
     */
    public static VectorShape faceAt(List<double[]> segments, double px, double pz) {
        // Fewer than three segments cannot enclose an area. Above MAX_SEGMENTS the quadratic
        // pairwise crossing pass is skipped and null is returned.
        if (segments == null || segments.size() < 3 || segments.size() > MAX_SEGMENTS) return null;
        List<double[]> pieces = splitAtIntersections(segments);
        // Splitting adds a piece per crossing, so the piece count gets its own cap of four times
        // the segment limit.
        if (pieces.size() < 3 || pieces.size() > MAX_SEGMENTS * 4) return null;
        // 构图
        Map<String, Integer> vertexOf = new HashMap<>();
        // verts holds the coordinates of the first point seen for each vertex id. vertexOf maps a
        // snapped coordinate key to that id.
        List<double[]> verts = new ArrayList<>();
        List<int[]> undirected = new ArrayList<>();
        Set<Long> seenEdge = new HashSet<>();
        for (double[] s : pieces) {
            int a = nodeId(vertexOf, verts, s[0], s[1]);
            int b = nodeId(vertexOf, verts, s[2], s[3]);
            // A piece whose two ends snap to the same vertex would be a self-loop with no area, so
            // it is skipped.
            if (a == b) continue;
            // Order-independent edge key: the smaller id goes in the high 32 bits and the larger
            // in the low 32 bits, so A-B and B-A collide and overlapping duplicate pieces become
            // one edge. For example, a=5, b=2 gives (2<<32)|5.
            long k = a < b ? ((long) a << 32) | (b & 0xFFFFFFFFL) : ((long) b << 32) | (a & 0xFFFFFFFFL);
            if (seenEdge.add(k)) undirected.add(new int[]{a, b});
        }
        // A face with area needs at least three distinct edges.
        if (undirected.size() < 3) return null;
        return smallestFace(verts, undirected, px, pz);
    }

    /**
     * <b>平面分割</b>：线段两两求交，在交点处把每条线段切成子段。
     */
    private static List<double[]> splitAtIntersections(List<double[]> segs) {
        // cuts.get(i) collects the parameters t along segment i where another segment crosses it.
        // Each pair is tested once, and each result feeds both segments' lists.
        int n = segs.size();
        List<List<Double>> cuts = new ArrayList<>(n);
        for (int i = 0; i < n; i++) cuts.add(new ArrayList<>());
        for (int i = 0; i < n; i++) {
            double[] s = segs.get(i);
            double sxmin = Math.min(s[0], s[2]), sxmax = Math.max(s[0], s[2]);
            double szmin = Math.min(s[1], s[3]), szmax = Math.max(s[1], s[3]);
            for (int j = i + 1; j < n; j++) {
                double[] tSeg = segs.get(j);
                // Bounding-box rejection: if the boxes are disjoint the segments cannot meet, so
                // the intersection maths is skipped.
                if (sxmax < Math.min(tSeg[0], tSeg[2]) || Math.max(tSeg[0], tSeg[2]) < sxmin
                        || szmax < Math.min(tSeg[1], tSeg[3]) || Math.max(tSeg[1], tSeg[3]) < szmin) continue;
                double[] tu = intersect(s, tSeg);
                if (tu == null) continue;
                // Only interior parameters become cuts; a crossing at t near 0 or 1 is already a
                // segment end.
                if (tu[0] > EPS && tu[0] < 1 - EPS) cuts.get(i).add(tu[0]);
                if (tu[1] > EPS && tu[1] < 1 - EPS) cuts.get(j).add(tu[1]);
            }
        }
        List<double[]> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            double[] s = segs.get(i);
            List<Double> ts = cuts.get(i);
            // Adding 0 and 1 and sorting makes consecutive values the bounds of the sub-pieces.
            // For example, cuts 0.7 and 0.3 give [0, 0.3, 0.7, 1], which is three pieces.
            ts.add(0.0);
            ts.add(1.0);
            Collections.sort(ts);
            for (int k = 0; k + 1 < ts.size(); k++) {
                double t0 = ts.get(k), t1 = ts.get(k + 1);
                // Several segments crossing at one point give repeated parameters; the zero-length
                // gaps between them are not emitted.
                if (t1 - t0 < EPS) continue;
                out.add(new double[]{lerp(s[0], s[2], t0), lerp(s[1], s[3], t0),
                        lerp(s[0], s[2], t1), lerp(s[1], s[3], t1)});
            }
        }
        return out;
    }

    /** 参数形式求交；平行/共线返回 null（共线重叠极端情形接受漏识别）。 */
    private static double[] intersect(double[] s, double[] o) {
        double dx1 = s[2] - s[0], dz1 = s[3] - s[1];
        double dx2 = o[2] - o[0], dz2 = o[3] - o[1];
        // den is the 2D cross product of the two directions. Near zero means parallel or
        // collinear, with no single crossing point.
        double den = dx1 * dz2 - dz1 * dx2;
        if (Math.abs(den) < 1e-12) return null;
        double bx = o[0] - s[0], bz = o[1] - s[1];
        // Solves s0 + t*d1 = o0 + u*d2 by Cramer's rule. t is the position along s and u the
        // position along o, each in 0..1 between the ends.
        double t = (bx * dz2 - bz * dx2) / den;
        double u = (bx * dz1 - bz * dx1) / den;
        // Only crossings inside both segments count, ends included.
        if (t < 0 || t > 1 || u < 0 || u > 1) return null;
        return new double[]{t, u};
    }

    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    private static int nodeId(Map<String, Integer> vertexOf, List<double[]> verts, double x, double z) {
        // Each coordinate is rounded to a multiple of SNAP, so nearby points share a key. For
        // example, x = 1.00004 and x = 1.00001 both round to 10000.
        String key = Math.round(x / SNAP) + "," + Math.round(z / SNAP);
        Integer id = vertexOf.get(key);
        // A merged vertex keeps the coordinates of the first point that produced its key.
        if (id != null) return id;
        int n = verts.size();
        verts.add(new double[]{x, z});
        vertexOf.put(key, n);
        return n;
    }

    private static VectorShape smallestFace(List<double[]> verts, List<int[]> undirected, double px, double pz) {
        int n = verts.size();
        List<List<Integer>> outAdj = new ArrayList<>(n);
        for (int i = 0; i < n; i++) outAdj.add(new ArrayList<>());
        // Each undirected edge k yields darts 2k (a→b) and 2k+1 (b→a). outAdj[v] then lists the
        // dart ids leaving v.
        List<int[]> darts = new ArrayList<>();
        for (int[] e : undirected) {
            darts.add(new int[]{e[0], e[1]});
            darts.add(new int[]{e[1], e[0]});
        }
        for (int id = 0; id < darts.size(); id++) outAdj.get(darts.get(id)[0]).add(id);

        int d = darts.size();
        int[] nextDart = new int[d];
        for (int id = 0; id < d; id++) {
            int[] dart = darts.get(id);
            // inAngle is the direction from the dart's head back to its tail; outgoing angles are
            // measured relative to it.
            double inAngle = angle(verts.get(dart[1]), verts.get(dart[0]));
            int best = -1;
            double bestDelta = Double.MAX_VALUE;
            for (int o : outAdj.get(dart[1])) {
                if (o == id) continue;
                // delta is the counterclockwise turn from the reversed incoming direction, pushed
                // into (0, 2π]. The reverse dart gives 0 and is raised to 2π, so the walk turns
                // back only at a dead end.
                double delta = angle(verts.get(dart[1]), verts.get(darts.get(o)[1])) - inAngle;
                while (delta <= 1e-12) delta += 2 * Math.PI;
                if (delta < bestDelta) {
                    bestDelta = delta;
                    best = o;
                }
            }
            // A dart with no successor maps to itself, which ends its walk after one step.
            nextDart[id] = best < 0 ? id : best;
        }

        // used marks darts already placed in a walk, so each dart is visited at most once in
        // total.
        boolean[] used = new boolean[d];
        VectorShape best = null;
        double bestArea = Double.MAX_VALUE;
        for (int start = 0; start < d; start++) {
            if (used[start]) continue;
            List<Integer> faceVerts = new ArrayList<>();
            int cur = start;
            // The walk records each dart's tail vertex and follows nextDart until it reaches a
            // dart already used, which closes the cycle.
            while (!used[cur]) {
                used[cur] = true;
                faceVerts.add(darts.get(cur)[0]);
                cur = nextDart[cur];
                if (faceVerts.size() > d) break; // 防呆
            }
            // Cycles with fewer than three vertices, such as a walk out and back along a single
            // edge, enclose no area.
            if (faceVerts.size() < 3) continue;
            VectorShape shape = polygon(verts, faceVerts);
            if (shape == null || shape.isEmpty()) continue;
            double area = shape.measure();
            // Faces of negligible area, and faces no smaller than the current best, are rejected
            // before the point-containment test.
            if (area <= 1e-6 || area >= bestArea) continue;
            if (shape.contains(px, pz)) {
                bestArea = area;
                best = shape;
            }
        }
        return best;
    }

    private static double angle(double[] from, double[] to) {
        return Math.atan2(to[1] - from[1], to[0] - from[0]);
    }

    private static VectorShape polygon(List<double[]> verts, List<Integer> faceVerts) {
        // The vertex cycle becomes a closed path with non-zero winding, which VectorShape.of
        // wraps.
        Path2D.Double path = new Path2D.Double(Path2D.WIND_NON_ZERO);
        double[] first = verts.get(faceVerts.get(0));
        path.moveTo(first[0], first[1]);
        for (int i = 1; i < faceVerts.size(); i++) {
            double[] vertex = verts.get(faceVerts.get(i));
            path.lineTo(vertex[0], vertex[1]);
        }
        path.closePath();
        return VectorShape.of(path);
    }
}
