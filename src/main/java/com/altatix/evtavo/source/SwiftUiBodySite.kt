package com.altatix.evtavo.source

/** The `body` computed property of a SwiftUI View. */
data class SwiftUiBodySite(
    val viewName: String,
    /** Line of the `body` declaration. */
    val bodyLine: Int,
    /** Byte offset at which insertions are made. */
    val insertByteOffset: Int,
)
