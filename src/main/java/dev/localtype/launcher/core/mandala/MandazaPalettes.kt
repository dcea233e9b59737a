/*
 * Defines the fixed list of built-in palettes, each built from six-digit hex strings, and resolves
 * an id to one of them. Lookup tries an exact id match first, then two alias ids, and otherwise
 * falls back to the first palette, so any id yields a palette.
 */
package dev.localtype.launcher.core.mandala

object MandazaPalettes {
    /** The twelve built-in palettes. */
    val all: List<MandazaPalette> = listOf(
        palette("aurora", "Aurora", "3c096c", "5a189a", "9d4edd", "48bfe3", "80ffdb"),
        palette("sunset", "Sunset", "ff006e", "fb5607", "ffbe0b", "fee440", "fff3b0"),
        palette("ember", "Ember", "370617", "9d0208", "dc2f02", "f48c06", "ffba08"),
        palette("bioluminescent", "Bioluminescent", "03045e", "0077b6", "00b4d8", "48cae4", "caf0f8"),
        palette("vaporwave", "Vaporwave", "ff71ce", "b967ff", "01cdfe", "05ffa1", "fffb96"),
        palette("cyberpunk", "Cyberpunk", "ff006e", "fb5607", "ffbe0b", "8338ec", "3a86ff"),
        palette("risograph", "Risograph", "ff5e5b", "ffed66", "00cecb", "5c5cff"),
        palette("oxblood", "Oxblood", "1a0a0c", "3d0c11", "7a1722", "c1292e", "f1d4af"),
        palette("canopy", "Canopy", "012210", "064e29", "0ea047", "39ff14", "b2ff87"),
        palette("dichromat", "Dichromat", "0072b2", "56b4e9", "f0e442", "e69f00", "d55e00"),
        palette("amber", "Amber", "1f1000", "522e0a", "a55a17", "dba34a", "fdd99b"),
        palette("terrain", "Terrain", "1a0f05", "7c3810", "c47830", "6b7c45", "c8d4a0"),
    )

    /**
     * An exact match wins over the aliases, so "riso" reaches the risograph entry only because no
     * palette has that id itself.
     */
    fun byId(id: String): MandazaPalette =
        all.firstOrNull { it.id == id }
            // Aliases that map onto other palette ids.
            ?: if (id == "riso") {
                all.first { it.id == "risograph" }
            } else if (id == "arctic") {
                all.first { it.id == "canopy" }
            } else all.first()

    private fun palette(id: String, name: String, vararg hex: String) =
        MandazaPalette(
            id = id,
            name = name,
            colors = hex.map { (0xFF000000L) or it.toLong(16) },
        )
}
