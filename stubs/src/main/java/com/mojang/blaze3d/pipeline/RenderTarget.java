package com.mojang.blaze3d.pipeline;

/** Stand-in for Minecraft's render target: only named in a signature the minimap mixin targets. */
public class RenderTarget {
}
