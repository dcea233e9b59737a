package dev.localtype.modelkit

import android.content.Context
import android.os.Build

/** Whether this app's model is lent to the callers that R.array.modelkit_callers names. */
object ModelSharing {
    private const val PREFS = "modelkit_sharing"
    private const val KEY = "enabled"

    /** A signature permission that trusts another signer's certificate needs Android 12. */
    fun offered(sdk: Int): Boolean = sdk >= Build.VERSION_CODES.S

    fun enabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, false)

    fun setEnabled(context: Context, on: Boolean) {
        check(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY, on).commit()) {
            "The sharing choice couldn't be saved."
        }
    }
}
