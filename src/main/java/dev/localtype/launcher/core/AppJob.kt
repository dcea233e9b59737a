package dev.localtype.launcher.core

import java.util.LinkedHashMap

/**
 * What an app can be asked *to do*, each job tied to the [AppKind] its handlers are filed under.
 */
enum class AppJob(val kind: AppKind) {
    // Talk
    DIAL(AppKind.TALK),
    SMS(AppKind.TALK),
    MESSAGING(AppKind.TALK),
    EMAIL(AppKind.TALK),
    EMAIL_APP(AppKind.TALK),
    CONTACTS(AppKind.TALK),

    // Pictures
    CAMERA(AppKind.PICTURES),
    GALLERY(AppKind.PICTURES),

    // Web
    BROWSER(AppKind.WEB),

    // Places
    MAPS(AppKind.PLACES),
    GEO(AppKind.PLACES),
    WEATHER(AppKind.PLACES),

    // Media
    MUSIC(AppKind.MEDIA),

    // Plan
    CALENDAR(AppKind.PLAN),
    NEW_EVENT(AppKind.PLAN),
    NOTE(AppKind.PLAN),

    // Health
    FITNESS(AppKind.HEALTH),

    // Tools
    ALARMS(AppKind.TOOLS),
    NEW_ALARM(AppKind.TOOLS),
    TIMER(AppKind.TOOLS),
    CALCULATOR(AppKind.TOOLS),
    FILES(AppKind.TOOLS),
    SETTINGS(AppKind.TOOLS),
    APP_STORE(AppKind.TOOLS),
    HOME(AppKind.TOOLS),
    VPN(AppKind.TOOLS),
    PASSWORDS(AppKind.TOOLS),
    KEYBOARD(AppKind.TOOLS),
    ;

    /**
     * The kind table keyed by package. An app answering several jobs takes the kind of the
     * first job, in declaration order, that lists it.
     *
     * [answering] is asked for every job. A browser always gets [AppKind.WEB], whatever other
     * jobs it answers.
     */
    companion object {
        fun kinds(answering: (AppJob) -> List<String>): Map<String, AppKind> {
            // The map keeps insertion order, so packages come out in the order they were first
            // answered. The browser overwrite keeps a package's place.
            val kinds = LinkedHashMap<String, AppKind>()
            val browsers = mutableListOf<String>()
            // entries runs in declaration order and putIfAbsent lets the earliest job win. An app
            // answering both DIAL and CAMERA is TALK, so reordering the constants changes kinds.
            for (job in entries) {
                val apps = answering(job)
                if (job == BROWSER) browsers += apps
                for (pkg in apps) kinds.putIfAbsent(pkg, job.kind)
            }
            // This runs after the loop because an earlier job, such as EMAIL, may already have
            // claimed the package.
            for (pkg in browsers) kinds[pkg] = AppKind.WEB
            return kinds
        }
    }
}
