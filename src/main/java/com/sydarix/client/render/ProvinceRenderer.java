package com.sydarix.client.render;

import com.sydarix.client.ProvinceSettings;
import com.sydarix.core.BorderStyle;
import com.sydarix.core.Province;
import com.sydarix.core.ProvinceStore;
import com.sydarix.core.VectorShape;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Paints the province overlay as blocky screen rectangles (scanline polygon
 * fills, stamped-brush strokes). Geometry arrives in block coordinates and is
 * projected to screen space through a {@link Projection}. All the math runs over
 * plain doubles; {@link Sink} decouples it from GuiGraphics and receives raw
 * colored rectangles. Work is matched to what is on screen: provinces outside the
 * view are skipped, edges are clipped to the view before filling or stroking, and
 * stroke stamps are merged into a few batched runs.
 */
public final class ProvinceRenderer {
    // Fills are skipped below this zoom level.
    private static final double MIN_FILL_PIXELS_PER_BLOCK = 0.02D;
    // Per-edge ceiling on brush stamps.
    private static final int MAX_STEPS_PER_SEGMENT = 2048;
    // Cap on the fill scanline span so one odd screen-size/zoom combo can't iterate
    // a runaway bucket range.
    private static final int MAX_FILL_ROWS = 30000;
    // A stroke edge shorter than about a third of a screen pixel is merged into the
    // previous edge when they meet head-to-tail, so a jagged polyline collapses to
    // its corners instead of one dot per vertex.
    private static final double MIN_EDGE_PIXELS = 0.35;
    // Visible stroke length budget; outlines longer than this are stamped with a
    // proportionally larger step.
    public static final double MAX_STROKE_DOTS = 60000.0;
    // Upper bound on a smart stroke's step scale, so an over-budget outline still
    // stays reasonably dense.
    private static final double MAX_STROKE_STEP_SCALE = 3.0D;

    private ProvinceRenderer() {
    }

    public static void draw(GuiGraphicsExtractor graphics, Font font, ProvinceStore store, ProvinceSettings settings,
            Projection projection, double minX, double minY, double maxX, double maxY, double pixelsPerBlock,
            int tierOnly) {
        drawInto(graphics::fill, graphics, font, store, settings, projection, minX, minY, maxX, maxY, pixelsPerBlock,
                tierOnly);
    }

    /**
     * Paints the provinces' fills and strokes into a plain {@link Sink}, the same
     * walk {@link #draw} uses, but without names.
     */
    public static void drawShapes(Sink sink, ProvinceStore store, ProvinceSettings settings, Projection projection,
            double minX, double minY, double maxX, double maxY, double pixelsPerBlock, int tierOnly) {
        drawInto(sink, null, null, store, settings, projection, minX, minY, maxX, maxY, pixelsPerBlock, tierOnly);
    }

    /**
     * The four corners are mapped back to the world, and their min and max give an axis-aligned
     * box. This still covers the view when the projection rotates it.
     */
    public static double[] worldBounds(Projection projection, double minX, double minY, double maxX, double maxY) {
        double ax = projection.worldX(minX, minY);
        double az = projection.worldZ(minX, minY);
        double bx = projection.worldX(maxX, minY);
        double bz = projection.worldZ(maxX, minY);
        double cx = projection.worldX(maxX, maxY);
        double cz = projection.worldZ(maxX, maxY);
        double dx = projection.worldX(minX, maxY);
        double dz = projection.worldZ(minX, maxY);
        return new double[] { Math.min(Math.min(ax, bx), Math.min(cx, dx)),
                Math.min(Math.min(az, bz), Math.min(cz, dz)),
                Math.max(Math.max(ax, bx), Math.max(cx, dx)),
                Math.max(Math.max(az, bz), Math.max(cz, dz)) };
    }

    /** Shared fill/stroke/name walk; a null GuiGraphics skips names (shapes pass). */
    private static void drawInto(Sink fill, GuiGraphicsExtractor graphics, Font font, ProvinceStore store,
            ProvinceSettings settings, Projection projection, double minX, double minY, double maxX, double maxY,
            double pixelsPerBlock, int tierOnly) {
        if (store == null || store.isEmpty()) {
            return;
        }
        double[] worldBounds = worldBounds(projection, minX, minY, maxX, maxY);
        double worldMinX = worldBounds[0];
        double worldMinZ = worldBounds[1];
        double worldMaxX = worldBounds[2];
        double worldMaxZ = worldBounds[3];

        // Below 0.02 pixels per block, a whole block is far less than a pixel, so fills are
        // skipped.
        boolean drawFill = settings.showFilled && pixelsPerBlock >= MIN_FILL_PIXELS_PER_BLOCK;
        // The fill alpha takes the top byte, and each province's color supplies only its low 24
        // bits.
        int fillAlpha = settings.fillAlphaByte() << 24;
        boolean drawStroke = settings.borderStyle != BorderStyle.OFF;
        boolean drawName = settings.showNames && font != null && graphics != null;

        // The name-drawn flags are reset only when labels are drawn in this pass,
        // so a pass without labels (the shapes layer) leaves them untouched.
        if (drawName) {
            for (Province p : store.allSorted()) {
                p.setNameDrawn(false);
            }
        }

        for (Province p : store.allSorted()) {
            if (!inView(p, tierOnly, worldMinX, worldMinZ, worldMaxX, worldMaxZ)) {
                continue;
            }
            if (drawFill) {
                projectEdgesForFill(projection, p.shape().segments(), minY, maxY);
                fillProjected(fill, fillAlpha | (p.color() & 0x00FFFFFF), pixelsPerBlock, minX, minY, maxX, maxY,
                        settings.smartFill);
            }
            if (drawStroke) {
                projectEdges(projection, p.shape().segments(), minX, minY, maxX, maxY,
                        settings.smartStroke ? MIN_EDGE_PIXELS : 0.0D);
                strokeProjected(fill, p.color(), settings.borderWidthPixels(), settings.borderStyle, minX, minY, maxX,
                        maxY, MAX_STROKE_DOTS, settings.smartStroke, pixelsPerBlock);
            }
        }

        // Names draw in a second pass so every label sits above the fills and
        // strokes of all provinces.
        if (drawName) {
            for (Province p : store.allSorted()) {
                if (!inView(p, tierOnly, worldMinX, worldMinZ, worldMaxX, worldMaxZ)) {
                    continue;
                }
                String name = p.displayName(settings.nameFormat);
                if (!name.isEmpty() && drawNames(graphics, font, projection, p.shape(), name, minX, minY, maxX, maxY)) {
                    p.setNameDrawn(true);
                }
            }
        }
    }

    private static boolean inView(Province p, int tierOnly, double minX, double minY, double maxX, double maxY) {
        if (p.shape().isEmpty()) {
            return false;
        }
        // A positive tier shows exactly that tier regardless of the visible flag. Zero or below
        // falls back to the visible flag.
        if (tierOnly > 0) {
            if (p.tier() != tierOnly) {
                return false;
            }
        } else if (!p.visible()) {
            return false;
        }
        VectorShape.Bounds b = p.shape().bounds();
        if (b == null) {
            return false;
        }
        // The view box is in world X/Z even though the parameters are named minY/maxY. A province
        // touching the edge counts as in view.
        return !(b.maxX() < minX || b.minX() > maxX || b.maxZ() < minY || b.minZ() > maxY);
    }

    // Projected boundary, as reused scratch (not thread-safe). Each edge carries
    // its SCREEN endpoints: the whole stroke runs in that space so every brush
    // block is a single floor, with no second projection.
    private static double[] edgeX0 = new double[512];
    private static double[] edgeY0 = new double[512];
    private static double[] edgeX1 = new double[512];
    private static double[] edgeY1 = new double[512];
    private static int edgeCount;
    private static double edgeLength;

    private static void ensureEdgeCapacity(int edges) {
        if (edgeX0.length >= edges) {
            return;
        }
        // Capacity at least doubles, so a growing sequence of shapes reallocates only a
        // logarithmic number of times. The four arrays stay the same length.
        int cap = Math.max(edgeX0.length * 2, edges);
        edgeX0 = new double[cap];
        edgeY0 = new double[cap];
        edgeX1 = new double[cap];
        edgeY1 = new double[cap];
    }

    private static void pushEdge(double x0, double y0, double x1, double y1) {
        edgeX0[edgeCount] = x0;
        edgeY0[edgeCount] = y0;
        edgeX1[edgeCount] = x1;
        edgeY1[edgeCount] = y1;
        edgeCount++;
    }

    /**
     * Projects every boundary edge to screen space once and clips it to the view
     * (plus a pixel), so only the visible length gets stamped. A visible edge
     * shorter than {@code minEdgePixels} (0 disables) is merged into the previous
     * one when they meet head-to-tail, so a jagged stroke collapses to its corners
     * instead of one dot per vertex. Also sums the visible length so the brush can
     * budget its step size.
     */
    private static void projectEdges(Projection projection, List<double[]> segments, double minX, double minY,
            double maxX, double maxY, double minEdgePixels) {
        edgeCount = 0;
        edgeLength = 0.0D;
        int n = segments.size();
        // There is at most one edge per segment, since a merge never adds one.
        ensureEdgeCapacity(n);
        // A one-pixel margin keeps brush stamps at the view border drawn even when the edge lies
        // just outside.
        double clipMinX = minX - 1.0D;
        double clipMinY = minY - 1.0D;
        double clipMaxX = maxX + 1.0D;
        double clipMaxY = maxY + 1.0D;
        // The last clipped segment's screen endpoints, for the short-edge merge.
        double prevX = Double.NaN;
        double prevY = Double.NaN;
        for (int i = 0; i < n; i++) {
            double[] seg = segments.get(i);
            double sx0 = projection.screenX(seg[0], seg[1]);
            double sy0 = projection.screenY(seg[0], seg[1]);
            double sx1 = projection.screenX(seg[2], seg[3]);
            double sy1 = projection.screenY(seg[2], seg[3]);
            if (!clipSegment(sx0, sy0, sx1, sy1, clipMinX, clipMinY, clipMaxX, clipMaxY)) {
                prevX = Double.NaN;
                prevY = Double.NaN;
                continue;
            }
            double cx0 = clipOut[0], cy0 = clipOut[1], cx1 = clipOut[2], cy1 = clipOut[3];
            double len = Math.hypot(cx1 - cx0, cy1 - cy0);
            // A merge needs exact equality with the previous clipped end. This only holds when
            // consecutive segments share a vertex and neither was cut by the clip. An edge that
            // fails the clip resets prev to NaN, which never compares equal, so no merge happens
            // across a gap.
            if (len < minEdgePixels && edgeCount > 0 && cx0 == prevX && cy0 == prevY) {
                // Sub-pixel edge meeting the previous one: fold its end into that edge
                // and drop the vertex. The previous edge's start stays put.
                edgeX1[edgeCount - 1] = cx1;
                edgeY1[edgeCount - 1] = cy1;
                prevX = cx1;
                prevY = cy1;
            } else {
                pushEdge(cx0, cy0, cx1, cy1);
                prevX = cx1;
                prevY = cy1;
            }
        }
        // Total visible length, measured after the merge.
        for (int i = 0; i < edgeCount; i++) {
            edgeLength += Math.hypot(edgeX1[i] - edgeX0[i], edgeY1[i] - edgeY0[i]);
        }
    }

    /**
     * Fill-only projection: edges are clipped to the vertical band of the view
     * (plus a pixel) only, with no short-edge merge and no length sum. Edges that
     * never reach the band are dropped so the fill's per-row buckets stay small;
     * the horizontal clip is left to the fill itself.
     */
    private static void projectEdgesForFill(Projection projection, List<double[]> segments, double minY,
            double maxY) {
        edgeCount = 0;
        // The fill does not use the length sum. It is reset so no stroke's leftover total is seen.
        edgeLength = 0.0D;
        int n = segments.size();
        ensureEdgeCapacity(n);
        double clipMinY = minY - 1.0D;
        double clipMaxY = maxY + 1.0D;
        for (int i = 0; i < n; i++) {
            double[] seg = segments.get(i);
            double sx0 = projection.screenX(seg[0], seg[1]);
            double sy0 = projection.screenY(seg[0], seg[1]);
            double sx1 = projection.screenX(seg[2], seg[3]);
            double sy1 = projection.screenY(seg[2], seg[3]);
            // Vertical clip only (horizontal clamping happens when spans are
            // emitted): edges that never reach the band never reach a bucket.
            if (clipVertically(sx0, sy0, sx1, sy1, clipMinY, clipMaxY)) {
                pushEdge(clipOut[0], clipOut[1], clipOut[2], clipOut[3]);
            }
        }
    }

    /** Parametric clip of a segment against the horizontal band [top, bottom]. */
    private static boolean clipVertically(double x0, double y0, double x1, double y1, double top, double bottom) {
        double dy = y1 - y0;
        double t0 = 0.0D;
        double t1 = 1.0D;
        // A horizontal edge is kept whole if it lies inside the band and dropped otherwise.
        if (dy == 0.0D) {
            if (y0 < top || y0 > bottom) {
                return false;
            }
        } else {
            double ta = (top - y0) / dy;
            double tb = (bottom - y0) / dy;
            // A negative dy swaps the entry and exit parameters. The clipped endpoints keep the
            // original direction.
            if (ta > tb) {
                double swap = ta;
                ta = tb;
                tb = swap;
            }
            if (ta > t0) {
                t0 = ta;
            }
            if (tb < t1) {
                t1 = tb;
            }
            if (t0 > t1) {
                return false;
            }
        }
        clipOut[0] = x0 + t0 * (x1 - x0);
        clipOut[1] = y0 + t0 * dy;
        clipOut[2] = x0 + t1 * (x1 - x0);
        clipOut[3] = y0 + t1 * dy;
        return true;
    }

    /**
     * This is shared output for both clip routines. Callers must read it before the next clip
     * call.
     */
    private static final double[] clipOut = new double[4];

    /** Liang-Barsky clip of (x0,y0)-(x1,y1) to the rectangle; result in {@link #clipOut}. */
    private static boolean clipSegment(double x0, double y0, double x1, double y1, double minX, double minY, double maxX,
            double maxY) {
        double dx = x1 - x0;
        double dy = y1 - y0;
        double t0 = 0.0D;
        double t1 = 1.0D;
        for (int side = 0; side < 4; side++) {
            double p;
            double q;
            switch (side) {
                case 0: p = -dx; q = x0 - minX; break;
                case 1: p = dx; q = maxX - x0; break;
                case 2: p = -dy; q = y0 - minY; break;
                default: p = dy; q = maxY - y0; break;
            }
            // A segment parallel to this side is rejected only when it lies outside it.
            if (p == 0.0D) {
                if (q < 0.0D) {
                    return false;
                }
            } else {
                double ratio = q / p;
                // With p < 0 the segment enters across this side, which raises t0. With p > 0 it
                // leaves, which lowers t1. Once t0 passes t1, nothing remains.
                if (p < 0.0D) {
                    if (ratio > t1) {
                        return false;
                    }
                    if (ratio > t0) {
                        t0 = ratio;
                    }
                } else {
                    if (ratio < t0) {
                        return false;
                    }
                    if (ratio < t1) {
                        t1 = ratio;
                    }
                }
            }
        }
        clipOut[0] = x0 + t0 * dx;
        clipOut[1] = y0 + t0 * dy;
        clipOut[2] = x0 + t1 * dx;
        clipOut[3] = y0 + t1 * dy;
        return true;
    }

    /**
     * Draws the name on every component wide enough to hold it, so a province
     * split into islands shows its name once per island. Components too narrow
     * for the whole name are skipped.
     */
    private static boolean drawNames(GuiGraphicsExtractor graphics, Font font, Projection projection,
            VectorShape shape, String name, double minX, double minY, double maxX, double maxY) {
        // The text size in block space, measured off this frame's projection.
        double pixelsPerBlock = Math.abs(projection.screenX(1.0D, 0.0D) - projection.screenX(0.0D, 0.0D));
        // Full text sizes in blocks; they are halved when passed to nameAnchorForText.
        double textW = font.width(name);
        double textH = font.lineHeight;
        // A near-zero scale would blow up the division, so the plate shrinks to a point and only
        // the anchor must be inside.
        if (pixelsPerBlock > 1.0E-9D) {
            textW /= pixelsPerBlock;
            textH /= pixelsPerBlock;
        } else {
            textW = 0.0D;
            textH = 0.0D;
        }
        boolean drawn = false;
        for (VectorShape part : shape.components()) {
            VectorShape.Bounds br = part.bounds();
            if (br == null) {
                continue;
            }
            // The component's screen width across its middle, plus the configured
            // slack, must be at least the text width.
            double screenWidth = Math.abs(
                    projection.screenX(br.maxX(), br.centerZ()) - projection.screenX(br.minX(), br.centerZ()));
            // nameSlack lets a label overhang a component a little. A negative slack would demand
            // extra margin.
            if (screenWidth + ProvinceSettings.get().nameSlack < font.width(name)) {
                continue;
            }
            // Best in-shape point for the label; null when no sampled point lies
            // inside this component.
            double[] anchor = nameAnchorForText(part, br, textW / 2.0D, textH / 2.0D, shape);
            if (anchor == null) {
                continue;
            }
            int x = (int) Math.round(projection.screenX(anchor[0], anchor[1]));
            int y = (int) Math.round(projection.screenY(anchor[0], anchor[1]));
            // Skip labels whose anchor lands well outside the view.
            if (x < minX - 100 || x > maxX + 100 || y < minY - 20 || y > maxY + 20) {
                continue;
            }
            graphics.centeredText(font, name, x, y, 0xFFFFFFFF);
            drawn = true;
        }
        return drawn;
    }

    /** Probe offsets for {@link #fitScore}: centre, four corners, four edge midpoints. */
    private static final double[][] FIT_PROBES = {
        {0, 0}, {-1, -1}, {1, -1}, {-1, 1}, {1, 1}, {0, -1}, {0, 1}, {-1, 0}, {1, 0}
    };

    /**
     * Counts how many probes of a {@code halfW}x{@code halfH} plate around
     * ({@code px},{@code pz}) lie inside the shape. Probes the centre, the four
     * corners and the four edge midpoints, so a plate wider than a skinny island
     * scores low even when its centre is inside.
     */
    private static double fitScore(VectorShape inside, double px, double pz, double halfW, double halfH) {
        // With a zero-size plate, only the centre decides. It scores full or nothing.
        if (halfW <= 0.0D && halfH <= 0.0D) {
            return inside.contains(px, pz) ? FIT_PROBES.length : 0.0D;
        }
        double score = 0.0D;
        for (double[] probe : FIT_PROBES) {
            if (inside.contains(px + probe[0] * halfW, pz + probe[1] * halfH)) {
                score++;
            }
        }
        return score;
    }

    /**
     * Picks where a {@code halfW}x{@code halfH} name plate can sit, in block
     * coordinates. The bounds centre is used when it lies inside the shape and the
     * whole plate fits. Otherwise an 11x11-ish grid over the bounds is sampled:
     * among points inside the shape, the one closest to the centre with the plate
     * fully inside wins; failing that, the point with the best partial fit
     * (closest to the centre on ties). Returns null when no sampled point is
     * inside the shape.
     */
    public static double[] nameAnchorForText(VectorShape shape, VectorShape.Bounds b, double halfW, double halfH,
            VectorShape inside) {
        double cx = b.centerX();
        double cz = b.centerZ();
        // The centre is the fastest choice, and it is used only when the centre and all eight
        // plate probes fit.
        if (shape.contains(cx, cz) && fitScore(inside, cx, cz, halfW, halfH) >= FIT_PROBES.length) {
            return new double[] { cx, cz };
        }
        // The grid step is at least one block, so a huge component samples about 12x12 points, and
        // a small one samples every block.
        double stepX = Math.max(1.0D, b.width() / 11.0D);
        double stepZ = Math.max(1.0D, b.height() / 11.0D);
        double[] bestFull = null;
        double bestFullDistance = Double.MAX_VALUE;
        double[] bestLoose = null;
        double bestLooseFit = -1.0D;
        double bestLooseDistance = Double.MAX_VALUE;
        // Adding the step repeatedly can miss maxZ by rounding, so the last row or column may be
        // skipped.
        for (double z = b.minZ(); z <= b.maxZ(); z += stepZ) {
            for (double x = b.minX(); x <= b.maxX(); x += stepX) {
                if (!shape.contains(x, z)) {
                    continue;
                }
                double d = (x - cx) * (x - cx) + (z - cz) * (z - cz);
                double fit = fitScore(inside, x, z, halfW, halfH);
                if (fit >= FIT_PROBES.length) {
                    if (d < bestFullDistance) {
                        bestFullDistance = d;
                        bestFull = new double[] { x, z };
                    }
                } else if (fit > bestLooseFit || (fit == bestLooseFit && d < bestLooseDistance)) {
                    bestLooseFit = fit;
                    bestLooseDistance = d;
                    bestLoose = new double[] { x, z };
                }
            }
        }
        return bestFull != null ? bestFull : bestLoose;
    }

    // State of the brush run currently being merged before it is flushed to the sink.
    private static Sink runSink;
    private static int runColor;
    private static int runSize;
    private static int runRadius;
    private static boolean runActive;
    private static boolean runHorizontal;
    private static int runLine;
    private static int runFrom;
    private static int runTo;
    private static int runLast;

    private static boolean inInk(BorderStyle style, double distance) {
        switch (style) {
            case LINE:
                return true;
            case DASH:
                // Dash: 6 pixels on, 4 off, in a 10-pixel period.
                return distance % 10.0D < 6.0D;
            case DASH_DOT: {
                // Dash-dot: a 9-pixel dash, a 4-pixel gap, a 1.5-pixel dot, then a 4-pixel gap, in
                // an 18.5-pixel period.
                double u = distance % 18.5D;
                return u < 9.0D || (u >= 13.0D && u < 14.5D);
            }
            // OFF, and any other style, draws no ink.
            default:
                return false;
        }
    }

    /**
     * Projects and paints one shape's edges straight to the sink, with the dash
     * pattern running continuously along the whole outline.
     */
    public static void strokeStyled(Sink sink, Projection projection, VectorShape shape, int rgb, int widthPixels,
            BorderStyle style, double minX, double minY, double maxX, double maxY) {
        strokeStyled(sink, projection, shape, rgb, widthPixels, style, minX, minY, maxX, maxY, true);
    }

    public static void strokeStyled(Sink sink, Projection projection, VectorShape shape, int rgb, int widthPixels,
            BorderStyle style, double minX, double minY, double maxX, double maxY, boolean smart) {
        if (style == BorderStyle.OFF || shape == null || shape.isEmpty()) {
            return;
        }
        // The scale is taken from the world X unit along screen X. On a rotated projection this
        // underestimates it.
        double ppbx = Math.abs(projection.screenX(1.0D, 0.0D) - projection.screenX(0.0D, 0.0D));
        projectEdges(projection, shape.segments(), minX, minY, maxX, maxY, smart ? MIN_EDGE_PIXELS : 0.0D);
        strokeProjected(sink, rgb, widthPixels, style, minX, minY, maxX, maxY,
                smart ? MAX_STROKE_DOTS : 0.0D, smart, ppbx);
    }

    private static void strokeProjected(Sink sink, int rgb, int widthPixels, BorderStyle style, double clipMinX,
            double clipMinY, double clipMaxX, double clipMaxY, double budget, boolean smart, double ppbx) {
        int color = (0xFF << 24) | (rgb & 0x00FFFFFF);
        // The radius is half the width, capped at 6, so the brush is 1 to 13 pixels square. A
        // width of 5 gives radius 2 and size 5.
        int radius = Math.max(0, Math.min(6, widthPixels / 2));
        int size = radius * 2 + 1;
        // Distance between stamp centers: one pixel, or longer when the visible
        // outline exceeds the budget (a budget of 0 disables this).
        double step = edgeLength > budget && budget > 0.0D
                ? edgeLength / budget
                : 1.0D;
        if (smart) {
            // Cap the step so the line never dissolves into sparse dots: at most
            // MAX_STROKE_STEP_SCALE, and at most twice the brush size (at least 2).
            if (step > MAX_STROKE_STEP_SCALE) {
                step = MAX_STROKE_STEP_SCALE;
            }
            // Size 1 gives a ceiling of 2, and size 13 gives 26. MAX_STROKE_STEP_SCALE (3) is
            // applied first, so the ceiling only matters for a one-pixel brush.
            double ceiling = Math.max(2.0D, size * 2.0D);
            if (step > ceiling) {
                step = ceiling;
            }
        }
        runSink = sink; runColor = color; runSize = size; runRadius = radius; runActive = false;

        double distance = 0.0D;
        for (int e = 0; e < edgeCount; e++) {
            double sx0 = edgeX0[e];
            double sy0 = edgeY0[e];
            double sx1 = edgeX1[e];
            double sy1 = edgeY1[e];
            double dx = sx1 - sx0;
            double dy = sy1 - sy0;
            double length = Math.hypot(dx, dy);
            // This also skips NaN lengths, since NaN is not greater than zero. It keeps the
            // division in t safe.
            if (!(length > 0.0D)) {
                continue;
            }
            // Stamps run from t = 0 to t = 1 inclusive, so both ends are hit. A 10-pixel edge at
            // step 1 gets 11 stamps. Past the per-edge cap, stamps spread further apart on very
            // long edges.
            int n = (int) Math.ceil(length / step);
            if (n > MAX_STEPS_PER_SEGMENT) {
                n = MAX_STEPS_PER_SEGMENT;
            }
            // The run direction follows the edge's dominant axis. A 45-degree edge counts as
            // horizontal.
            boolean horizontal = Math.abs(dx) >= Math.abs(dy);
            for (int i = 0; i <= n; i++) {
                double t = (double) i / n;
                // The dash pattern is measured along the screen-space arc length.
                if (!inInk(style, distance + length * t)) {
                    continue;
                }
                int sx = (int) Math.floor(sx0 + dx * t);
                int sy = (int) Math.floor(sy0 + dy * t);
                if (sx < clipMinX - 1 || sx > clipMaxX + 1 || sy < clipMinY - 1 || sy > clipMaxY + 1) {
                    continue;
                }
                runAdd(sx, sy, horizontal);
            }
            // Distance advances by the edge's full length even when stamps were skipped, so the
            // dash phase stays tied to the arc length.
            distance += length;
        }
        // The last open run must be flushed, or its rectangle would never reach the sink.
        flushRun();
        // Clearing the sink makes a stray flushRun outside a stroke a no-op.
        runSink = null;
    }

    /**
     * One stamp: extends the current run when it lies on the same line and
     * direction next to the run's last stamp, otherwise flushes the run and
     * starts a new one.
     */
    private static void runAdd(int sx, int sy, boolean horizontal) {
        // [lo, hi) is the brush's extent along the run axis. At radius 2, a stamp at x = 10 covers
        // 8..13.
        int lo = horizontal ? sx - runRadius : sy - runRadius;
        int hi = lo + runSize;
        int line = horizontal ? sy : sx;
        int coord = horizontal ? sx : sy;
        // A stamp joins the run only on the same row or column, in the same direction, and within
        // one pixel of the last stamp. A gap from a dash or a jump starts a new rectangle.
        if (runActive && runHorizontal == horizontal && line == runLine
                && coord >= runLast - 1 && coord <= runLast + 1) {
            if (hi > runTo) {
                runTo = hi;
            }
            if (lo < runFrom) {
                runFrom = lo;
            }
            runLast = coord;
            return;
        }
        flushRun();
        runActive = true;
        runHorizontal = horizontal;
        runLine = line;
        runFrom = lo;
        runTo = hi;
        runLast = coord;
    }

    private static void flushRun() {
        if (!runActive || runSink == null) {
            runActive = false;
            return;
        }
        if (runHorizontal) {
            // The rectangle is runSize thick across the line and spans [runFrom, runTo) along it.
            runSink.fill(runFrom, runLine - runRadius, runTo, runLine - runRadius + runSize, runColor);
        } else {
            runSink.fill(runLine - runRadius, runFrom, runLine - runRadius + runSize, runTo, runColor);
        }
        runActive = false;
    }

    /** One shape filled in screen space under any projection. */
    public static void fillShape(Sink sink, Projection projection, VectorShape shape, int argb, double minX,
            double minY, double maxX, double maxY) {
        fillShape(sink, projection, shape, argb, minX, minY, maxX, maxY, true);
    }

    public static void fillShape(Sink sink, Projection projection, VectorShape shape, int argb, double minX,
            double minY, double maxX, double maxY, boolean adaptive) {
        if (shape == null || shape.isEmpty()) {
            return;
        }
        projectEdgesForFill(projection, shape.segments(), minY, maxY);
        double ppbx = Math.abs(projection.screenX(1.0D, 0.0D) - projection.screenX(0.0D, 0.0D));
        fillProjected(sink, argb, ppbx, minX, minY, maxX, maxY, adaptive);
    }

    // The fill walks horizontal bands of one or more rows: each edge is put in the
    // bucket of the row where it starts, joins the active list when its band is
    // reached, and each band is painted as one rectangle per span between paired
    // crossings. The horizontal clip is applied when spans are emitted.
    private static int[] fillBucketHead = new int[512];
    private static int[] fillNext = new int[512];
    private static int[] fillActive = new int[512];
    private static int[] fillParked = new int[512];
    private static double[] fillActiveX = new double[512];

    private static void fillProjected(Sink sink, int argb, double ppbx, double clipMinX, double clipMinY,
            double clipMaxX, double clipMaxY, boolean adaptive) {
        int edges = edgeCount;
        // Fewer than two edges cannot enclose an area: a shape cut by the view's band may keep only
        // its left and right sides. An empty or fully clipped shape ends here.
        if (edges < 2) {
            return;
        }
        // The per-edge arrays grow together and never shrink. fillBucketHead is sized separately
        // by rows.
        if (fillNext.length < edges) {
            fillNext = new int[edges];
            fillActive = new int[edges];
            fillParked = new int[edges];
            fillActiveX = new double[edges];
        }
        double boundMinY = Double.MAX_VALUE;
        double boundMaxY = -Double.MAX_VALUE;
        for (int i = 0; i < edges; i++) {
            boundMinY = Math.min(boundMinY, Math.min(edgeY0[i], edgeY1[i]));
            boundMaxY = Math.max(boundMaxY, Math.max(edgeY0[i], edgeY1[i]));
        }
        int yMin = Math.min((int) Math.floor(clipMinY), (int) Math.ceil(boundMinY - 0.5D));
        // The bottom edge is floored by clipMaxY and boundMaxY, but the top edge is the lower of
        // the view top and the shape top. A shape reaching far above the view therefore keeps its
        // rows, and MAX_FILL_ROWS trims them from the top.
        int yMax = Math.min((int) Math.ceil(clipMaxY), (int) Math.ceil(boundMaxY));
        if (yMax <= yMin) {
            return;
        }
        // Trimming keeps the bottom MAX_FILL_ROWS rows and drops the rows furthest up. With yMax
        // 31000 and yMin -5000, yMin becomes 1000.
        if (yMax - yMin > MAX_FILL_ROWS) {
            yMin = yMax - MAX_FILL_ROWS;
        }
        int rows = yMax - yMin + 1;
        if (fillBucketHead.length < rows) {
            fillBucketHead = new int[rows];
        }
        // In adaptive mode the band height grows with the edge count and as the
        // zoom drops below a pixel per block, trading vertical precision for fewer
        // passes and fewer rectangles.
        int band = 1;
        if (adaptive) {
            // Band heights: more than 8000 edges gives 2, more than 20000 gives 3, more than 48000
            // gives 4. Below 0.5 pixels per block the band is at least 2, and below 0.15 it is at
            // least 4.
            if (edges > 8000) {
                band = 2;
            }
            if (edges > 20000) {
                band = 3;
            }
            if (edges > 48000) {
                band = 4;
            }
            if (ppbx < 0.5D) {
                band = Math.max(band, 2);
            }
            if (ppbx < 0.15D) {
                band = Math.max(band, 4);
            }
        }
        Arrays.fill(fillBucketHead, 0, rows, -1);
        for (int i = 0; i < edges; i++) {
            // Horizontal edges never cross a scan line, and they would divide by zero when
            // interpolating x, so they never enter a bucket.
            if (Math.abs(edgeY1[i] - edgeY0[i]) < 1.0E-9D) {
                continue;
            }
            // Rounding min-y minus 0.5 up gives the first row whose centre lies at or below the
            // edge's start. An edge starting at y = 3.2 lands in row 3, and one starting at 3.7
            // lands in row 4. Rows above yMin clamp to bucket 0, so edges from a trimmed region
            // still join at the first band.
            int startRow = (int) Math.ceil(Math.min(edgeY0[i], edgeY1[i]) - 0.5D) - yMin;
            if (startRow < 0) {
                startRow = 0;
            } else if (startRow >= rows) {
                continue;
            }
            fillNext[i] = fillBucketHead[startRow];
            fillBucketHead[startRow] = i;
        }
        int active = 0;
        int xStart = (int) Math.floor(clipMinX);
        int xEnd = (int) Math.ceil(clipMaxX);
        for (int row = 0; row < rows; row += band) {
            int bandEnd = Math.min(rows - 1, row + band - 1);
            for (int r = row; r <= bandEnd; r++) {
                for (int e = fillBucketHead[r]; e != -1; e = fillNext[e]) {
                    fillActive[active++] = e;
                }
            }
            // One scan line for the whole band, at its vertical midpoint.
            double scanline = (row + bandEnd + 1) * 0.5D + yMin;
            // Split the active edges into those crossing the scan line (with their
            // x) and those parked for later bands; edges ending at or above the
            // band's top drop out.
            int kept = 0;
            int parked = 0;
            for (int i = 0; i < active; i++) {
                int e = fillActive[i];
                double startY = edgeY0[e];
                double endY = edgeY1[e];
                double edgeLo = Math.min(startY, endY);
                double edgeHi = Math.max(startY, endY);
                // Edges ending at or above the band's top can never cross any later scan line, so
                // they leave the active list for good. Edges not crossing this band's scan line
                // are parked and kept.
                if (edgeHi <= yMin + row) {
                    continue;
                }
                // The half-open test (lo inclusive, hi exclusive) counts a shared vertex once
                // between two joined edges. This keeps the crossings paired.
                if (scanline < edgeLo || scanline >= edgeHi) {
                    fillParked[parked++] = e;
                } else {
                    double t = (scanline - startY) / (endY - startY);
                    fillActiveX[kept] = edgeX0[e] + t * (edgeX1[e] - edgeX0[e]);
                    fillActive[kept++] = e;
                }
            }
            // Parked edges go back after the crossing edges, so the first kept slots line up with
            // fillActiveX for sorting.
            for (int i = 0; i < parked; i++) {
                fillActive[kept + i] = fillParked[i];
            }
            active = kept + parked;
            // Fewer than two crossings cannot form a span. The active list has already been
            // rebuilt, so skipping the band is safe.
            if (kept < 2) {
                continue;
            }
            sortActive(kept);
            int bandTop = yMin + row;
            // A band that starts above the view by up to one band height is still painted, because
            // its lower rows may reach into the view.
            boolean visible = !(bandTop < clipMinY - band) && !(bandTop > clipMaxY + 1);
            int bandBottom = yMin + bandEnd + 1;
            // Crossings pair up left to right under the even-odd rule. With an odd count, the last
            // crossing is left unpaired.
            for (int k = 0; k + 1 < kept; k += 2) {
                // Spans are clamped horizontally only here. The fill edges were clipped only to
                // the vertical band.
                double left = Math.max(fillActiveX[k], xStart);
                double right = Math.min(fillActiveX[k + 1], xEnd);
                if (visible && right > left) {
                    sink.fill((int) Math.floor(left), bandTop, (int) Math.ceil(right), bandBottom, argb);
                }
            }
        }
    }

    /** Insertion sort with parallel move of the edge indices. */
    private static void sortActive(int count) {
        if (isSorted(count)) {
            return; // already ordered: nothing to move
        }
        for (int i = 1; i < count; i++) {
            double keyX = fillActiveX[i];
            int keyEdge = fillActive[i];
            int j = i - 1;
            while (j >= 0 && fillActiveX[j] > keyX) {
                fillActiveX[j + 1] = fillActiveX[j];
                fillActive[j + 1] = fillActive[j];
                j--;
            }
            fillActiveX[j + 1] = keyX;
            fillActive[j + 1] = keyEdge;
        }
    }

    private static boolean isSorted(int count) {
        for (int i = 1; i < count; i++) {
            if (fillActiveX[i - 1] > fillActiveX[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * One shape's solid outline, effectively unclipped, with a brush radius of
     * {@code halfWidth} pixels (rounded, capped like every stroke) and a stroke
     * length budget of {@code budgetDots}.
     *
     * @return the number of projected edges, or 0 when nothing was drawn
     */
    public static int strokeShape(Sink sink, Projection projection, VectorShape shape, int rgb, double halfWidth,
            int budgetDots) {
        if (shape == null || shape.isEmpty() || budgetDots <= 0) {
            return 0;
        }
        // The ±1e9 clip rectangle leaves the shape effectively unclipped. The short-edge merge
        // still applies.
        projectEdges(projection, shape.segments(), -1.0E9D, -1.0E9D, 1.0E9D, 1.0E9D, MIN_EDGE_PIXELS);
        int radius = Math.max(0, (int) Math.round(halfWidth));
        // A radius of r becomes width 2r, which strokeProjected halves back to r, capped at 6. The
        // scale of 1 is not read by the stroke.
        strokeProjected(sink, rgb, radius * 2, BorderStyle.LINE,
                -1.0E9D, -1.0E9D, 1.0E9D, 1.0E9D, budgetDots, true, 1.0D);
        // After a merge, this count can be below the shape's segment count.
        return edgeCount;
    }

    /** Receives filled screen rectangles. */
    public interface Sink {
        void fill(int minX, int minY, int maxX, int maxY, int argb);
    }

    /** Block<->screen coordinate mapping. */
    public interface Projection {
        double screenX(double worldX, double worldZ);

        double screenY(double worldX, double worldZ);

        double worldX(double screenX, double screenY);

        double worldZ(double screenX, double screenY);
    }
}
