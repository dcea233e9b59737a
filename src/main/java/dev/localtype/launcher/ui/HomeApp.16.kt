/*
 * Builds the action sheet for one home tile. It picks which actions to offer from the controller's
 * variant, whether the tile targets an app, whether it was opened from a pie slot, and whether the
 * home plane is being edited. Each action is a remembered lambda. Most actions clear c.sheet
 * first, then call the controller or open another sheet or screen.
 */
package dev.localtype.launcher.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.localtype.launcher.core.AppEntry
import dev.localtype.launcher.core.Tile
import dev.localtype.launcher.core.TileTarget
import dev.localtype.launcher.system.HomeSettings

// The tile action sheet of the home screen, which lists the actions offered for one tile.
@Composable
fun TileSheet(
  c: HomeController,
  tile: Tile,
  planeEditing: Boolean,
  pieSlot: Int? = null,
  pieTarget: TileTarget = tile.target,
) {
  // The sheet showing at composition is captured so that the pie move and clear actions can later
  // check whether it is still the same sheet.
  val sheet = c.sheet
  Heading(c.label(tile))
  c.kind(tile)?.let { Note(it) }
  Spacer(Modifier.height(8.dp))
  Hairline()

  SheetAction("Open", remember(c, pieSlot, tile, pieTarget) {
    {
      c.sheet = null
      // When pieSlot is set, only this branch runs, because the if inside let yields Unit rather
      // than null, so the elvis fallback is skipped. For example, if slot 2 now holds a different
      // key, nothing opens, although the sheet still closes.
      pieSlot?.let { index ->
        if (c.pieTargets().getOrNull(index)?.key == pieTarget.key) {
          c.pieTile(pieTarget)?.let { c.open(it) }
        }
      } ?: c.open(tile)
    }
  })
  // Rename and Group are always offered for ordinary tiles. For a pie slot they appear only when
  // it targets an app or the tile key is already in the layout.
  if (
    pieSlot == null ||
      tile.target is TileTarget.App ||
      c.layout.contains(tile.key)
  ) {
    SheetAction("Rename", remember(c, tile) { { tileSheetRename(c, tile) } })
    SheetAction("Group: ${c.lineOf(tile)}",
      remember(c, tile) { { tileSheetGroup(c, tile) } })
  }

  if (c.variant == HomeSettings.Variant.DRAW) {
    SheetAction("Teach a drawing", remember(c, tile) {
      {
        c.sheet = null
        c.screen = Screen.TeachDrawing(tile.key)
      }
    })
  }
  if (c.variant == HomeSettings.Variant.PATHS && pieSlot == null) {
    SheetAction(AppAction.PIE.label,
      remember(c, tile) { { tileSheetPutOnPie(c, tile) } })
  }
  if (pieSlot != null) {
    SheetAction("Choose what this slice opens",
      remember(c, pieSlot) {
        {
          c.sheet = null
          c.screen = Screen.PieSlice(pieSlot)
        }
      })
    // Bounds keep slices inside the pie. With pieCount 4, slot 0 offers only "later" and slot 3
    // offers only "earlier".
    if (pieSlot > 0) {
      SheetAction("Move slice earlier",
        remember(c, pieSlot, pieTarget, sheet) {
          // The sheet closes once the move is done, unless another sheet opened meanwhile.
          { tileSheetMoveUp(c, pieSlot, pieTarget, sheet) }
        })
    }
    if (pieSlot < c.pieCount - 1) {
      SheetAction("Move slice later",
        remember(c, pieSlot, pieTarget, sheet) {
          { tileSheetMoveDown(c, pieSlot, pieTarget, sheet) }
        })
    }
  } else if (planeEditing) {
    SheetAction("Move to another place", remember(c, tile) {
      {
        c.sheet = null
        c.moving = tile.key
      }
    })
  } else if (!c.everyApp) {
    SheetAction("Move earlier", remember(c, tile) { { c.move(tile, -1) } })
    SheetAction("Move later", remember(c, tile) { { c.move(tile, +1) } })
  }

  val app = tile.target as? TileTarget.App
  app?.let { target ->
    val entry = c.app(target)
    // The entry lookup can return null. Shortcuts and notifications need an entry, but App info
    // works from the target alone.
    if (entry != null && c.canUseShortcuts) {
      SheetAction(AppAction.SHORTCUTS.label,
        remember(c, entry) { { tileSheetForApp(c, entry) } })
    }
    if (entry != null) {
      SheetAction(AppAction.NOTIFICATIONS.label,
        remember(c, entry) {
          {
            c.sheet = null
            c.openNotificationSettings(entry)
          }
        })
    }
    SheetAction(AppAction.APP_INFO.label,
      remember(c, target) {
        {
          c.sheet = null
          c.showDetails(target)
        }
      })
    // Uninstall is never offered for system apps or for an unresolved entry.
    if (entry != null && !entry.system) {
      SheetAction(AppAction.UNINSTALL.label,
        remember(c, entry) {
          {
            c.sheet = null
            c.uninstall(entry)
          }
        })
    }
  }

  if (tile.target is TileTarget.App) {
    SheetAction("Hide", remember(c, tile) {
      {
        c.sheet = null
        c.hide(tile)
      }
    })
  }

  if (pieSlot != null) {
    SheetAction("Take it off the pie",
      remember(c, pieSlot, pieTarget, sheet) {
        { tileSheetClearPie(c, pieSlot, pieTarget, sheet) }
      })
  } else if (!(c.everyApp && tile.target is TileTarget.App)) {
    SheetAction("Remove from home", remember(c, tile) {
      {
        c.sheet = null
        c.unpin(tile)
      }
    })
  }
}

private fun tileSheetRename(controller: HomeController, tile: Tile) {
    controller.sheet = Sheet.Rename(tile)
}

private fun tileSheetGroup(controller: HomeController, tile: Tile) {
    controller.sheet = Sheet.Group(tile)
}

private fun tileSheetPutOnPie(controller: HomeController, tile: Tile) {
    controller.sheet = Sheet.PutOnPie(tile.target)
}

private fun tileSheetMoveUp(controller: HomeController, pieIndex: Int, target: TileTarget, myInstance: Sheet?) {
    // Passes a direction of -1 and the target key. The callback compares the current sheet against
    // the captured instance so that it does not close a sheet opened meanwhile.
    controller.movePieSlice(pieIndex, -1, target.key) { if (controller.sheet == myInstance) controller.sheet = null }
}

private fun tileSheetMoveDown(controller: HomeController, pieIndex: Int, target: TileTarget, myInstance: Sheet?) {
    // Same as tileSheetMoveUp but with a direction of +1.
    controller.movePieSlice(pieIndex, 1, target.key) { if (controller.sheet == myInstance) controller.sheet = null }
}

private fun tileSheetForApp(controller: HomeController, app: AppEntry) {
    controller.sheet = Sheet.ForApp(app)
}

private fun tileSheetClearPie(controller: HomeController, pieIndex: Int, target: TileTarget, myInstance: Sheet?) {
    // Same instance check as the move helpers, applied after the controller clears the slot.
    controller.clearPieSlice(pieIndex, target.key) { if (controller.sheet == myInstance) controller.sheet = null }
}
