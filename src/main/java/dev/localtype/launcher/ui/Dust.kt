package dev.localtype.launcher.ui

import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.SystemClock
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.AppEntry
import dev.localtype.launcher.core.Dust
import dev.localtype.launcher.core.HomeSwipes
import dev.localtype.launcher.system.Apps
import dev.localtype.launcher.system.HabitBook
import kotlinx.coroutines.delay
import java.time.ZoneId

private const val REACH_MS = 126_489_600_000L
private const val REREAD_MS = 2_000L

@Composable
fun DustHome(c: HomeController, host: HomeHost, reduceMotion: Boolean) {
  val context = LocalContext.current
  val ctx = rememberToday()
  val palette = LocalPalette.current
  val apps = remember { Apps(context) }
  val scroll = rememberScrollState()
  val motion = !reduceMotion
  val shown = c.shownApps
  val page = Dust.page(ctx.rememberHabits, c.canReadUsage)
  // A record read for a different page is ignored, so a watching page shows nothing until a
  // watching record arrives.
  val dusty = DustScene.record?.takeIf { it.page == page }

  // Back to the top on every return home.
  LaunchedEffect(c.resumes) { scroll.scrollTo(0) }

  LaunchedEffect(c.resumes, ctx.rememberHabits, ctx.forgets, c.canReadUsage, shown) {
    DustScene.read(context, apps, shown, motion)
  }
  val asks = DustScene.asks
  LaunchedEffect(asks) {
    if (asks == 0) return@LaunchedEffect // nothing asked for yet
    // Keyed on `asks`, so each new ask cancels the pending wait and restarts the 2 s delay. A
    // burst of asks causes one re-read.
    delay(REREAD_MS)
    DustScene.read(context, apps, shown, motion)
  }

  // Ticks the shared clock every frame until the running animations are over.
  val until = DustScene.until
  LaunchedEffect(until, motion) {
    if (!motion) return@LaunchedEffect
    // Ticks each frame until `until` passes, then sets `now` once more so the last frame reads the
    // settled state.
    while (SystemClock.elapsedRealtime() < until) withFrameMillis { DustScene.now = SystemClock.elapsedRealtime() }
    DustScene.now = SystemClock.elapsedRealtime()
  }
  val drop = DustScene.dusting
  LaunchedEffect(drop) {
    if (drop == null) return@LaunchedEffect
    // A sweep lasts 60 s from `drop.at`; a negative wait means it has already run out.
    val wait = drop.at + 60_000L - SystemClock.elapsedRealtime()
    if (wait > 0) delay(wait)
    // Clears only the sweep this effect waited on; a newer sweep started in the meantime keeps its
    // own 60 s.
    if (DustScene.dusting == drop) DustScene.dusting = null
  }

  val zone = ZoneId.systemDefault()
  val ages = remember(shown, dusty, zone) { agesOf(shown, dusty, zone) }
  // `getValue` throws on a missing key; `ages` is built from the same `shown` list, so every key
  // is present.
  val ordered = remember(shown, ages) { Dust.order(shown) { ages.getValue(it.target.key) } }
  val reach = with(LocalDensity.current) { 96.dp.toPx() }

  HomeFrame(c, host, HomeSwipes.Home.DUST) {
    Column(Modifier.fillMaxSize().padding(horizontal = 24.dp)) {
      BoxWithConstraints(
        Modifier
          .weight(1f)
          .fillMaxWidth()
          .pastEnds(scroll, reach, c::swipe),
      ) {
        Column(
          Modifier
            .widthIn(max = 560.dp) // held to the reading measure
            .fillMaxWidth()
            .verticalScroll(scroll, enabled = scroll.maxValue > 0),
        ) {
          // At least the viewport's height, so the end actions sit at the bottom of a short list.
          Column(Modifier.fillMaxWidth().heightIn(min = this@BoxWithConstraints.maxHeight).padding(bottom = 8.dp)) {
            // Nothing shows until loaded, nor while a watching page still waits for its record.
            if (!c.loaded || shown.isEmpty()) {
              if (c.loaded) EveryAppEmpty(c)
            } else if (!(page == Dust.Page.WATCHING && dusty == null)) {
              Dust.note(page)?.let { note ->
                Note(note, Modifier.padding(top = 8.dp))
                Actions(Modifier.padding(bottom = 8.dp)) {
                  if (page == Dust.Page.NOT_WATCHING) {
                    TextAction("Remember my app habits") { c.screen = Screen.SettingsPage(SettingsSection.PRIVACY) }
                  } else {
                    TextAction("Allow usage access") { host.openUsageAccess() }
                  }
                }
              }

              ordered.forEach { entry ->
                key(entry.target.key) { DustRow(c, entry, ages.getValue(entry.target.key), motion) }
              }
              if (page == Dust.Page.WATCHING) {
                // At the end of the list.
                Hairline(Modifier.padding(top = 12.dp))
                Actions(Modifier.padding(top = 4.dp)) {
                  TextAction("Dust everything") { DustScene.dustEverything(motion) }
                }
              }
            }
          }
        }
      }
    }
  }
}

@Composable
private fun DustRow(controller: HomeController, entry: AppEntry, age: Dust.Age, motion: Boolean) {
  val palette = LocalPalette.current
  val tile = controller.tileOf(entry)
  val label = controller.label(tile)
  val kind = controller.kind(tile)
  val dustKey = entry.target.key
  val thickness = Dust.density(age)
  // Seeded from the key so a row's motes keep their places; the surrounding `key()` keeps this
  // cache tied to one app.
  val moteCache = remember { MoteCache(dustKey.hashCode()) }
  // Only a row that has dust puffs on tap.
  val tap = thickness > 0f
  Row(
    Modifier
      .fillMaxWidth()
      .heightIn(min = 56.dp)
      .drawBehind { drawDust(moteCache, dustKey, thickness, palette.text, motion) }
      .semantics {
        // One utterance: the content underneath stays out of the tree so nothing is spoken twice;
        // the custom action still operates on the row's contents.
        contentDescription = listOfNotNull(Dust.spoken(label, age), kind).joinToString(", ")
        customActions = tileActions(controller, tile, includeRemove = false)
      }
      .tappable(
        onClick = {
          if (tap) DustScene.puff(dustKey, motion) // felt, beneath the open
          controller.open(tile)
        },
        clickLabel = "open",
        onLongClick = { controller.sheet = Sheet.ForTile(tile) },
        longClickLabel = "more actions",
      )
      .padding(vertical = 8.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Column(Modifier.weight(1f).clearAndSetSemantics {}) {
      BasicText(
        text = label,
        style = Type.row.copy(color = palette.text, lineBreak = LineBreak.Heading, hyphens = Hyphens.None),
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
      )
      // The gauge's own remark stands in for the kind line — one remark, never both.
      (Dust.remark(age) ?: kind)?.let { line ->
        BasicText(
          text = line,
          style = Type.readout.copy(color = palette.secondary),
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
      }
    }
    // The gauge in words, once per row.
    Dust.words(age)?.let { words ->
      androidx.compose.foundation.text.BasicText(
        text = words,
        style = Type.label.copy(
          color = palette.secondary,
          textAlign = TextAlign.End,
          fontFeatureSettings = "lnum, tnum",
        ),
        maxLines = 1,
        modifier = Modifier.padding(start = 16.dp).clearAndSetSemantics {},
      )
    }
  }
}

/**
 * Ages of the shown apps, keyed by target. Unknown unless the record is watching, and always
 * unknown for work apps.
 */
internal fun agesOf(shown: List<AppEntry>, dusty: DustRecord?, zone: ZoneId): Map<String, Dust.Age> {
  val watching = dusty?.page == Dust.Page.WATCHING
  return shown.associate { entry ->
    val pkg = entry.target.packageName
    // Work apps stay unknown even on a watching record.
    val age = if (dusty == null || !watching || entry.work) {
      Dust.Age.Unknown
    } else {
      Dust.age(dusty.lastUsed[pkg], dusty.begins, dusty.installed[pkg], dusty.readAt, zone)
    }
    entry.target.key to age
  }
}

/**
 * Reads last-use and install times for the packages of the given apps. Only a watching page
 * reads anything.
 */
fun readRecord(context: Context, apps: Apps, entries: List<AppEntry>): DustRecord {
  val monotonic = SystemClock.elapsedRealtime()
  val cold = System.currentTimeMillis()
  // Any failure while reading settings counts as not watching.
  val page = runCatching {
    Dust.page(HabitBook.of(context).on, apps.canReadUsage())
  }.getOrDefault(Dust.Page.NOT_WATCHING)
  if (page != Dust.Page.WATCHING) {
    return DustRecord(page, begins = null, lastUsed = emptyMap(), installed = emptyMap(), readAt = cold, tick = monotonic)
  }
  val lastUsed = HashMap<String, Long>()
  var begins = Long.MAX_VALUE
  runCatching {
    // The earliest retained stamp marks where the history begins; REACH_MS looks about four years back.
    val horizon = cold - REACH_MS
    val stats = context.getSystemService(UsageStatsManager::class.java)
      .queryUsageStats(UsageStatsManager.INTERVAL_YEARLY, horizon, cold) ?: emptyList()
    stats.forEach { s ->
      // A stamp from the future (clock moved backward) is dropped rather than adopted.
      if (s.firstTimeStamp in 1..cold) begins = minOf(begins, s.firstTimeStamp)
      // Yearly buckets can repeat a package, so the latest stamp wins. Visibility is preferred,
      // and last use is the fallback.
      val last = if (s.lastTimeVisible > 0) s.lastTimeVisible else s.lastTimeUsed
      if (last > 0) lastUsed.merge(s.packageName, last, ::maxOf)
    }
  }
  val installed = HashMap<String, Long>()
  val pm = context.packageManager
  // Work apps are skipped, and packages are deduplicated so each is looked up once. A package that
  // fails to resolve, or has no install time, gets no entry.
  entries.filterNot { it.work }.map { it.target.packageName }.toSet().forEach { pname ->
    runCatching { pm.getPackageInfo(pname, 0).firstInstallTime }.getOrNull()?.takeIf { it > 0 }?.let {
      installed[pname] = it
    }
  }
  return DustRecord(
    page = page,
    begins = begins.takeIf { it != Long.MAX_VALUE },
    lastUsed = lastUsed,
    installed = installed,
    readAt = cold,
    tick = monotonic,
  )
}

/** Draws one row's dust for this frame from the shared scene. */
private fun DrawScope.drawDust(
  moteCache: MoteCache,
  key: String,
  thickness: Float,
  ink: Color,
  motion: Boolean,
) {
  if (thickness <= 0f) return // nothing to wipe
  val scene = DustScene
  val puff = scene.puffs[key]
  val dust = scene.dusting
  val snow = scene.arrivals[key]
  val density = density
  // Counted from the size in dp, so the same row gets the same count at any screen density.
  val count = Dust.moteCount(size.width / density, size.height / density)
  if (count == 0) return
  val map = moteCache.of(count)
  val at = SystemClock.elapsedRealtime()
  val board = scene.ink
  // One board is shared by every row, so it is emptied before this row adds to it and drawn at the
  // end.
  board.clear()
  when {
    // A reduce-motion puff draws nothing.
    puff != null -> if (motion && at - puff.at < 300L) {
      scene.watch()
      drawPuffing(thickness, map, ink, density, at - puff.at, puff.share)
    }
    dust != null && at - dust.at < 60_000L -> if (motion) {
      scene.watch()
      val dt = at - dust.at
      if (dt < 300L) drawPuffing(thickness, map, ink, density, dt, dust.before)
      // Each mote lands once, at its scheduled time.
      val lands = moteCache.lands(thickness)
      for (i in map.indices) {
        val landed = lands[i]
        // `Long.MAX_VALUE` marks a mote that never lands in this sweep.
        if (landed == Long.MAX_VALUE) continue
        val mote = map[i]
        // Flight starts 1600 ms before landing. For example, landed = 5000 means the mote moves
        // from 3400 ms and rests from 5000 ms on.
        val start = landed - 1600L
        when {
          dt >= landed -> board.add(mote.size, mote.x * size.width, mote.y * size.height)
          dt >= start -> drawMoving(ink, density, mote, Dust.drift(mote, (dt - start) / 1600f))
        }
      }
    }
    // First reveal: its own 4800 ms march.
    snow != null && motion && at - snow.at < 4_800L -> {
      scene.watch()
      for (mote in map) {
        // Motes ranked at or above the thickness never show. Those below `snow.from` were already
        // there and skip the march.
        if (mote.rank >= thickness) continue
        if (mote.rank < snow.from) { board.add(mote.size, mote.x * size.width, mote.y * size.height); continue }
        val start = snow.at + Dust.arrivesAt(mote)
        // Timed from this mote's own start; before it, the mote is not drawn.
        val dt = at - start
        when {
          dt >= 1600L -> board.add(mote.size, mote.x * size.width, mote.y * size.height)
          dt >= 0L -> drawMoving(ink, density, mote, Dust.drift(mote, dt / 1600f))
        }
      }
    }
    else -> for (mote in map) if (mote.rank < thickness) {
      board.add(mote.size, mote.x * size.width, mote.y * size.height)
    }
  }
  board.draw(this, ink)
}

/** A mote in flight, drawn on its own at its step's offset and fade. */
private fun DrawScope.drawMoving(ink: Color, density: Float, mote: Dust.Mote, step: Dust.Step) {
  if (step.alpha <= 0f) return
  drawCircle(
    color = ink.copy(alpha = ink.alpha * Dust.ALPHAS[mote.size] * step.alpha),
    radius = Dust.SIZES_DP[mote.size] * density / 2,
    center = Offset(mote.x * size.width + step.dx * density, mote.y * size.height + step.dy * density),
  )
}

/** The tap's bloom: motes ranked below [share] of the thickness lift off. */
private fun DrawScope.drawPuffing(
  thickness: Float,
  map: List<Dust.Mote>,
  ink: Color,
  density: Float,
  ms: Long,
  share: Float,
) {
  // Progress runs 0 to 1 across 300 ms. For example, at 150 ms p = 0.5.
  val p = ms / 300f
  // For example, thickness 0.8 with share 0.5 lifts motes ranked under 0.4.
  val wipe = thickness * share
  for (mote in map) if (mote.rank < wipe) drawMoving(ink, density, mote, Dust.puff(mote, p))
}
