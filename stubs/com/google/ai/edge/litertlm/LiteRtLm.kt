/*
 * Stand-in for litertlm-android 0.19.0 (LiteRT-LM's Kotlin API) in tests: its classes are built for
 * Java 21, which the tests' Java 17 can't load, and its native engine can't run here. These are the
 * classes and members that modelkit's GemmaEngine uses, with the same JVM signatures; stubs/ compiles
 * into target/test-classes, which comes before the real library on the test class path.
 *
 * Like a phone without a GPU or NPU, the engine loads only on the CPU backend, and only a model file
 * that is there and not empty. A conversation answers with StandInWriter from the prompt it is given,
 * under its sampling and token limit.
 */
package com.google.ai.edge.litertlm

import dev.localtype.stubs.StandInWriter
import java.io.File

sealed class Backend(val name: String) {
    class CPU(val threadCount: Int? = null, val numOfThreads: Int? = null) : Backend("CPU")
    class GPU : Backend("GPU")
    class NPU(val nativeLibraryDir: String? = null) : Backend("NPU")
}

class EngineConfig(
    val modelPath: String,
    val backend: Backend = Backend.CPU(),
    val visionBackend: Backend? = null,
    val audioBackend: Backend? = null,
    val maxNumTokens: Int? = null,
    val maxNumImages: Int? = null,
    val cacheDir: String? = null,
    val activationDataType: ActivationDataType? = null,
    val speculativeDecodingConfig: SpeculativeDecodingConfig? = null,
)

class SamplerConfig(val topK: Int, val topP: Double, val temperature: Double, val seed: Int = 0)

class ConversationConfig(
    val systemInstruction: Contents? = null,
    val initialMessages: List<Message> = emptyList(),
    val tools: List<ToolProvider> = emptyList(),
    val samplerConfig: SamplerConfig? = null,
    val automaticToolCalling: Boolean = true,
    val channels: List<Channel>? = null,
    val extraContext: Map<String, Any> = emptyMap(),
    val loraConfig: LoraConfig? = null,
    val prefillPrefaceOnInit: Boolean = false,
    val maxOutputToken: Int? = null,
    val thinkingConfig: ThinkingConfig? = null,
    val enableResponseFormat: Boolean = false,
    val enableSpeculativeDecoding: Boolean? = null,
    val chatTemplate: String? = null,
    val speculativeDecodingConfig: SpeculativeDecodingConfig? = null,
)

class Engine(val engineConfig: EngineConfig) : AutoCloseable {
    var isInitialized = false
        private set

    fun initialize() {
        check(engineConfig.backend is Backend.CPU) { "No ${engineConfig.backend.name} on this device." }
        val model = File(engineConfig.modelPath)
        check(model.isFile && model.length() > 0) { "No model at ${engineConfig.modelPath}." }
        isInitialized = true
    }

    fun createConversation(conversationConfig: ConversationConfig = ConversationConfig()): Conversation {
        check(isInitialized) { "Engine is not initialized." }
        return Conversation(conversationConfig)
    }

    override fun close() {
        isInitialized = false
    }
}

class Conversation(private val config: ConversationConfig) : AutoCloseable {
    var isAlive = true
        private set

    fun sendMessage(
        text: String,
        extraContext: Map<String, Any> = emptyMap(),
        repetitionPenaltyConfig: RepetitionPenaltyConfig? = null,
        noRepeatNgramConfig: NoRepeatNgramConfig? = null,
        suppressTokensConfig: SuppressTokensConfig? = null,
        maxOutputToken: Int? = null,
        thinkingConfig: ThinkingConfig? = null,
        responseFormat: ResponseFormat? = null,
    ): Message {
        check(isAlive) { "Conversation is closed." }
        val sampler = config.samplerConfig
        return Message(
            StandInWriter.line(text, sampler?.temperature ?: 0.0, sampler?.seed ?: 0, maxOutputToken ?: config.maxOutputToken),
        )
    }

    override fun close() {
        check(isAlive) { "Conversation is closed already." }
        isAlive = false
    }
}

class Message(private val text: String) {
    override fun toString() = text
}

class Contents
interface ToolProvider
class Channel
class LoraConfig
class ThinkingConfig
class SpeculativeDecodingConfig
class ActivationDataType
class RepetitionPenaltyConfig
class NoRepeatNgramConfig
class SuppressTokensConfig
class ResponseFormat
