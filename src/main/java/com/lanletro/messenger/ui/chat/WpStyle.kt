/*
 * Lists the wallpaper drawing styles that a WallpaperPreset picks through its style field.
 */
package com.lanletro.messenger.ui.chat

enum class WpStyle {
    SOLID, GRADIENT, DIAGONAL, GRID, DOTS, WAVES, HONEYCOMB, DUDDLES,
    MOUNTAINS, AURORA, OCEAN, SUNSET, FOREST, STARS,
    LIQUID, COSMOS, MARBLE, WATERCOLOR, HOLOGRAM, DARKMATTER,
    PEARL, SILK, GOLDSILK, PALMS, DUNES, MEADOW, ICEBERG, LAKE, LEAVES, CANYON,
    NEBULA, RIBBONS, SPHERES, VORTEX, TOPO,
}
