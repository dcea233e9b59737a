/*
 * Stand-in: the words a model writes, for the stand-ins of LiteRT-LM's engine and of LocalType's
 * model service. It answers from the prompt it is given: the scene of an "It is ..." sentence (or
 * the prompt's last line), with a mood that the sampling seed picks once the temperature is above 0,
 * cut to the token limit (one word a token).
 */
package dev.localtype.stubs

object StandInWriter {
    private val MOODS = listOf("quiet", "gentle", "easy", "steady", "soft")

    fun line(prompt: String, temperature: Double, seed: Int, maxTokens: Int?): String {
        val scene = Regex("It is ([^.\\n]+)\\.").find(prompt)?.groupValues?.get(1)
            ?: prompt.trim().lines().last()
        val mood = if (temperature > 0) MOODS[Math.floorMod(seed, MOODS.size)] else MOODS[0]
        val words = "A $mood $scene.".split(" ")
        return words.take(maxTokens ?: words.size).joinToString(" ")
    }
}
