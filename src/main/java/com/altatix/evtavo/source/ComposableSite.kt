package com.altatix.evtavo.source

/** A composable function's name and line range. */
internal data class ComposableSite(
    val name: String,
    val startLine: Int,
    val endLine: Int,
)
