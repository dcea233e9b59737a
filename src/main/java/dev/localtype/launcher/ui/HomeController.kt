package dev.localtype.launcher.ui

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import dev.localtype.launcher.core.AppEntry
import dev.localtype.launcher.core.AppIndex
import dev.localtype.launcher.core.AppKind
import dev.localtype.launcher.core.AppSearch
import dev.localtype.launcher.core.AppSet
import dev.localtype.launcher.core.AppSets
import dev.localtype.launcher.core.Axial
import dev.localtype.launcher.core.ClockSetup
import dev.localtype.launcher.core.EveryApp
import dev.localtype.launcher.core.Group
import dev.localtype.launcher.core.Groups
import dev.localtype.launcher.core.HiddenApps
import dev.localtype.launcher.core.HomeLayout
import dev.localtype.launcher.core.HomeShortcuts
import dev.localtype.launcher.core.Links
import dev.localtype.launcher.core.Margin
import dev.localtype.launcher.core.RepeatGate
import dev.localtype.launcher.core.SearchSeed
import dev.localtype.launcher.core.SearchShortcut
import dev.localtype.launcher.core.ShortcutEntry
import dev.localtype.launcher.core.ShortcutSearch
import dev.localtype.launcher.core.Starters
import dev.localtype.launcher.core.Tile
import dev.localtype.launcher.core.TileTarget
import dev.localtype.launcher.core.Touch
import dev.localtype.launcher.core.UseOrder
import dev.localtype.launcher.system.Apps
import dev.localtype.launcher.system.HomePersistence
import dev.localtype.launcher.system.HomeSettings
import dev.localtype.launcher.system.LayoutStore
import kotlin.concurrent.thread
import kotlin.random.Random
import kotlin.reflect.KMutableProperty0

/**
 * The home's state for the UI: the stored layout and settings as Compose state, the installed
 * apps, and the verbs the screens call. Layout changes go through [persistence], one undoable
 * step each; settings are written through [settings] and read back from every published
 * snapshot.
 */
class HomeController(
    private val apps: Apps,
    store: LayoutStore,
    val settings: HomeSettings,
    /** Records an open of the app with this package name. */
    private val recordApp: (String) -> Unit,
    /** Shows the Brief, suggesting from these apps. */
    private val openBriefing: (List<AppEntry>) -> Unit,
) {
    val persistence: HomePersistence = store.persistence
    private val main = Handler(Looper.getMainLooper())
    private var disposed = false

    // ---- where the user is ----

    var screen: Screen by mutableStateOf(Screen.Home)
    internal var sheet: Sheet? by mutableStateOf(null)
    /** The key of the tile waiting for a place on the field, if any. */
    var moving: String? by mutableStateOf(null)
    /** The keys picked in All apps; null while not selecting. */
    var selection: Set<String>? by mutableStateOf(null)
    /** The Filter home's tags that are on. */
    var filterOn: List<String> by mutableStateOf(emptyList())
    /** The Trail home's steps, the last one shown. */
    var trailPath: List<TileTarget> by mutableStateOf(emptyList())
    /** The People home's person whose apps show. */
    var personOpen: String? by mutableStateOf(null)
    /** The field's camera, kept while the field is away. */
    var fieldZoom = 1f
    var fieldPanX = 0f
    var fieldPanY = 0f
    /** The type-to-search seed of the key event being dispatched. */
    var typingKey: String? = null

    /** Bumped on every resume. */
    var resumes by mutableIntStateOf(0)
        private set
    /** Bumped on every return to the home. */
    var homeResets by mutableIntStateOf(0)
        private set
    /** Bumped when the home starts over, so the field centres again. */
    var recenter by mutableIntStateOf(0)
        private set

    var homeRoleHeld by mutableStateOf(false)
    var canReadUsage by mutableStateOf(false)
        private set
    var canUseShortcuts by mutableStateOf(false)
        private set

    // The safety copy, mirrored from its status.
    var safetyFolder: String? by mutableStateOf(null)
    var safetyWrittenAt by mutableStateOf(0L)
    var safetyFailedAt by mutableStateOf(0L)

    /** What stands in for the chosen home, set once each composition commits. */
    var standIn: HomeText.StandIn? by mutableStateOf(null)
    /** Whether touch exploration is on. */
    var exploring by mutableStateOf(false)
    /** The system font scale. */
    var fontScale by mutableStateOf(1f)

    // ---- the stored home ----

    var layout by mutableStateOf(HomeLayout())
        private set
    var storageReady by mutableStateOf(false)
        private set
    var undoSteps by mutableIntStateOf(0)
        private set
    var setAside by mutableIntStateOf(0)
        private set
    /** Layout writes asked for and not yet stored. */
    var saving by mutableIntStateOf(0)
        private set
    private var snapshotRead by mutableStateOf(false)
    private var lastFailure = 0L
    private var lastNotice: String? = null
    private val stopObserving: () -> Unit

    // ---- the apps ----

    var appList: List<AppEntry> by mutableStateOf(emptyList())
        private set
    private var appsRead by mutableStateOf(false)
    val appReload = AppReload()
    private var searchable: List<SearchShortcut> by mutableStateOf(emptyList())
    private val index by derivedStateOf { AppIndex(appList) }

    /** True once both the apps and the stored home have been read. */
    val loaded: Boolean get() = appsRead && snapshotRead

    /** The order apps were used in, read again on every resume. */
    var useOrder: UseOrder by mutableStateOf(UseOrder.EMPTY)
        private set
    val newestUseOrder: UseOrder get() = useOrder

    val repeats = RepeatGate()
    val checker = CheckerChoices(settings)
    internal val roseUse = RoseUse()
    private val searchSeed = SearchSeed()
    private var mostUsedAsked = false

    // ---- the status line ----

    var status: String? by mutableStateOf(null)
        private set
    var statusUndo: (() -> Unit)? by mutableStateOf(null)
        private set
    private var statusHolds: List<() -> Unit> = emptyList()
    /** Takes the status line and its Undo away once its time is up. */
    private val statusGone = Runnable { say(null) }

    // ---- settings, as state ----

    private val kept = ArrayList<Kept<*>>()

    /** One setting as state: written through [settings], read back on every snapshot. */
    private inner class Kept<T>(private val setting: KMutableProperty0<T>) {
        var value by mutableStateOf(setting.get())
            private set

        init { kept += this }

        fun choose(choice: T) {
            setting.set(choice)
            value = choice
        }

        fun reload() { value = setting.get() }
    }

    private val variantKept = Kept(settings::variant)
    val variant: HomeSettings.Variant get() = variantKept.value
    fun chooseVariant(value: HomeSettings.Variant) = variantKept.choose(value.family)

    private val hexShowsKept = Kept(settings::hexShows)
    val hexShows get() = hexShowsKept.value
    fun chooseHexShows(value: HomeSettings.HexShows) = hexShowsKept.choose(value)

    private val roseStyleKept = Kept(settings::roseStyle)
    val roseStyle get() = roseStyleKept.value
    fun chooseRoseStyle(value: HomeSettings.RoseStyle) = roseStyleKept.choose(value)

    private val turningRingKept = Kept(settings::turningRing)
    val turningRing get() = turningRingKept.value
    fun chooseTurningRing(value: HomeSettings.TurningRing) = turningRingKept.choose(value)

    private val rotorRingKept = Kept(settings::rotorRing)
    val rotorRing get() = rotorRingKept.value
    fun chooseRotorRing(value: HomeSettings.TurningRing) = rotorRingKept.choose(value)

    private val radialShapeKept = Kept(settings::radialShape)
    val radialShape get() = radialShapeKept.value
    fun chooseRadialShape(value: HomeSettings.RadialShape) = radialShapeKept.choose(value)

    private val petalSizeKept = Kept(settings::petalSize)
    val petalSize get() = petalSizeKept.value
    fun choosePetalSize(value: HomeSettings.PetalSize) = petalSizeKept.choose(value)

    private val lookKept = Kept(settings::look)
    val look get() = lookKept.value
    fun chooseLook(value: HomeSettings.Look) = lookKept.choose(value)

    private val themeKept = Kept(settings::theme)
    val theme get() = themeKept.value
    fun chooseTheme(value: HomeSettings.Theme) = themeKept.choose(value)

    private val motionKept = Kept(settings::motion)
    val motion get() = motionKept.value
    fun chooseMotion(value: HomeSettings.Motion) = motionKept.choose(value)

    private val handKept = Kept(settings::hand)
    val hand get() = handKept.value
    fun chooseHand(value: HomeSettings.Hand) = handKept.choose(value)

    private val marginStyleKept = Kept(settings::marginStyle)
    val marginStyle get() = marginStyleKept.value
    fun chooseMarginStyle(value: Margin.Style) = marginStyleKept.choose(value)

    private val pieCountKept = Kept(settings::pieCount)
    val pieCount get() = pieCountKept.value
    fun choosePieCount(value: Int) = pieCountKept.choose(value)

    /** The slices chosen for the pie; null keeps the defaults. */
    private val pieChosenKept = Kept(settings::pieSlices)
    val pieChosen get() = pieChosenKept.value

    private val filterTagsKept = Kept(settings::filterTags)
    val filterTags get() = filterTagsKept.value

    private val trailLinksKept = Kept(settings::trailLinks)
    val trailLinks get() = trailLinksKept.value

    private val peopleKept = Kept(settings::people)
    val people get() = peopleKept.value

    private val hintsDoneKept = Kept(settings::hintsDone)
    val hintsDone get() = hintsDoneKept.value
    fun hintDone(key: String) = hintsDoneKept.choose(hintsDone + key)
    fun showHintsAgain() = hintsDoneKept.choose(emptySet())

    private val clockSetupKept = Kept(settings::clockSetup)
    val clockSetup get() = clockSetupKept.value
    fun chooseClockSetup(value: ClockSetup) = clockSetupKept.choose(value)
    fun chooseClockFace(face: ClockSetup.Face) = chooseClockSetup(clockSetup.copy(face = face))

    private val sizeKept = Kept(settings::size)
    val size get() = sizeKept.value
    fun chooseSize(value: HomeSettings.Size) = sizeKept.choose(value)

    private val faceKept = Kept(settings::face)
    val face get() = faceKept.value
    fun chooseFace(value: HomeSettings.Face) = faceKept.choose(value)

    private val alignKept = Kept(settings::align)
    val align get() = alignKept.value
    fun chooseAlign(value: HomeSettings.Align) = alignKept.choose(value)

    private val outlinesKept = Kept(settings::outlines)
    val outlines get() = outlinesKept.value
    fun chooseOutlines(value: HomeSettings.Outlines) = outlinesKept.choose(value)

    private val wallpaperKept = Kept(settings::wallpaper)
    val wallpaper get() = wallpaperKept.value
    fun chooseWallpaper(value: Boolean) = wallpaperKept.choose(value)

    private val keyboardWithSearchKept = Kept(settings::keyboardWithSearch)
    val keyboardWithSearch get() = keyboardWithSearchKept.value
    fun chooseKeyboardWithSearch(value: Boolean) = keyboardWithSearchKept.choose(value)

    private val openOnlyMatchKept = Kept(settings::openOnlyMatch)
    val openOnlyMatch get() = openOnlyMatchKept.value
    fun chooseOpenOnlyMatch(value: Boolean) = openOnlyMatchKept.choose(value)

    private val allAppsSwipeKept = Kept(settings::allAppsSwipe)
    val allAppsSwipe get() = allAppsSwipeKept.value
    fun chooseAllAppsSwipe(value: Boolean) = allAppsSwipeKept.choose(value)

    private val colorsKept = Kept(settings::colors)
    val colors get() = colorsKept.value
    fun chooseColors(value: HomeSettings.Colors) = colorsKept.choose(value)

    private val iconsKept = Kept(settings::icons)
    val icons get() = iconsKept.value
    fun chooseIcons(value: Boolean) = iconsKept.choose(value)

    private val lineOrderKept = Kept(settings::lineOrder)
    val lineOrder get() = lineOrderKept.value
    fun chooseLineOrder(value: HomeSettings.LineOrder) = lineOrderKept.choose(value)

    private val drawKeyChoiceKept = Kept(settings::drawKeyChoice)
    /** DRAW's shape key choice; null shows the key for the first opens. */
    val drawKeyChoice get() = drawKeyChoiceKept.value
    fun chooseDrawShapeKey(value: Boolean?) = drawKeyChoiceKept.choose(value)
    val drawShapeKey: Boolean get() = drawKeyChoice ?: !drawOpened
    private var drawOpened by mutableStateOf(settings.drawOpened)

    /** Counts one more open of DRAW towards hiding its shape key. */
    fun drawOpenedNow() = persistence.countDrawOpen()

    private val touchHoldKept = Kept(settings::touchHold)
    private val touchSettleKept = Kept(settings::touchSettle)
    private val touchRepeatsKept = Kept(settings::touchRepeats)
    private val touchShortestKept = Kept(settings::touchShortest)
    val touch: Touch.Timing
        get() = Touch.Timing(touchHoldKept.value, touchSettleKept.value, touchRepeatsKept.value, touchShortestKept.value)
    fun chooseTouchHold(value: Touch.Hold) = touchHoldKept.choose(value)
    fun chooseTouchSettle(value: Touch.Settle) = touchSettleKept.choose(value)
    fun chooseTouchRepeats(value: Touch.Repeats) = touchRepeatsKept.choose(value)
    fun chooseTouchShortest(value: Touch.Shortest) = touchShortestKept.choose(value)

    /** Every direction's swipe action. */
    var swipes: Map<HomeSettings.Direction, HomeSettings.SwipeAction> by mutableStateOf(readSwipes())
        private set
    /** The app each direction opens, where one is chosen. */
    var swipeApps: Map<HomeSettings.Direction, TileTarget.App> by mutableStateOf(readSwipeApps())
        private set

    /** The stored appearance, to put back what the home menu changed. */
    var homeAppearance: Map<String, Any?> by mutableStateOf(settings.homeAppearance())
        private set

    private fun readSwipes() = HomeSettings.Direction.entries.associateWith(settings::swipe)

    private fun readSwipeApps() = HomeSettings.Direction.entries
        .mapNotNull { direction -> settings.swipeApp(direction)?.let { direction to it } }.toMap()

    private fun readSettings() {
        kept.forEach { it.reload() }
        drawOpened = settings.drawOpened
        swipes = readSwipes()
        swipeApps = readSwipeApps()
        homeAppearance = settings.homeAppearance()
        checker.reload()
    }

    /** Choosing an app opens the picker; the action is stored once an app is picked. */
    fun chooseSwipe(direction: HomeSettings.Direction, action: HomeSettings.SwipeAction) {
        if (action == HomeSettings.SwipeAction.APP) {
            screen = Screen.PickApp(direction)
            return
        }
        settings.setSwipe(direction, action)
        swipes = swipes + (direction to action)
    }

    fun pickSwipeApp(direction: HomeSettings.Direction, app: AppEntry) {
        settings.setSwipeApp(direction, app.target)
        settings.setSwipe(direction, HomeSettings.SwipeAction.APP)
        swipeApps = swipeApps + (direction to app.target)
        swipes = swipes + (direction to HomeSettings.SwipeAction.APP)
        screen = Screen.SettingsPage(SettingsSection.TOUCH)
    }

    fun restoreHomeAppearance(before: Map<String, Any?>) = settings.restoreHomeAppearance(before)

    /** Switches to [variant], with an Undo that puts the earlier home back. */
    fun tryHome(variant: HomeSettings.Variant, name: String) {
        val before = settings.homeAppearance()
        chooseVariant(variant)
        say("$name is your home now.") { restoreHomeAppearance(before) }
    }

    fun sizePetalsAgain() = roseUse.ask()

    // ---- what shows ----

    /** The home actually drawn: the list while something stands in, a hex of every app as the field. */
    val shownVariant: HomeSettings.Variant
        get() = if (standIn != null) HomeSettings.Variant.LIST else HomeText.judged(variant, hexShows)

    /** Whether the shown home lists every app rather than the pinned tiles. */
    val everyApp: Boolean get() = shownVariant.everyApp

    /** Whether the chosen home's colors and icons apply: not while the list stands in. */
    val looksApply: Boolean get() = standIn == null

    /** Whether the list stands in for the chosen home. */
    val listForced: Boolean get() = standIn != null

    /** Whether [variant] lays out at [size] under the system font scale. */
    fun fits(variant: HomeSettings.Variant, size: HomeSettings.Size = this.size): Boolean =
        HomeText.fits(HomeText.judged(variant, hexShows), size.scale * fontScale)

    /** The keys of the hidden apps, as installed. */
    val hiddenKeys: Set<String> by derivedStateOf { HiddenApps.keys(layout.hidden, appList) }
    val hiddenCount: Int by derivedStateOf { appList.count { it.target.key in hiddenKeys } }
    fun isHidden(key: String): Boolean = key in hiddenKeys

    /** The installed apps that aren't hidden. */
    val shownApps: List<AppEntry> by derivedStateOf { appList.filterNot { it.target.key in hiddenKeys } }

    /** The apps search may offer: none until storage is ready. */
    val searchApps: List<AppEntry> by derivedStateOf { AppSearch.availableApps(appList, storageReady) }

    /** The pinned tiles that still open something and aren't hidden. */
    val visibleTiles: List<Tile> by derivedStateOf {
        layout.tiles.filter {
            it.key !in hiddenKeys && when (val target = it.target) {
                is TileTarget.App -> index.entryFor(target) != null
                is TileTarget.Shortcut -> index.hasPackage(target.profileSerial, target.packageName)
                is TileTarget.Link -> true
            }
        }
    }

    /** Every shown app in its group, pinned tiles first; the rest A to Z, or newest first. */
    val arranged: List<Pair<String, List<Tile>>> by derivedStateOf { arrange(false) }

    /** As [arranged], with the rest most used first when that order is chosen. */
    val lines: List<Pair<String, List<Tile>>> by derivedStateOf { arrange(true) }

    /** How many apps each group holds. */
    val groupCounts: Map<String, Int> by derivedStateOf { lines.associate { (name, tiles) -> name to tiles.size } }

    private fun arrange(byUse: Boolean): List<Pair<String, List<Tile>>> {
        val pinned = visibleTiles
        val shown = pinned.mapNotNullTo(HashSet()) {
            (it.target as? TileTarget.App)?.let(index::entryFor)?.target?.key
        }
        val rest = EveryApp.tiles(emptyList(), shown, appList, layout)
        val ordered = when (lineOrder) {
            HomeSettings.LineOrder.A_TO_Z -> rest
            HomeSettings.LineOrder.NEWEST -> rest.sortedByDescending { tile ->
                (tile.target as? TileTarget.App)?.let(index::entryFor)?.installed ?: 0L
            }
            HomeSettings.LineOrder.MOST_USED -> if (byUse) rest.sortedBy(useOrder::rank) else rest
        }
        return Groups.arrange(layout.groups, pinned + ordered, TileKindOf(this))
    }

    // ---- one tile ----

    fun app(target: TileTarget.App): AppEntry? = index.entryFor(target)

    fun tileOf(app: AppEntry): Tile = layout.entry(app.target.key) ?: Tile(app.target)

    /** The name shown for [tile]: its own, else the app's, else the target's. */
    fun label(tile: Tile): String = tile.name ?: when (val target = tile.target) {
        is TileTarget.App -> app(target)?.label ?: HiddenApps.label(target.key, layout, appList)
        is TileTarget.Shortcut -> target.label
        is TileTarget.Link -> target.label
    }

    /** What a tile is, in words, where its name doesn't say: a work app, a shortcut's app, a link's site. */
    fun kind(tile: Tile): String? = when (val target = tile.target) {
        is TileTarget.App -> if (app(target)?.work == true) "Work app" else null
        is TileTarget.Shortcut ->
            "Shortcut in ${index.labelOf(target.profileSerial, target.packageName) ?: target.packageName}"
        is TileTarget.Link -> Links.defaultLabel(target.url)
    }

    /** The kind a tile files under when no line names its group. */
    fun kindOf(tile: Tile): AppKind? = when (val target = tile.target) {
        is TileTarget.App -> index.entryFor(target)?.kind
        is TileTarget.Shortcut -> appList.firstOrNull { it.target.packageName == target.packageName }?.kind
        is TileTarget.Link -> AppKind.WEB
    }

    /** The group [tile] files under. */
    fun lineOf(tile: Tile): String = Groups.nameOf(layout.groups, tile, kindOf(tile))

    fun groupNamed(name: String): Group? = Groups.find(layout.groups, name)

    // ---- opening ----

    fun open(tile: Tile, bounds: Rect? = null): Boolean {
        val opened = apps.open(tile, bounds)
        if (opened) (tile.target as? TileTarget.App)?.let { recordApp(it.packageName) }
        else say("${label(tile)} couldn't be opened.")
        return opened
    }

    fun openApp(app: AppEntry): Boolean = open(tileOf(app))

    fun openNotificationSettings(app: AppEntry) {
        if (!apps.showNotificationSettings(app.target, app.work)) {
            say("${app.label}'s notification settings couldn't be opened.")
        }
    }

    fun showDetails(target: TileTarget.App) {
        if (!apps.showDetails(target)) say("App info couldn't be opened on this phone.")
    }

    fun uninstall(app: AppEntry) {
        if (!apps.uninstall(app.target)) say("${app.label} couldn't be uninstalled from here.")
    }

    fun openAlarms() {
        if (!apps.openAlarms()) say("No alarm app answered on this phone.")
    }

    /** Runs what a swipe in [direction] is set to do. */
    fun swipe(direction: HomeSettings.Direction) {
        when (swipes.getValue(direction)) {
            HomeSettings.SwipeAction.ALL_APPS -> screen = Screen.AllApps
            HomeSettings.SwipeAction.NOTIFICATIONS ->
                if (!apps.showNotifications()) say("The notifications couldn't be opened on this phone.")
            HomeSettings.SwipeAction.BRIEFING -> openBriefing(shownApps)
            HomeSettings.SwipeAction.APP ->
                swipeApps[direction]?.let { open(Tile(it)) } ?: run { screen = Screen.PickApp(direction) }
            HomeSettings.SwipeAction.NOTHING -> Unit
        }
    }

    fun opensBriefing(direction: HomeSettings.Direction): Boolean =
        swipes[direction] == HomeSettings.SwipeAction.BRIEFING

    // ---- changing the layout ----

    fun pin(target: TileTarget, cell: Axial? = null) {
        if (target.key !in layout && layout.tiles.size >= HomeLayout.MAX_TILES) {
            say("Your home is full. Remove a tile to make room.")
            return
        }
        val tile = Tile(target)
        change("${label(layout.entry(target.key) ?: tile)} is on your home.") {
            val pinned = it.pin(tile)
            if (cell == null) pinned else pinned.place(tile.key, cell)
        }
    }

    fun unpin(tile: Tile) = change("${label(tile)} is off your home.") { it.unpin(tile.key) }

    /** Names [tile]; an empty name brings back the original. */
    fun rename(tile: Tile, name: String) = change(null) { it.rename(tile, name) }

    fun move(tile: Tile, by: Int) = change(null) { it.move(tile.key, by) }

    /** Moves [key] onto [cell] of the field, swapping with what stands there. */
    fun place(key: String, cell: Axial) = change(null) { it.place(key, cell) }

    fun hide(tile: Tile) = hideApps(listOf(tile))

    fun hideApps(tiles: List<Tile>) {
        val named = if (tiles.size == 1) label(tiles.single()) else "${tiles.size} apps"
        change("$named hidden. All apps opens a hidden app when you type its full name.") { layout ->
            tiles.fold(layout) { changed, tile -> changed.hide(tile.key) }
        }
    }

    /** Shows [key] again, dropping every hidden key that hides it. */
    fun show(key: String) {
        val sources = HiddenApps.sources(key, layout.hidden, appList)
        change("${HiddenApps.label(key, layout, appList)} shows again.") { layout ->
            sources.fold(layout) { changed, hidden -> changed.show(hidden) }
        }
    }

    fun showAllHidden() = change("Every hidden app shows again.") { it.copy(hidden = emptyList()) }

    /** Files [tiles] under [group]; null files them by kind again. */
    fun moveApps(tiles: List<Tile>, group: String?) =
        change(null) { layout -> tiles.fold(layout) { changed, tile -> changed.setLine(tile, group) } }

    fun setGroup(tile: Tile, name: String) = change("${label(tile)} is in $name.") { it.setLine(tile, name) }

    fun moveGroup(name: String, by: Int) = change(null) { Groups.move(it, name, by) }

    fun groupBackToDefault(name: String) = change("$name is back as it came.") { Groups.backToDefault(it, name) }

    /** Opens the edit sheet of the group [name]; false when no such group is kept. */
    fun editGroup(name: String): Boolean {
        if (groupNamed(name) == null) return false
        sheet = Sheet.ForGroup(name)
        return true
    }

    fun addLink(url: String, label: String, cell: Axial? = null) =
        pin(TileTarget.Link(url, label.trim().ifEmpty { Links.defaultLabel(url) }), cell)

    /** Starts the home over with the [starter] apps; groups and hidden apps stay. */
    internal fun startWith(starter: Starter) {
        val shown = shownApps
        thread(name = "home-starters", isDaemon = true) {
            val picked = when (starter) {
                Starter.COMMON -> Starters.pick(shown, apps.commonPackages())
                Starter.MOST_USED -> Starters.pick(shown, apps.mostUsedPackages().orEmpty())
                Starter.RANDOM -> Starters.random(shown, Random.Default)
            }
            main.post {
                if (disposed) return@post
                if (picked.isEmpty()) {
                    say("No ${starter.words} apps were found on this phone.")
                    return@post
                }
                recenter++
                change("Your home starts with ${picked.size} ${starter.words} apps.") { Starters.startOver(it, picked) }
            }
        }
    }

    /** Most used needs usage access: without it, the access page opens and the start waits for it. */
    fun startWithMostUsed(openUsageAccess: () -> Boolean) {
        if (apps.canReadUsage()) startWith(Starter.MOST_USED)
        else mostUsedAsked = openUsageAccess()
    }

    /**
     * Commits [transform] as one undoable step. Once stored, [said] is shown with an Undo that
     * works while the home is still as this change left it.
     */
    private fun change(said: String?, transform: (HomeLayout) -> HomeLayout) {
        if (!storageReady) {
            say("Home storage needs another try. Your home is kept.")
            return
        }
        var before: HomeLayout? = null
        saving++
        persistence.mutate({ before = it; transform(it) }, keepUndo = true) { result ->
            saving--
            val after = result.getOrNull()?.layout
            if (said != null && after != null && before != null && before != after) {
                say(said) { undoTo(after) }
            }
        }
    }

    private fun undoTo(expected: HomeLayout) {
        persistence.undo(expected) { result ->
            result.fold(
                onSuccess = { say("Undone.") },
                onFailure = { say(it.message ?: "That change couldn't be undone.") },
            )
        }
    }

    /** Goes back one stored change. */
    fun undo() {
        persistence.undo { result ->
            result.fold(
                onSuccess = { say("One change undone.") },
                onFailure = { say(it.message ?: "That change couldn't be undone.") },
            )
        }
    }

    /** Brings back the newest layout that was set aside. */
    fun trySetAside() {
        persistence.restoreSetAside { result ->
            result.fold(
                onSuccess = { say("The set-aside layout is back. Undo brings yours back.") },
                onFailure = { say(it.message ?: "That layout still can't be read.") },
            )
        }
    }

    // ---- own sets: tags, links, people ----

    fun sets(kind: SetKind): List<AppSet> = when (kind) {
        SetKind.TAGS -> filterTags
        SetKind.LINKS -> trailLinks
        SetKind.PEOPLE -> people
    }

    private fun keepSets(kind: SetKind, sets: List<AppSet>) = when (kind) {
        SetKind.TAGS -> filterTagsKept.choose(sets)
        SetKind.LINKS -> trailLinksKept.choose(sets)
        SetKind.PEOPLE -> peopleKept.choose(sets)
    }

    /** Adds a set named [raw]; false when the name is blank, taken, or there is no room. */
    fun addSet(kind: SetKind, raw: String): Boolean {
        val added = AppSets.add(sets(kind), raw) ?: return false
        keepSets(kind, added)
        return true
    }

    fun removeSet(kind: SetKind, name: String) {
        val before = sets(kind)
        keepSets(kind, AppSets.remove(before, name))
        say("$name is removed.") {
            keepSets(kind, before)
            say("$name is back.")
        }
    }

    /** Adds [target] to the set [name], or takes it out; a link set left empty goes. */
    fun toggleInSet(kind: SetKind, name: String, target: TileTarget) =
        keepSets(kind, AppSets.toggle(sets(kind), name, target, prune = kind == SetKind.LINKS))

    // ---- the status line ----

    /** Shows [message], with [undo] beside it when given, for a few seconds unless a newer one replaces it. */
    fun say(message: String?, undo: (() -> Unit)? = null) {
        statusHolds.forEach { it() }
        statusHolds = emptyList()
        status = message
        statusUndo = undo
        main.removeCallbacks(statusGone)
        if (message != null) main.postDelayed(statusGone, apps.actionTimeout(4_000))
    }

    /** Keeps the shortcuts among [tiles] pinned while the status line offers their Undo. */
    internal fun keepStatusShortcuts(tiles: List<Tile>) {
        statusHolds = statusHolds + tiles.filter { it.target is TileTarget.Shortcut }.map(persistence::holdShortcut)
    }

    fun undoStatus() {
        val undo = statusUndo ?: return
        // The undone change's line goes with its Undo; the shortcuts stay held until the next line.
        main.removeCallbacks(statusGone)
        status = null
        statusUndo = null
        undo()
    }

    // ---- shortcuts ----

    fun shortcutsFor(app: AppEntry): List<TileTarget.Shortcut> = apps.shortcuts(app.target)

    /** The shortcuts search may offer; those not in an app's manifest only when this home holds them. */
    fun shortcutPool(drawn: List<Tile>): List<ShortcutEntry> =
        ShortcutSearch.pool(
            searchable, appList, hiddenKeys,
            (HomeShortcuts.tiles(layout) + drawn).mapTo(HashSet()) { it.key },
        )

    fun shortcutPackages(): Set<String> = apps.packagesWithShortcuts()

    fun reloadShortcuts() {
        thread(name = "home-shortcuts", isDaemon = true) {
            val found = runCatching { apps.searchableShortcuts() }.getOrDefault(emptyList())
            main.post { if (!disposed) searchable = found }
        }
    }

    // ---- search ----

    fun takeSearchSeed(): SearchSeed.Start = searchSeed.take()

    /** A key typed on the home opens All apps with it; false leaves the key to others. */
    fun typeToSearch(seed: String): Boolean {
        if (screen != Screen.Home || sheet != null || moving != null) return false
        searchSeed.typed(seed)
        screen = Screen.AllApps
        return true
    }

    /** Leaves All apps; an [errand] query is kept for the return. */
    fun stop(errand: String?) {
        selection = null
        errand?.let(searchSeed::hold)
    }

    fun openHiddenFromAllApps(query: String) {
        stop(errand = query)
        screen = Screen.HiddenApps(fromAllApps = true)
    }

    fun backToAllApps() {
        searchSeed.resume()
        screen = Screen.AllApps
    }

    // ---- the activity's calls ----

    fun reloadApps() {
        if (!appReload.start()) return
        thread(name = "home-apps", isDaemon = true) {
            val read = runCatching { apps.load() }.getOrNull()
            main.post {
                if (disposed) return@post
                if (read != null) {
                    appList = read
                    appsRead = true
                    maintain()
                }
                if (!appReload.finish()) reloadApps()
            }
        }
    }

    /** Reads the stored home again, as on every resume. */
    fun reloadLayout() {
        resumes++
        persistence.refresh()
    }

    fun refreshAccess() {
        canReadUsage = apps.canReadUsage()
        val shortcuts = apps.canUseShortcuts()
        if (shortcuts && !canUseShortcuts) reloadShortcuts()
        canUseShortcuts = shortcuts
        if (mostUsedAsked && canReadUsage) {
            mostUsedAsked = false
            startWith(Starter.MOST_USED)
        }
    }

    /** Back to the home, as a new home intent asks. */
    fun goHome() {
        sheet = null
        moving = null
        selection = null
        trailPath = emptyList()
        personOpen = null
        screen = Screen.Home
        homeResets++
    }

    /** The launch counts read once at start; they order the home until the first read on resume. */
    fun startCounts(counts: Map<String, Double>) {
        if (useOrder.isEmpty) useOrder = UseOrder.byOpens(counts)
    }

    fun orderRead(order: UseOrder) {
        useOrder = order
    }

    /** Takes each published snapshot: the layout, the storage state and the settings. */
    internal fun receive(s: HomePersistence.Snapshot) {
        if (disposed) return
        val becameReady = s.ready && !snapshotRead
        layout = s.layout
        undoSteps = s.undoCount
        setAside = s.setAside
        storageReady = s.ready && !s.recoveryPending
        snapshotRead = s.ready
        readSettings()
        s.failure?.takeIf { it.operation != lastFailure }?.let {
            lastFailure = it.operation
            say(it.message)
        }
        if (s.notice != lastNotice) {
            lastNotice = s.notice
            s.notice?.let { say(it) }
        }
        if (becameReady) maintain()
    }

    /** Files the installed apps into groups once, where the stored groups owe it. */
    private fun maintain() {
        if (!loaded || !storageReady) return
        val apps = appList
        if (Groups.maintenance(layout, apps) == null) return
        persistence.mutate({ Groups.maintenance(it, apps) ?: it })
    }

    fun dispose() {
        disposed = true
        stopObserving()
        main.removeCallbacks(statusGone)
        statusHolds.forEach { it() }
        statusHolds = emptyList()
    }

    init {
        stopObserving = persistence.observe(SnapshotReceiver(this))
        reloadShortcuts()
    }

    // (apps)

    /** Renames the group [from] to [to]; the answer tells whether the name was blank or taken. */
    fun renameGroup(from: String, to: String): Groups.Named {
        val named = Groups.rename(layout, from, to)
        if (named is Groups.Named.Done && named.made) {
            change("$from is now ${named.name}.") { (Groups.rename(it, from, to) as? Groups.Named.Done)?.layout ?: it }
        }
        return named
    }

    /** Removes the group [name]; its apps file by kind again. */
    fun removeGroup(name: String) = change("$name is removed.") { Groups.remove(it, name) }
}
