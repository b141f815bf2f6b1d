/*
 * Client bootstrap: loads settings, registers keys and hooks a handler run at the end of each
 * client tick. That handler tracks world switches through one shared ProvinceData, notifies the
 * editor, saves periodically, then drives title tracking and self-test scheduling.
 */
package com.sydarix.client;

import com.sydarix.ProvinceSelfTest;
import com.sydarix.data.ProvinceData;

import java.util.Objects;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;

/** 客户端入口：装配资料管理、按键、刷新循环（世界地图的绘制与按键由 GuiMapMixin 挂入）。 */
public final class ProvinceClient {
  private ProvinceClient() {}

  private static final ProvinceData DATA = new ProvinceData();
  private static final int SAVE_INTERVAL_TICKS = 20 * 5;

  private static int saveCountdown;

  public static void init() {
    ProvinceSettings.get().load();
    ProvinceKeys.register();
    ClientTickEvents.END_CLIENT_TICK.register(ProvinceClient::onEndTick);
  }

  public static ProvinceData data() {
    return DATA;
  }

  private static void onEndTick(Minecraft client) {
    // The key is read before checkWorld so a switch it performs can be reported to ProvinceEditor.
    String before = DATA.worldKey();
    DATA.checkWorld(client);
    if (!Objects.equals(before, DATA.worldKey())) ProvinceEditor.onWorldChanged();
    // Saves every 100 ticks; the counter is not reset on a world change.
    if (++saveCountdown >= SAVE_INTERVAL_TICKS) {
      saveCountdown = 0;
      DATA.save();
    }
    ProvinceTitleTracker.tick(client);
    // 自测调度
    ProvinceSelfTest.onClientTick(client);
    ProvinceSelfTest.tickAutoWorld(client);
  }
}
