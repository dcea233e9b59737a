package dev.localtype.launcher.ui

import dev.localtype.launcher.core.mandala.GeneratedMandaza

/** Holds generated art, if any was made. */
internal class Made(val art: GeneratedMandaza?)
