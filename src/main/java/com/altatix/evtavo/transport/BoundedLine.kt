package com.altatix.evtavo.transport

/** One line read under a byte cap. */
sealed interface BoundedLine {
    /**
     * The stream ended with no line left to read.
     */
    data object Eof : BoundedLine
    /**
     * A line that fit within the cap.
     */
    data class Text(val value: String) : BoundedLine

    /** The line exceeded the cap; [eof] tells whether the stream ended. */
    data class TooLong(val eof: Boolean) : BoundedLine
}
