/*
 * Hands each start request back to the same session, wrapped in NoSuggestionsRequest, so the field
 * attributes are changed when the input connection is created.
 */
package dev.localtype.launcher.ui

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.PlatformTextInputInterceptor
import androidx.compose.ui.platform.PlatformTextInputMethodRequest
import androidx.compose.ui.platform.PlatformTextInputSession

// Intercept text-input-method start requests so the keyboard is started without suggestions.
@OptIn(ExperimentalComposeUiApi::class)
private object NoSuggestionsInterceptor : PlatformTextInputInterceptor {
    override suspend fun interceptStartInputMethod(
        request: PlatformTextInputMethodRequest,
        session: PlatformTextInputSession,
    ): Nothing {
        // startInputMethod never returns normally, which is why this override can declare Nothing.
        session.startInputMethod(NoSuggestionsRequest(request))
    }
}
