package dev.localtype.launcher.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import dev.localtype.launcher.core.Checker
import dev.localtype.launcher.system.HomeSettings

/**
 * The checker's across and pattern choices, read from and written to [HomeSettings].
 * Choosing writes to the settings only; [reload] brings the observed state up to date.
 */
class CheckerChoices(private val settings: HomeSettings) {
    /**
     * Writes from chooseAcross or put do not reach this until reload.
     */
    var across by mutableStateOf(settings.checkerAcross)
        private set

    var pattern by mutableStateOf(settings.checkerPattern)
        private set

    var room by mutableFloatStateOf(0f)

    fun chooseAcross(v: Checker.Across){
        settings.checkerAcross = v
    }

    fun choosePattern(v: Checker.Pattern){
        settings.checkerPattern = v
    }

    data class Choice(val across: Checker.Across, val pattern: Checker.Pattern)


    /**
     * Built from the observed state, which may lag the settings until reload.
     */
    fun getChoice(): Choice{
        return Choice(across, pattern)
    }

    /**
     * Both values go to the settings; across and pattern here stay unchanged.
     */
    fun put(choice: Choice){
        chooseAcross(choice.across)
        choosePattern(choice.pattern)
    }

    /** Re-reads the across and pattern from the settings. */
    fun reload(){
        across = settings.checkerAcross
        pattern = settings.checkerPattern
    }

}
