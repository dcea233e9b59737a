package dev.localtype.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Text field kept in step with the caller's query. When onEdit is given it receives every edit
 * instead of onChange, but the Clear action always goes through onChange.
 */
@Composable
fun SearchField(
    query: String,
    onChange: (String) -> Unit,
    hint: String,
    onGo: () -> Unit,
    modifier: Modifier = Modifier,
    focus: FocusRequester? = null,
    onEdit: ((String, Boolean) -> Unit)? = null,
) {
    val C = LocalPalette.current
    // Fall back to a locally remembered requester when the caller supplies none.
    val focusRequester = focus ?: remember { FocusRequester() }
    // The caret is tracked locally as a TextFieldValue so edits can be applied at the caret.
    var tfv by remember { mutableStateOf(TextFieldValue(text = query, selection = TextRange(query.length))) }
    // Re-sync when the parent's `query` changes; the parent is the source of truth and
    // the adopted value puts the caret at the end.
    if (tfv.text != query) tfv = TextFieldValue(text = query, selection = TextRange(query.length))
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        NoSuggestions {
        // An edit the parent does not take into query is undone on the next recomposition, with
        // the caret moved to the end.
        BasicTextField(
            value = tfv,
            onValueChange = { newTfv ->
                tfv = newTfv
                if (onEdit != null) {
                    // Hand the editor the new text and whether the selection is collapsed,
                    // instead of the plain onChange.
                    onEdit(newTfv.text, newTfv.selection.start == newTfv.selection.end)
                } else onChange(newTfv.text)
            },
            singleLine = true,
            cursorBrush = SolidColor(C.accentHover),
            textStyle = HoiUi.font.copy(color = if (query.isEmpty()) C.fgFaint else C.fg, fontSize = 14.sp),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go, keyboardType = KeyboardType.Unspecified),
            keyboardActions = KeyboardActions(onGo = { onGo() }),
            modifier = Modifier
                .weight(1f)
                .focusRequester(focusRequester)
                .fillMaxHeight()
                .padding(horizontal = 2.dp),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart, modifier = Modifier.fillMaxHeight()) {
                    // The hint is keyed to the parent's query, not to the local field value, so it
                    // can lag one frame behind typing. It is drawn before inner() so the caret
                    // paints on top.
                    if (query.isEmpty()) Text(hint, color = C.fgFaint, style = HoiUi.font, fontSize = 14.sp)
                    inner()
                }
            },
        )
        }
        // Clear appears only while the parent's query is non-empty. It empties the query through
        // onChange and then requests focus back, so the user can type again right away.
        if (query.isNotEmpty()) {
            // Explicit content description for accessibility.
            QuietAction(
                "Clear",
                Modifier
                    .padding(start = 12.dp)
                    .semantics { contentDescription = "Clear search" },
                { onChange(""); focusRequester.requestFocus() },
            )
        }
    }
}
