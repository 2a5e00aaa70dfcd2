/*
 * Tests DwarfSymbolizer and AtosOutputParser. A freshly compiled binary is symbolized end to end,
 * malformed inputs are refused without starting a process, and a nonzero exit is cached while a
 * start failure is retried. atos lines are parsed into frames or rejected.
 */
package com.altatix.evtavo.ios

import app.evtavo.swiftui.ProcessRunner
import com.altatix.process.ProcessSpec
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.IOException
import java.nio.file.Path
import kotlin.io.path.absolutePathString
import kotlin.io.path.writeText

class DwarfSymbolizerTest {
    /**
     * Counts each start call and returns or throws whatever starter does.
     */
    private class CountingRunner(private val starter: () -> Process) : ProcessRunner() {
        var calls = 0
        override fun start(spec: ProcessSpec): Process {
            calls++
            return starter()
        }
    }

    /**
     * Merges stderr into stdout so that a nonzero exit fails the test with the tool's full output.
     */
    private fun runTool(vararg command: String): String =
        ProcessBuilder(*command).redirectErrorStream(true).start().let { process ->
            process.inputStream.bufferedReader().readText().also { check(process.waitFor() == 0) { it } }
        }

    @Test
    fun `symbolizes an address of a binary through xcrun atos`(@TempDir dir: Path) {
        val source = dir.resolve("prog.c")
        source.writeText("int target_function(int x) {\n    return x * 2;\n}\n\nint main(void) { return target_function(1); }\n")
        val binary = dir.resolve("prog").absolutePathString()
        runTool("cc", "-g", "-fPIE", "-pie", "-o", binary, source.absolutePathString())
        // nm prints the address, type and name; the text before the first space is the symbol's
        // hex offset.
        val offset = runTool("nm", binary).lines().first { it.endsWith(" target_function") }.substringBefore(' ')

        val frame = DwarfSymbolizer(ProcessRunner())
            .symbolize(binary, "0x100000000", "0x%x".format(0x100000000L + offset.toLong(16)))
        assertEquals(SymbolizedFrame("target_function", source.absolutePathString(), 1), frame)
    }

    @Test
    fun `rejects unsafe inputs before starting a process`() {
        val runner = CountingRunner { throw IOException("not expected") }
        val symbolizer = DwarfSymbolizer(runner)
        for (path in listOf(" ", "-o", "a\nb", "a\u0000b")) assertNull(symbolizer.symbolize(path, "0x1", "0x2"))
        // Hex values are refused without the 0x prefix, without digits, with non-hex characters,
        // or at 17 digits.
        for (hex in listOf("1000", "0x", "0x" + "1".repeat(17), "0xZZ")) {
            assertNull(symbolizer.symbolize("/bin/app", hex, "0x2"))
            assertNull(symbolizer.symbolize("/bin/app", "0x1", hex))
        }
        assertEquals(0, runner.calls)
    }

    @Test
    fun `caches a failed exit but retries a runner failure`() {
        val exits = CountingRunner { ProcessBuilder("sh", "-c", "exit 1").start() }
        val failing = CountingRunner { throw IOException("cannot start") }
        for (runner in listOf(exits, failing)) {
            val symbolizer = DwarfSymbolizer(runner)
            // Exit 1 starts one process across both calls, so that result is remembered. An
            // IOException from start is not remembered, so the second call starts again.
            repeat(2) { assertNull(symbolizer.symbolize("/bin/app", "0x1000", "0x1010")) }
        }
        assertEquals(1, exits.calls)
        assertEquals(2, failing.calls)
    }

    @Test
    fun `parses atos lines`() {
        assertEquals(SymbolizedFrame("main", "/a/main.swift", 12), AtosOutputParser.parseFrame("main (in App) (/a/main.swift:12)"))
        assertEquals(SymbolizedFrame("main", "main.swift", 3), AtosOutputParser.parseFrame("  main (main.swift:3)  "))
        assertEquals(
            SymbolizedFrame("closure #1 in f(x:)", "/a/b.swift", 3),
            AtosOutputParser.parseFrame("closure #1 in f(x:) (in App) (/a/b.swift:3)"),
        )
        for (line in listOf(
            "main (in App) (main.swift:12) extra",
            "main (in App (main.swift:12)",
            "main) (main.swift:12)",
            "main (main.swift:0)",
            "main (main.swift)",
            "0x100001129",
        )) assertNull(AtosOutputParser.parseFrame(line), line)
    }
}
