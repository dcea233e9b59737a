package dev.localtype.launcher.core

/**
 * What an app *is* — the bucket it is filed under.
 *
 * Assembled in layers, best evidence first ([of]): the kind of the [AppJob] the app answers,
 * what [KnownApps] knows by package, what the OS says by category, what the label says.
 */
enum class AppKind(val line: String) {
    TALK("Talk"),
    SOCIAL("Social"),
    NEWS("News"),
    WEB("Web"),
    PICTURES("Pictures"),
    MEDIA("Media"),
    PLACES("Places"),
    PLAN("Plan"),
    MONEY("Money"),
    SHOPPING("Shopping"),
    HEALTH("Health"),
    TOOLS("Tools"),
    PLAY("Play"),
    ;

    /**
     * The bucket this one nests inside, or null for a root.
     */
    val parent: AppKind?
        get() = when (this) {
            // Every chain ends at a root. PICTURES and PLAY sit two levels down, via MEDIA to WEB.
            SOCIAL -> TALK
            NEWS, SHOPPING, MEDIA -> WEB
            MONEY -> TOOLS
            HEALTH, PLACES -> PLAN
            PICTURES, PLAY -> MEDIA
            else -> null
        }

    /**
     * roots comes out as TALK, WEB, PLAN, TOOLS, in declaration order.
     */
    companion object {
        /** The top of the map — the kinds without a parent. */
        val roots: List<AppKind> = entries.filter { it.parent == null }

        // Values of `ApplicationInfo.CATEGORY_*`.
        private const val GAME = 0
        private const val AUDIO = 1
        private const val VIDEO = 2
        private const val IMAGE = 3
        private const val SOCIAL_CATEGORY = 4
        private const val NEWS_CATEGORY = 5
        private const val MAPS = 6
        private const val PRODUCTIVITY = 7
        private const val ACCESSIBILITY = 8

        /** Splits a label into words at every run of non-letter, non-digit characters. */
        private val wordBreak = Regex("[^\\p{L}\\p{N}]+")

        /**
         * Lowercase words in an app's label that name its kind.
         */
        private val words: Map<String, AppKind> = buildMap {
            // Entries must be single lowercase words. Lookups lowercase the token, and labels are
            // split before lookup, so "smart tv" could never match. A word given twice keeps the
            // later kind.
            putWords(this, TALK, "mail", "email", "messages", "messenger")
            putWords(this, SOCIAL, "social")
            putWords(this, AppKind.NEWS, "news", "headlines")
            putWords(this, WEB, "browser")
            putWords(this, PICTURES, "camera", "photo", "photos", "gallery")
            putWords(this, MEDIA, "music", "radio", "podcast", "podcasts", "audiobooks", "tv", "movies")
            putWords(
                this, PLACES,
                "weather", "maps", "transit", "travel", "flights", "airlines", "airways",
                "hotels", "taxi", "rail",
            )
            putWords(this, PLAN, "calendar", "notes", "tasks", "planner", "docs", "notebook", "reminders")
            putWords(
                this, MONEY,
                "bank", "banking", "pay", "wallet", "finance", "invest", "investing",
                "budget", "credit", "crypto",
            )
            putWords(this, SHOPPING, "shop", "shopping", "grocery", "groceries", "deals")
            putWords(
                this, HEALTH, "fit", "fitness", "health", "workout", "workouts",
                "yoga", "meditation", "pharmacy",
            )
            putWords(
                this, TOOLS, "vpn", "ssh", "terminal", "authenticator", "remote",
                "calculator", "clock", "files", "launcher",
            )
            putWords(this, TOOLS, "keyboard", "translate")
            putWords(this, PLAY, "game", "games", "chess", "solitaire", "sudoku", "puzzle", "puzzles", "crossword")
        }

        private fun putWords(into: MutableMap<String, AppKind>, kind: AppKind, vararg ws: String) {
            for (w in ws) into[w] = kind
        }

        /**
         * What a launchable app is, or null if the evidence does not name a bucket. In decreasing
         * order of trust:
         *   1. [job] — the kind of the job the app answers.
         *   2. The app's own package, looked up in [KnownApps].
         *   3. The OS category — except category 7 (Productivity), which is tried last.
         *   4. The label's own words.
         *   5. Category 7 (Productivity) = Plan.
         */
        fun of(
            packageName: String,
            label: String,
            category: Int = -1,
            game: Boolean = false,
            job: AppKind? = null,
        ): AppKind? = job
            ?: KnownApps.kindOf(packageName)
            ?: (if (category != PRODUCTIVITY) ofCategory(category, game) else null)
            ?: ofLabel(label)
            ?: if (category == PRODUCTIVITY) AppKind.PLAN else null

        /** The OS's own `ApplicationInfo.CATEGORY_*` verdict; -1 is "no category". */
        fun ofCategory(category: Int, game: Boolean = false): AppKind? = when (category) {
            // Without a category, only the game flag counts.
            -1 -> if (game) PLAY else null
            // Any set category overrides the game flag, so AUDIO with game true is MEDIA. Codes
            // outside 0–8 give null.
            GAME -> PLAY
            AUDIO, VIDEO -> MEDIA
            IMAGE -> PICTURES
            SOCIAL_CATEGORY -> SOCIAL
            NEWS_CATEGORY -> AppKind.NEWS
            MAPS -> PLACES
            // of() never reaches this arm because it tries Productivity only after the label. An
            // app in that category labelled "City Bank" is MONEY, not PLAN.
            PRODUCTIVITY -> PLAN
            ACCESSIBILITY -> TOOLS
            else -> null
        }

        /**
         * The kind named by the first word of the label found in [words], or null.
         */
        fun ofLabel(label: String): AppKind? {
            // Words are tried in label order, so "Photo Bank" is PICTURES. Leading or trailing
            // separators yield empty tokens, which match nothing.
            for (token in label.split(wordBreak)) {
                words[token.lowercase()]?.let { return it }
            }
            // An empty label also ends here.
            return null
        }

    }
}
