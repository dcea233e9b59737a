/*
 * Pairs a rank map with the millisecond time it was recorded.
 */
package dev.localtype.launcher.core

import kotlinx.serialization.Serializable

/**
 * RankHistory ages snapshots by comparing at with the current time.
 */
@Serializable
data class RankSnapshot(
    val at: Long,
    val ranks: Map<String, Int>,
)
