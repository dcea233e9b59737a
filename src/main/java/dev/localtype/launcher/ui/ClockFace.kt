/*
 * Draws the home-screen clock in Compose as digits, a phrase of words, or a spoken sentence, with
 * an optional line beneath. Clock resolves alignment and colors from the setup, reads the current
 * time from rememberNow, and hands off to DigitalTime, CompactWords or WordsTime, or SpokenTime.
 * Each face measures text with a TextMeasurer inside BoxWithConstraints. It caches its font size
 * in remember, keyed on the available width and the shape. Without fill, one steady size serves
 * every phrase; with fill, each phrase gets its own size, looked up by a string key. formatTime
 * finds the AM/PM run so that marker can be drawn at its own size.
 */
package dev.localtype.launcher.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.localtype.launcher.core.ClockFit
import dev.localtype.launcher.core.ClockSetup
import dev.localtype.launcher.core.TimeMarker
import dev.localtype.launcher.core.WordClock
import java.text.CharacterIterator
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale

/** How much larger than the readout the line under the time is set. */
private const val DATE_STEP = 1.1764706f

/** The text alignment this clock alignment stands for, with [home] for the home screen's own. */
fun ClockSetup.Align.textAlign(home: TextAlign): TextAlign =
  when (this) {
    // HOME defers to whatever alignment the caller passes in; the other three map one to one.
    ClockSetup.Align.HOME -> home
    ClockSetup.Align.START -> TextAlign.Start
    ClockSetup.Align.CENTER -> TextAlign.Center
    ClockSetup.Align.END -> TextAlign.End
  }

/**
 * Draws nothing for the OFF face. homeAlign resolves HOME alignment, homeLines goes to
 * ClockFit.lines for the word and spoken faces, the click callbacks make the whole column
 * tappable, and onAdjust adds an accessibility action.
 */
@Composable
fun Clock(
  setup: ClockSetup,
  homeAlign: TextAlign,
  modifier: Modifier = Modifier,
  homeLines: Int? = null,
  onClick: (() -> Unit)? = null,
  onLongClick: (() -> Unit)? = null,
  onAdjust: (() -> Unit)? = null,
) {
  val face = setup.face
  if (face == ClockSetup.Face.OFF) return
  val shape = setup.shape(face)
  val align = shape.align.textAlign(homeAlign)
  val palette = LocalPalette.current
  // ink takes the accent color only when the shape asks for it.
  val ink = if (shape.accent) palette.accent else palette.text
  // Without numbersStandOut, gray is the plain text color, so the secondary words are not dimmed.
  val gray = if (shape.numbersStandOut) palette.secondary else palette.text
  val context = LocalContext.current
  val now = rememberNow()
  // HOUR_OF_DAY, so hour runs 0 to 23 whatever the display format.
  val hour = hourOf(now)
  val minute = minuteOf(now)
  // Android's getTimeFormat follows the device's 12- or 24-hour setting.
  val timeFormat = android.text.format.DateFormat.getTimeFormat(context)
  val (time, marker) = formatTime(timeFormat, now)
  // getBestDateTimePattern turns the skeleton into the ordering and punctuation of the default
  // locale.
  val date = android.text.format.DateFormat.format(
    android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), setup.dateForm.skeleton),
    now,
  ).toString()
  // Only Center and End change the column; Start, Justify and any other value fall back to Start.
  val edge = when (align) {
    TextAlign.Center -> Alignment.CenterHorizontally
    TextAlign.End -> Alignment.End
    else -> Alignment.Start
  }
  val readout = Type.readout
  // The date line's style: the readout scaled by DATE_STEP and set upright; its size also becomes
  // the AM/PM marker size.
  val typography = readout.copy(fontSize = readout.fontSize * DATE_STEP, fontStyle = FontStyle.Normal)
  val withTime = setup.withTime
  val before = setup.before
  // tray is true only for the WORDS face and is passed to both rememberClockLine and
  // ClockSaysLine.
  val tray = face == ClockSetup.Face.WORDS
  // The digital face hands its date to the line below it; the word faces do not.
  val said = rememberClockLine(setup, now, tray, date.takeIf { face == ClockSetup.Face.DIGITAL })
  // dated tells the spoken face that a date line continues its sentence, so it drops the
  // sentence's final period on screen.
  val dated = said != null && ClockSetup.Fact.DATE in withTime
  val press = if (onClick != null) Modifier.tappable(onClick, "open alarms", onLongClick, "home menu") else Modifier
  Column(
    modifier
      .fillMaxWidth()
      .then(press)
      .semantics(mergeDescendants = true) {
        // A leading space is added only when there is a line, so the description never gains a
        // stray space.
        val tail = if (said != null) " $said" else ""
        if (face == ClockSetup.Face.WORDS) {
          // A period is added only when a line follows without the date. For example, "it's ten
          // past nine" with the line "sunny" gives "it's ten past nine. sunny, 9:10".
          contentDescription =
            "${WordClock.sentence(hour, minute, before)}${if (said != null && ClockSetup.Fact.DATE !in withTime) "." else ""}$tail, $time"
        }
        if (face == ClockSetup.Face.SPOKEN) {
          val speak = WordClock.spoken(hour, minute, before).sentence
          // Matches spokenText: when the date continues the sentence, its period is dropped in the
          // description too.
          val say = if (said != null && ClockSetup.Fact.DATE in withTime) speak.removeSuffix(".") else speak
          contentDescription = "$say$tail $time"
        }
        // The action returns true to report it was handled.
        if (onAdjust != null) customActions = listOf(CustomAccessibilityAction("Adjust the clock") {
          onAdjust()
          true
        })
      },
    horizontalAlignment = edge,
  ) {
    when (face) {
      ClockSetup.Face.SPOKEN -> {
        val lines = ClockFit.lines(face, shape, homeLines)
        // The trailing lambda gets the sentence's drawn width and size. The width is passed on
        // only when the date is shown, so the line under it can match the sentence.
        SpokenTime(hour, minute, before, align, dated, lines, shape, ink, gray) { width, size ->
          if (withTime.isNotEmpty())
            ClockSaysLine(said, tray, typography, align, if (ClockSetup.Fact.DATE in withTime) width else null, size)
        }
      }
      ClockSetup.Face.WORDS -> {
        val lines = ClockFit.lines(face, shape, homeLines)
        // Phrases of two lines or fewer use the compact layout, where minute words share a line
        // with the hour.
        if (lines <= 2) {
          CompactWords(hour, minute, before, align, shape, ink, gray)
        } else {
          WordsTime(hour, minute, before, align, lines, shape, ink, gray)
        }
        if (withTime.isNotEmpty()) ClockSaysLine(said, tray, typography, align)
      }
      else -> {
        // The marker size is the date line's font size, so AM/PM matches the text under the
        // digits.
        DigitalTime(time, marker, typography.fontSize, align, shape, ink)
        when {
          withTime.isEmpty() -> Unit
          // The date alone goes straight under the digits.
          withTime == listOf(ClockSetup.Fact.DATE) -> BasicText(
            text = date,
            modifier = Modifier.fillMaxWidth(),
            style = typography.copy(color = palette.secondary, textAlign = align),
          )
          else -> ClockSaysLine(said, false, typography, align, top = 0.dp)
        }
      }
    }
  }
}

/** The digital time, either auto-sized in a fixed shape or grown to fill the width. */
@Composable
private fun DigitalTime(time: String, marker: IntRange?, markerSize: TextUnit, align: TextAlign, shape: ClockSetup.Shape, color: Color) {
  // Without fill, the size is found by BasicText's step auto-sizing; with fill, it is computed by
  // measuring.
  val typography = Type.clock
  val full = typography.fontSize.value
  if (!shape.fill) {
    val ballpark = full * ClockFit.scale(shape.size)
    // Sizes step down by 2sp from ballpark to 28sp. For example, full 80 at scale 0.5 gives
    // ballpark 40, trying 40, 38 … 28. When ballpark is under 28, minFontSize drops to it, so min
    // never exceeds max.
    val steps = TextAutoSize.StepBased(minFontSize = minOf(28f, ballpark).sp, maxFontSize = ballpark.sp, stepSize = 2.sp)
    BasicText(
      text = time.toAnnotatedString(marker, markerSize),
      modifier = Modifier.fillMaxWidth(),
      style = typography.copy(color = color, textAlign = align),
      maxLines = 1,
      autoSize = steps,
    )
    return
  }
  val measurer = rememberTextMeasurer()
  // Measured in pixels, like the text measurer.
  BoxWithConstraints(Modifier.fillMaxWidth()) {
    // The text may take 98% of the available width.
    val surrender = constraints.maxWidth * 0.98f
    val fontSize = remember(shape.size, time, marker, surrender, typography, markerSize) {
      // Empty text counts as zero width without measuring, so a time with only a marker gives an
      // empty windUp.
      fun width(text: String, style: TextStyle) =
        if (text.isEmpty()) 0f else measurer.measure(text, style, softWrap = false, maxLines = 1).size.width.toFloat()
      fun widest(hour: Float): Float {
        // windUp is the time without its marker and ride is the marker alone; with no marker, ride
        // is empty and takes no room.
        val windUp = if (marker == null) time else time.removeRange(marker).toString()
        val ride = if (marker == null) "" else time.substring(marker)
        // The digits are measured at the trial size and passed to ClockFit.fitting, together with
        // the room left after the marker. The result then goes through ClockFit.fill with the full
        // clock size and shape.size.
        val start = ClockFit.fitting(
          hour,
          width(windUp, typography.copy(fontSize = hour.sp)),
          // The marker keeps its own size and takes its room first.
          surrender - width(ride, typography.copy(fontSize = markerSize)),
        )
        return ClockFit.fill(start, full, shape.size)
      }
      // 28 is the trial size the digits are first measured at.
      widest(28f)
    }
    BasicText(
      text = time.toAnnotatedString(marker, markerSize),
      modifier = Modifier.fillMaxWidth(),
      style = typography.copy(color = color, fontSize = fontSize.sp, textAlign = align),
      softWrap = false,
      maxLines = 1,
    )
  }
}

/** The time with its AM/PM marker set at its own size. */
private fun String.toAnnotatedString(marker: IntRange?, markerSize: TextUnit) =
  buildAnnotatedString {
    append(this@toAnnotatedString)
    // addStyle takes an exclusive end while IntRange.last is inclusive. The marker 5..6 in "9:41
    // PM" is styled from 5 to 7.
    if (marker != null) addStyle(SpanStyle(fontSize = markerSize), marker.first, marker.last + 1)
  }

/** The formatted time and the span of its AM/PM marker; null in a 24-hour form. */
private fun formatTime(format: DateFormat, now: Long): Pair<String, IntRange?> {
  // The character iterator carries the format's field attributes, which is how the AM/PM run is
  // found without guessing its text.
  val scan = format.formatToCharacterIterator(Date(now))
  var range: IntRange? = null
  val text = buildString {
    var high = scan.first()
    while (high != CharacterIterator.DONE) {
      // Only the first character carrying AM_PM records the run, and getRunLimit gives its
      // exclusive end. In "9:41 PM" that is index 5 until 7, or 5..6, taken relative to
      // beginIndex.
      if (range == null && scan.getAttribute(DateFormat.Field.AM_PM) != null)
        range = (scan.index - scan.beginIndex) until (scan.getRunLimit(DateFormat.Field.AM_PM) - scan.beginIndex)
      append(high)
      high = scan.next()
    }
  }
  // With no AM_PM field, as in a 24-hour format, range stays null and the marker is null;
  // otherwise TimeMarker.span gets the text and the run.
  return text to range?.let { TimeMarker.span(text, it) }
}

/** A line of the word faces at [size], with its line height and vertical alignment. */
private fun TextStyle.wordsLine(size: Float, leading: Float = 1.05f, alignment: LineHeightStyle.Alignment = LineHeightStyle.Alignment.Proportional) =
  copy(
    fontSize = size.sp,
    lineHeight = (size * leading).sp,
    lineHeightStyle = LineHeightStyle(alignment, LineHeightStyle.Trim.None),
  )

/**
 * The word face for more than two lines: every segment of the phrase is a full-width line sized
 * from one steady size or, with fill, a per-phrase size.
 */
@Composable
private fun WordsTime(hour: Int, minute: Int, before: WordClock.Before, align: TextAlign, lines: Int, shape: ClockSetup.Shape, ink: Color, gray: Color) {
  val measurer = rememberTextMeasurer()
  val typography = Type.clock
  val quieter = Type.readout
  BoxWithConstraints(Modifier.fillMaxWidth()) {
    val raw = constraints.maxWidth.toFloat()
    val full = typography.fontSize.value
    // One steady size for every phrase, and with `fill` a size of its own for each phrase.
    val sizes = remember(raw, typography, quieter, lines, shape.size, shape.fill, before) {
      // Widths are cached by word alone; every call in this block passes typography.
      val measured = HashMap<String, Float>()
      fun of(text: TextStyle, word: String) =
        measured.getOrPut(word) { measurer.measure(word, text, softWrap = false, maxLines = 1).size.width.toFloat() }
      // Hour words are measured at full size. Minute words are weighted by 0.64, the factor they
      // are drawn at, so they limit the size in the same proportion.
      fun fits(text: TextStyle, hours: List<String>, mins: List<String>): Float {
        val surrender = raw * 0.98f
        val one = ClockFit.fitting(full, hours.maxOf { of(text, it) }, surrender)
        // With no minute words, Float.MAX_VALUE lets minOf keep the hour limit alone.
        val minuteline = if (mins.isEmpty()) Float.MAX_VALUE else ClockFit.fitting(full, 0.64f * mins.maxOf { of(text, it) }, surrender)
        return minOf(one, minuteline)
      }
      val top = 28f
      // The steady size is fitted to the widest of every hour and minute word, so any phrase fits
      // at it.
      val security = ClockFit.steady(
        full,
        fits(typography, WordClock.hourWords, WordClock.minuteWords),
        shape.size, top)
      val spread = WordClock.everyPhrase(lines, before)
      // With fill, each phrase gets its own size, never below the smaller of 28 and the steady
      // size.
      val most = if (!shape.fill) emptyMap<String, Float>() else {
        spread.associate { sentence ->
          key(sentence) to ClockFit.fill(
            fits(typography, sentence.filter { it.hour }.map { it.text }, sentence.filter { it.main && !it.hour }.map { it.text }),
            full, shape.size,
          ).coerceAtLeast(minOf(top, security))
        }
      }
      WordsSizes(security, most)
    }
    val line = WordClock.phrase(hour, minute, lines, before)
    // A phrase missing from the map, always the case without fill, falls back to the steady size.
    WordsText(typography, quieter, align, line, sizes.sizeOf[key(line)] ?: sizes.steady, ink, gray)
  }
}

@Composable
private fun WordsText(the: TextStyle, quieter: TextStyle, align: TextAlign, line: List<WordClock.Line>, px: Float, ink: Color, gray: Color) {
    // The column keeps Start; each line aligns itself through textAlign across the full width.
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        line.forEachIndexed { i, segment ->
          // The small words never drop below the readout's own size.
          val secondary = maxOf(quieter.fontSize.value, 0.4f * px)
          val style = when {
            segment.hour -> the.copy(color = ink).wordsLine(px)
            segment.main -> the.copy(color = ink).wordsLine(px * 0.64f)
            else -> quieter.copy(color = gray).wordsLine(
              secondary,
              leading = 1.3f,
              // Right under an hour line it hangs from the top, otherwise it sits on the bottom.
              alignment =
                if (i > 0 && line[i - 1].hour) LineHeightStyle.Alignment.Top
                else LineHeightStyle.Alignment.Bottom,
            )
          }
          BasicText(
            text = segment.text,
            modifier = Modifier.fillMaxWidth(),
            style = style.copy(textAlign = align),
            softWrap = false,
            maxLines = 1,
          )
        }
    }
}

/** The phrase's identity as a lookup key. */
private fun key(phrase: List<WordClock.Line>) = phrase.joinToString("/") { it.text }

/**
 * The spoken face lays out a sentence of words over at most most lines. Widths are measured once
 * at largest and scaled linearly to the chosen size. after receives the drawn width and size.
 */
@Composable
private fun SpokenTime(
  hour: Int,
  minute: Int,
  before: WordClock.Before,
  align: TextAlign,
  continued: Boolean,
  most: Int,
  shape: ClockSetup.Shape,
  ink: Color,
  gray: Color,
  after: @Composable (width: Int, size: Float) -> Unit = { _, _ -> },
) {
  val measurer = rememberTextMeasurer()
  val tile = Type.tile
  // The sans check decides whether key words change weight, which also changes their measured
  // widths.
  val sansSerif = tile.fontFamily == FontFamily.SansSerif
  // largest is 1.4 times the tile size and is the size at which every word is measured; least is
  // the title size.
  val largest = tile.fontSize.value * 1.4f
  val least = Type.title.fontSize.value
  BoxWithConstraints(Modifier.fillMaxWidth()) {
    val limit = constraints.maxWidth * 0.98f
    val set = remember(limit, tile, most, largest, least, shape.size, shape.fill, before) {
      val every = WordClock.everySpoken(before)
      // Widths are cached by text and key flag together, since the flag changes the weight and so
      // the width.
      val wide = HashMap<Pair<String, Boolean>, Float>()
      // The width one space adds between two words at the largest size.
      val space = (
        measurer.measure("a b", tile.copy(fontSize = largest.sp), softWrap = false).size.width -
          measurer.measure("ab", tile.copy(fontSize = largest.sp), softWrap = false).size.width
        ).toFloat()
      // WordClock.steadySize gets every spoken sentence, word widths at largest, the space width,
      // the 98% limit, the line count and the size bounds.
      val steady = WordClock.steadySize(
        every,
        { word: WordClock.Word -> spokenWidth(wide, tile, largest, measurer, sansSerif, word) },
        space, limit, most, largest, least,
      )
      if (!shape.fill) {
        // Without fill, every sentence shares the steady size scaled by the shape's size.
        val size = steady * ClockFit.scale(shape.size)
        SpokenSet(
          { _: WordClock.Spoken -> size },
          { word: WordClock.Word -> spokenWidth(wide, tile, largest, measurer, sansSerif, word) },
          space,
          largest,
        )
      } else {
        // Word widths and the space are scaled by fill / largest before sizing, so each sentence
        // is fitted at that size.
        val fill = ClockFit.fill(Float.MAX_VALUE, largest, shape.size)
        val scaled = { word: WordClock.Word -> spokenWordWidthScaled(word, fill, wide, tile, largest, measurer, sansSerif) }
        val sizes = every.associate { spoken ->
          spoken.sentence to ClockFit.fill(
            WordClock.steadySize(listOf(spoken), scaled, space * fill / largest, limit, most, fill, least),
            largest,
            shape.size,
          )
        }
        SpokenSet(
          { spoken: WordClock.Spoken -> sizes[spoken.sentence] ?: steady },
          { word: WordClock.Word -> spokenWidth(wide, tile, largest, measurer, sansSerif, word) },
          space,
          largest,
        )
      }
    }
    val spoken = WordClock.spoken(hour, minute, before)
    val size = set.sizeOf(spoken)
    // Widths scale linearly from largest. A word 200 px wide at 40 is 150 px at 30.
    val wordWidth = remember(set, size) { { word: WordClock.Word -> set.width(word) * size / set.largest } }
    val space = set.space * size / set.largest
    val starts = spokenStarts(most, spoken.words, wordWidth, space, limit)
    val style = tile.copy(fontSize = size.sp, textAlign = align, lineHeight = TextUnit.Unspecified)
    val sentence = spokenText(continued, sansSerif, spoken, starts, ink, gray)
    // The width is capped at the box's width before it is handed to after.
    val taken = measurer.measure(sentence, style, softWrap = false).size.width.coerceAtMost(constraints.maxWidth)
    Column(Modifier.fillMaxWidth()) {
      BasicText(
        text = sentence,
        modifier = Modifier.fillMaxWidth(),
        style = style,
        softWrap = false,
      )
      after(taken, size)
    }
  }
}

/** In a sans face the key words are set heavier and the rest lighter; other faces keep their weight. */
private fun Boolean.wordWeight(key: Boolean): FontWeight? =
  if (!this) null else if (key) FontWeight.SemiBold else FontWeight.Light

/** The spoken sentence's line starts, loosening the limits until the words can be broken. */
private fun spokenStarts(most: Int, words: List<WordClock.Word>, width: (WordClock.Word) -> Float, space: Float, limit: Float): List<Int> =
  WordClock.breaks(words, width, space, limit, most)
    ?: WordClock.breaks(words, width, space, limit, Int.MAX_VALUE)
    ?: WordClock.breaks(words, width, space, Float.MAX_VALUE, Int.MAX_VALUE)
    ?: emptyList()

/**
 * Builds the sentence as one annotated string, with a newline before each word that starts a line.
 */
private fun spokenText(
  continued: Boolean,
  sansSerif: Boolean,
  sentence: WordClock.Spoken,
  starts: List<Int>,
  ink: Color,
  gray: Color,
) = buildAnnotatedString {
  sentence.words.forEachIndexed { i, word ->
    if (i > 0) append(if (i in starts) "\n" else " ")  // breaks before the word, where starts say so
    val carried =
      // A sentence that the line below continues drops its final period.
      if (continued && i == sentence.words.lastIndex) word.text.removeSuffix(".") else word.text
    // Key words take ink and the others gray; in a sans face their weights differ too.
    withStyle(SpanStyle(color = if (word.key) ink else gray, fontWeight = sansSerif.wordWeight(word.key))) { append(carried) }
  }
}

/** A word's width drawn at the spoken table's size and style. */
private fun spokenWidth(
  wide: HashMap<Pair<String, Boolean>, Float>,
  text: TextStyle,
  fixedSize: Float,
  measurer: TextMeasurer,
  sansSerif: Boolean,
  word: WordClock.Word,
) = wide.getOrPut(word.text to word.key) {
  // Measured once per text and key pair at fixedSize, with the weight the word is drawn in.
  measurer.measure(
    word.text,
    text.copy(fontSize = fixedSize.sp, fontWeight = sansSerif.wordWeight(word.key)),
    softWrap = false,
    maxLines = 1,
  ).size.width.toFloat()
}

/** A word's width scaled from the table's size to [size]. */
private fun spokenWordWidthScaled(
  word: WordClock.Word,
  size: Float,
  wide: HashMap<Pair<String, Boolean>, Float>,
  text: TextStyle,
  fixedSize: Float,
  measurer: TextMeasurer,
  sansSerif: Boolean,
) = spokenWidth(wide, text, fixedSize, measurer, sansSerif, word) * size / fixedSize

/**
 * The two-line word face: both lines share one size, fitted to the widest line of any two-line
 * phrase or, with fill, to this phrase.
 */
@Composable
private fun CompactWords(hour: Int, minute: Int, before: WordClock.Before, align: TextAlign, shape: ClockSetup.Shape, ink: Color, gray: Color) {
  val measurer = rememberTextMeasurer()
  val typography = Type.clock
  val quieter = Type.readout
  BoxWithConstraints(Modifier.fillMaxWidth()) {
    val raw = constraints.maxWidth.toFloat()
    val (steady, most) = remember(raw, typography, quieter, shape.size, shape.fill, before) {
      val full = typography.fontSize.value
      val every = WordClock.everyTwoLines(before)
      // Each line of every phrase is measured at full size, so the steady size fits the widest
      // line there is.
      val widest = every.flatten().maxOf { compactWidth(full, measurer, typography, quieter, it) }
      val surrender = raw * 0.98f
      val steady = ClockFit.steady(full, ClockFit.fitting(full, widest, surrender), shape.size, 28f)
      val most = if (!shape.fill) emptyMap<String, Float>() else {
        // Per-phrase sizes with fill, kept at least the smaller of 28 and steady.
        every.associate { pair ->
          phraseKey(pair) to ClockFit.fill(
            ClockFit.fitting(full, pair.maxOf { compactWidth(full, measurer, typography, quieter, it) }, surrender),
            full,
            shape.size,
          ).coerceAtLeast(minOf(28f, steady))
        }
      }
      steady to most
    }
    val phrase = WordClock.twoLines(hour, minute, before)
    // The phrase's first list goes above and its second below; the size is looked up by both lines
    // joined.
    twoLines(typography, align, quieter, phrase[0], phrase[1], most[phraseKey(phrase)] ?: steady, ink, gray)
  }
}

/** One line of the compact face; everything but the hour is set smaller. */
private fun compactText(text: TextStyle, line: List<WordClock.Line>, px: Float, ink: Color, gray: Color) =
  buildAnnotatedString {
    // Main and minor segments take 0.64 × px. The hour span sets no size and inherits the
    // paragraph's, which twoLines makes 0.64 × px on the first line and px on the second.
    val kept = (0.64f * px).sp
    line.forEachIndexed { i, segment ->
      val case =
        when {
          segment.hour -> SpanStyle(color = ink)
          segment.main -> SpanStyle(color = ink, fontSize = kept)
          else -> text.toSpanStyle().copy(color = gray, fontSize = kept)
        }
      withStyle(case) {
        // The separating space sits inside the segment's span, so it takes that segment's size.
        if (i > 0) append(" ")
        append(segment.text)
      }
    }
  }

/** Both lines of a compact phrase joined into one lookup key. */
private fun phraseKey(line: List<List<WordClock.Line>>): String =
  line.joinToString("/") { row -> row.joinToString(" ") { it.text } }

/**
 * Colors are irrelevant to width, so black stands for both. Hour segments are measured at the text
 * style's own size.
 */
private fun compactWidth(size: Float, measurer: TextMeasurer, text: TextStyle, line: TextStyle, words: List<WordClock.Line>): Float =
  measurer.measure(compactText(line, words, size, Color.Black, Color.Black), text, softWrap = false, maxLines = 1).size.width.toFloat()

@Composable
private fun twoLines(
  text: TextStyle,
  align: TextAlign,
  line: TextStyle,
  above: List<WordClock.Line>,
  below: List<WordClock.Line>,
  px: Float,
  ink: Color,
  gray: Color,
  modifier: Modifier = Modifier,
) {
  // The first line is set smaller than the second.
  Column(modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
    // The upper line's paragraph size is 0.64 × px, so an hour there is drawn smaller too.
    BasicText(
      compactText(line, above, px, ink, gray),
      modifier = Modifier.fillMaxWidth(),
      style = text.wordsLine(px * 0.64f).copy(textAlign = align),
      softWrap = false,
      maxLines = 1,
    )
    // The lower line is set at the full px.
    BasicText(
      text = compactText(line, below, px, ink, gray),
      modifier = Modifier.fillMaxWidth(),
      style = text.wordsLine(px).copy(textAlign = align),
      softWrap = false,
      maxLines = 1,
    )
  }
}

private fun hourOf(now: Long): Int {
  // The calendar uses the default time zone and locale, with a fresh instance on each call.
  val calendar = Calendar.getInstance()
  calendar.timeInMillis = now
  return calendar.get(Calendar.HOUR_OF_DAY)
}

private fun minuteOf(now: Long): Int {
  // Same as hourOf but reads the minute, 0 to 59.
  val calendar = Calendar.getInstance()
  calendar.timeInMillis = now
  return calendar.get(Calendar.MINUTE)
}
