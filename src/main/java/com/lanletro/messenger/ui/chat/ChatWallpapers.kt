/*
 * Turns a wallpaper preset into a drawing and lets callers look presets up by key. A preset
 * carries a style and separate light and dark colour lists. colorsFor picks one list, and
 * paintWallpaper hands it to one private painter chosen by the style. Each painter draws in
 * sequence on the same DrawScope, so later shapes cover earlier ones, and painters take colours by
 * position with getOrElse fallbacks where a list may be short. Every random choice uses a fixed
 * seed, so the same preset and canvas size always give the same picture. Keys made of solidc_ plus
 * hex build a solid preset on demand, and the composables can add a black dim layer on top.
 */
package com.lanletro.messenger.ui.chat

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.lerp

// Обои чата, рисуемые на Canvas, и пресеты цветов пузырей

val WALLPAPERS: List<WallpaperPreset> = listOf(
    // Избранное
    WallpaperPreset("fav_max", "Переливы MAX", WpCat.FAVORITES, WpStyle.GRADIENT, listOf(Color(0xFFEAF1FF), Color(0xFFD6E4FF)), listOf(Color(0xFF12203A), Color(0xFF0C1626))),
    WallpaperPreset("fav_doodles", "Дудлы мессенджера", WpCat.FAVORITES, WpStyle.DUDDLES, listOf(Color(0xFFF3F6FB), Color(0xFFB9C8E6)), listOf(Color(0xFF11151E), Color(0xFF27324A))),
    WallpaperPreset("fav_aurora", "Ночное северное сияние", WpCat.FAVORITES, WpStyle.AURORA, listOf(Color(0xFF0B1026), Color(0xFF1FBFA8), Color(0xFF7A5CFF)), listOf(Color(0xFF05070F), Color(0xFF16A38C), Color(0xFF5B45C8))),
    WallpaperPreset("fav_pearl", "Жидкий перламутр", WpCat.FAVORITES, WpStyle.PEARL, listOf(Color(0xFFF7F2FF), Color(0xFFDCE6F7), Color(0xFFFCE7F3)), listOf(Color(0xFF1A1626), Color(0xFF243044), Color(0xFF2A1E33))),
    WallpaperPreset("fav_silk", "Глубокий тёмный шёлк", WpCat.FAVORITES, WpStyle.SILK, listOf(Color(0xFF2A2F3A), Color(0xFF11141B)), listOf(Color(0xFF23262F), Color(0xFF0B0D12))),
    WallpaperPreset("fav_gold", "Золотые волны", WpCat.FAVORITES, WpStyle.GOLDSILK, listOf(Color(0xFFFFF6E0), Color(0xFFE8C877), Color(0xFFB8862F)), listOf(Color(0xFF2A2110), Color(0xFF8A6A22), Color(0xFF3D2E12))),
    WallpaperPreset("fav_telegram", "Telegram", WpCat.FAVORITES, WpStyle.WAVES, listOf(Color(0xFFE7F0FA), Color(0xFFBFD9F2)), listOf(Color(0xFF0E1A2B), Color(0xFF12283F))),
    WallpaperPreset("fav_softblue", "Мягкий синий", WpCat.FAVORITES, WpStyle.DIAGONAL, listOf(Color(0xFFF0F5FF), Color(0xFFC9DCFF)), listOf(Color(0xFF101B30), Color(0xFF16243D))),
    // Природа
    WallpaperPreset("nat_dawn", "Рассвет в горах", WpCat.NATURE, WpStyle.MOUNTAINS, listOf(Color(0xFFFFD9A0), Color(0xFFF7A26B), Color(0xFF6D5B8C)), listOf(Color(0xFF3A2A4D), Color(0xFF8C4A63), Color(0xFF1C1526))),
    WallpaperPreset("nat_palms", "Пальмы на закате", WpCat.NATURE, WpStyle.PALMS, listOf(Color(0xFFFFC98A), Color(0xFFFF7E5F), Color(0xFF4A2148)), listOf(Color(0xFF4A2A38), Color(0xFFB4563F), Color(0xFF1C1020))),
    WallpaperPreset("nat_ocean", "Бирюзовый прибой", WpCat.NATURE, WpStyle.OCEAN, listOf(Color(0xFFBEE7F5), Color(0xFF4FA8D8), Color(0xFF1565A8)), listOf(Color(0xFF07243A), Color(0xFF0E4A72), Color(0xFF031525))),
    WallpaperPreset("nat_dunes", "Песчаные дюны", WpCat.NATURE, WpStyle.DUNES, listOf(Color(0xFFF6E3C0), Color(0xFFDDB878), Color(0xFFB07B3E)), listOf(Color(0xFF2E2416), Color(0xFF6E5327), Color(0xFF1C150B))),
    WallpaperPreset("nat_meadow", "Альпийские луга", WpCat.NATURE, WpStyle.MEADOW, listOf(Color(0xFFDDF3D0), Color(0xFF8FCB6A), Color(0xFF4E8F3A)), listOf(Color(0xFF12261A), Color(0xFF3C6E2E), Color(0xFF0A160D))),
    WallpaperPreset("nat_iceberg", "Ледяные айсберги", WpCat.NATURE, WpStyle.ICEBERG, listOf(Color(0xFFE8F6FF), Color(0xFFAEDCF2), Color(0xFF5E9FC9)), listOf(Color(0xFF0A1A26), Color(0xFF1E4A66), Color(0xFF061019))),
    WallpaperPreset("nat_forest", "Хвойный лес в тумане", WpCat.NATURE, WpStyle.FOREST, listOf(Color(0xFFDCEAE0), Color(0xFF6E9E7B), Color(0xFF2E5240)), listOf(Color(0xFF0C1A14), Color(0xFF204634), Color(0xFF07110C))),
    WallpaperPreset("nat_lake", "Звёздное небо над озером", WpCat.NATURE, WpStyle.LAKE, listOf(Color(0xFF23306B), Color(0xFF0E1436), Color(0xFF070A1C)), listOf(Color(0xFF0A0F26), Color(0xFF060818), Color(0xFF02030A))),
    WallpaperPreset("nat_leaves", "Осенний листопад", WpCat.NATURE, WpStyle.LEAVES, listOf(Color(0xFFFFE1B8), Color(0xFFE8955A), Color(0xFFA8532A)), listOf(Color(0xFF2A1A10), Color(0xFF7A3F1E), Color(0xFF170C07))),
    WallpaperPreset("nat_canyon", "Каньон на закате", WpCat.NATURE, WpStyle.CANYON, listOf(Color(0xFFFFC98A), Color(0xFFD9713F), Color(0xFF5A2C3D)), listOf(Color(0xFF3A1E1A), Color(0xFF9A4A2A), Color(0xFF1C0E12))),
    // Абстракция и космос
    WallpaperPreset("abs_hologram", "Голографическая волна", WpCat.ABSTRACT, WpStyle.HOLOGRAM, listOf(Color(0xFFFF9BD8), Color(0xFF8AD7FF), Color(0xFFB9A2FF)), listOf(Color(0xFF3A1F3D), Color(0xFF1F3A55), Color(0xFF2C2452))),
    WallpaperPreset("abs_nebula", "Туманность Ориона", WpCat.ABSTRACT, WpStyle.NEBULA, listOf(Color(0xFF2A1B4A), Color(0xFF7A4FBF), Color(0xFFE86AA6)), listOf(Color(0xFF160E2A), Color(0xFF4A2E7A), Color(0xFF8A3A66))),
    WallpaperPreset("abs_ribbons", "Неоновые ленты", WpCat.ABSTRACT, WpStyle.RIBBONS, listOf(Color(0xFF10132A), Color(0xFF00E5FF), Color(0xFFFF2D9B)), listOf(Color(0xFF0A0A1E), Color(0xFF00B8D4), Color(0xFFD6197F))),
    WallpaperPreset("abs_marble", "Мраморный кварц", WpCat.ABSTRACT, WpStyle.MARBLE, listOf(Color(0xFFF2F2F5), Color(0xFFCFD3DC), Color(0xFF9AA1AE)), listOf(Color(0xFF1A1C22), Color(0xFF2C303A), Color(0xFF111319))),
    WallpaperPreset("abs_watercolor", "Абстрактная акварель", WpCat.ABSTRACT, WpStyle.WATERCOLOR, listOf(Color(0xFFFFD6E0), Color(0xFFBDE0FE), Color(0xFFCDB4DB)), listOf(Color(0xFF3A2233), Color(0xFF243A55), Color(0xFF33243F))),
    WallpaperPreset("abs_darkmatter", "Тёмная материя", WpCat.ABSTRACT, WpStyle.DARKMATTER, listOf(Color(0xFF1A1A24), Color(0xFF3A2A5A)), listOf(Color(0xFF0A0A12), Color(0xFF241A3D))),
    WallpaperPreset("abs_dust", "Космическая пыль", WpCat.ABSTRACT, WpStyle.COSMOS, listOf(Color(0xFF161B3D), Color(0xFF4B2E83), Color(0xFF0A0C1E)), listOf(Color(0xFF0A0D22), Color(0xFF3A2268), Color(0xFF05060F))),
    WallpaperPreset("abs_spheres", "Стеклянные сферы", WpCat.ABSTRACT, WpStyle.SPHERES, listOf(Color(0xFFEAF3FF), Color(0xFF9CC3F5), Color(0xFF5B7FD4)), listOf(Color(0xFF101A2E), Color(0xFF2A4A8A), Color(0xFF0A1020))),
    WallpaperPreset("abs_gold", "Жидкое золото", WpCat.ABSTRACT, WpStyle.GOLDSILK, listOf(Color(0xFFFFF3D6), Color(0xFFE0B84E), Color(0xFF9A6D1E)), listOf(Color(0xFF2A2008), Color(0xFF8A6A1E), Color(0xFF120E04))),
    WallpaperPreset("abs_vortex", "Ультрамариновый вихрь", WpCat.ABSTRACT, WpStyle.VORTEX, listOf(Color(0xFF3355CC), Color(0xFF1A2A80), Color(0xFF070A22)), listOf(Color(0xFF20308A), Color(0xFF101A55), Color(0xFF04060F))),
    // Яркий
    WallpaperPreset("br_peach", "Персиковый шёлк", WpCat.BRIGHT, WpStyle.SILK, listOf(Color(0xFFFFE9D6), Color(0xFFFFC6A0)), listOf(Color(0xFF3A2418), Color(0xFF6E4326))),
    WallpaperPreset("br_lemon", "Лимонная свежесть", WpCat.BRIGHT, WpStyle.GRADIENT, listOf(Color(0xFFFDFBD4), Color(0xFFF7E45B)), listOf(Color(0xFF3A370F), Color(0xFF6E6414))),
    WallpaperPreset("br_lavender", "Лавандовое поле", WpCat.BRIGHT, WpStyle.GRADIENT, listOf(Color(0xFFF1EAFF), Color(0xFFC9B4F0)), listOf(Color(0xFF2A2140), Color(0xFF4A3A70))),
    WallpaperPreset("br_coral", "Коралловый риф", WpCat.BRIGHT, WpStyle.OCEAN, listOf(Color(0xFFFFE0DA), Color(0xFFFF9E8A), Color(0xFFEF6C5A)), listOf(Color(0xFF3A1A16), Color(0xFF9A4436), Color(0xFF1C0C0A))),
    WallpaperPreset("br_mintcandy", "Мятный леденец", WpCat.BRIGHT, WpStyle.GRADIENT, listOf(Color(0xFFE8FCF6), Color(0xFF9EEFD9)), listOf(Color(0xFF122A26), Color(0xFF2E6E60))),
    WallpaperPreset("br_citrus", "Солнечный цитрус", WpCat.BRIGHT, WpStyle.GRADIENT, listOf(Color(0xFFFFF3CC), Color(0xFFFFC94D)), listOf(Color(0xFF3A2E0E), Color(0xFF7A5E14))),
    WallpaperPreset("br_flamingo", "Розовый фламинго", WpCat.BRIGHT, WpStyle.GRADIENT, listOf(Color(0xFFFFE1EF), Color(0xFFFF9EC4)), listOf(Color(0xFF3A1626), Color(0xFF7A3A5A))),
    WallpaperPreset("br_azure", "Небесная лазурь", WpCat.BRIGHT, WpStyle.DIAGONAL, listOf(Color(0xFFE3F2FF), Color(0xFF9ED0FF)), listOf(Color(0xFF0E2440), Color(0xFF1E4A80))),
    // Минимализм и узоры
    WallpaperPreset("min_doodles", "Классический паттерн чата", WpCat.MINIMAL, WpStyle.DUDDLES, listOf(Color(0xFFF6F8FC), Color(0xFFC2D0EC)), listOf(Color(0xFF11151E), Color(0xFF27324A))),
    WallpaperPreset("min_grid", "Мелкая сетка", WpCat.MINIMAL, WpStyle.GRID, listOf(Color(0xFFF5F7FA), Color(0xFFD3DAE6)), listOf(Color(0xFF0F131A), Color(0xFF242C3A))),
    WallpaperPreset("min_honeycomb", "Соты", WpCat.MINIMAL, WpStyle.HONEYCOMB, listOf(Color(0xFFF4F7F2), Color(0xFFCFE0CB)), listOf(Color(0xFF11160F), Color(0xFF23301F))),
    WallpaperPreset("min_topo", "Топографические линии", WpCat.MINIMAL, WpStyle.TOPO, listOf(Color(0xFFF2F7F4), Color(0xFFB9D6C6)), listOf(Color(0xFF0F1A16), Color(0xFF24382E))),
    WallpaperPreset("min_dots", "Точечный матрикс", WpCat.MINIMAL, WpStyle.DOTS, listOf(Color(0xFFF6F7FA), Color(0xFFC9D0DE)), listOf(Color(0xFF10131A), Color(0xFF262D3B))),
    WallpaperPreset("min_waves", "Диагональные волны", WpCat.MINIMAL, WpStyle.WAVES, listOf(Color(0xFFF0F4FA), Color(0xFFC6D6EF)), listOf(Color(0xFF10141E), Color(0xFF23304A))),
    WallpaperPreset("min_soft", "Мягкий градиент", WpCat.MINIMAL, WpStyle.GRADIENT, listOf(Color(0xFFF7F9FC), Color(0xFFDCE4F2)), listOf(Color(0xFF12151C), Color(0xFF1E2736))),
    WallpaperPreset("min_clean", "Чистый фон", WpCat.MINIMAL, WpStyle.SOLID, listOf(Color(0xFFF8FAFC)), listOf(Color(0xFF0D1117))),
    // Сплошные цвета
    WallpaperPreset("sol_l1", "Пастель синяя", WpCat.SOLID, WpStyle.SOLID, listOf(Color(0xFFEAF1FF)), listOf(Color(0xFFEAF1FF))),
    WallpaperPreset("sol_l2", "Пастель розовая", WpCat.SOLID, WpStyle.SOLID, listOf(Color(0xFFFFEDF3)), listOf(Color(0xFFFFEDF3))),
    WallpaperPreset("sol_l3", "Пастель зелёная", WpCat.SOLID, WpStyle.SOLID, listOf(Color(0xFFEAF8F0)), listOf(Color(0xFFEAF8F0))),
    WallpaperPreset("sol_l4", "Пастель лавандовая", WpCat.SOLID, WpStyle.SOLID, listOf(Color(0xFFF2ECFF)), listOf(Color(0xFFF2ECFF))),
    WallpaperPreset("sol_l5", "Пастель кремовая", WpCat.SOLID, WpStyle.SOLID, listOf(Color(0xFFFFF6E9)), listOf(Color(0xFFFFF6E9))),
    WallpaperPreset("sol_l6", "Пастель мятная", WpCat.SOLID, WpStyle.SOLID, listOf(Color(0xFFEAF9F6)), listOf(Color(0xFFEAF9F6))),
    WallpaperPreset("sol_d1", "Матовый графит", WpCat.SOLID, WpStyle.SOLID, listOf(Color(0xFF1B1F27)), listOf(Color(0xFF1B1F27))),
    WallpaperPreset("sol_d2", "Матовый индиго", WpCat.SOLID, WpStyle.SOLID, listOf(Color(0xFF171B2E)), listOf(Color(0xFF171B2E))),
    WallpaperPreset("sol_d3", "Матовый изумруд", WpCat.SOLID, WpStyle.SOLID, listOf(Color(0xFF12201A)), listOf(Color(0xFF12201A))),
    WallpaperPreset("sol_d4", "Матовый бордо", WpCat.SOLID, WpStyle.SOLID, listOf(Color(0xFF241318)), listOf(Color(0xFF241318))),
    WallpaperPreset("sol_d5", "Матовый обсидиан", WpCat.SOLID, WpStyle.SOLID, listOf(Color(0xFF0B0D12)), listOf(Color(0xFF0B0D12))),
    WallpaperPreset("sol_d6", "Матовый шоколад", WpCat.SOLID, WpStyle.SOLID, listOf(Color(0xFF1E1712)), listOf(Color(0xFF1E1712))))

// Градиенты пузырей сообщений
val BUBBLE_PRESETS: List<BubblePreset> = listOf(
    BubblePreset("max", "Классический MAX", listOf(Color(0xFF3B82F6), Color(0xFF1D4ED8))),
    BubblePreset("cobalt", "Кобальтовый", listOf(Color(0xFF2563EB), Color(0xFF1E3A8A))),
    BubblePreset("indigo", "Индиго", listOf(Color(0xFF4F46E5), Color(0xFF312E81))),
    BubblePreset("royal", "Королевский синий", listOf(Color(0xFF1D4ED8), Color(0xFF172554))),
    BubblePreset("sky", "Небесный", listOf(Color(0xFF38BDF8), Color(0xFF0284C7))),
    BubblePreset("seawave", "Морская волна", listOf(Color(0xFF06B6D4), Color(0xFF0E7490))),
    BubblePreset("turquoise", "Бирюзовый", listOf(Color(0xFF14B8A6), Color(0xFF115E59))),
    BubblePreset("emerald", "Изумрудный", listOf(Color(0xFF10B981), Color(0xFF047857))),
    BubblePreset("mint", "Мятный", listOf(Color(0xFF34D399), Color(0xFF059669))),
    BubblePreset("grass", "Травянистый", listOf(Color(0xFF84CC16), Color(0xFF3F6212))),
    BubblePreset("olive", "Оливковый", listOf(Color(0xFFA3B14A), Color(0xFF5A5F1E))),
    BubblePreset("lime", "Лаймовый", listOf(Color(0xFFA3E635), Color(0xFF4D7C0F))),
    BubblePreset("amber", "Золотисто-янтарный", listOf(Color(0xFFFBBF24), Color(0xFFB45309))),
    BubblePreset("sunsetorange", "Закатный оранжевый", listOf(Color(0xFFFB923C), Color(0xFFC2410C))),
    BubblePreset("copper", "Медный", listOf(Color(0xFFD97757), Color(0xFF8A3E20))),
    BubblePreset("terracotta", "Терракотовый", listOf(Color(0xFFC2704A), Color(0xFF8A3D25))),
    BubblePreset("chocolate", "Шоколадный", listOf(Color(0xFF8B5E3C), Color(0xFF4A2C17))),
    BubblePreset("bordeaux", "Бордовый", listOf(Color(0xFFBE185D), Color(0xFF6E0F2A))),
    BubblePreset("ruby", "Рубиновый", listOf(Color(0xFFE11D48), Color(0xFF881337))),
    BubblePreset("crimson", "Малиновый", listOf(Color(0xFFF43F5E), Color(0xFF9F1239))),
    BubblePreset("rosequartz", "Розовый кварц", listOf(Color(0xFFFB7185), Color(0xFFBE123C))),
    BubblePreset("pink", "Розовый", listOf(Color(0xFFF472B6), Color(0xFF9D174D))),
    BubblePreset("fuchsia", "Фуксия", listOf(Color(0xFFE879F9), Color(0xFF86198F))),
    BubblePreset("neonviolet", "Фиолетовый неон", listOf(Color(0xFFD946EF), Color(0xFF7E22CE))),
    BubblePreset("violet", "Фиолетовый", listOf(Color(0xFF8B5CF6), Color(0xFF4C1D95))),
    BubblePreset("lavender", "Лавандовый", listOf(Color(0xFFA78BFA), Color(0xFF6D28D9))),
    BubblePreset("purple", "Пурпурный", listOf(Color(0xFF9333EA), Color(0xFF581C87))),
    BubblePreset("plum", "Сливовый", listOf(Color(0xFFA855F7), Color(0xFF6B21A8))),
    BubblePreset("graphite", "Графитовый", listOf(Color(0xFF4B5563), Color(0xFF1F2937))),
    BubblePreset("slate", "Тёмно-серый", listOf(Color(0xFF475569), Color(0xFF0F172A))),
    BubblePreset("steel", "Стальной", listOf(Color(0xFF64748B), Color(0xFF1E293B))),
    BubblePreset("arctic", "Арктический", listOf(Color(0xFF94A3B8), Color(0xFF334155))))

// Сплошные цвета для выбора фона (название и ARGB)
val SOLID_COLORS: List<Pair<String, Long>> = listOf(
    "Белый" to 0xFFFFFFFF, "Кремовый" to 0xFFFFF6E9, "Песочный" to 0xFFF3E7D3,
    "Небесный" to 0xFFDCEBFF, "Мятный" to 0xFFDDF5EC, "Лавандовый" to 0xFFEDE4FF,
    "Розовый" to 0xFFFFE3EE, "Персиковый" to 0xFFFFE6D2, "Стальной" to 0xFF5A6472,
    "Графитовый" to 0xFF2A2F38, "Обсидиановый" to 0xFF14171D, "Полуночный" to 0xFF0B0F17,
    "Тёмно-изумрудный" to 0xFF0E2019, "Тёмно-бордовый" to 0xFF231016,
    "Тёмно-индиговый" to 0xFF131830, "Тёмно-шоколадный" to 0xFF1F1712)

// Категории обоев
val WALLPAPER_CATEGORIES = listOf(WpCat.FAVORITES, WpCat.NATURE, WpCat.ABSTRACT, WpCat.BRIGHT, WpCat.MINIMAL, WpCat.SOLID)

/**
 * Resolves a stored key to a preset, and a null key gives null. A solid-colour key is rebuilt from
 * its hex digits instead of being searched for, so it needs no entry in WALLPAPERS. Example:
 * "solidc_ff14171d" parses to 0xFF14171D and returns solidPreset of that value.
 */
fun wallpaperByKey(key: String?): WallpaperPreset? {
    if (key == null) return null
    // This prefix check runs before the list search. No key in WALLPAPERS starts with this prefix,
    // so the two kinds of key never clash.
    if (key.startsWith("solidc_")) {
        // A prefixed key with unparsable hex returns null right here and is never looked up in
        // WALLPAPERS.
        val v = key.removePrefix("solidc_").toLongOrNull(16) ?: return null
        return solidPreset(v)
    }
    // Linear scan. If keys were duplicated the first entry would win, and an unknown key gives
    // null.
    return WALLPAPERS.firstOrNull { it.key == key }
}

/**
 * Every painter reads only this list. A preset whose light and dark lists are equal, such as the
 * sol_ entries, therefore looks the same in both modes.
 */
fun WallpaperPreset.colorsFor(isDark: Boolean): List<Color> = if (isDark) dark else light

// Отрисовка обоев выбранного стиля на DrawScope
fun DrawScope.paintWallpaper(preset: WallpaperPreset, isDark: Boolean) {
    // Painters read c[0] with no fallback, so the selected list must hold at least one colour or
    // drawing throws IndexOutOfBoundsException. COSMOS and DARKMATTER also read c[1] directly and
    // need two colours. The other painters use getOrElse and accept shorter lists.
    val c = preset.colorsFor(isDark)
    // Every branch first paints the whole canvas with its own background, so nothing drawn before
    // this call stays visible. SOLID fills with the first colour. GRADIENT runs the colours from
    // top to bottom. DIAGONAL runs them from the top-left corner to the bottom-right corner.
    when (preset.style) {
        WpStyle.SOLID -> drawRect(c[0])
        WpStyle.GRADIENT -> drawRect(Brush.verticalGradient(c))
        WpStyle.DIAGONAL -> drawRect(Brush.linearGradient(c, Offset.Zero, Offset(size.width, size.height)))
        WpStyle.GRID -> paintGrid(c)
        WpStyle.DOTS -> paintDots(c)
        WpStyle.WAVES -> paintWaves(c)
        WpStyle.HONEYCOMB -> paintHoneycomb(c)
        WpStyle.DUDDLES -> paintDoodles(c)
        WpStyle.MOUNTAINS -> paintMountains(c)
        WpStyle.AURORA -> paintAurora(c)
        WpStyle.OCEAN -> paintOcean(c)
        WpStyle.SUNSET -> paintSunset(c)
        WpStyle.FOREST -> paintForest(c)
        WpStyle.STARS -> paintStars(c)
        WpStyle.LIQUID -> paintLiquid(c)
        WpStyle.COSMOS -> paintCosmos(c)
        WpStyle.MARBLE -> paintMarble(c)
        WpStyle.WATERCOLOR -> paintWatercolor(c)
        WpStyle.HOLOGRAM -> paintHologram(c)
        WpStyle.DARKMATTER -> paintDarkMatter(c)
        WpStyle.PEARL -> paintPearl(c)
        WpStyle.SILK -> paintSilk(c)
        WpStyle.GOLDSILK -> paintGoldSilk(c)
        WpStyle.PALMS -> paintPalms(c)
        WpStyle.DUNES -> paintDunes(c)
        WpStyle.MEADOW -> paintMeadow(c)
        WpStyle.ICEBERG -> paintIceberg(c)
        WpStyle.LAKE -> paintLake(c)
        WpStyle.LEAVES -> paintLeaves(c)
        WpStyle.CANYON -> paintCanyon(c)
        WpStyle.NEBULA -> paintNebula(c)
        WpStyle.RIBBONS -> paintRibbons(c)
        WpStyle.SPHERES -> paintSpheres(c)
        WpStyle.VORTEX -> paintVortex(c)
        WpStyle.TOPO -> paintTopo(c)
    }
}

/**
 * Paints the first colour flat, then draws vertical and horizontal lines every 44 px in the second
 * colour at half alpha. The lines start at 0 and include the edge when it falls on a step. A 360
 * px wide canvas gets vertical lines at 0, 44, … 352, nine in all.
 */
private fun DrawScope.paintGrid(c: List<Color>) {
    drawRect(c[0])
    // A one-colour list falls back to gray, so the lines still show against the base.
    val line = (c.getOrElse(1) { Color.Gray }).copy(alpha = 0.5f)
    val step = 44f
    var x = 0f; while (x <= size.width) { drawLine(line, Offset(x, 0f), Offset(x, size.height), strokeWidth = 1.2f); x += step }
    var y = 0f; while (y <= size.height) { drawLine(line, Offset(0f, y), Offset(size.width, y), strokeWidth = 1.2f); y += step }
}

/**
 * Places dots of radius 2.6 on a 40 px lattice shifted by half a step, so they sit at 20, 60, 100
 * … and never touch the edges. The strict < keeps the last dot inside the canvas, and a 360 px
 * width gives nine columns.
 */
private fun DrawScope.paintDots(c: List<Color>) {
    drawRect(c[0])
    val dot = (c.getOrElse(1) { Color.Gray }).copy(alpha = 0.55f)
    val step = 40f; val r = 2.6f
    var x = step / 2
    while (x < size.width) {
        var y = step / 2
        while (y < size.height) { drawCircle(dot, r, Offset(x, y)); y += step }
        x += step
    }
}

/**
 * Lays four translucent wave shapes over a vertical gradient. Each wave is sampled every 12 px as
 * a sine with amplitude 5% of the height and period 90% of the width, so a little more than one
 * full cycle spans the screen. Each shape is closed down to the bottom edge.
 */
private fun DrawScope.paintWaves(c: List<Color>) {
    drawRect(Brush.verticalGradient(c))
    val wave = (c.getOrElse(1) { Color.White }).copy(alpha = 0.18f)
    val amp = size.height * 0.05f
    val period = size.width * 0.9f
    var yBase = size.height * 0.25f
    // Baselines fall at 25%, 43%, 61% and 79% of the height. Every shape fills to the bottom, so
    // their 0.18 alpha stacks and the lowest strip is covered four times.
    repeat(4) {
        val path = androidx.compose.ui.graphics.Path()
        path.moveTo(0f, yBase)
        var x = 0f
        while (x <= size.width) {
            val y = yBase + amp * kotlin.math.sin(x / period * 2f * Math.PI.toFloat())
            path.lineTo(x, y); x += 12f
        }
        path.lineTo(size.width, size.height); path.lineTo(0f, size.height); path.close()
        drawPath(path, wave)
        yBase += size.height * 0.18f
    }
}

// Соты: столбцы шестиугольников, нечётные сдвинуты на полшага
private fun DrawScope.paintHoneycomb(c: List<Color>) {
    // Draws outlined hexagons column by column. Columns are 1.5 r = 51 px apart, and odd columns
    // start half a row step (about 44.2 px) lower. Both loops run past the canvas by r, so
    // hexagons cut off by the right and bottom edges are still drawn.
    drawRect(c[0])
    val line = (c.getOrElse(1) { Color.Gray }).copy(alpha = 0.5f)
    val r = 34f
    val colStep = r * 1.5f
    val rowStep = 88.332f
    var col = 0
    var x = 0f
    while (x < size.width + r) {
        // The column counter decides the shift, not x, so the stagger strictly alternates between
        // even and odd columns.
        val yShift = if (col % 2 == 0) 0f else rowStep / 2f
        var y = yShift
        while (y < size.height + r) {
            drawHexagon(Offset(x, y), r, line)
            y += rowStep
        }
        x += colStep; col++
    }
}

/**
 * Builds the outline from seven vertex angles: -30° and then every 60°. The seventh vertex equals
 * the first, so close() adds no extra edge. Because y points down, the vertices at 90° and 270°
 * lie straight below and above the centre, which puts a point at the top and the bottom.
 */
private fun DrawScope.drawHexagon(center: Offset, r: Float, color: Color) {
    val path = androidx.compose.ui.graphics.Path()
    for (i in 0..6) {
        val angle = (Math.PI / 3 * i - Math.PI / 6).toFloat()
        val px = center.x + r * kotlin.math.cos(angle)
        val py = center.y + r * kotlin.math.sin(angle)
        if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
    }
    path.close()
    drawPath(path, color, style = androidx.compose.ui.graphics.drawscope.Stroke(width = 1.4f))
}

// Дудлы: случайные мелкие фигуры на сетке со случайным смещением
private fun DrawScope.paintDoodles(c: List<Color>) {
    // Places one small shape in each cell of a 72 px grid, nudged by up to 14 px in each
    // direction. Random(7) makes the layout repeat on every redraw. Values are drawn column by
    // column, though, so resizing the canvas changes how many values are used before each cell and
    // reshuffles the shapes. Adding or reordering rnd calls does the same to every later cell.
    drawRect(c[0])
    val ink = (c.getOrElse(1) { Color.Gray }).copy(alpha = 0.35f)
    val step = 72f
    val rnd = kotlin.random.Random(7)
    var x = step / 2
    while (x < size.width) {
        var y = step / 2
        while (y < size.height) {
            // nextInt(-14, 14) excludes its upper bound, so offsets range from -14 to 13.
            val dx = rnd.nextInt(-14, 14).toFloat(); val dy = rnd.nextInt(-14, 14).toFloat()
            val cx = x + dx; val cy = y + dy
            // nextInt(6) yields 0 to 5, and the else branch draws the diagonal stroke for 5.
            when (rnd.nextInt(6)) {
                0 -> drawCircle(ink, 8f, Offset(cx, cy), style = androidx.compose.ui.graphics.drawscope.Stroke(width = 1.6f))
                1 -> drawLine(ink, Offset(cx, cy), Offset(cx + 16f, cy), strokeWidth = 1.6f)
                2 -> { val p = androidx.compose.ui.graphics.Path(); p.moveTo(cx, cy + 8f); p.lineTo(cx + 8f, cy - 6f); p.lineTo(cx + 16f, cy + 8f); p.close(); drawPath(p, ink, style = androidx.compose.ui.graphics.drawscope.Stroke(width = 1.6f)) }
                3 -> drawRect(ink, Offset(cx - 6f, cy - 6f), androidx.compose.ui.geometry.Size(12f, 12f), style = androidx.compose.ui.graphics.drawscope.Stroke(width = 1.6f))
                4 -> drawCircle(ink, 3f, Offset(cx, cy))
                else -> drawLine(ink, Offset(cx - 8f, cy - 8f), Offset(cx + 8f, cy + 8f), strokeWidth = 1.6f)
            }
            y += step
        }
        x += step
    }
}

// Горы: два слоя вершин на градиентном небе
private fun DrawScope.paintMountains(c: List<Color>) {
    // Paints a vertical sky gradient and then two ridge layers in the third colour, or black when
    // the list is shorter. The far ridge is fainter, sits higher (base at 55% of the height) and
    // uses 90 px spacing. The near ridge is drawn afterwards so it overlaps the far one, with its
    // base at 70%, 140 px spacing and stronger alpha.
    drawRect(Brush.verticalGradient(c))
    val far = (c.getOrElse(2) { Color.Black }).copy(alpha = 0.35f)
    val near = (c.getOrElse(2) { Color.Black }).copy(alpha = 0.55f)
    drawMountainLayer(far, size.height * 0.55f, 0.18f, 90f)
    drawMountainLayer(near, size.height * 0.7f, 0.26f, 140f)
}

// Ломаная из чередующихся вершин (amp - доля высоты) и впадин
private fun DrawScope.drawMountainLayer(color: Color, baseY: Float, amp: Float, step: Float) {
    // Outlines a ridge that starts at the bottom-left corner. The first vertex sits on baseY at x
    // = 0. After that, x advances by step and y alternates between a peak amp of the canvas
    // height above baseY and a dip 0.4 of that below it. Example on a 1000 px tall canvas with
    // baseY 550 and amp 0.18: peaks fall at 370 and dips at 622. After the last vertex within the
    // width, the path drops to the bottom-right corner and closes.
    val path = androidx.compose.ui.graphics.Path()
    path.moveTo(0f, size.height); var x = 0f
    var prevY = baseY
    var up = true
    while (x <= size.width) {
        path.lineTo(x, prevY); x += step
        val peak = size.height * amp
        prevY = if (up) baseY - peak else peak * 0.4f + baseY
        up = !up
    }
    path.lineTo(size.width, size.height); path.close()
    drawPath(path, color)
}

// Северное сияние: волнистые полосы и звёзды на ночном небе
private fun DrawScope.paintAurora(c: List<Color>) {
    // The sky runs from the first colour to the third, and the second colour is kept for the
    // bands. With only one colour the sky is flat.
    drawRect(Brush.verticalGradient(listOf(c[0], c.getOrElse(2) { c[0] })))
    val bands = 4
    val rnd = kotlin.random.Random(11)
    // Each of the four bands starts 12% of the height lower than the one before: 20%, 32%, 44% and
    // 56%. Each follows a 60 px sine of one and a half cycles across the width, plus a per-sample
    // jitter of -10 to 9 px, and fills down to the bottom. Lower areas are therefore covered by
    // more bands. The jitter comes from Random(11), so it is the same on every redraw.
    for (b in 0 until bands) {
        val col = (c.getOrElse(1) { Color.Cyan }).copy(alpha = 0.35f)
        val path = androidx.compose.ui.graphics.Path()
        val baseY = size.height * (0.2f + b * 0.12f)
        path.moveTo(0f, baseY)
        var x = 0f
        while (x <= size.width) { val y = baseY + 60f * kotlin.math.sin((x / size.width) * 3f * Math.PI.toFloat()) + rnd.nextInt(-10, 10); path.lineTo(x, y); x += 14f }
        path.lineTo(size.width, size.height); path.lineTo(0f, size.height); path.close()
        drawPath(path, col)
    }
    // Stars are drawn last so they stay visible over the bands.
    paintStarField(Color.White.copy(alpha = 0.8f), 60, 99)
}

// Океан: две полосы волн
private fun DrawScope.paintOcean(c: List<Color>) {
    // The sky is a gradient of the first two colours, and both wave bands use the third. The
    // shallow band sits at 72% of the height with a shorter period and smaller amplitude. It is
    // drawn second and more opaque, so it covers the lower part of the deep band.
    drawRect(Brush.verticalGradient(listOf(c[0], c.getOrElse(1) { c[0] })))
    val deep = (c.getOrElse(2) { Color.Blue }).copy(alpha = 0.55f)
    val shallow = (c.getOrElse(2) { Color.Blue }).copy(alpha = 0.8f)
    drawWaveBand(deep, 0.55f * size.height, 70f, size.width * 0.8f)
    drawWaveBand(shallow, size.height * 0.72f, 50f, size.width * 0.6f)
}

// Синусоидальная полоса от baseY до низа
private fun DrawScope.drawWaveBand(color: Color, baseY: Float, amp: Float, period: Float) {
    // Samples the sine every 12 px from x = 0 and closes the shape through the bottom corners, so
    // everything below the curve is filled. amp is in pixels, not a fraction of the height.
    val path = androidx.compose.ui.graphics.Path()
    path.moveTo(0f, baseY)
    var x = 0f
    while (x <= size.width) { path.lineTo(x, baseY + amp * kotlin.math.sin(x / period * 2f * Math.PI.toFloat())); x += 12f }
    path.lineTo(size.width, size.height); path.lineTo(0f, size.height); path.close()
    drawPath(path, color)
}

// Закат: солнце с ореолом
private fun DrawScope.paintSunset(c: List<Color>) {
    // Draws the gradient, then a solid sun at 42% of the height with a radius of 16% of the
    // shorter side. A wider, faint white halo at 26% goes on top of it.
    drawRect(Brush.verticalGradient(c))
    val sun = Offset(size.width * 0.5f, size.height * 0.42f)
    drawCircle(Color(0xFFFFE9A8).copy(alpha = 0.9f), size.minDimension * 0.16f, sun)
    drawCircle(Color.White.copy(alpha = 0.15f), size.minDimension * 0.26f, sun)
}

// Лес: туман сверху и силуэты ёлок
private fun DrawScope.paintForest(c: List<Color>) {
    // Lightens the top 45% with the first colour at 0.35 alpha, then places triangle trees every
    // 34 px starting at x = 20. Widths of 26 to 42 px exceed that spacing, so neighbouring trees
    // overlap. Heights are 25% to 45% of the canvas. Both values come from Random(5).
    drawRect(Brush.verticalGradient(c))
    drawRect(c[0].copy(alpha = 0.35f), size = androidx.compose.ui.geometry.Size(size.width, size.height * 0.45f))
    val tree = (c.getOrElse(2) { Color.Black }).copy(alpha = 0.7f)
    val step = 34f
    val rnd = kotlin.random.Random(5)
    var x = 20f
    while (x < size.width) {
        val h = size.height * (0.25f + rnd.nextFloat() * 0.2f)
        val w = 26f + rnd.nextFloat() * 16f
        val p = androidx.compose.ui.graphics.Path()
        p.moveTo(x, size.height); p.lineTo(x - w / 2, size.height); p.lineTo(x, size.height - h); p.lineTo(x + w / 2, size.height); p.close()
        drawPath(p, tree)
        x += step
    }
}

// Звёздное небо с луной
private fun DrawScope.paintStars(c: List<Color>) {
    // Stars are drawn before the moon, so the moon disc covers any star beneath it.
    drawRect(Brush.verticalGradient(c))
    paintStarField(Color.White.copy(alpha = 0.9f), 120, 42)
    drawCircle(Color(0xFFF5F3E7).copy(alpha = 0.9f), size.minDimension * 0.10f, Offset(size.width * 0.75f, size.height * 0.22f))
}

/**
 * Scatters count dots evenly over the canvas with radius 0.6 to 2.4 px. The per-star alpha of 0.3
 * to 1.0 replaces the colour's own alpha through copy, so only the RGB of color reaches the
 * canvas. The same seed and size always give the same stars, and callers pass different seeds so
 * their fields differ.
 */
private fun DrawScope.paintStarField(color: Color, count: Int, seed: Int) {
    val rnd = kotlin.random.Random(seed)
    repeat(count) {
        val x = rnd.nextFloat() * size.width
        val y = rnd.nextFloat() * size.height
        val r = 0.6f + rnd.nextFloat() * 1.8f
        drawCircle(color.copy(alpha = 0.3f + rnd.nextFloat() * 0.7f), r, Offset(x, y))
    }
}

// Жидкие пятна двух цветов на однотонном фоне
private fun DrawScope.paintLiquid(c: List<Color>) {
    // Draws five soft blobs in the second colour, then five in the third. Each blob is a radial
    // gradient from 0.75 alpha at its centre to transparent at its rim, with a radius of 18% to
    // 40% of the shorter side. All ten take their positions from one Random(13), so the third
    // colour's blobs depend on the draws made for the second.
    drawRect(c[0])
    val rnd = kotlin.random.Random(13)
    for (col in listOf(c.getOrElse(1) { Color.Cyan }, c.getOrElse(2) { Color.Magenta })) {
        repeat(5) {
            val cx = rnd.nextFloat() * size.width; val cy = rnd.nextFloat() * size.height
            val r = size.minDimension * (0.18f + rnd.nextFloat() * 0.22f)
            drawCircle(Brush.radialGradient(listOf(col.copy(alpha = 0.75f), Color.Transparent), Offset(cx, cy), r), r, Offset(cx, cy))
        }
    }
}

// Космос: светящиеся облака и звёзды
private fun DrawScope.paintCosmos(c: List<Color>) {
    // Three glow clouds are centred in the upper 70% of the height, with radius 30% to 60% of the
    // shorter side. Then 140 stars are drawn over them.
    drawRect(Brush.verticalGradient(c))
    val rnd = kotlin.random.Random(21)
    repeat(3) {
        val cx = rnd.nextFloat() * size.width; val cy = rnd.nextFloat() * size.height * 0.7f
        val r = size.minDimension * (0.3f + rnd.nextFloat() * 0.3f)
        drawCircle(Brush.radialGradient(listOf(c[1].copy(alpha = 0.5f), Color.Transparent), Offset(cx, cy), r), r, Offset(cx, cy))
    }
    paintStarField(Color.White, 140, 77)
}

// Мрамор: случайные прожилки поверх градиента
private fun DrawScope.paintMarble(c: List<Color>) {
    // Each of six veins starts just left of the canvas and walks right in 40 px steps, moving -30
    // to 29 px vertically at each step. Each is stroked 3 to 8 px wide in the third colour. The
    // starting point and the walk's first y are separate random draws.
    drawRect(Brush.verticalGradient(listOf(c[0], c.getOrElse(1) { c[0] })))
    val vein = (c.getOrElse(2) { Color.Gray }).copy(alpha = 0.45f)
    val rnd = kotlin.random.Random(31)
    repeat(6) {
        val path = androidx.compose.ui.graphics.Path()
        path.moveTo(-10f, rnd.nextFloat() * size.height)
        var y = rnd.nextFloat() * size.height
        var x = 0f
        while (x <= size.width) { y += rnd.nextInt(-30, 30).toFloat(); path.lineTo(x, y); x += 40f }
        drawPath(path, vein, style = androidx.compose.ui.graphics.drawscope.Stroke(width = 3f + rnd.nextFloat() * 5f))
    }
}

// Акварель: полупрозрачные пятна на белом фоне
private fun DrawScope.paintWatercolor(c: List<Color>) {
    // The base is always white, even in dark mode. Every colour in the list gets four blobs, so a
    // three-colour preset draws twelve. Each blob has a radius of 20% to 50% of the shorter side
    // and fades from 0.45 alpha to transparent.
    drawRect(Color.White)
    val rnd = kotlin.random.Random(41)
    for (col in c) {
        repeat(4) {
            val cx = rnd.nextFloat() * size.width; val cy = rnd.nextFloat() * size.height
            val r = size.minDimension * (0.2f + rnd.nextFloat() * 0.3f)
            drawCircle(Brush.radialGradient(listOf(col.copy(alpha = 0.45f), Color.Transparent), Offset(cx, cy), r), r, Offset(cx, cy))
        }
    }
}

// Голограмма: диагональный градиент и белые горизонтальные полосы
private fun DrawScope.paintHologram(c: List<Color>) {
    // Bands 40 px tall repeat every 90 px. y runs from one canvas height above the top to two
    // heights below it, so the range extends past both edges, and only the bands that overlap the
    // canvas show.
    drawRect(Brush.linearGradient(c, Offset.Zero, Offset(size.width, size.height)))
    val band = Color.White.copy(alpha = 0.1f)
    var y = -size.height
    while (y < size.height * 2) { drawRect(band, Offset(0f, y), androidx.compose.ui.geometry.Size(size.width, 40f)); y += 90f }
}

// Тёмная материя: радиальный градиент и редкие звёзды
private fun DrawScope.paintDarkMatter(c: List<Color>) {
    // The radial gradient is centred at 70% of the width and 30% of the height, and its radius is
    // the longer side. It runs from the second colour through the first to a near-black edge. Then
    // 60 sparse stars are drawn.
    drawRect(Brush.radialGradient(listOf(c[1], c[0], Color(0xFF050508)), Offset(size.width * 0.7f, size.height * 0.3f), size.maxDimension))
    paintStarField(Color.White.copy(alpha = 0.5f), 60, 17)
}

// Перламутр: три мягких цветных пятна
private fun DrawScope.paintPearl(c: List<Color>) {
    // All three glows share a radius of 55% of the shorter side, so they overlap heavily. Their
    // colours are the third, second and third entries, each falling back to the first colour when
    // missing.
    drawRect(Brush.verticalGradient(listOf(c[0], c.getOrElse(1) { c[0] })))
    val spots = listOf(Offset(size.width * 0.2f, size.height * 0.25f) to (c.getOrElse(2) { c[0] }), Offset(size.width * 0.8f, size.height * 0.4f) to (c.getOrElse(1) { c[0] }), Offset(size.width * 0.5f, size.height * 0.75f) to (c.getOrElse(2) { c[0] }))
    for ((pos, col) in spots) {
        val r = size.minDimension * 0.55f
        drawCircle(Brush.radialGradient(listOf(col.copy(alpha = 0.55f), Color.Transparent), pos, r), r, pos)
    }
}

// Шёлк: широкие изогнутые полосы с чередующейся прозрачностью
private fun DrawScope.paintSilk(c: List<Color>) {
    // Over a diagonal gradient, white cubic strokes 46 px wide repeat every 90 px, alternating
    // alpha 0.1 and 0.04. Each curve goes from (0, y) to the right edge at y + 30, bent by control
    // points 60 px below and above. Starting one height above the canvas lets the slanted curves
    // also cover the top edge.
    drawRect(Brush.linearGradient(c, Offset.Zero, Offset(size.width, size.height)))
    val band = 46f
    var y = -size.height
    var flip = 0
    while (y < size.height * 2) {
        val alpha = if (flip % 2 == 0) 0.1f else 0.04f
        val path = androidx.compose.ui.graphics.Path()
        path.moveTo(0f, y)
        path.cubicTo(size.width * 0.35f, y + 60f, size.width * 0.65f, y - 60f, size.width, y + 30f)
        drawPath(path, Color.White.copy(alpha = alpha), style = androidx.compose.ui.graphics.drawscope.Stroke(width = band))
        y += 90f
        flip++
    }
}

// Золотой шёлк: свечение сверху справа и золотые волны в нижней части
private fun DrawScope.paintGoldSilk(c: List<Color>) {
    // Gold is the third colour, or the last one in shorter lists. The glow is centred at 70% of
    // the width and 20% of the height and uses the longer side as its radius, so it tints most of
    // the canvas.
    drawRect(Brush.verticalGradient(listOf(c[0], c.getOrElse(1) { c[0] })))
    val gold = c.getOrElse(2) { c.last() }
    drawRect(Brush.radialGradient(listOf(gold.copy(alpha = 0.45f), Color.Transparent), Offset(size.width * 0.7f, size.height * 0.2f), size.maxDimension))
    // Волны с растущей толщиной линии
    var y = size.height * 0.4f; var i = 0
    // Waves start at 40% of the height, repeat every 34 px and grow 1.5 px thicker each time. On
    // an 800 px tall canvas they run from y = 320 to 796, which is fifteen waves, and the last is
    // stroked 3 + 14 × 1.5 = 24 px wide.
    while (y < size.height) {
        val path = androidx.compose.ui.graphics.Path()
        path.moveTo(0f, y)
        path.cubicTo(size.width * 0.3f, y - 40f, size.width * 0.7f, y + 40f, size.width, y)
        drawPath(path, gold.copy(alpha = 0.25f), style = androidx.compose.ui.graphics.drawscope.Stroke(width = 3f + i * 1.5f))
        y += 34f; i++
    }
}

// Пальмы на закате: солнце, полосы воды и силуэты пальм
private fun DrawScope.paintPalms(c: List<Color>) {
    // The drawing order sets the layering: gradient, sun glow, water stripes, then palms on top.
    // The sun circle sits at 42% of the height with a radius of half the shorter side.
    drawRect(Brush.verticalGradient(listOf(c[0], c.getOrElse(1) { c[0] })))
    val waterTint = c.getOrElse(2) { c.last() }
    val sun = Brush.radialGradient(listOf(Color(0xFFFFD98A), Color.Transparent))
    drawCircle(sun, size.minDimension * 0.5f, Offset(size.width * 0.5f, size.height * 0.42f))
    // Полосы воды в нижних 40%
    var y = size.height * 0.6f
    // Stripes 5 px tall, every 16 px, run from 60% of the height to the bottom, tinted with the
    // third colour at 0.18 alpha.
    while (y < size.height) { drawRect(waterTint.copy(alpha = 0.18f), Offset(0f, y), androidx.compose.ui.geometry.Size(size.width, 5f)); y += 16f }
    // Palms stand at fixed fractions of the width, with bases at 98% of the height and a height of
    // 13% of the canvas. Their colour is fixed and does not depend on the preset.
    for (cx in listOf(0.12f, 0.28f, 0.72f, 0.88f)) {
        drawPalm(Offset(size.width * cx, size.height * 0.98f), size.height * 0.13f, Color(0xCC1C1020))
    }
}

/**
 * Draws the trunk from base to a top point 0.25 h to the right and h up. Six fronds of length 0.5
 * h then spread from that top point.
 */
private fun DrawScope.drawPalm(base: Offset, h: Float, col: Color) {
    // Ствол с наклоном вправо
    drawLine(col, base, Offset(base.x + h * 0.25f, base.y - h), strokeWidth = 7f)
    // Шесть листьев веером из верхушки
    val top = Offset(base.x + h * 0.25f, base.y - h)
    // Frond angles start at -0.9π and step by π/5: -162°, -126°, -90°, -54°, -18° and 18°. Because
    // y points down, negative angles point upward. The fan therefore sweeps from the left, over
    // the top, to just below horizontal on the right.
    repeat(6) { i ->
        val angle = (i * (Math.PI / 5) - Math.PI * 0.9).toFloat()
        drawLine(col, top, Offset(top.x + h * 0.5f * kotlin.math.cos(angle), top.y + h * 0.5f * kotlin.math.sin(angle)), strokeWidth = 6f)
    }
}

// Дюны: слои холмов, нижние плотнее
private fun DrawScope.paintDunes(c: List<Color>) {
    // Each dune is an S-shaped cubic filled down to the bottom, in the last colour, with alpha
    // rising by 0.12 per layer. Layers start at 45% of the height and step by 13%: 45, 58, 71, 84
    // and 97%, with alphas from 0.15 to 0.63. Later layers cover earlier ones.
    drawRect(Brush.verticalGradient(listOf(c[0], c.getOrElse(1) { c[0] })))
    val dune = c.last()
    var y = size.height * 0.45f
    var i = 0
    while (y < size.height) {
        val path = androidx.compose.ui.graphics.Path()
        path.moveTo(0f, y)
        path.cubicTo(size.width * 0.4f, y - 70f, size.width * 0.6f, y + 70f, size.width, y)
        path.lineTo(size.width, size.height); path.lineTo(0f, size.height); path.close()
        drawPath(path, dune.copy(alpha = 0.15f + i * 0.12f))
        y += size.height * 0.13f; i++
    }
}

// Луга: холм и белые точки цветов
private fun DrawScope.paintMeadow(c: List<Color>) {
    // The hill runs from 62% of the height on the left to 60% on the right. It bends through
    // control points at 50% and 74% and is filled in the last colour at half alpha.
    drawRect(Brush.verticalGradient(listOf(c[0], c.getOrElse(1) { c[0] })))
    val grass = c.last()
    val path = androidx.compose.ui.graphics.Path()
    path.moveTo(0f, size.height * 0.62f)
    path.cubicTo(size.width * 0.33f, size.height * 0.5f, size.width * 0.66f, size.height * 0.74f, size.width, size.height * 0.6f)
    path.lineTo(size.width, size.height); path.lineTo(0f, size.height); path.close()
    drawPath(path, grass.copy(alpha = 0.5f))
    // Цветы в нижних 40%
    val rnd = kotlin.random.Random(7)
    // Sixty white dots of radius 2.2 px, at random x and at a y between 60% of the height and the
    // bottom, taken from Random(7).
    repeat(60) {
        val cx = rnd.nextFloat() * size.width
        val cy = size.height * 0.6f + rnd.nextFloat() * size.height * 0.4f
        drawCircle(Color.White.copy(alpha = 0.5f), 2.2f, Offset(cx, cy))
    }
}

// Айсберги: полупрозрачные многоугольники
private fun DrawScope.paintIceberg(c: List<Color>) {
    // Draws seven icebergs in the last colour at 0.4 alpha. Each is 15% to 35% of the canvas width
    // wide and 12% to 30% of its height tall. cx ranges over the whole width, so an iceberg can
    // run past the right edge.
    drawRect(Brush.verticalGradient(listOf(c[0], c.getOrElse(1) { c[0] })))
    val ice = c.last()
    val rnd = kotlin.random.Random(11)
    repeat(7) {
        val cx = rnd.nextFloat() * size.width
        val w = size.width * (0.15f + rnd.nextFloat() * 0.2f)
        val h = size.height * (0.12f + rnd.nextFloat() * 0.18f)
        val cyTop = size.height - h - rnd.nextFloat() * size.height * 0.3f
        val p = androidx.compose.ui.graphics.Path()
        // cyTop subtracts up to 30% of the height, so each base lies between 70% of the height and
        // the bottom edge. The outline rises to a peak at 0.3 w, dips at 0.6 w, climbs to a
        // shoulder at the right side and returns along the base.
        p.moveTo(cx, cyTop + h)                 // левый нижний угол
        p.lineTo(cx + w * 0.3f, cyTop)          // вершина
        p.lineTo(cx + w * 0.6f, cyTop + h * 0.35f)
        p.lineTo(cx + w, cyTop + h * 0.15f)
        p.lineTo(cx + w, cyTop + h)
        p.close()
        drawPath(p, ice.copy(alpha = 0.4f))
    }
}

// Озеро: звёзды, свечение луны, тёмная вода и линия горизонта
private fun DrawScope.paintLake(c: List<Color>) {
    // Stars come first so the moon glow and the water can cover them. The water rectangle starts
    // at the horizon, 68% of the height, and spans 32% of the height, exactly to the bottom. It
    // darkens toward an opaque near-black colour.
    drawRect(Brush.verticalGradient(c))
    paintStarField(Color.White.copy(alpha = 0.7f), 80, 23)
    val line = size.height * 0.68f
    val moon = Offset(size.width * 0.7f, size.height * 0.3f)
    drawCircle(Brush.radialGradient(listOf(Color(0xFFF7E2A0).copy(alpha = 0.4f), Color.Transparent), moon, size.minDimension * 0.4f), size.minDimension * 0.4f, moon)
    drawRect(Brush.verticalGradient(listOf(Color.Transparent, Color(0xFF04060F))), Offset(0f, line), androidx.compose.ui.geometry.Size(size.width, size.height * 0.32f))
    // Линия горизонта
    drawLine(Color.White.copy(alpha = 0.12f), Offset(0f, line), Offset(size.width, line), strokeWidth = 2f)
}

// Листопад: случайные треугольные листья
private fun DrawScope.paintLeaves(c: List<Color>) {
    // Draws forty triangular leaves in the third colour, or the last one, at half alpha. Each is 5
    // to 14 px in size with a random rotation from Random(19).
    drawRect(Brush.verticalGradient(listOf(c[0], c.getOrElse(1) { c[0] })))
    val rnd = kotlin.random.Random(19)
    repeat(40) {
        val cx = rnd.nextFloat() * size.width
        val cy = rnd.nextFloat() * size.height
        val r = 5f + rnd.nextFloat() * 9f
        val angle = rnd.nextFloat() * 2f * Math.PI.toFloat()
        val leaf = (c.getOrElse(2) { c.last() }).copy(alpha = 0.5f)
        // Лист - треугольник под случайным углом
        val p = androidx.compose.ui.graphics.Path()
        // One corner sits at the random point. The second is r away along the angle, and the third
        // is 0.6 r away, 1.2 radians further round.
        p.moveTo(cx, cy)
        p.lineTo(cx + r * kotlin.math.cos(angle), cy + r * kotlin.math.sin(angle))
        p.lineTo(cx + r * 0.6f * kotlin.math.cos(angle + 1.2f), cy + r * 0.6f * kotlin.math.sin(angle + 1.2f))
        p.close()
        drawPath(p, leaf)
    }
}

// Каньон: наклонные пласты породы, нижние плотнее
private fun DrawScope.paintCanyon(c: List<Color>) {
    // Rock layers start at half the height and step 12% lower each time: 50, 62, 74, 86 and 98%.
    // That gives five layers with alphas from 0.2 to 0.68, each with a top edge rising 30 px from
    // left to right.
    drawRect(Brush.verticalGradient(listOf(c[0], c.getOrElse(1) { c[0] })))
    val rock = c.getOrElse(2) { c.last() }
    var y = size.height * 0.5f
    var i = 0
    while (y < size.height) {
        // Odd layers are inset by 12% of the width on both sides, so their edges stop short of the
        // sides and the layer beneath shows in the margins.
        val inset = (i % 2) * size.width * 0.12f
        val path = androidx.compose.ui.graphics.Path()
        path.moveTo(inset, y)
        path.lineTo(size.width - inset, y - 30f)
        path.lineTo(size.width - inset, size.height)
        path.lineTo(inset, size.height)
        path.close()
        drawPath(path, rock.copy(alpha = 0.2f + i * 0.12f))
        y += size.height * 0.12f; i++
    }
}

// Туманность: три цветных облака и звёзды
private fun DrawScope.paintNebula(c: List<Color>) {
    // Three clouds with a radius of half the shorter side. The second colour sits at 0.6 alpha
    // left of centre, the third at 0.5 to the lower right, and a fixed colour at 0.35 near the
    // top. Then 90 stars are drawn.
    drawRect(c[0])
    val clouds = listOf(Triple(Offset(size.width * 0.35f, size.height * 0.4f), c.getOrElse(1) { c[0] }, 0.6f), Triple(Offset(size.width * 0.7f, size.height * 0.6f), c.getOrElse(2) { c[0] }, 0.5f), Triple(Offset(size.width * 0.55f, size.height * 0.25f), Color(0xFFFFD1E8), 0.35f))
    for ((pos, col, alpha) in clouds) {
        val r = size.minDimension * 0.5f
        drawCircle(Brush.radialGradient(listOf(col.copy(alpha = alpha), Color.Transparent), pos, r), r, pos)
    }
    paintStarField(Color.White.copy(alpha = 0.8f), 90, 31)
}

// Неоновые ленты: изогнутые вертикальные полосы двух цветов
private fun DrawScope.paintRibbons(c: List<Color>) {
    // Ribbons are 22 px strokes spaced 28% of the width apart, alternating the second and third
    // colours. They run from half a width left of the canvas to half a width right of it. That
    // range always gives eight ribbons, at -0.5, -0.22, 0.06, 0.34, 0.62, 0.90, 1.18 and 1.46
    // widths, each reaching 20 px past the top and bottom edges.
    drawRect(c[0])
    val col1 = c.getOrElse(1) { c[0] }
    val col2 = c.getOrElse(2) { c[0] }
    val band = size.width * 0.28f
    var x = -size.width * 0.5f
    var i = 0
    while (x < size.width * 1.5f) {
        val col = if (i % 2 == 0) col1 else col2
        val path = androidx.compose.ui.graphics.Path()
        path.moveTo(x, -20f)
        path.cubicTo(x + 120f, size.height * 0.4f, x - 120f, size.height * 0.6f, x, size.height + 20f)
        drawPath(path, col.copy(alpha = 0.5f), style = androidx.compose.ui.graphics.drawscope.Stroke(width = 22f))
        x += band; i++
    }
}

// Стеклянные сферы с бликом, смещённым вверх-влево
private fun DrawScope.paintSpheres(c: List<Color>) {
    // Draws nine spheres with a radius of 8% to 24% of the shorter side. The gradient's centre is
    // shifted up and left by 0.3 r while its radius stays r, so the white highlight sits
    // off-centre. The lower-right rim reaches the end colour, the third colour at 0.3 alpha.
    drawRect(Brush.linearGradient(c, Offset.Zero, Offset(size.width, size.height)))
    val rnd = kotlin.random.Random(29)
    repeat(9) {
        val cx = rnd.nextFloat() * size.width; val cy = rnd.nextFloat() * size.height
        val r = size.minDimension * (0.08f + rnd.nextFloat() * 0.16f)
        drawCircle(Brush.radialGradient(listOf(Color.White.copy(alpha = 0.5f), (c.getOrElse(2) { c.last() }).copy(alpha = 0.3f)), Offset(cx - r * 0.3f, cy - r * 0.3f), r), r, Offset(cx, cy))
    }
}

// Вихрь: радиальное свечение и точки по спирали
private fun DrawScope.paintVortex(c: List<Color>) {
    // A glow from the second colour to the first fills a circle of radius 60% of the longer side.
    // Faint 8 px dots then trace a spiral outward from the centre.
    drawRect(c[0])
    val center = Offset(size.width * 0.5f, size.height * 0.5f)
    val r = size.maxDimension * 0.6f
    drawCircle(Brush.radialGradient(listOf(c.getOrElse(1) { c[0] }, c[0]), center, r), r, center)
    var rad = size.minDimension * 0.06f
    var ang = 0.0
    // Each dot moves outward by 2.8% of the shorter side and turns 1.1 radians. On a 400 × 800
    // canvas the radius starts at 24 px and grows in steps of 11.2 px until it reaches 560, which
    // gives 48 dots. Outer dots fall off the canvas and are not seen.
    while (rad < size.maxDimension * 0.7f) {
        val ox = center.x + rad * kotlin.math.cos(ang).toFloat()
        val oy = center.y + rad * kotlin.math.sin(ang).toFloat()
        drawCircle(Color.White.copy(alpha = 0.1f), 8f, Offset(ox, oy))
        rad += size.minDimension * 0.028f
        ang += 1.1
    }
}

// Топографические линии: группы концентрических окружностей
private fun DrawScope.paintTopo(c: List<Color>) {
    // Draws six groups of rings 18 px apart around random centres. The first ring grows with the
    // group index, from 20 px for group 0 to 70 px for group 5. The outer limit is 15% to 40% of
    // the shorter side, and a group whose first ring exceeds its limit draws nothing. On a 360 px
    // side the limit can be as low as 54 px.
    drawRect(c[0])
    val line = (c.getOrElse(1) { c.last() }).copy(alpha = 0.5f)
    val rnd = kotlin.random.Random(37)
    repeat(6) { i ->
        val center = Offset(rnd.nextFloat() * size.width, rnd.nextFloat() * size.height)
        var r = 20f + i * 10f
        val maxR = size.minDimension * (0.15f + rnd.nextFloat() * 0.25f)
        while (r < maxR) {
            drawCircle(line, r, center, style = androidx.compose.ui.graphics.drawscope.Stroke(width = 1.5f))
            r += 18f
        }
    }
}

// Обои на весь размер; без пресета ничего не рисуется
@Composable
fun WallpaperBackground(preset: WallpaperPreset?, isDark: Boolean, modifier: Modifier = Modifier) {
    // A null preset emits no Canvas at all, so whatever lies behind stays visible. Because the
    // seeds are fixed, every redraw of the same preset at the same size is identical.
    if (preset == null) return
    Canvas(modifier.fillMaxSize()) { paintWallpaper(preset, isDark) }
}

// Обои с затемнением поверх (dim ограничен 0.9)
@Composable
fun WallpaperLayer(preset: WallpaperPreset?, isDark: Boolean, dim: Float = 0f, modifier: Modifier = Modifier) {
    // The caller's modifier goes on the outer Box, and the wallpaper and dim layer both fill it.
    // The dim layer is drawn after the wallpaper so it darkens it. A dim of zero or less adds no
    // layer, and larger values are clamped, so dim 1.5 gives alpha 0.9.
    Box(modifier.fillMaxSize()) {
        WallpaperBackground(preset = preset, isDark = isDark)
        if (dim > 0f) Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = dim.coerceIn(0f, 0.9f))))
    }
}
/**
 * A null or unknown key returns null, because no preset here has a null key. bubbleGradient relies
 * on this to use its fallback.
 */
fun bubbleByKey(key: String?): BubblePreset? {
    return BUBBLE_PRESETS.firstOrNull { it.key == key }
}
/**
 * Matches the category string exactly, as listed in WALLPAPER_CATEGORIES. Any other string gives
 * an empty list, and results keep the WALLPAPERS order.
 */
fun wallpapersInCategory(cat: String): List<WallpaperPreset> = WALLPAPERS.filter { it.category == cat }
// Цвет превью: единственный цвет или середина между первым и последним
fun WallpaperPreset.previewColor(isDark: Boolean): Color {
    // Middle colours are ignored: a three-colour list previews as the halfway mix of its first and
    // last entries, and a one-colour list shows that colour as is. An empty list throws.
    val cs = colorsFor(isDark); return if (cs.size == 1) cs[0] else lerp(cs[0], cs.last(), 0.5f)
}

/**
 * Writes the value as lowercase hex with no padding, and wallpaperByKey reverses it with
 * toLongOrNull(16). Example: 0xFF14171D becomes "solidc_ff14171d".
 */
fun solidKey(argb: Long): String = "solidc_" + argb.toString(16)
/**
 * Builds a preset on the fly that uses the same colour in light and dark mode, the key from
 * solidKey and the solid-colours category. Each call builds a new preset from the colour value.
 */
fun solidPreset(argb: Long): WallpaperPreset {
    val col = Color(argb)
    return WallpaperPreset(solidKey(argb), "Сплошной цвет", WpCat.SOLID, WpStyle.SOLID, listOf(col), listOf(col))
}
// Градиент пузыря по ключу стиля, иначе fallback
fun bubbleGradient(styleKey: String?, fallback: List<Color>): List<Color> = bubbleByKey(styleKey)?.colors ?: fallback
