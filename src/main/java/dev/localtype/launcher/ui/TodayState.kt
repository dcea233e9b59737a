package dev.localtype.launcher.ui

import android.content.Context
import android.content.pm.ApplicationInfo
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import dev.localtype.launcher.core.AppEntry
import dev.localtype.launcher.core.today.AppUse
import dev.localtype.launcher.core.today.BriefExtras
import dev.localtype.launcher.core.today.LineTries
import dev.localtype.launcher.core.today.Markets
import dev.localtype.launcher.core.today.NextApp
import dev.localtype.launcher.core.today.Place
import dev.localtype.launcher.core.today.Segments
import dev.localtype.launcher.core.today.SharedModel
import dev.localtype.launcher.core.today.Suggestions
import dev.localtype.launcher.core.today.TodayFacts
import dev.localtype.launcher.core.today.TodayNote
import dev.localtype.launcher.core.today.TodayPrompt
import dev.localtype.launcher.core.today.Tone
import dev.localtype.launcher.core.today.Why
import dev.localtype.launcher.system.Apps
import dev.localtype.launcher.system.HabitBook
import dev.localtype.launcher.system.HomePersistence
import dev.localtype.launcher.system.LearningStore
import dev.localtype.launcher.system.LocalTypeModel
import dev.localtype.launcher.system.MarketQuotes
import dev.localtype.launcher.system.OwnModel
import dev.localtype.launcher.system.TodayReader
import dev.localtype.launcher.system.TodaySettings
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Today and the Brief for the process: the day's facts, the suggestions, the markets, the closing
 * line and the Brief's record, as Compose state. It joins the readers and writers in system/ that
 * the note, the Brief and their settings use. The work runs off the main thread; the state changes
 * on it.
 */
class TodayState private constructor(context: Context) {
    private val context = context.applicationContext
    private val settings = TodaySettings(this.context)
    private val reader = TodayReader(this.context)
    private val apps = Apps(this.context)
    private val marketQuotes = MarketQuotes(this.context)
    private val habits = HabitBook.of(this.context)
    private val learning = LearningStore(this.context)
    private val localType = LocalTypeModel(this.context)
    val ownModel = OwnModel(this.context)

    /** The Brief's record: the last look and the kept closing lines, out of Export and the safety copy. */
    private val record = this.context.getSharedPreferences(RECORD, Context.MODE_PRIVATE)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var closingJob: Job? = null

    val debuggable = (this.context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    var facts: TodayFacts? by mutableStateOf(null)
        private set
    var briefing by mutableStateOf(false)
        private set
    var picks: List<Suggested> by mutableStateOf(emptyList())
        private set
    var quotes: List<Markets.Quote> by mutableStateOf(marketQuotes.load())
        private set

    var closing: String? by mutableStateOf(null)
        private set
    /** The closing line arrived while the Brief is shown and hasn't played its arrival yet. */
    var closingFresh by mutableStateOf(false)
        private set
    var writing by mutableStateOf(false)
        private set
    var loadingLocalType by mutableStateOf(false)
        private set
    var noLine: TodayNote.NoLine? by mutableStateOf(null)
        private set
    var modelState: SharedModel.State? by mutableStateOf(null)
        private set

    var lastVisit: BriefExtras.Visit? by mutableStateOf(readVisit())
        private set
    var keptLines: List<BriefExtras.Line> by mutableStateOf(BriefExtras.decode(record.getString(LINES, null)))
        private set

    var canReadCalendar by mutableStateOf(reader.canReadCalendar())
        private set
    var showCalendarOffer by mutableStateOf(false)
        private set

    var suggest by mutableStateOf(settings.suggest)
        private set
    var rememberHabits by mutableStateOf(settings.rememberHabits)
        private set
    var place by mutableStateOf(settings.place)
        private set
    var markets by mutableStateOf(settings.markets)
        private set
    var tone by mutableStateOf(settings.tone)
        private set
    var custom by mutableStateOf(settings.custom)
        private set

    /** Bumped each time the habits are forgotten, so what was read from them is read again. */
    var forgets by mutableIntStateOf(0)
        private set
    /** The debug-only replay's findings, once run. */
    var replay: List<String>? by mutableStateOf(null)
        private set
    /** The part the learned weights lean on most, in words; null before anything was learned. */
    var leaning: String? by mutableStateOf(readLeaning())
        private set

    init {
        localType.onLoading = { loading -> scope.launch { loadingLocalType = loading } }
        // The store publishes its first load, an Import with settings and its Undo; the settings follow each.
        HomePersistence.of(this.context).observe { readSettings() }
    }

    /** Takes the settings as the store holds them now. With None, a line already shown goes. */
    private fun readSettings() {
        suggest = settings.suggest
        rememberHabits = settings.rememberHabits
        place = settings.place
        markets = settings.markets
        tone = settings.tone
        custom = settings.custom
        if (tone == Tone.PLAIN) writeClosing()
    }

    /** Reads the day's facts again and, while the Brief is shown, the suggestions from [shown]. */
    suspend fun refresh(shown: List<AppEntry>) {
        val read = withContext(Dispatchers.IO) { runCatching { reader.facts(settings, Segments()) }.getOrNull() }
        canReadCalendar = reader.canReadCalendar()
        if (read != null) facts = read
        if (briefing) picks = if (suggest) withContext(Dispatchers.IO) { suggestFrom(shown, read) } else emptyList()
        leaning = readLeaning()
    }

    /** Shows the Brief, suggesting from [shown]: the facts, markets and closing line are read afresh. */
    fun showBriefing(shown: List<AppEntry>) {
        briefing = true
        readBrief(shown)
    }

    /** Reads the Brief again: the facts, the suggestions, the markets and a new closing line. */
    fun readAloudBrief(c: HomeController) = readBrief(c.shownApps)

    private fun readBrief(shown: List<AppEntry>) {
        scope.launch {
            refresh(shown)
            habits.recordShown(picks.map { it.why })
            val symbols = Markets.symbols(markets)
            if (symbols.isNotEmpty()) {
                val read = withContext(Dispatchers.IO) { marketQuotes.read(symbols, quotes).also(marketQuotes::save) }
                quotes = read
            }
        }
        writeClosing()
    }

    fun closeBriefing() {
        if (!briefing) return
        briefing = false
        closingFresh = false
        // This look is what the next Brief tells the time since.
        val visit = BriefExtras.Visit(LocalDateTime.now(), facts?.battery?.level)
        lastVisit = visit
        record.edit { putString(VISIT, "${visit.at}|${visit.battery ?: ""}") }
    }

    /** Asks the model for the closing line, trying again while an answer is refused. */
    private fun writeClosing() {
        closingJob?.cancel()
        writing = false
        if (tone == Tone.PLAIN) {
            closing = null
            return
        }
        closingJob = scope.launch {
            val day = facts ?: withContext(Dispatchers.IO) { runCatching { reader.facts(settings, Segments()) }.getOrNull() } ?: return@launch
            val prompt = TodayPrompt.closingLine(day, Segments(), tone, custom) ?: return@launch
            writing = true
            noLine = null
            var answered = false
            var line: String? = null
            var attempt = 0
            while (true) {
                val sampling = LineTries.sampling(attempt)
                val answer = withContext(Dispatchers.IO) {
                    if (ownModel.downloaded()) ownModel.write(prompt, true, sampling)
                    else localType.write(prompt, true, sampling)
                }
                modelState = localType.lastState ?: modelState
                if (answer != null) answered = true
                // The line says no facts: one with digits in it is not shown.
                val shown = answer != null && answer.isNotBlank() && answer.none { it.isDigit() }
                if (shown) line = answer!!.trim()
                if (!LineTries.again(attempt, answer, shown)) break
                attempt++
            }
            writing = false
            if (line != null) {
                closing = line
                closingFresh = briefing
                keptLines = BriefExtras.remember(keptLines, LocalDate.now(), line)
                record.edit { putString(LINES, BriefExtras.encode(keptLines)) }
            } else {
                noLine = TodayNote.noLine(answered, ownModel.downloaded(), modelState)
            }
        }
    }

    /** The closing line's arrival has played. */
    fun closingShown() {
        closingFresh = false
    }

    /** The suggestions for now from the apps [shown], learned from usage and the kept habits. */
    private fun suggestFrom(shown: List<AppEntry>, day: TodayFacts?): List<Suggested> {
        val now = day ?: return emptyList()
        val launches = reader.launches(apps)
        if (launches != null) habits.fold(launches)
        val learned = launches?.let {
            val (weights, through) = learning.load()
            val (caught, last) = NextApp.catchUp(it, weights, through)
            learning.save(caught, last)
            NextApp.score(NextApp.parts(now.now, it, it.lastOrNull(), habits.current()), caught)
        }
        val common = habits.opens().orEmpty().entries.sortedByDescending { it.value }.map { it.key }
        val byPackage = shown.filter { !it.work }.associateBy { it.target.packageName }
        val picked = Suggestions.rank(now, launches?.map { AppUse(it.packageName, it.at) }, common, reader.roles(), byPackage.keys, learned = learned)
        return picked.mapNotNull { pick ->
            byPackage[pick.packageName]?.let { Suggested(it, pick.why, pick.after?.let { after -> byPackage[after]?.label }) }
        }
    }

    /** A suggestion was taken. */
    fun taken(why: Why) = habits.recordTaken(why)

    /** The markets' moves as one sentence, or null when none is current. */
    fun marketLine(): String? = Markets.sentence(quotes, Markets.symbols(markets), Instant.now())

    fun checkCalendarOffer() {
        canReadCalendar = reader.canReadCalendar()
        showCalendarOffer = settings.shouldOfferCalendar(canReadCalendar)
    }

    fun dismissCalendarOffer() {
        settings.calendarOffered = true
        showCalendarOffer = false
    }

    /** The calendar permission was answered, either way. */
    fun calendarAnswered() {
        settings.calendarOffered = true
        showCalendarOffer = false
        canReadCalendar = reader.canReadCalendar()
    }

    /** Asks LocalType how its shared model stands. */
    fun checkModel() {
        scope.launch { modelState = withContext(Dispatchers.IO) { localType.state() } }
    }

    fun chooseSuggest(on: Boolean) {
        settings.suggest = on
        suggest = on
        if (!on) picks = emptyList()
    }

    fun chooseRememberHabits(on: Boolean) {
        settings.rememberHabits = on
        rememberHabits = on
    }

    fun choosePlace(text: String) {
        settings.place = text
        place = text
    }

    /** The place [text] names, a ZIP code from the phone's list or a latitude and longitude. */
    fun placeFor(text: String): Place? = reader.place(text)

    fun chooseMarkets(text: String) {
        settings.markets = text
        markets = text
    }

    fun chooseTone(value: Tone) {
        settings.tone = value
        tone = value
    }

    fun chooseCustom(text: String) {
        settings.custom = text
        custom = text
    }

    /** Forgets the app habits and what suggestions learned from them. */
    fun forgetHabits() {
        habits.forget()
        learning.forget()
        reader.forgetUsage()
        picks = emptyList()
        leaning = null
        replay = null
        forgets++
    }

    /** Forgets the kept closing lines and the last look. */
    fun forgetBriefRecord() {
        record.edit { clear() }
        keptLines = emptyList()
        lastVisit = null
    }

    /** Debug builds: how each way of suggesting would have done on the usage Android keeps. */
    fun runReplay() {
        scope.launch {
            replay = withContext(Dispatchers.IO) {
                val launches = reader.launches(apps)
                    ?: return@withContext listOf("Suggestions can't be replayed without usage access.")
                val common = habits.opens().orEmpty().entries.sortedByDescending { it.value }.map { it.key }
                NextApp.replay(launches, emptySet(), common).map { r ->
                    "%s: %d launches, first %.0f%%, top three %.0f%%, saves a step %.0f%%.".format(
                        r.name, r.launches, r.percent(r.top1), r.percent(r.top3), r.percent(r.savesAStep),
                    )
                }
            }
        }
    }

    private fun readVisit(): BriefExtras.Visit? = runCatching {
        val (at, battery) = record.getString(VISIT, null)!!.split('|')
        BriefExtras.Visit(LocalDateTime.parse(at), battery.toIntOrNull())
    }.getOrNull()

    private fun readLeaning(): String? = if (!learning.learned) null else learning.load().first.strongest.words

    companion object {
        private const val RECORD = "brief_record"
        private const val VISIT = "visit"
        private const val LINES = "lines"

        @Volatile private var instance: TodayState? = null

        fun of(context: Context): TodayState = instance ?: synchronized(this) {
            // The application context is kept because this instance lives for the process.
            instance ?: TodayState(context.applicationContext).also { instance = it }
        }
    }
}
