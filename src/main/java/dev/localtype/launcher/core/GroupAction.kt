package dev.localtype.launcher.core

// Actions that can be taken on a group, with their menu labels.
enum class GroupAction(val label: String) {
    /**
     * Labels are fixed here; renaming a constant leaves its menu text.
     */
    SHOW("Show its apps"),
    RENAME("Rename"),
    EARLIER("Move earlier"),
    LATER("Move later"),
    ADD("Add an app to it"),
    REMOVE("Remove"),
    DEFAULT("Back to default"),
    ALL("All groups…"),
}
