package dev.localtype.launcher.ui

import dev.localtype.launcher.core.Dust

/** A read of the dust page: where it begins, the last-used and installed times per key,
 *  when it was read and the tick it was read at. */
class DustRecord(
    val page: Dust.Page,
    val begins: Long?,
    val lastUsed: Map<String, Long>,
    val installed: Map<String, Long>,
    val readAt: Long,
    val tick: Long,
)
