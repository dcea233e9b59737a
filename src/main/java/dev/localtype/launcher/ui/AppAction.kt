package dev.localtype.launcher.ui

// One action the sheet or tray can run. Order in AppActions decides
// where each one sits.
enum class AppAction(val label: String) {
    /**
     * Each label is the text shown for that action.
     */
    OPEN("Open"),
    ADD("Add to home"),
    REMOVE("Remove from home"),
    TEACH("Teach a drawing"),
    PIE("Put on the pie"),
    PLACE("Place on the field"),
    GROUP("Group"),
    HIDE("Hide"),
    SHOW("Show"),
    SHORTCUTS("Shortcuts"),
    NOTIFICATIONS("Notifications"),
    APP_INFO("App info"),
    UNINSTALL("Uninstall"),
}
