package xaero.hud.minimap.element.render;

/** Stand-in for Xaero's Minimap's element render locations. */
public enum MinimapElementRenderLocation {
    IN_MINIMAP, IN_WORLD
}
