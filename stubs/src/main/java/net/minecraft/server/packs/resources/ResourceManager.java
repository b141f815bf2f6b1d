package net.minecraft.server.packs.resources;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.resources.Identifier;

/**
 * Stand-in for Minecraft's resource manager: {@code assets/<namespace>/<path>} from the class
 * path. Minecraft's {@code font/unifont.zip} is made from Debian's unifont package
 * ({@code unifont.hex}, zipped in memory) when it is installed; Mojang's own art, such as
 * {@code textures/font/ascii.png}, is not shipped and so is absent.
 */
public class ResourceManager {
    static final Path UNIFONT_HEX = Path.of("/usr/share/unifont/unifont.hex");
    private byte[] unifontZip;

    public Optional<Resource> getResource(Identifier id) {
        if (id.namespace().equals("minecraft") && id.path().equals("font/unifont.zip")) {
            return Files.isRegularFile(UNIFONT_HEX) ? Optional.of(new Resource(() -> new ByteArrayInputStream(unifontZip()))) : Optional.empty();
        }
        URL url = ResourceManager.class.getClassLoader().getResource("assets/" + id.namespace() + "/" + id.path());
        return url == null ? Optional.empty() : Optional.of(new Resource(url::openStream));
    }

    private synchronized byte[] unifontZip() {
        if (unifontZip == null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                zip.putNextEntry(new ZipEntry("unifont.hex"));
                Files.copy(UNIFONT_HEX, zip);
                zip.closeEntry();
            } catch (IOException e) {
                // A failed read throws UncheckedIOException here, where Minecraft's Resource.open
                // throws IOException.
                throw new UncheckedIOException(e);
            }
            unifontZip = bytes.toByteArray();
        }
        return unifontZip;
    }
}
