/*
 * Tests PluginExtractor. A kit's files come from a loader keyed by "version/path" and are written
 * under plugins/ in a folder named kit- plus 12 hex characters, which change when the loaded
 * contents change. Existing files are kept, and a missing file makes extract return null. The
 * default loader and the JavaScript and shell quoting helpers are also checked.
 */
package com.altatix.evtavo.plugin

import com.altatix.client.evtavo.EvtaVoPluginInstall
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.io.path.writeText

class PluginExtractorTest {
    @Test
    fun `extracts a kit into a folder named by its hash`(@TempDir home: Path) {
        val files = mutableMapOf("1.0/kit.js" to "run()".toByteArray(), "1.0/lib/a.js" to "a".toByteArray())
        // The loader reads the mutable map, so later edits to files change what the extractor
        // sees.
        val extractor = PluginExtractor(home) { files[it] }
        val paths = listOf("kit.js", "lib/a.js")

        val dir = extractor.extract("kit", "1.0", paths)!!
        assertEquals(home.resolve("plugins"), dir.parent)
        assertTrue(dir.fileName.toString().matches(Regex("kit-[0-9a-f]{12}")))
        assertEquals("run()", dir.resolve("kit.js").readText())
        assertEquals("a", dir.resolve("lib/a.js").readText())

        // Files at their size are taken as extracted and are not rewritten.
        dir.resolve("kit.js").writeText("walk!")
        assertEquals(dir, extractor.extract("kit", "1.0", paths))
        assertEquals("walk!", dir.resolve("kit.js").readText())

        // New loader contents give a new folder name, even though editing the file on disk did
        // not.
        files["1.0/kit.js"] = "run(1)".toByteArray()
        assertNotEquals(dir, extractor.extract("kit", "1.0", paths))
        assertNull(extractor.extract("kit", "1.0", paths + "missing.js"))
    }

    @Test
    fun `default loader reads resources beside the package`() {
        assertArrayEquals("module.exports = {};\n".toByteArray(), PluginExtractor.defaultResourceLoader("1.0/kit.js"))
        assertNull(PluginExtractor.defaultResourceLoader("1.0/missing.js"))
    }

    @Test
    fun `describes an install and quotes its values`() {
        assertEquals(EvtaVoPluginInstall("ws", "/w", false, "--x"), PluginExtractor.install("ws", "/w", "--x"))
        // Quotes, backslashes, line breaks, U+2028/U+2029 and NUL are escaped inside single
        // quotes; NUL becomes \x00, so the following 1 cannot extend it into another escape.
        assertEquals(
            """'a\'b\\c\n\r\u2028\u2029\x001'""",
            PluginExtractor.jsString("a'b\\c\n\r\u2028\u2029\u0000" + "1"),
        )
        // Each embedded quote closes the quoted run, adds an escaped quote, and reopens it.
        assertEquals("""'it'"'"'s'""", PluginExtractor.shellArg("it's"))
    }
}
