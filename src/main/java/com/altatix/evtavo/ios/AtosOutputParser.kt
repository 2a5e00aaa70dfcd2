package com.altatix.evtavo.ios

/**
 * Parses `xcrun atos` output lines into [SymbolizedFrame] values.
 *
 * Only lines ending in a parenthesized `name:line` group are accepted; nothing is inferred or repaired.
 */
internal object AtosOutputParser {
    fun parseFrame(input: String): SymbolizedFrame? {
        // A NUL anywhere in the line rejects it outright.
        if (input.contains('\u0000')) return null
        val stripped = input.trim()
        if (stripped.isEmpty()) return null

        val groups = parseParenGroups(stripped) ?: return null
        if (groups.isEmpty()) return null

        val symbolicGroup = groups.last()
        // The last group must end the line; any text after it means the line is not a name:line
        // frame.
        if (symbolicGroup.end != stripped.length) return null

        val symbolAndLine = parseSymbolAndLine(symbolicGroup.inner) ?: return null
        val (symbol, line) = symbolAndLine

        var frameEnd = symbolicGroup.start
        if (groups.size >= 2) {
            val markerGroup = groups[groups.size - 2]
            // An "(in X)" group right before the symbol group is dropped from the module, e.g.
            // "Foo (in Foo) (bar:12)" gives module "Foo".
            if (isInlineMarker(markerGroup.inner)) {
                val between = stripped.substring(markerGroup.end, symbolicGroup.start)
                if (between.isBlank()) {
                    frameEnd = markerGroup.start
                }
            }
        }

        val module = stripped.substring(0, frameEnd).trim()
        if (module.isEmpty()) return null
        return SymbolizedFrame(module, symbol, line)
    }

    fun isHexAddress(input: String): Boolean {
        // "0x" plus 1 to 16 hex digits, so at most a 64-bit value.
        if (input.length !in 3..18) return false
        if (input[0] != '0' || (input[1] != 'x' && input[1] != 'X')) return false
        for (index in 2 until input.length) {
            if (!input[index].isHexDigit()) return false
        }
        return true
    }

    private fun parseParenGroups(line: String): List<ParenGroup>? {
        val groups = ArrayList<ParenGroup>(4)
        var depth = 0
        var groupStart = -1

        for (index in line.indices) {
            when (line[index]) {
                '(' -> {
                    if (depth == 0) groupStart = index
                    depth++
                }

                ')' -> {
                    // An unmatched ')' or '(' fails the whole line instead of returning partial
                    // groups.
                    if (depth == 0) return null
                    depth--
                    if (depth == 0) {
                        // Only outermost groups are recorded; nested parentheses stay inside
                        // inner.
                        groups += ParenGroup(groupStart, index + 1, line.substring(groupStart + 1, index))
                        groupStart = -1
                    }
                }
            }
        }
        return if (depth == 0) groups else null
    }

    private fun isInlineMarker(inner: String): Boolean {
        val text = inner.trim()
        return text.length > 3 &&
            text[0] == 'i' &&
            text[1] == 'n' &&
            text[2].isWhitespace()
    }

    private fun parseSymbolAndLine(inner: String): Pair<String, Int>? {
        val text = inner.trim()
        if (text.isEmpty()) return null
        if (isInlineMarker(text)) return null

        var index = text.lastIndex
        // Trailing digits must follow a colon with a nonempty symbol before it, e.g. "f:12" gives
        // ("f", 12).
        while (index >= 0 && text[index].isDigit()) index--
        if (index <= 0 || index == text.lastIndex || text[index] != ':') return null

        val symbol = text.substring(0, index).trim()
        val line = text.substring(index + 1).toIntOrNull() ?: return null
        if (symbol.isEmpty() || line < 1) return null
        return symbol to line
    }

    private fun Char.isHexDigit(): Boolean =
        this in '0'..'9' || this in 'a'..'f' || this in 'A'..'F'

    private data class ParenGroup(val start: Int, val end: Int, val inner: String)
}
