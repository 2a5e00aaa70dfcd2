package app.evtavo.swiftui

import com.altatix.evtavo.ios.SymbolizedFrame

/** Turns an address inside a binary loaded at [loadAddress] into a source frame. */
interface Symbolizer {
    /** Returns the frame at [address], or null when it cannot be told. */
    fun symbolize(binaryPath: String, loadAddress: String, address: String): SymbolizedFrame?
}
