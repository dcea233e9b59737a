package dev.localtype.launcher.ui

import android.text.InputType
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.InterceptPlatformTextInput
import androidx.compose.ui.platform.PlatformTextInputInterceptor
import androidx.compose.ui.platform.PlatformTextInputMethodRequest
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

// Shows the current sheet full-screen in a dialog; dismissing the dialog clears the sheet.
@Composable
fun SheetHost(controller: HomeController, sheet: Sheet, planeEditing: Boolean) {
    val palette = LocalPalette.current
    val touch = LocalTouch.current
    // Without the platform default width, the sheet can fill the whole screen. With
    // decorFitsSystemWindows off, it also draws behind the system bars.
    Dialog(
        onDismissRequest = { controller.sheet = null },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // See NoSuggestions.
        NoSuggestions {
            Box(Modifier.fillMaxSize().background(palette.background)) {
                when (sheet) {
                    Sheet.Settings -> SettingsSheet()
                    Sheet.Theme -> ThemeSheet()
                    Sheet.Apps -> AppsSheet()
                    // Only the recents sheet receives the controller and planeEditing.
                    Sheet.Recents -> RecentsSheet(controller, planeEditing)
                }
            }
        }
    }
}
