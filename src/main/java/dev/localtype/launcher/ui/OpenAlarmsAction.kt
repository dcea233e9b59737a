/*
 * A no-argument callback that calls the controller's openAlarms each time it runs.
 */
package dev.localtype.launcher.ui

private class OpenAlarmsAction(
    private val controller: HomeController,
) : () -> Unit {
    override fun invoke() = controller.openAlarms()
}
