package dev.localtype.launcher.ui

import android.text.InputType
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import androidx.compose.ui.platform.PlatformTextInputMethodRequest

// Wraps the platform's input-method request, asking the keyboard for no suggestions and no
// personalized learning.
internal class NoSuggestionsRequest(
    private val request: PlatformTextInputMethodRequest,
) : PlatformTextInputMethodRequest {
    override fun createInputConnection(outAttributes: EditorInfo): InputConnection {
        // The wrapped request fills outAttributes first, so the flags below are added on top of
        // its settings.
        val connection = request.createInputConnection(outAttributes)
        // Disable suggestions only for text-class fields.
        val plain = outAttributes.inputType and InputType.TYPE_MASK_CLASS ==
                InputType.TYPE_CLASS_TEXT
        if (plain) {
            outAttributes.inputType =
                outAttributes.inputType or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        }
        // Applied for every input class, unlike the no-suggestions flag above.
        outAttributes.imeOptions =
            outAttributes.imeOptions or EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
        return connection
    }
}
