package standin.boot;

import java.io.IOException;
import java.io.InputStream;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * The stand-in loader's child-first class loader: defines the game's, the stand-in's and the mod's
 * classes itself, passing their bytes through Mixin's transformer; the JDK, Mixin/ASM, the served
 * libraries and the launcher's own classes come from the parent.
 */
final class TransformingClassLoader extends ClassLoader {
    private static final String[] PARENT_FIRST = {"java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.",
        "org.objectweb.", "org.slf4j.", "com.google.", "org.joml.", "org.lwjgl.", "net.kyori.", "org.junit.",
        "standin.boot."};
    private final IMixinTransformer transformer;

    TransformingClassLoader(ClassLoader parent, IMixinTransformer transformer) {
        super(parent);
        this.transformer = transformer;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                byte[] bytes = parentFirst(name) ? null : read(name);
                type = bytes == null ? getParent().loadClass(name)
                        : defineClass(name, bytes = transformer.transformClassBytes(name, name, bytes), 0, bytes.length);
            }
            if (resolve) {
                resolveClass(type);
            }
            return type;
        }
    }

    private static boolean parentFirst(String name) {
        for (String prefix : PARENT_FIRST) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** The untransformed bytes of a class on the class path, or null. */
    static byte[] readClass(ClassLoader loader, String name) {
        try (InputStream in = loader.getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    private byte[] read(String name) {
        return readClass(getParent(), name);
    }
}
