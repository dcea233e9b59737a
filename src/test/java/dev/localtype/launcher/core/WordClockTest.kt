/*
 * Checks WordClock.sentence and spoken for whole hours, minutes past, and minutes before an hour.
 * By default the minutes before an hour read "till", and with Before.TO they read "to"; both name
 * the coming hour. sentence results begin with a space, and spoken adds the part of the day and a
 * full stop.
 */
package dev.localtype.launcher.core

import org.junit.Assert.assertEquals
import org.junit.Test

class WordClockTest {
    @Test
    fun sixTenAndTenPastHaveTheirWordsAndToJoinsTheComingHour() {
        assertEquals(" ten o\u2019clock", WordClock.sentence(22, 0))
        assertEquals(" twenty till six", WordClock.sentence(5, 40))
        assertEquals(" ten past nine", WordClock.sentence(9, 10))
        assertEquals(" twenty to ten", WordClock.sentence(9, 40, WordClock.Before.TO))
        assertEquals("just after ten past six in the morning.", WordClock.spoken(6, 11).sentence)
        assertEquals("twenty to ten in the morning.", WordClock.spoken(9, 40, WordClock.Before.TO).sentence)
    }
}
