package dev.localtype.launcher.core.today

/**
 * The writing voice for a generated note. [words] describes the tone to the model; it is null for
 * [PLAIN], which asks for no generated text.
 */
enum class Tone(val words: String?) {
    /**
     * A null here makes closingLine and rewrite return null.
     */
    PLAIN(null),
    WARM("warm and encouraging"),
    CALM("calm and quiet"),
    PLAYFUL("lightly playful, with a little wit"),
}
