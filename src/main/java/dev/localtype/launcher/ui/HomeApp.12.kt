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

// Search text field. Edits are reported only when the text changes, together with whether an
// IME composition was active before or after the edit.
@Composable
private fun RowScope.SearchFieldContent(
    focusRequester: FocusRequester,
    query: String,
    onTextChange: (String) -> Unit,
    onSearchChange: ((String, Boolean) -> Unit)?,
    placeholder: String,
    onGo: () -> Unit,
    palette: Palette,
    fieldState: MutableState<TextFieldValue>,
) {
    val fieldValue = fieldState.value
    BasicTextField(
        value = fieldValue,
        onValueChange = { next ->
            val previous = fieldState.value
            val composing = previous.composition != null || next.composition != null
            fieldState.value = next
            if (next.text != query) {
                // An edit reaches here only when its text differs from query, so cursor, selection
                // and composition-only changes are never reported. When onSearchChange is given,
                // it replaces onTextChange rather than adding to it.
                if (onSearchChange != null) {
                    onSearchChange(next.text, composing)
                } else {
                    onTextChange(next.text)
                }
            }
        },
        modifier = Modifier
            .weight(1f)
            .heightIn(min = 52.dp)
            .focusRequester(focusRequester)
            .semantics { contentDescription = placeholder },
        textStyle = Type.row.copy(color = palette.text),
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.None,
            autoCorrectEnabled = false,
            imeAction = ImeAction.Go,
        ),
        keyboardActions = KeyboardActions(onGo = { onGo() }),
        singleLine = true,
        cursorBrush = SolidColor(palette.text),
        decorationBox = { inner ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 12.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The placeholder depends on query, not on the field's own text, so it only
                // disappears once a change has come back through query.
                if (query.isEmpty()) {
                    BasicText(
                        placeholder,
                        style = Type.row.copy(color = palette.secondary),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                // Drawn after the placeholder, so the typed text and cursor sit on top of it.
                inner()
            }
        },
    )
}

// Intercepts text input started inside content so the keyboard offers no suggestions.
@Composable
private fun NoSuggestions(content: @Composable () -> Unit) {
    // Remembered so that the same interceptor instance is passed on every recomposition.
    val interceptor = remember {
        PlatformTextInputInterceptor { request, nextHandler ->
            val modifiedRequest = PlatformTextInputMethodRequest { outAttributes ->
                request.createInputConnection(outAttributes).also {
                    // The flag is ORed in after createInputConnection has filled outAttributes, so
                    // the request's own settings cannot overwrite it. The other input type bits
                    // are kept.
                    outAttributes.inputType =
                        outAttributes.inputType or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                }
            }
            // The changed request is handed to the next handler, so any outer interceptor and the
            // platform still start the session.
            nextHandler.startInputMethod(modifiedRequest)
        }
    }
    InterceptPlatformTextInput(interceptor = interceptor, content = content)
}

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
