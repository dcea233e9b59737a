package dev.localtype.launcher.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** The home's stored shape: its layout and its settings. */
@Serializable
data class StoredHome(val layout: HomeLayout, val settings: JsonObject)
