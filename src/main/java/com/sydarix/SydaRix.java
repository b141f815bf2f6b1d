/*
 * Fabric entry point whose common initializer does nothing, while the client initializer loads
 * admin levels, then initializes the province client, and finally runs the self-test through the
 * shared logger when it is enabled.
 */
package com.sydarix;

import com.sydarix.client.ProvinceClient;
import com.sydarix.core.AdminLevels;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SydaRix implements ModInitializer, ClientModInitializer {
    public static final String MOD_ID = "mc-province";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
    }

    @Override
    public void onInitializeClient() {
        AdminLevels.load();
        ProvinceClient.init();
        if (ProvinceSelfTest.isEnabled()) {
            ProvinceSelfTest.run(LOGGER);
        }
    }
}
