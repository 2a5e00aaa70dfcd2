package app.evtavo.swiftui

import com.altatix.evtavo.transport.BoundedLine
import java.io.BufferedReader

/**
 * Reads one line of at most maxLength characters.
 * A longer line yields TooLong; when allowSkip is set, up to skipLimit further
 * characters are discarded while looking for the end of the line.
 */
object BoundedLineReader {
    fun readLine(
        reader: BufferedReader,
        maxLength: Int,
        allowSkip: Boolean,
        skipLimit: Int = 4 * 1024 * 1024
    ): BoundedLine {
        val buffer = StringBuilder()
        while (true) {
            // read() returns UTF-16 chars, so maxLength and skipLimit count chars, not bytes.
            val char = reader.read()
            if (char == -1) {
                // Eof only when nothing was read. A last line without a newline still returns
                // Text.
                if (buffer.isEmpty()) return BoundedLine.Eof
                return BoundedLine.Text(buffer.toString())
            }
            if (char == '\n'.code) {
                // Handle trailing CR if It's \r\n
                if (buffer.isNotEmpty() && buffer.last() == '\r') {
                    buffer.setLength(buffer.length - 1)
                }
                return BoundedLine.Text(buffer.toString())
            }
            // The check runs before appending, so a line of exactly maxLength chars followed by a
            // newline is still returned as Text.
            if (buffer.length >= maxLength) {
                // bound reached
                if (!allowSkip) return BoundedLine.TooLong(false)
                // discard the rest of the line, bounded by skipLimit
                var discarded = 0
                // A newline within skipLimit chars gives TooLong(false). End of stream or an
                // exhausted limit gives TooLong(true).
                while (discarded < skipLimit) {
                    val c = reader.read()
                    if (c == -1) return BoundedLine.TooLong(true)
                    if (c == '\n'.code) return BoundedLine.TooLong(false)
                    discarded++
                }
                return BoundedLine.TooLong(true)
            }
            buffer.append(char.toChar())
        }
    }
}
