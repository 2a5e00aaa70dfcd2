package com.altatix.evtavo.ios

/**
 * A symbolized frame together with a confidence marker.
 *
 * @property frame the symbolized frame
 * @property confidence marker describing how reliable the frame is
 */
internal data class SwiftResolveResult(
    val frame: SymbolizedFrame,
    val confidence: String,
)
