/*
 * Exports the world map to a PNG through Xaero's map library, optionally painting provinces on
 * top. The map renderer feeds the last camera through updateCamera, a request is queued with
 * requestExport, and tickExport, run once per tick, lets one tick pass, drops a request older than
 * two seconds, then calls export. Export builds an inclusive chunk rectangle from either the
 * screen and camera or the bounds of regions with terrain, runs PNGExporter, and finds the
 * produced file by comparing the folder's PNGs before and after. The request and notice fields are
 * shared static state read by the UI through notice() and noticeKind().
 */
package com.sydarix.client;

import com.sydarix.client.render.ProvinceRenderer;
import com.sydarix.core.BorderStyle;
import com.sydarix.core.NameFormat;
import com.sydarix.core.Province;
import com.sydarix.core.ProvinceStore;
import com.sydarix.core.VectorShape;
import com.sydarix.data.ProvinceData;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Util;

import xaero.map.MapProcessor;
import xaero.map.WorldMap;
import xaero.map.WorldMapSession;
import xaero.map.file.RegionDetection;
import xaero.map.file.export.PNGExportResult;
import xaero.map.file.export.PNGExportResultType;
import xaero.map.file.export.PNGExporter;
import xaero.map.gui.MapTileSelection;
import xaero.map.region.LeveledRegion;
import xaero.map.region.MapLayer;
import xaero.map.region.MapRegion;
import xaero.map.world.MapDimension;
import xaero.map.world.MapWorld;

/**
 * Exports the current world-map view (screen size) or the whole loaded world
 * through Xaero's PNGExporter. When the exportWithProvinces setting is on, the
 * exported PNG is overlaid with the visible provinces.
 */
public final class MapExporter {
    /**
     * Notice kinds returned by noticeKind(); a RUNNING notice is never expired by tickExport.
     */
    public static final int NOTICE_RUNNING = 1;
    public static final int NOTICE_OK = 2;
    public static final int NOTICE_ERROR = 3;
    /**
     * A finished or failed notice stays visible for 8 seconds.
     */
    private static final long NOTICE_NANOS = 8_000_000_000L;
    /**
     * A request still pending 2 seconds after requestExport is dropped instead of exported.
     */
    private static final long REQUEST_TIMEOUT_NANOS = 2_000_000_000L;

    /** Camera and zoom of the last map render, read by the export. */
    private static volatile double cameraX;
    private static volatile double cameraZ;
    /**
     * Divided by screenScale in export to give GUI-scaled pixels per block; both start at 1 so an
     * export before any render still gets a positive map scale.
     */
    private static volatile double scale = 1.0;
    private static volatile double screenScale = 1.0;

    /**
     * Set by requestExport and cleared by tickExport when it consumes or drops the request.
     */
    private static boolean requested;
    /** What the pending request exports. */
    public enum ExportMode {
        SCREEN("地图"),
        WORLD("世界全图");

        private final String label;

        ExportMode(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }
    }

    private static ExportMode requestedMode = ExportMode.SCREEN;
    /**
     * False on the first tick after a request, which only sets it; the export runs on the next
     * tick.
     */
    private static boolean requestDrawn;
    private static long requestNanos;
    private static String notice = "";
    private static int noticeKind = NOTICE_RUNNING;
    /**
     * Long.MAX_VALUE while running; once an export ends it is set 8 seconds ahead.
     */
    private static long noticeUntil;

    private MapExporter() {
    }

    /**
     * Called with the last render's camera and zoom; only SCREEN exports read these values.
     */
    public static void updateCamera(double cameraX, double cameraZ, double scale, double screenScale) {
        MapExporter.cameraX = cameraX;
        MapExporter.cameraZ = cameraZ;
        MapExporter.scale = scale;
        MapExporter.screenScale = screenScale;
    }

    /** Queues an export of the given area; it runs on a later tick. */
    public static void requestExport(ExportMode mode) {
        requested = true;
        requestedMode = mode;
        // Reset so even a repeated request waits one more tick before exporting.
        requestDrawn = false;
        requestNanos = System.nanoTime();
        notice = "正在导出" + mode.label() + "…";
        noticeKind = NOTICE_RUNNING;
        noticeUntil = Long.MAX_VALUE;
    }

    /** Runs a pending export one tick after the request was seen. Returns the result
     * message when an export just finished, otherwise null. */
    public static String tickExport(Minecraft minecraft) {
        // Clears a finished notice once its time is up; a running notice stays until the export
        // replaces it.
        if (noticeKind != NOTICE_RUNNING && !notice.isEmpty() && System.nanoTime() > noticeUntil) {
            notice = "";
        }
        if (!requested) {
            return null;
        }
        if (!requestDrawn) { // let the map draw at least once with this mode's camera first
            requestDrawn = true;
            return null;
        }
        requested = false;
        // If more than 2 seconds passed since the request, the running notice is cleared and
        // nothing is exported or returned.
        if (System.nanoTime() - requestNanos > REQUEST_TIMEOUT_NANOS) {
            notice = ""; // the request is stale
            return null;
        }
        Result result;
        try {
            result = export(minecraft, requestedMode);
        } catch (RuntimeException | LinkageError e) {
            result = new Result(false, "导出失败：" + e);
        }
        if (result.ok()) {
            // The export folder is opened only on success.
            openExportFolder(minecraft);
        }
        notice = result.ok() ? "导出成功：" + result.message() : result.message();
        noticeKind = result.ok() ? NOTICE_OK : NOTICE_ERROR;
        noticeUntil = System.nanoTime() + NOTICE_NANOS;
        return result.message();
    }

    /** The current notice text ("" = nothing to show). */
    public static String notice() {
        return notice;
    }

    public static int noticeKind() {
        return noticeKind;
    }

    public record Result(boolean ok, String message) {
    }

    /**
     * Runs a world-map export and (optionally) overlays the province
     * polygons onto the resulting PNG. {@code mode} picks the export area: the
     * current screen or the whole loaded world.
     */
    public static Result export(Minecraft minecraft, ExportMode mode) {
        WorldMapSession session = WorldMapSession.getCurrentSession();
        if (session == null || !session.isUsable()) {
            return new Result(false, "地图还没准备好，稍后再试");
        }
        MapProcessor processor = session.getMapProcessor();
        if (processor == null) {
            return new Result(false, "地图还没准备好，稍后再试");
        }
        // GUI-scaled pixels per block: scale 4 with screenScale 2 gives 2; a non-positive
        // screenScale counts as 1.
        double mapScale = scale / (screenScale <= 0.0 ? 1.0 : screenScale);
        // Written as a negated comparison so NaN is rejected along with zero and negative values.
        if (!(mapScale > 0)) {
            return new Result(false, "地图缩放异常，无法导出");
        }

        int leftChunk;
        int topChunk;
        int rightChunk;
        int bottomChunk;
        if (mode == ExportMode.WORLD) {
            int[] bounds = loadedChunkBounds(processor);
            if (bounds == null) {
                return new Result(false, "世界地图上还没加载出任何区域");
            }
            leftChunk = bounds[0]; topChunk = bounds[1]; rightChunk = bounds[2]; bottomChunk = bounds[3];
        } else { // SCREEN
            if (!Double.isFinite(cameraX) || !Double.isFinite(cameraZ)) {
                return new Result(false, "地图视角异常，无法导出");
            }
            int screenWidth = minecraft.getWindow().getGuiScaledWidth();
            int screenHeight = minecraft.getWindow().getGuiScaledHeight();
            // Example: GUI width 480 at mapScale 2 gives 120 blocks each side; cameraX 100 then
            // yields left floor(-20/16) = -2 and right floor(220/16) = 13. Floor, not truncation,
            // keeps negative coordinates in the right chunk.
            double halfWidthBlocks = screenWidth / 2.0 / mapScale;
            double halfHeightBlocks = screenHeight / 2.0 / mapScale;
            leftChunk = (int) Math.floor((cameraX - halfWidthBlocks) / 16.0);
            topChunk = (int) Math.floor((cameraZ - halfHeightBlocks) / 16.0);
            rightChunk = (int) Math.floor((cameraX + halfWidthBlocks) / 16.0);
            bottomChunk = (int) Math.floor((cameraZ + halfHeightBlocks) / 16.0);
            if (rightChunk < leftChunk || bottomChunk < topChunk) {
                return new Result(false, "屏幕范围太小，无法导出");
            }
        }

        Path directory = ProvinceData.exportDir(minecraft);
        // Snapshot of the existing PNGs; the exported file is later identified as one absent from
        // this set.
        Set<Path> before = listPngs(directory);
        PNGExportResult result;
        try {
            // An IOException from this block is reported as a directory-creation failure.
            Files.createDirectories(directory);
            // The selection runs from the top-left chunk to the bottom-right chunk, both
            // inclusive.
            MapTileSelection selection = new MapTileSelection(leftChunk, topChunk);
            selection.setEnd(rightChunk, bottomChunk);
            result = new PNGExporter(directory).export(processor, processor.worldBiomeRegistry,
                    processor.getWorldDimensionTypeRegistry(), selection, WorldMap.oldFormatSupport);
        } catch (IOException e) {
            return new Result(false, "建目录失败：" + e.getMessage());
        } catch (IllegalAccessException | RuntimeException | LinkageError e) {
            return new Result(false, "导出失败：" + e);
        }
        // Any result type other than SUCCESS is reported by its enum name.
        if (result.getType() != PNGExportResultType.SUCCESS) {
            return new Result(false, "导出失败：" + result.getType().name());
        }
        Path png = findNewPng(directory, before);
        if (png == null) {
            return new Result(false, "导出似乎成功了，但没找到生成的图片");
        }
        // Overlay failures leave the map-only PNG in place, and the export still counts as a
        // success.
        if (ProvinceSettings.get().exportWithProvinces) {
            overlayProvinces(png, leftChunk, topChunk, rightChunk, bottomChunk, mapScale);
        }
        return new Result(true, png.getFileName().toString());
    }

    /**
     * The bounding rectangle (chunk coordinates, inclusive) covered by loaded or detected regions
     * with terrain in the dimension and cave layer the world map is currently viewing, or
     * {@code null} if there are none. One Xaero region spans 8x8 chunks.
     */
    private static int[] loadedChunkBounds(MapProcessor processor) {
        MapWorld mapWorld = processor.getMapWorld();
        if (mapWorld == null) {
            return null;
        }
        MapDimension dimension = mapWorld.getCurrentDimension();
        if (dimension == null || dimension.getLayeredMapRegions() == null) {
            return null;
        }
        int caveLayer = processor.getCurrentCaveLayer();
        // Sentinels: if no region contributes, min stays above max and the check below returns
        // null.
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        // Loaded regions (level 0, current cave layer, actually have terrain).
        for (LeveledRegion<?> region : dimension.getLayeredMapRegions().getUnsyncedSet()) {
            if (region.getLevel() != 0 || region.getCaveLayer() != caveLayer) {
                continue;
            }
            if (!(region instanceof MapRegion mapRegion) || !mapRegion.hasHadTerrain()) {
                continue;
            }
            minX = Math.min(minX, region.getRegionX());
            minZ = Math.min(minZ, region.getRegionZ());
            maxX = Math.max(maxX, region.getRegionX());
            maxZ = Math.max(maxZ, region.getRegionZ());
        }
        // Regions known from saved-data detection.
        for (RegionDetection detection : detectedRegions(dimension, caveLayer)) {
            if (!detection.isHasHadTerrain()) {
                continue;
            }
            minX = Math.min(minX, detection.getRegionX());
            minZ = Math.min(minZ, detection.getRegionZ());
            maxX = Math.max(maxX, detection.getRegionX());
            maxZ = Math.max(maxZ, detection.getRegionZ());
        }
        if (minX > maxX || minZ > maxZ) {
            return null;
        }
        int chunksPerRegion = 8;
        // Converts inclusive region bounds to inclusive chunk bounds; region X from -1 to 2 gives
        // chunks -8 to (2+1)*8-1 = 23.
        return new int[]{minX * chunksPerRegion, minZ * chunksPerRegion,
                (maxX + 1) * chunksPerRegion - 1, (maxZ + 1) * chunksPerRegion - 1};
    }

    /** The detected regions of the viewed dimension and cave layer. */
    private static Iterable<RegionDetection> detectedRegions(MapDimension dimension, int caveLayer) {
        // A dimension using the world save returns its linked detections without filtering by
        // caveLayer.
        if (dimension.isUsingWorldSave()) {
            return dimension.getLinkedWorldSaveDetectedRegions();
        }
        MapLayer layer = dimension.getLayeredMapRegions().getLayer(caveLayer);
        // No layer for this cave layer means no detected regions.
        if (layer == null) {
            return List.of();
        }
        return layer.getLinkedCompleteWorldSaveDetectedRegions();
    }

    private static void openExportFolder(Minecraft minecraft) {
        try {
            // Hands the folder to the operating system; a RuntimeException is swallowed so a
            // failed open does not turn a successful export into an error.
            Util.getPlatform().openPath(ProvinceData.exportDir(minecraft));
        } catch (RuntimeException ignored) {
            // opening the folder is best-effort
        }
    }

    /** Draws every visible province (fill, border and optionally names) into the exported PNG,
     * mapping blocks to pixels from the exported rectangle's span. */
    private static void overlayProvinces(Path png, int leftChunk, int topChunk, int rightChunk, int bottomChunk, double screenPixelsPerBlock) {
        BufferedImage image;
        try {
            // An unreadable or empty image leaves the PNG untouched.
            image = ImageIO.read(png.toFile());
        } catch (IOException e) {
            return;
        }
        if (image == null || image.getWidth() <= 0 || image.getHeight() <= 0) {
            return;
        }
        double minX = leftChunk * 16.0;
        double minZ = topChunk * 16.0;
        // Right and bottom chunks are inclusive, hence +1 before converting to blocks.
        double maxX = (rightChunk + 1) * 16.0;
        double maxZ = (bottomChunk + 1) * 16.0;
        // Example: chunks 0..7 span 128 blocks, so a 512-pixel-wide image gives 4 pixels per
        // block.
        double pixelScaleX = image.getWidth() / (maxX - minX);
        double pixelScaleZ = image.getHeight() / (maxZ - minZ);
        // Export pixels per block relative to screen pixels per block, e.g. 4 / 2 = 2; it scales
        // dash lengths and font size, and falls back to 1 when the screen scale is near zero.
        double exportSizeFactor = screenPixelsPerBlock > 1e-9 ? pixelScaleX / screenPixelsPerBlock : 1.0;

        ProvinceSettings settings = ProvinceSettings.get();
        ProvinceStore store = ProvinceClient.data().store();
        int fillAlpha = settings.fillAlphaByte();
        Graphics2D graphics = image.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        try {
            List<Province> drawn = new ArrayList<>();
            // Drawn in the store's sorted order, so later provinces paint over earlier ones.
            for (Province province : store.allSorted()) {
                if (!province.visible() || province.shape().isEmpty()) {
                    continue;
                }
                Path2D.Double path = toPath(province.shape(), minX, minZ, pixelScaleX, pixelScaleZ);
                if (path == null) {
                    continue;
                }
                // Fill first, border on top.
                int rgb = province.color() & 0xFFFFFF;
                if (settings.showFilled) {
                    graphics.setColor(new Color(rgb | (fillAlpha << 24), true));
                    graphics.fill(path);
                }
                if (settings.borderStyle != BorderStyle.OFF) {
                    // Borders are always fully opaque.
                    graphics.setColor(new Color(rgb | 0xFF000000, true));
                    graphics.setStroke(borderStroke(settings, pixelScaleX, exportSizeFactor));
                    graphics.draw(path);
                }
                // Only provinces that actually produced a path are passed on for names.
                drawn.add(province);
            }
            // Names are painted after every fill and border so labels sit above all provinces.
            if (settings.showNames) {
                paintNames(graphics, drawn, settings.nameFormat, minX, minZ, pixelScaleX, pixelScaleZ,
                        exportSizeFactor, image.getWidth(), image.getHeight());
            }
        } finally {
            graphics.dispose();
        }
        try {
            // Overwrites the exported file in place.
            ImageIO.write(image, "png", png.toFile());
        } catch (IOException ignored) {
            // Keep the map-only export if rewriting fails.
        }
    }

    /** The border stroke: width from the configured border width (min 1 pixel), dash pattern
     * scaled by the export size factor. */
    private static BasicStroke borderStroke(ProvinceSettings settings, double pixelScaleX, double exportSizeFactor) {
        // Example: border width 2 at 4 pixels per block gives 2*4/16 = 0.5, clamped up to 1 pixel.
        float width = Math.max(1.0f, (float) (settings.borderWidthPixels() * pixelScaleX / 16.0));
        // At least 1, so dashes never get shorter than their base lengths.
        float unit = (float) Math.max(1.0, exportSizeFactor);
        float[] dash = switch (settings.borderStyle) {
            case DASH -> new float[]{6.0f * unit, 4.0f * unit};
            case DASH_DOT -> new float[]{9.0f * unit, 4.0f * unit, 1.5f * unit, 4.0f * unit};
            default -> null; // solid line
        };
        // A miter limit of 10 matches BasicStroke's default.
        return dash == null ? new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER)
                : new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, dash, 0.0f);
    }

    /**
     * Pixel-font name labels into the exported image, one per connected part of each province
     * whose bounds are wide enough for the text, with a drop shadow.
     *
     * @return how many labels were painted
     */
    public static int paintNames(Graphics2D graphics, List<Province> provinces, NameFormat nameFormat,
                                 double minX, double minZ, double pixelScaleX, double pixelScaleZ,
                                 double exportSizeFactor, int imageWidth, int imageHeight) {
        // Loads the font before any width or line-height query below.
        PixelFont.ensureLoaded(Minecraft.getInstance());
        // Whole-number font scale, clamped to 1..16.
        int pxScale = Math.max(1, Math.min(16, (int) Math.round(exportSizeFactor)));
        int textHeight = PixelFont.lineHeight() * pxScale;
        int painted = 0;
        for (Province province : provinces) {
            String label = province.displayName(nameFormat);
            if (label.isEmpty()) {
                continue;
            }
            // Text width in image pixels at this scale.
            int textW = PixelFont.textWidth(label) * pxScale;
            // A part shows its label only when its bounds are wide enough for the text.
            for (VectorShape part : province.shape().components()) {
                VectorShape.Bounds bounds = part.bounds();
                if (bounds == null) {
                    continue;
                }
                double landWidth = bounds.width() * pixelScaleX; // part width in export pixels
                // nameSlack, multiplied by the font scale, lets a label exceed the part's width by
                // that much; e.g. width 50 plus slack 4*2 = 58 still fits text 56 pixels wide.
                if (landWidth + ProvinceSettings.get().nameSlack * pxScale < textW) {
                    continue;
                }
                // Half the text size is converted back into blocks for the anchor search; a null
                // anchor skips this part.
                double[] anchor = ProvinceRenderer.nameAnchorForText(part, bounds,
                        textW / pixelScaleX / 2, textHeight / pixelScaleZ / 2, province.shape());
                if (anchor == null) {
                    continue;
                }
                int x = (int) Math.round((anchor[0] - minX) * pixelScaleX);
                int y = (int) Math.round((anchor[1] - minZ) * pixelScaleZ);
                // Anchors more than one text width or height outside the image are skipped; labels
                // partly outside are still drawn and clipped by the image.
                if (x < -textW || x > imageWidth + textW || y < -textHeight || y > imageHeight + textHeight) {
                    continue;
                }
                // Centers the text on the anchor.
                int left = x - textW / 2;
                int top = y - textHeight / 2;
                // Offset shadow then white text.
                PixelFont.drawString(graphics, label, left + pxScale, top + pxScale, pxScale,
                        new Color(0xB0000000, true));
                PixelFont.drawString(graphics, label, left, top, pxScale, Color.WHITE);
                painted++;
            }
        }
        return painted;
    }

    /** The shape's segments as one closed path in export pixels. */
    private static Path2D.Double toPath(VectorShape shape, double minX, double minZ, double pixelScaleX, double pixelScaleZ) {
        List<double[]> segments = shape.segments();
        if (segments.isEmpty()) {
            return null;
        }
        // Non-zero winding fills overlapping subpaths as one area.
        Path2D.Double path = new Path2D.Double(Path2D.WIND_NON_ZERO);
        double lastX = Double.NaN;
        double lastZ = Double.NaN;
        for (double[] segment : segments) {
            // Segments with fewer than four coordinates are ignored.
            if (segment.length < 4) {
                continue;
            }
            double x0 = (segment[0] - minX) * pixelScaleX;
            double z0 = (segment[1] - minZ) * pixelScaleZ;
            double x1 = (segment[2] - minX) * pixelScaleX;
            double z1 = (segment[3] - minZ) * pixelScaleZ;
            // A new subpath starts only when a segment does not begin exactly where the previous
            // one ended; the NaN start forces a moveTo on the first segment.
            if (x0 != lastX || z0 != lastZ) {
                path.moveTo(x0, z0);
            }
            path.lineTo(x1, z1);
            lastX = x1;
            lastZ = z1;
        }
        // closePath closes only the last subpath.
        path.closePath();
        return path;
    }

    private static Set<Path> listPngs(Path directory) {
        Set<Path> paths = new HashSet<>();
        // A missing folder yields an empty set, so every PNG found after the export counts as new.
        if (!Files.isDirectory(directory)) {
            return paths;
        }
        try (Stream<Path> stream = Files.list(directory)) {
            // The .png suffix match is case-sensitive.
            stream.filter(path -> path.getFileName().toString().endsWith(".png")).forEach(paths::add);
        } catch (IOException ignored) {
            // An unreadable folder simply contributes nothing to the diff.
        }
        return paths;
    }

    private static Path findNewPng(Path directory, Set<Path> before) {
        Path newest = null;
        long newestTime = Long.MIN_VALUE;
        for (Path path : listPngs(directory)) {
            // Files that existed before the export are ignored.
            if (before.contains(path)) {
                continue;
            }
            try {
                long modifiedTime = Files.getLastModifiedTime(path).toMillis();
                // The newest new file by modification time wins; with equal times the first one
                // listed is kept, and with no new file the result is null.
                if (modifiedTime > newestTime) {
                    newestTime = modifiedTime;
                    newest = path;
                }
            } catch (IOException ignored) {
                // Skip files that cannot be inspected.
            }
        }
        return newest;
    }
}
