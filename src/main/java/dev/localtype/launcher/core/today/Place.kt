/*
 * Pairs a latitude and longitude with an optional zip code.
 */
package dev.localtype.launcher.core.today

data class Place(val lat: Double, val lon: Double, val zip: String? = null)
