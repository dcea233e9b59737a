package dev.localtype.modelkit

/** How the engine picks each next token. */
data class Sampling(val topK: Int, val topP: Double, val temperature: Double, val seed: Int)
