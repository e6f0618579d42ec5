/*
 * Renders the profile editing column: an avatar with a camera badge that opens an image picker, a
 * live preview of the name and @handle, a read-only phone chip, three text fields and a save
 * button. The fields write straight into caller-owned MutableState holders, so the preview, the
 * fields and the button's enabled check all recompose from the same values. usernameValid and
 * saving arrive as plain values that this class only reads. Pressing save normalizes the edited
 * values and passes them to onSave, which owns the actual update.
 */
package com.lanletro.messenger.ui.profile

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanletro.messenger.ui.components.Avatar
import com.lanletro.messenger.ui.theme.MsgColors

/** Column content of [ProfileScreen]'s body (avatar, name/@, phone, edit fields, save button). */
internal class ProfileScreenColumnContent(
    private val editName: MutableState<String>,
    private val usernameValid: Boolean,
    private val editUsername: MutableState<String>,
    private val editAbout: MutableState<String>,
    private val saving: Boolean,
    private val c: MsgColors,
    private val onSave: (String, String, String?) -> Unit,
    private val avatarUrl: String?,
    private val picker: ManagedActivityResultLauncher<String, Uri?>,
    private val phone: String
) {
    /**
     * Emits its children directly into the caller's Column, so the header Box and the fields stack
     * in that Column's order.
     */
    @Composable
    fun invoke(columnScope: ColumnScope) {
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Аватар с кнопкой выбора нового фото в правом нижнем углу
                Box {
                    // Passes the edited name, not a saved one, so the avatar follows the name
                    // field while typing.
                    Avatar(avatarUrl, editName.value, 104.dp, placeholderColor = c.accent)
                    Box(
                        Modifier
                            .align(Alignment.BottomEnd)
                            .size(36.dp)
                            .clip(RoundedCornerShape(50))
                            .background(c.accent)
                            .clickable { picker.launch("image/*") },
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            Icons.Default.PhotoCamera,
                            "Сменить фото",
                            Modifier.size(18.dp),
                            tint = Color.White
                        )
                    }
                }

                Spacer(Modifier.height(12.dp))
                // Отображаемые имя и @имя берутся из редактируемых полей
                val shownName = editName.value.ifBlank { "Без имени" }
                // Mirrors the save normalization without lowercasing. For example, " @Ivan_1 "
                // becomes "Ivan_1", and a lone "@" becomes blank, which hides the handle line
                // below.
                val shownAt = editUsername.value.trim().removePrefix("@")
                Text(shownName, color = c.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                if (shownAt.isNotBlank()) {
                    Spacer(Modifier.height(2.dp))
                    Text("@$shownAt", color = c.accent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }

                // Номер телефона (только для чтения) под именем
                Spacer(Modifier.height(10.dp))
                // The chip only shows the phone string as given and has no click handler, so the
                // phone cannot be edited here.
                Row(
                    Modifier
                        .clip(RoundedCornerShape(50))
                        .background(c.accentSoft)
                        .padding(horizontal = 14.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Default.Phone, null, tint = c.accent, modifier = Modifier.size(14.dp))
                    Spacer(Modifier.width(6.dp))
                    Text(
                        phone,
                        color = c.accent,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }

        // ── Редактируемые поля ──────────────────────────────────
        Spacer(Modifier.height(16.dp))

        OutlinedTextField(
            value = editName.value,
            onValueChange = { editName.value = it },
            label = { Text("Имя") },
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
            modifier = Modifier.fillMaxWidth()
        )

        Spacer(Modifier.height(10.dp))

        // The filter checks indices of the raw input. A leading '@' is kept and any later '@' is
        // dropped, so "@a-b c_1" becomes "@abc_1" and "a@b" becomes "ab". isLetterOrDigit accepts
        // any Unicode letter, so Cyrillic passes even though the keyboard hint is Ascii. The "@"
        // prefix is only decoration and is never stored in the value. isError only reflects the
        // usernameValid value passed in.
        OutlinedTextField(
            value = editUsername.value,
            onValueChange = { raw ->
                // допустимы буквы, цифры, «_» и «@» в самом начале
                editUsername.value =
                    raw.filterIndexed { index, ch -> (index == 0 && ch == '@') || ch.isLetterOrDigit() || ch == '_' }
            },
            label = { Text("Имя пользователя") },
            prefix = { Text("@") },
            singleLine = true,
            isError = !usernameValid,
            supportingText = { Text("Можно использовать рус./англ. буквы и _") },
            shape = RoundedCornerShape(14.dp),
            keyboardOptions = KeyboardOptions(
                autoCorrectEnabled = false, keyboardType = KeyboardType.Ascii
            ),
            modifier = Modifier.fillMaxWidth()
        )

        Spacer(Modifier.height(10.dp))

        // The field can hold several lines but shows at most three. Its text is passed to onSave
        // untrimmed.
        OutlinedTextField(
            value = editAbout.value,
            onValueChange = { editAbout.value = it },
            label = { Text("О себе") },
            shape = RoundedCornerShape(14.dp),
            maxLines = 3,
            modifier = Modifier.fillMaxWidth()
        )

        Spacer(Modifier.height(14.dp))

        // The arguments go in this order: the trimmed name, the raw about text, then the username
        // trimmed, stripped of one leading '@' and lowercased, or null when blank. For example, "
        // @Ivan " becomes "ivan" and "@" becomes null. The button is enabled only when not saving,
        // the name is non-blank and the username is valid.
        Button(
            onClick = { onSave(editName.value.trim(), editAbout.value, editUsername.value.trim().removePrefix("@").lowercase().ifBlank { null }) },
            enabled = !saving && editName.value.isNotBlank() && usernameValid,
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = c.accent),
            modifier = Modifier.fillMaxWidth().height(48.dp)
        ) {
            // While saving, a spinner replaces the label. The button is also disabled then, so
            // repeat taps cannot fire onSave twice.
            if (saving) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp, color = Color.White)
            } else {
                Text("Сохранить", fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
