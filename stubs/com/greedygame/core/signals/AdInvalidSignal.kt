// Stand-in for the GreedyGame SDK X internal "ad invalid" signal (no public real name; kept as
// InitHandler.kt names it). Kotlin, because InitHandler.kt builds it with a named argument.
package com.greedygame.core.signals

class AdInvalidSignal(val reason: String)
