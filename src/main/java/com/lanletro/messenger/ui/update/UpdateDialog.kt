/*
 * Shows an update prompt whenever the manager publishes update info, and starts the download and
 * install from it. The manager's two flows decide what is drawn. "Update" downloads the APK in a
 * coroutine, then clears the offer and installs it. "Later" records the skipped version code.
 * Forced updates and running downloads block every way of closing the dialog.
 */
package com.lanletro.messenger.ui.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanletro.messenger.util.AppUpdateManager
import com.lanletro.messenger.util.DownloadState
import kotlinx.coroutines.launch

@Composable
fun UpdateDialog(
    manager: AppUpdateManager
) {
    val info by manager.available.collectAsState()
    val state by manager.downloadState.collectAsState()
    // Downloads launched here are cancelled if this composable leaves composition.
    val scope = rememberCoroutineScope()

    // With no update info nothing is drawn; setting it to null anywhere hides the dialog on the
    // next recomposition.
    val current = info ?: return
    val downloading = state is DownloadState.Downloading
    // Defaults to 0 outside downloading, where the button label never uses it.
    val progress = (state as? DownloadState.Downloading)?.progress ?: 0

    // Back presses and outside taps are ignored for forced updates or mid-download.
    AlertDialog(
        onDismissRequest = { if (!current.forceUpdate && !downloading) manager.dismissUpdate(current.versionCode).also { manager.available.value = null } },
        title = { Text("Доступно обновление ${current.versionName}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Сборка: ${current.versionCode}")
                if (current.changelog.isNotBlank()) Text(current.changelog)
                when (val s = state) {
                    is DownloadState.Downloading -> {
                        // Progress is a percentage, so 45 becomes a fraction of 0.45.
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth().height(8.dp), progress = { s.progress / 100f })
                        Text("Загрузка: ${s.progress}%")
                    }

                    is DownloadState.Error -> Text("Ошибка: ${s.message}")
                    else -> {}
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    scope.launch {
                        val file = manager.downloadApk(current.apkUrl)
                        // On a null result the dialog stays open, showing whatever state the
                        // manager reported.
                        if (file != null) {
                            // Clearing first hides the dialog before the installer opens.
                            manager.available.value = null
                            manager.installApk(file)
                        }
                    }
                },
                enabled = !downloading
            ) { Text(if (downloading) "Загрузка… $progress%" else "Обновить сейчас") }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    manager.dismissUpdate(current.versionCode)
                    manager.available.value = null
                },
                enabled = !downloading && !current.forceUpdate
            ) { Text("Позже") }
        }
    )
}
