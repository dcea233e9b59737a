package dev.localtype.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

// LabeledField: a text field with a label that keeps a draft of its value
// while it is being edited and reports changes and completion to its caller.

@Composable
fun LabeledField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    keyboardType: KeyboardType = KeyboardType.Text,
    focus: FocusRequester? = null,
    onDone: () -> Unit = {},
) {
    val palette = LocalPalette.current
    // Keep a local buffer while the user types; it syncs from `value`
    // only while the field is not focused.
    var buffer by remember(label) { mutableStateOf(value) }
    // This and buffer are keyed on label, so a field given a new label starts over from the
    // current value and unfocused.
    var focused by remember(label) { mutableStateOf(false) }
    // While focused, changes to value are ignored so the caller cannot overwrite text mid-edit;
    // once focus leaves, buffer takes the latest value, dropping any draft the caller did not
    // adopt.
    LaunchedEffect(value, focused) { if (!focused) buffer = value }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        BasicText(label, style = Type.row.copy(color = palette.text))
        var mod = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
        // Attached only when a requester is passed, so the caller can move focus here.
        if (focus != null) mod = mod.focusRequester(focus)
        // Each keystroke updates buffer and is also reported through onChange; onDone fires only
        // from the keyboard Done action, never on focus loss.
        BasicTextField(
            value = buffer,
            onValueChange = { buffer = it; onChange(it) },
            singleLine = true,
            textStyle = Type.label.copy(color = palette.text),
            cursorBrush = SolidColor(palette.text),
            keyboardOptions = KeyboardOptions(
                keyboardType = keyboardType,
                imeAction = ImeAction.Done,
                autoCorrectEnabled = false,
            ),
            keyboardActions = KeyboardActions(onDone = { onDone() }),
            modifier = mod.onFocusChanged { focused = it.isFocused }
                .semantics { contentDescription = label },
            decorationBox = { innerTextField ->
                Box(contentAlignment = Alignment.CenterStart) { innerTextField() }
            },
        )
        Hairline()
    }
}
