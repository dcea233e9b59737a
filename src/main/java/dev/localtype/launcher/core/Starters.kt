package dev.localtype.launcher.core

import kotlin.random.Random

/**
 * Pure logic behind the starter tiles: picking apps by a package list and
 * a random fallback, and building a home from the chosen apps.
 */
object Starters {
	/** How many starter tiles are offered by default. */
	const val COUNT = 8

	/**
	 * The first [count] of [packages], in order, one matching [AppEntry] each.
	 * Packages the device doesn't have are simply skipped.
	 */
	fun pick(apps: List<AppEntry>, packages: List<String>, count: Int = COUNT): List<AppEntry> {
		// Grouping keeps every entry per package in the order of apps, so first() takes the
		// earliest one.
		val byPackage = apps
			.filter { !it.work } // work apps are never starters
			.groupBy { it.target.packageName }
		// Duplicates are dropped and missing packages skipped before take, so neither uses a slot:
		// packages [a, a, x, b] with x absent and count 2 give a and b.
		return packages
			.asSequence()
			.distinct()
			.mapNotNull { byPackage[it]?.first() }
			.take(count)
			.toList()
	}

	/**
	 * Up to [count] distinct apps, chosen at random. Only the first entry per
	 * package is kept, so no package appears twice.
	 */
	fun random(apps: List<AppEntry>, random: Random, count: Int = COUNT): List<AppEntry> =
		apps
			.filter { !it.work }
			.distinctBy { it.target.packageName }
			.shuffled(random)
			.take(count)

	/** A default home layout holding exactly these apps as pinned tiles. */
	fun layoutOf(apps: List<AppEntry>): HomeLayout =
		apps.fold(HomeLayout()) { layout, app -> layout.pin(Tile(app.target)) }

	/**
	 * "Start Over": the given home with every tile unpinned and these apps
	 * pinned in their place.
	 */
	fun startOver(layout: HomeLayout, apps: List<AppEntry>): HomeLayout {
		val emptied = layout.tiles.fold(layout) { current, tile -> current.unpin(tile.key) }
		return apps.fold(emptied) { current, app -> current.pin(Tile(app.target)) }
	}
}
