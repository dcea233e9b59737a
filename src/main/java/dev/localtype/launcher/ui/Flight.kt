package dev.localtype.launcher.ui

import dev.localtype.launcher.core.Shatter

/**
 * The pieces of a shattered word together with [order], the sequence in
 * which they come apart.
 */
internal class Flight(
    val shards: List<Shatter.Shard>,
    val order: List<Int>,
)
