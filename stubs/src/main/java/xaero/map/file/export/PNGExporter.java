package xaero.map.file.export;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.imageio.ImageIO;

import xaero.map.MapProcessor;
import xaero.map.gui.MapTileSelection;
import xaero.map.world.MapDimension;

/**
 * Stand-in for Xaero's World Map's PNG exporter: the selected chunks at one pixel per block, a
 * plain colour for explored regions and black elsewhere, into the folder under a new name each
 * time. A selection with no explored region is EMPTY.
 */
public class PNGExporter {
    private static final int EXPLORED = 0x6F8F4F;
    private final Path destination;

    public PNGExporter(Path destination) {
        this.destination = destination;
    }

    /**
     * The biome registry, dimension types and old-format support are ignored here, unlike in the
     * real exporter, which uses them to colour each block from saved map data.
     */
    public PNGExportResult export(MapProcessor processor, Object biomeRegistry, Object dimensionTypes,
                                  MapTileSelection selection, Object oldFormatSupport) throws IllegalAccessException {
        MapDimension dimension = processor.getMapWorld().getCurrentDimension();
        int caveLayer = processor.getCurrentCaveLayer();
        int chunksX = selection.getRight() - selection.getLeft() + 1;
        int chunksZ = selection.getBottom() - selection.getTop() + 1;
        BufferedImage image = new BufferedImage(chunksX * 16, chunksZ * 16, BufferedImage.TYPE_INT_RGB);
        boolean any = false;
        for (int cz = 0; cz < chunksZ; cz++) {
            for (int cx = 0; cx < chunksX; cx++) {
                int regionX = Math.floorDiv(selection.getLeft() + cx, 8);
                int regionZ = Math.floorDiv(selection.getTop() + cz, 8);
                if (dimension == null || !dimension.isExplored(regionX, regionZ, caveLayer)) {
                    continue;
                }
                any = true;
                for (int pz = 0; pz < 16; pz++) {
                    for (int px = 0; px < 16; px++) {
                        image.setRGB(cx * 16 + px, cz * 16 + pz, EXPLORED);
                    }
                }
            }
        }
        if (!any) {
            return new PNGExportResult(PNGExportResultType.EMPTY);
        }
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss"));
        Path file = destination.resolve(stamp + ".png");
        for (int i = 1; Files.exists(file); i++) {
            file = destination.resolve(stamp + "_" + i + ".png");
        }
        try {
            ImageIO.write(image, "png", file.toFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new PNGExportResult(PNGExportResultType.SUCCESS);
    }
}
