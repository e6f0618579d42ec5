/*
 * Shows a full-screen preview of chat wallpapers and lets the user pick one, set the dim level and
 * bubble colour, and save the result for one chat or for all chats. Each pager page draws one
 * wallpaper through ChatWallpaperPage, using the dim, bubble and incoming-message colours computed
 * here from local state. That state starts from the Prefs values for the current day or night mode
 * and is reloaded whenever the mode is toggled. Nothing is written to Prefs until the user
 * confirms in the apply dialog, which calls applyWallpaperChanges and then dismisses the viewer.
 */
package com.lanletro.messenger.ui.chat

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanletro.messenger.util.Prefs

/**
 * Full-screen wallpaper viewer — swipe through presets (and the custom wallpaper, if any).
 * Day/night toggle, bubble colour and brightness dim.
 */
@Composable
fun ChatWallpaperViewer(
    chatId: String,
    chatTitle: String,
    prefs: Prefs,
    isDarkTheme: Boolean,
    initialWallpaper: String?,
    customPath: String?,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Pager pages in order. A null entry stands for the custom wallpaper and is added at index 0
    // only when customPath is non-null, so with a custom file and five presets there are six pages
    // and page 0 is the custom one.
    val items = remember { buildList<WallpaperPreset?> { if (customPath != null) add(null); addAll(WALLPAPERS) } }

    // Computed once. "__custom__" maps to page 0. Any other value is matched against preset keys,
    // and a miss (-1) is clamped to 0. A null initialWallpaper matches the null custom entry at
    // index 0 when one exists.
    val startIndex = remember {
        when {
            initialWallpaper == "__custom__" -> 0
            else -> items.indexOfFirst { it?.key == initialWallpaper }.coerceAtLeast(0)
        }
    }
    // The page count lambda reads items.size, so every page index used below stays within items.
    val pagerState = rememberPagerState(initialPage = startIndex) { items.size }

    // Kept as a MutableState object rather than a delegated var, so every reader, including the
    // click lambdas and the remember keys, goes through .value.
    val isDay = remember { mutableStateOf(!isDarkTheme) }
    // The stored dim is clamped to the slider's 0..0.8 range, so a stored value of 0.95 starts the
    // slider at 0.8.
    val wallDimState = remember {
        mutableStateOf(prefs.effectiveWallpaperDim(chatId, !isDay.value).coerceIn(0f, 0.8f))
    }
    var wallDim by wallDimState
    // A null bubbleStyle means the theme's default colours. bubbleColors below falls back to
    // built-in blues in that case.
    val bubbleStyleState = remember {
        mutableStateOf<String?>(prefs.effectiveBubbleStyle(chatId, !isDay.value))
    }
    var bubbleStyle by bubbleStyleState
    var showBubblePicker by remember { mutableStateOf(false) }
    var showApplyConfirm by remember { mutableStateOf(false) }

    // Back closes the topmost layer first: the apply dialog, then the bubble picker, and only then
    // the viewer itself.
    BackHandler {
        when {
            showApplyConfirm -> showApplyConfirm = false
            showBubblePicker -> showBubblePicker = false
            else -> onDismiss()
        }
    }

    // Recomputed only when the style or the mode changes. In day mode a preset's own colours are
    // used. In night mode the gradient runs from the preset's last colour to that colour moved 28%
    // of the way towards black. With no matching preset (null or unknown key), fixed blue pairs
    // are used for day and night.
    val bubbleColors = remember(bubbleStyle, isDay.value) {
        val preset = bubbleByKey(bubbleStyle)
        when {
            preset != null && isDay.value -> preset.colors
            preset != null -> listOf(
                preset.colors.last(), lerp(preset.colors.last(), Color.Black, 0.28f),
            )
            isDay.value -> listOf(Color(0xFF3B82F6), Color(0xFF2563EB))
            else -> listOf(Color(0xFF1D4ED8), Color(0xFF1E3A8A))
        }
    }
    // Colours for the incoming-message preview bubble. Each depends only on the mode being
    // previewed, not on the bubble style.
    val incomingBg = if (isDay.value) Color.White else Color(0xFF262A33)
    val incomingText = Color(if (isDay.value) 0xFF1A1D24 else 0xFFE8EAF0)
    val incomingBorder = Color(if (isDay.value) 0x22000000 else 0x33FFFFFF)

    fun applyWallpaperChanges(applyToAll: Boolean) = applyWallpaper(
        chatId, items, pagerState, customPath, prefs, onDismiss, isDay, bubbleStyleState, wallDimState, applyToAll,
    )

    // Children are drawn in declaration order, so the pager sits underneath and the header, dots,
    // buttons, slider and picker overlay are drawn over it.
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // Swipeable wallpapers; the custom one, if any, comes first.
        HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
            ChatWallpaperPage(
                item = items[page],
                customPath = customPath,
                isDay = isDay.value,
                wallDim = wallDim,
                incomingBg = incomingBg,
                bubbleColors = bubbleColors,
                incomingBorder = incomingBorder,
                incomingText = incomingText,
                chatTitle = chatTitle,
            )
        }

        // Header: back + apply (accept)
        Row(
            Modifier.fillMaxWidth().statusBarsPadding().padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Leaves without saving any of the changes made here.
            IconButton(onClick = onDismiss) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", tint = Color.White)
            }
            Spacer(Modifier.weight(1f))
            // The green button only opens the confirmation dialog. The choice between this chat
            // and all chats is made there.
            Box(
                Modifier.size(48.dp).clip(CircleShape).background(Color(0xFF25D366))
                    .clickable { showApplyConfirm = true },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Default.Check, "Применить",
                    Modifier.size(26.dp), tint = Color.White,
                )
            }
        }

        // Page dots
        Row(
            Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 22.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // One dot per page. The current page's dot is 8dp and fully white, and the others are
            // 6dp at 45% alpha.
            items.indices.forEach { i ->
                val active = i == pagerState.currentPage
                Box(
                    Modifier.size(if (active) 8.dp else 6.dp)
                        .clip(CircleShape)
                        .background(if (active) Color.White else Color.White.copy(alpha = 0.45f))
                )
            }
        }

        // Bubble colour — bottom-left
        Box(
            Modifier
                .align(Alignment.BottomStart)
                .navigationBarsPadding()
                .padding(start = 20.dp, bottom = 18.dp)
                .size(52.dp)
                .clip(CircleShape)
                .background(Brush.linearGradient(bubbleColors))
                .border(3.dp, Color.White, CircleShape)
                .semantics { contentDescription = "Цвет моих сообщений" }
                .clickable { showBubblePicker = true },
        )

        // Day/night toggle — bottom-right
        Box(
            Modifier
                .align(Alignment.BottomEnd)
                .navigationBarsPadding()
                .padding(end = 20.dp, bottom = 18.dp)
                .size(52.dp)
                .clip(CircleShape)
                .background(Color(0x66000000))
                .border(2.dp, Color.White.copy(alpha = 0.85f), CircleShape)
                .clickable {
                    // The mode is flipped first so that the two Prefs lookups below read the new
                    // mode. Any unsaved dim or bubble changes made in the previous mode are
                    // replaced by the stored values.
                    isDay.value = !isDay.value
                    wallDim = prefs.effectiveWallpaperDim(chatId, !isDay.value).coerceIn(0f, 0.8f)
                    bubbleStyle = prefs.effectiveBubbleStyle(chatId, !isDay.value)
                },
            contentAlignment = Alignment.Center,
        ) {
            // The icon and its description show the mode that a tap will switch to, not the mode
            // currently shown.
            Icon(
                if (isDay.value) Icons.Default.DarkMode else Icons.Default.LightMode,
                if (isDay.value) "Ночной вид" else "Дневной вид",
                Modifier.size(26.dp),
                tint = Color.White,
            )
        }

        // Brightness dim — vertical slider on the right
        Column(
            Modifier
                .align(Alignment.BottomEnd)
                .navigationBarsPadding()
                .padding(end = 26.dp, bottom = 88.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // toInt truncates, so a dim of 0.356 is shown as "35%". The label tops out at "80%".
            Text(
                "${(wallDim * 100).toInt()}%",
                color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
            )
            // rotate only changes drawing, not layout, so this fixed 40×180dp box reserves the
            // upright space. The 170dp slider turned by -90° fits inside it.
            Box(
                Modifier.width(40.dp).height(180.dp),
                contentAlignment = Alignment.Center,
            ) {
                // After the -90° rotation the low end of the track is at the bottom and 0.8 is at
                // the top. The range matches the clamp used when the dim is loaded.
                Slider(
                    value = wallDim,
                    onValueChange = { wallDim = it },
                    valueRange = 0f..0.8f,
                    modifier = Modifier
                        .rotate(-90f)
                        .width(170.dp),
                    colors = SliderDefaults.colors(
                        thumbColor = Color.White,
                        activeTrackColor = Color.White,
                        inactiveTrackColor = Color.White.copy(alpha = 0.35f),
                    ),
                )
            }
        }

        // Tapping the dark scrim closes the picker without changing the bubble style.
        if (showBubblePicker) {
            val sheetBg = Color(0xF21B1E24)
            Box(
                Modifier.fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.45f))
                    .clickable { showBubblePicker = false },
            ) {
                Column(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                        .background(sheetBg)
                        .padding(16.dp),
                ) {
                    Text(
                        "Цвет моих сообщений",
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.height(12.dp))
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Swatches are laid out in rows of at most six, so 14 presets give rows of
                        // 6, 6 and 2.
                        for (row in BUBBLE_PRESETS.chunked(6)) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // A swatch is marked selected when its key equals bubbleStyle. The
                                // selected swatch gets a thicker white border and a check mark.
                                row.forEach { preset ->
                                    val selected = bubbleStyle == preset.key
                                    Box(
                                        Modifier.size(44.dp)
                                            .clip(CircleShape)
                                            .background(Brush.linearGradient(preset.colors))
                                            .border(
                                                if (selected) 3.dp else 1.dp,
                                                if (selected) Color.White else Color.White.copy(alpha = 0.3f),
                                                CircleShape,
                                            )
                                            .semantics { contentDescription = preset.title }
                                            .clickable {
                                                // Choosing a swatch applies it to the preview right
                                                // away and closes the picker. It is saved only on
                                                // apply.
                                                bubbleStyle = preset.key
                                                showBubblePicker = false
                                            },
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        if (selected) {
                                            Icon(
                                                Icons.Default.Check, null,
                                                Modifier.size(20.dp), tint = Color.White,
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    // This row resets bubbleStyle to null, returning the bubbles to the theme's
                    // default colours.
                    Row(
                        Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color(0x33FFFFFF))
                            .clickable {
                                bubbleStyle = null
                                showBubblePicker = false
                            }
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // This swatch paints bubbleColors, the gradient currently in effect for
                        // the preview.
                        Box(
                            Modifier.size(26.dp)
                                .clip(CircleShape)
                                .background(Brush.linearGradient(bubbleColors))
                                .border(1.dp, Color.White.copy(alpha = 0.5f), CircleShape),
                        )
                        Spacer(Modifier.width(10.dp))
                        Text(
                            "Цвет темы (по умолчанию)",
                            modifier = Modifier.weight(1f),
                            color = Color.White,
                            fontSize = 14.sp,
                        )
                        // The check mark appears only while no preset is chosen.
                        if (bubbleStyle == null) {
                            Icon(
                                Icons.Default.Check, null,
                                tint = Color.White,
                            )
                        }
                    }
                }
            }
        }
    }

    // Declared outside the Box and shown as a dialog over the whole viewer. The confirm button
    // saves for this chat only, and the dismiss button saves for all chats. Dismissing the dialog
    // any other way just closes it without saving. Both buttons hide the dialog before
    // applyWallpaperChanges, which calls onDismiss.
    if (showApplyConfirm) {
        AlertDialog(
            onDismissRequest = { showApplyConfirm = false },
            containerColor = Color(0xFF1B1E24),
            title = { Text("Применить обои?") },
            text = {
                Text(
                    "Вы можете применить выбранные обои к этому чату " +
                        "или ко всем чатам сразу."
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    showApplyConfirm = false
                    applyWallpaperChanges(applyToAll = false)
                }) { Text("Только этот чат") }
            },
            dismissButton = {
                TextButton(onClick = {
                    showApplyConfirm = false
                    applyWallpaperChanges(applyToAll = true)
                }) { Text("Применить ко всем") }
            },
        )
    }
}

/**
 * Saves only the mode currently shown (dark is !dayMode.value). The page under the pager decides
 * what is saved: a preset writes its key with a null custom path, while the null custom entry
 * writes a null preset key with customPath. The all-chats branch also carries over this chat's
 * effective blur, because the viewer has no blur control. The viewer closes after either branch.
 */
internal fun applyWallpaper(
    chatId: String,
    pages: List<WallpaperPreset?>,
    pagerState: PagerState,
    customPath: String?,
    prefs: Prefs,
    onDismiss: () -> Unit,
    dayMode: MutableState<Boolean>,
    bubbleKey: MutableState<String?>,
    dim: MutableState<Float>,
    applyToAll: Boolean,
) {
    val dark = !dayMode.value
    val targetChatId = if (applyToAll) null else chatId
    val item = pages[pagerState.currentPage]
    val wp = item?.key
    val custom = if (item == null) customPath else null
    if (applyToAll) {
        prefs.applyAppearanceToAllChats(
            dark = dark,
            wallpaperKey = wp,
            customPath = custom,
            bubbleKey = bubbleKey.value,
            dim = dim.value,
            blur = prefs.effectiveWallpaperBlur(chatId, dark),
        )
    } else {
        // The four per-chat setters write the wallpaper, the custom path, the dim and the
        // bubble style for the shown mode.
        prefs.setWallpaper(targetChatId, dark, wp)
        prefs.setCustomWallpaper(targetChatId, dark, custom)
        prefs.setWallpaperDim(targetChatId, dark, dim.value)
        prefs.setBubbleStyle(targetChatId, dark, bubbleKey.value)
    }
    onDismiss()
}

/**
 * One pager page: the preset (or, for a null item, the photo at customPath) with the previewed
 * dim, the chat's title and the wallpaper's name at the top, and a sample incoming and outgoing
 * bubble near the bottom, above the viewer's controls.
 */
@Composable
private fun ChatWallpaperPage(
    item: WallpaperPreset?,
    customPath: String?,
    isDay: Boolean,
    wallDim: Float,
    incomingBg: Color,
    bubbleColors: List<Color>,
    incomingBorder: Color,
    incomingText: Color,
    chatTitle: String,
) {
    Box(Modifier.fillMaxSize()) {
        if (item == null) ChatWallpaperLayer(null, customPath, wallDim, 0f, !isDay)
        else WallpaperLayer(item, !isDay, wallDim)
        Column(
            Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()
                .padding(start = 16.dp, end = 16.dp, top = 72.dp, bottom = 120.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(chatTitle, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.align(Alignment.CenterHorizontally))
            Text(item?.title ?: "Своё фото", color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp,
                modifier = Modifier.align(Alignment.CenterHorizontally))
            Spacer(Modifier.weight(1f))
            Text("Привет! Как тебе эти обои?", color = incomingText, fontSize = 14.sp,
                modifier = Modifier.clip(RoundedCornerShape(14.dp)).background(incomingBg)
                    .border(1.dp, incomingBorder, RoundedCornerShape(14.dp))
                    .padding(horizontal = 12.dp, vertical = 8.dp))
            Text("Отлично смотрятся!", color = Color.White, fontSize = 14.sp,
                modifier = Modifier.align(Alignment.End).clip(RoundedCornerShape(14.dp))
                    .background(Brush.linearGradient(bubbleColors))
                    .padding(horizontal = 12.dp, vertical = 8.dp))
        }
    }
}
