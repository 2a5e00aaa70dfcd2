/*
 * Command-line entry point that picks its job by argument count: one argument instruments a Swift
 * file, three symbolize an address inside a binary, and anything else prints usage and exits with
 * status 2.
 */
package app.evtavo.example

import app.evtavo.swiftui.ProcessRunner
import app.evtavo.swiftui.SwiftUiSourceInjector
import com.altatix.evtavo.ios.DwarfSymbolizer
import java.io.File
import kotlin.system.exitProcess

/**
 * Example: `FILE.swift` prints the instrumented source; `BINARY LOAD ADDRESS` prints the
 * symbolized frame, through `xcrun atos` (on Linux, `stubs/xcrun`).
 */
fun main(args: Array<String>) {
    when (args.size) {
        1 -> {
            val file = File(args[0])
            // A null result from inject means the file was not instrumented, so its path is
            // reported instead.
            println(SwiftUiSourceInjector.inject(file.readText(), file.path) ?: "${file.path} was left as it is")
        }
        3 -> {
            val frame = DwarfSymbolizer(ProcessRunner()).symbolize(args[0], args[1], args[2])
            println(frame ?: "No frame found for ${args[2]}")
        }
        else -> {
            System.err.println("usage: FILE.swift | BINARY LOAD_ADDRESS ADDRESS")
            exitProcess(2)
        }
    }
}
