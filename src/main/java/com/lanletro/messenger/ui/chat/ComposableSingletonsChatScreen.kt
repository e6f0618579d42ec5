/*
 * Holds fixed pieces of chat screen UI as top-level composable values: icons, a loading spinner, a
 * deleted-message placeholder and the texts for a delete dialog and its buttons. Each value is
 * created once when the file loads, so callers always get the same lambda instance to pass as slot
 * content. Values typed with a RowScope receiver can only be passed where the slot supplies a Row
 * scope, such as button content. The others take no receiver and fit plain slots.
 */
@file:Suppress("ObjectPropertyName", "RemoveRedundantQualifierName")

package com.lanletro.messenger.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanletro.messenger.R

/**
 * The RowScope receiver is unused in the body but fixes which slots accept this lambda. The
 * content description gives screen readers a label, which the other icons here leave null.
 */
internal val backIcon: @Composable RowScope.() -> Unit = {
  Icon(
    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
    contentDescription = "Назад",
  )
}

/**
 * fillMaxWidth is needed so that Center alignment centers the spinner across the whole width. The
 * 70dp top padding pushes it down from the top edge.
 */
internal val olderPageSpinner: @Composable () -> Unit = {
  Box(
      modifier =
          Modifier.fillMaxWidth().padding(top = 70.dp),
      contentAlignment = Alignment.Center,
    ) {
      CircularProgressIndicator()
    }
}

internal val replyIcon: @Composable () -> Unit = {
  Icon(
    imageVector = Icons.Filled.Replay,
    contentDescription = null,
    modifier =
                                Modifier.size(width = 22.dp, height = 20.dp)
                                    .graphicsLayer {
                                      // A 180° turn around the Y axis mirrors the icon
                                      // horizontally at draw time without changing its measured
                                      // size. The icon is also 22dp wide, where the unmirrored
                                      // version is 24dp.
                                      rotationY = 180f
                                    },
  )
}

/**
 * Same icon as the mirrored version, drawn unflipped and 2dp wider.
 */
internal val forwardIcon: @Composable () -> Unit = {
  Icon(
    imageVector = Icons.Filled.Replay,
    contentDescription = null,
    modifier =
                                Modifier.size(width = 24.dp, height = 20.dp),
  )
}

/**
 * Fixed ARGB color and 12dp padding, so this placeholder does not follow the theme.
 */
internal val deletedMessagePlaceholder: @Composable () -> Unit = {
  Text(
    text = "Сообщение удалено",
    color = Color(4286236580L),
    modifier = Modifier.padding(12.dp),
  )
}

internal val shareIcon: @Composable () -> Unit = {
  Icon(
    imageVector = Icons.Filled.Share,
    contentDescription = null,
  )
}

/**
 * Loaded from the app's drawable resources by painterResource rather than from the Icons set.
 */
internal val bookmarkIcon: @Composable () -> Unit = {
  Icon(
    painter = painterResource(R.drawable.ic_bookmark),
    contentDescription = null,
    modifier = Modifier.size(22.dp),
  )
}

internal val saveToFavoritesLabel: @Composable RowScope.() -> Unit = {
  Text(
    text = "В избранное",
    color = Color(4291011574L),
  )
}

/**
 * Uses a different fixed color from the two neighbouring labels, which share one.
 */
internal val deleteLabel: @Composable RowScope.() -> Unit = {
  Text(
    text = "Удалить",
    color = Color(4294924879L),
  )
}

internal val cancelLabel: @Composable RowScope.() -> Unit = {
  Text(
    text = "Отмена",
    color = Color(4291011574L),
  )
}

/**
 * Title and body both use theme typography and onSurface color, so they change with the theme.
 */
internal val deleteDialogTitle: @Composable () -> Unit = {
  Text(
    text = "Удалить сообщение?",
    style = MaterialTheme.typography.titleMedium,
    color = MaterialTheme.colorScheme.onSurface,
  )
}

internal val deleteDialogText: @Composable () -> Unit = {
  Text(
    text = "Сообщение будет удалено",
    style = MaterialTheme.typography.bodyLarge,
    color = MaterialTheme.colorScheme.onSurface,
  )
}

/**
 * fillMaxWidth comes before padding, so the text spans the row's full width and the padding is
 * inset from it.
 */
internal val deleteConfirmLabel: @Composable RowScope.() -> Unit = {
  Text(
    text = "Удалить",
    color = Color.White,
    fontWeight = FontWeight.Bold,
    modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 12.dp),
  )
}
