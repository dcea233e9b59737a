package dev.localtype.launcher.core.mandala

/** A dot of the mandala's grid: on ring [ring] (0 innermost) at spoke [spoke], placed [at]. */
data class Dot(val ring: Int, val spoke: Int, val at: MandazaPoint)
