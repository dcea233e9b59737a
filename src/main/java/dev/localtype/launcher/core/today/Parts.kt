package dev.localtype.launcher.core.today

/** Per-part app scores. `normalized` scales each part's scores to sum to 1 (empty if the sum isn't
 *  positive); `awake` lists the parts that have any normalized scores. */
class Parts(val raw: Map<Part, Map<String, Double>>, val after: String?) {
    /**
     * Example: {a=3, b=1} becomes {a=0.75, b=0.25}; a zero or negative sum becomes empty.
     */
    val normalized: Map<Part, Map<String, Double>> = raw.mapValues { (_, m) ->
        val s = m.values.sum()
        if (s > 0) m.mapValues { it.value / s } else emptyMap()
    }
    val awake: List<Part> get() = Part.entries.filter { normalized[it].orEmpty().isNotEmpty() }
}
