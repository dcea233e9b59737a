/*
 * Pairs a cubic with its estimated length for reveal calculations.
 */
package dev.localtype.launcher.core.mandala

data class PreparedCurve(val cubic: MandazaCubic, val length: Double)
