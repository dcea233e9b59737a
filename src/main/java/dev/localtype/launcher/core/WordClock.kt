package dev.localtype.launcher.core

/**
 * The pure logic behind the "text" clock — turning a time into the on-screen
 * words ("quarter past twelve") or the flowing sentence.
 */
object WordClock {

    /** The word that joins the minutes to the coming hour, as in "twenty till nine". */
    enum class Before(val word: String) {
        /** The default. */
        TILL("till"),
        TO("to"),
    }

    data class Line(
        val text: String,
        /** Whether the line names the minutes or the hour, drawn larger than the joining words. */
        val main: Boolean,
        val hour: Boolean = false,
    )

    /**
     * @param hour 24-hour; only the hour's place on the 12-hour dial matters
     * @param minute snapped to the nearest five before lookup, matching the
     *   five-minute readout
     * @param before the word joining the minutes to the next hour
     */
    fun lines(hour: Int, minute: Int, before: Before = Before.TILL): List<Line> {
        val total = ((hour * 60 + minute + 2) / 5 * 5)
        val h = total / 60 % 24
        val m = total % 60
        fun hours(i: Int) = hours[i % 12]
        val empty = Line("", false)
        return when {
            m == 0 -> listOf(
                empty,
                Line(hours(h), main = true, hour = true),
                Line("o\u2019clock", false),
            )
            m <= 30 -> listOf(
                empty,
                Line(minutes.getValue(m), main = true),
                Line("past", false),
                Line(hours(h), main = true, hour = true),
            )
            else -> listOf(
                empty,
                Line(minutes.getValue(60 - m), main = true),
                Line(before.word, false),
                Line(hours(h + 1), main = true, hour = true),
            )
        }
    }

    /** The lines joined into one sentence. */
    fun sentence(hour: Int, minute: Int, before: Before = Before.TILL): String =
        lines(hour, minute, before).joinToString(" ") { it.text }

    /** Every hour word, twelve first. */
    val hourWords: List<String> get() = hours

    val minuteWords: List<String> get() = minutes.values.toList()

    /** The phrase of 0:25, used as the tallest one. */
    fun tallest(): List<Line> = lines(0, 25)

    /**
     * The lines split into two groups: the lines before the hour (without the
     * leading empty line when there are more) and the hour with what follows it.
     */
    fun twoLines(hour: Int, minute: Int, before: Before = Before.TILL): List<List<Line>> {
        val lines = lines(hour, minute, before)
        val firstHour = lines.indexOfFirst { it.hour }
        val minuteLines = lines.subList(0, firstHour)
            .let { if (it.size > 1) it.drop(1) else it }
        return listOf(minuteLines, lines.subList(firstHour, lines.size))
    }

    /** The lines without the leading empty one when there are more than three. */
    fun threeLines(hour: Int, minute: Int, before: Before = Before.TILL): List<Line> =
        lines(hour, minute, before).let { if (it.size > 3) it.drop(1) else it }

    /** At most three lines when [most] allows no more, otherwise all of them. */
    fun phrase(hour: Int, minute: Int, most: Int, before: Before = Before.TILL): List<Line> =
        if (most <= 3) threeLines(hour, minute, before) else lines(hour, minute, before)

    /** Each distinct phrase of the day, taken at five-minute steps. */
    fun everyPhrase(most: Int, before: Before = Before.TILL): List<List<Line>> =
        (0 until 24 * 60 step 5)
            .map { minute -> phrase(minute / 60, minute % 60, most, before) }
            .distinctBy { phrase -> phrase.joinToString("/", transform = Line::text) }

    /**
     * How tall a phrase stands: hour lines at [size], minute lines at the
     * minute tier of it, joining lines at the connect tier but never below
     * [readout].
     */
    fun height(phrase: List<Line>, size: Float, readout: Float): Float =
        phrase.sumOf {
            val that = when {
                it.hour -> LEADING * size
                it.main -> LEADING * (MINUTE_TIER * size)
                else -> maxOf(readout, CONNECT_TIER * size) * CONNECT_LEADING
            }
            that.toDouble()
        }.toFloat()

    /** Each distinct two-group layout of the day, taken at five-minute steps. */
    fun everyTwoLines(before: Before = Before.TILL): List<List<List<Line>>> =
        (0 until 24 * 60 step 5)
            .map { minute -> twoLines(minute / 60, minute % 60, before) }
            .distinctBy { lines -> lines.joinToString("/") { it.joinToString(" ") { line -> line.text } } }

    /**
     * The time as a spoken sentence, rounded to the nearest five minutes with
     * "just after" or "nearly" in front when it is not on one, together with
     * its words for line breaking.
     */
    fun spoken(hour: Int, minute: Int, before: Before = Before.TILL): Spoken {
        val rest = minute % 5
        val lead = when (rest) {
            0 -> ""
            1, 2 -> "just after "
            else -> "nearly "
        }
        val total = (hour * 60 + minute - rest + if (rest >= 3) 5 else 0) % (24 * 60)
        var h = total / 60
        val m = total % 60
        if (m > 30) h = (h + 1) % 24
        val hourPart = when (h) {
            0 -> "midnight."
            12 -> "noon."
            else -> "${hours[h % 12]} ${partOfDay(h)}."
        }
        val minutePart = when {
            m == 0 -> lead.trimEnd()
            m <= 30 -> lead + spokenMinutes.getValue(m) + " past"
            else -> "$lead${spokenMinutes.getValue(60 - m)} ${before.word}"
        }
        val minuteWords = if (m == 0) emptyList()
        else spokenMinutes.getValue(if (m <= 30) m else 60 - m).split(' ')
        val words = buildList {
            add(Word("", glued = true))
            add(Word("", leaning = true))
            val leadWords = lead.trim().takeIf(String::isNotEmpty)?.split(' ') ?: emptyList()
            leadWords.forEachIndexed { i, word -> add(Word(word, glued = i < leadWords.lastIndex)) }
            minuteWords.forEach { add(Word(it, key = true, glued = true)) }
            if (m != 0) add(Word(if (m <= 30) "past" else before.word, glued = true))
            val hourWords = hourPart.removeSuffix(".").split(' ')
            hourWords.forEachIndexed { i, word ->
                add(Word(if (i == hourWords.lastIndex) "$word." else word, key = i == 0, glued = i in 1 until hourWords.lastIndex))
            }
        }
        return Spoken(minutePart, hourPart, words)
    }

    /** A spoken time: the minute part, the hour part and the words of both. */
    data class Spoken(val lead: String, val time: String, val words: List<Word> = emptyList()) {
        val sentence get() = "$lead $time"
    }

    /**
     * One word of a spoken time; [key] words are the emphasised ones, and
     * [glued] and [leaning] mark words a line should rather not end on.
     */
    data class Word(val text: String, val key: Boolean = false, val glued: Boolean = false, val leaning: Boolean = false)

    /** Each distinct spoken sentence over every minute of the day. */
    fun everySpoken(before: Before = Before.TILL): List<Spoken> =
        (0 until 24 * 60)
            .map { minute -> spoken(minute / 60, minute % 60, before) }
            .distinctBy(Spoken::sentence)

    /**
     * The start indices of the best breaking of [words] into at most [most]
     * lines no wider than [max]: fewest breaks after glued words first, then
     * fewest after leaning words, then the most even line widths, then the
     * fewest lines. With [strict], no line may end on a glued word.
     */
    fun breaks(
        words: List<Word>,
        width: (Word) -> Float,
        space: Float,
        max: Float,
        most: Int,
        strict: Boolean = false,
    ): List<Int>? {
        val n = words.size
        if (n == 0) return emptyList()
        val widths = FloatArray(n) { width(words[it]) }
        val lines = minOf(most, n)
        val starts = IntArray(lines)
        val widest = FloatArray(lines)
        var best: List<Int>? = null
        var glued = 0
        var leaned = 0
        var raggedness = 0.0

        fun step(index: Int, first: Int, leaning: Int, key: Int) {
            starts[index] = first
            var used = -space
            for (last in first until n) {
                used += widths[last] + space
                if (used > max) break
                widest[index] = used
                if (last == n - 1) {
                    // Raggedness: squared shortfall of each line against the widest.
                    var scale = 0f
                    for (k in 0..index) scale = maxOf(scale, widest[k])
                    var spread = 0.0
                    for (k in 0..index) {
                        val depart = (scale - widest[k]).toDouble()
                        spread += depart * depart
                    }
                    val earlier = best
                    if (earlier == null || key < glued ||
                        key == glued && leaning < leaned ||
                        key == glued && leaning == leaned &&
                        (spread < raggedness || spread == raggedness && index + 1 < earlier.size)
                    ) {
                        best = starts.copyOf(index + 1).toList()
                        glued = key
                        leaned = leaning
                        raggedness = spread
                    }
                } else if (index + 1 < lines) {
                    val ties = key + if (words[last].glued) 1 else 0
                    if (!strict || ties == 0) step(index + 1, last + 1, leaning + if (words[last].leaning) 1 else 0, ties)
                }
            }
        }
        step(0, 0, 0, 0)
        // Null when no breaking fits within max.
        return best
    }

    /**
     * Whether every sentence still breaks into at most [most] lines no wider
     * than [max] when its words are scaled from [largest] down to [scale].
     */
    private fun fits(
        sentences: List<Spoken>, space: Float, largest: Float, max: Float, most: Int,
        width: (Word) -> Float, scale: Float,
    ) = sentences.all { breaks(it.words, { word -> width(word) * scale / largest }, space * scale / largest, max, most, strict = true) != null }

    /**
     * The largest whole size between [smallest] and [largest] at which every
     * sentence fits, found by binary search; [smallest] when even that does
     * not fit.
     */
    fun steadySize(
        sentences: List<Spoken>, width: (Word) -> Float, space: Float, max: Float, most: Int,
        largest: Float, smallest: Float,
    ): Float {
        var low = smallest.toInt()
        var high = maxOf(low, largest.toInt())
        if (!fits(sentences, space, largest, max, most, width, low.toFloat())) return low.toFloat()
        while (low < high) {
            val mid = (low + high + 1) / 2
            if (fits(sentences, space, largest, max, most, width, mid.toFloat())) low = mid else high = mid - 1
        }
        return low.toFloat()
    }

    private val hours = listOf(
        "twelve",
        "one",
        "two",
        "three",
        "four",
        "five",
        "six",
        "seven",
        "eight",
        "nine",
        "ten",
        "eleven",
    )

    private val minutes = mapOf(
        5 to "five",
        10 to "ten",
        15 to "a quarter",
        20 to "twenty",
        25 to "twenty five",
        30 to "half"
    )

    // The minute words as used in spoken sentences.
    private val spokenMinutes = mapOf(
        5 to "five",
        10 to "ten",
        15 to "a quarter",
        20 to "twenty",
        25 to "twenty-five",
        30 to "half"
    )

    /** Line height of the hour and minute lines, relative to their size. */
    const val LEADING = 1.05f

    /** Size of the minute lines relative to the hour lines. */
    const val MINUTE_TIER = 0.64f

    /** Size of the joining lines relative to the hour lines. */
    const val CONNECT_TIER = 0.4f

    /** Line height of the joining lines, relative to their size. */
    const val CONNECT_LEADING = 1.3f

    /** The part of the day a 24-hour [hour] falls in. */
    fun partOfDay(hour: Int): String = when (hour) {
        in 5..11 -> "in the morning"
        in 12..16 -> "in the afternoon"
        in 17..20 -> "in the evening"
        else -> "at night"
    }
}
