/*
 * Checks BoundedLineReader.readLine on in-memory text. Lines within maxLength come back as Text
 * with \n or \r\n removed, and end of input comes back as Eof. Longer lines come back as TooLong;
 * the cases show its flag set when skipping hits end of input or passes skipLimit.
 */
package app.evtavo.swiftui

import com.altatix.evtavo.transport.BoundedLine
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class BoundedLineReaderTest {
    /**
     * All count calls share one reader, so each call resumes where the last one stopped.
     */
    private fun read(input: String, maxLength: Int, allowSkip: Boolean, skipLimit: Int = 100, count: Int) =
        input.reader().buffered().let { reader ->
            List(count) { BoundedLineReader.readLine(reader, maxLength, allowSkip, skipLimit) }
        }

    @Test
    fun `reads lines up to the bound`() {
        // The final "f" has no newline but is still returned as Text, and the fourth read gives
        // Eof.
        assertEquals(
            listOf(BoundedLine.Text("abc"), BoundedLine.Text("de"), BoundedLine.Text("f"), BoundedLine.Eof),
            read("abc\nde\r\nf", maxLength = 3, allowSkip = false, count = 4),
        )
    }

    @Test
    fun `reports long lines and skips them when allowed`() {
        assertEquals(listOf(BoundedLine.TooLong(false)), read("abcdef\n", 3, allowSkip = false, count = 1))
        assertEquals(
            listOf(BoundedLine.TooLong(false), BoundedLine.Text("xyz")),
            read("abcdef\nxyz\n", 3, allowSkip = true, count = 2),
        )
        assertEquals(listOf(BoundedLine.TooLong(true)), read("abcdef", 3, allowSkip = true, count = 1))
        // The skipLimit of 2 is shorter than the rest of the long line, so TooLong(true) is
        // returned even though a newline follows.
        assertEquals(listOf(BoundedLine.TooLong(true)), read("abcdefgh\nx", 3, allowSkip = true, skipLimit = 2, count = 1))
    }
}
