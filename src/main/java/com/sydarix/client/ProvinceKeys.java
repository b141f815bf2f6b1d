package com.sydarix.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

/**
 * Client-only keybinds.
 *
 * {@link #register()} registers {@link KeyMapping} entries with Fabric's keybind API
 * and adds them to an `mc-province` controls category.
 */
public final class ProvinceKeys {

    /** Controls category shown in the vanilla options keybind list. */
    public static final KeyMapping.Category CATEGORY = KeyMapping.Category.register(
            Identifier.fromNamespaceAndPath("mc-province", "main"));

    /** Open or close the editor. */
    public static KeyMapping openEditor;

    /** Toggle province overlays. */
    public static KeyMapping toggleProvinces;

    private ProvinceKeys() {}

    /** Register all keybinds. */
    public static void register() {
        // Defaults are P to open the editor and R to toggle overlays; players can rebind both in
        // the controls menu.
        openEditor = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.mc-province.open_editor",
                InputConstants.Type.KEYSYM,
                InputConstants.KEY_P,
                CATEGORY));
        // This field stays null until register() runs, which is why the input hook null-checks it.
        toggleProvinces = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.mc-province.toggle_provinces",
                InputConstants.Type.KEYSYM,
                InputConstants.KEY_R,
                CATEGORY));
    }
}
