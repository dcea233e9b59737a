package dev.localtype.launcher.ui

/** The shared-set kind an editor page targets. */
enum class SetKind(val title: String, val one: String, val field: String) {
    /**
     * [title] is plural and [one] singular, as in "Tags" and "tag".
     */
    TAGS("Tags", "tag", "New tag"),
    LINKS("Links", "link", ""),
    PEOPLE("People", "person", "New person"),
}
