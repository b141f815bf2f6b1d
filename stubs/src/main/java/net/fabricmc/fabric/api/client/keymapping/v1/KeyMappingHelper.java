package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;

/** Stand-in for Fabric API's key mapping registry: the mappings shown in the controls list. */
public final class KeyMappingHelper {
    private static final List<KeyMapping> REGISTERED = new ArrayList<>();

    private KeyMappingHelper() {
    }

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        // Duplicates are kept here; Fabric API refuses a second mapping with the same name.
        REGISTERED.add(mapping);
        return mapping;
    }

    /** The registered mappings, as the controls screen would list them. */
    public static List<KeyMapping> registered() {
        return REGISTERED;
    }
}
