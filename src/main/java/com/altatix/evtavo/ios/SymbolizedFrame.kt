package com.altatix.evtavo.ios

/** Symbolized stack frame. */
data class SymbolizedFrame(val symbol: String, val file: String, val line: Int)
