package com.altatix.evtavo.ios

/**
 * Parses `xcrun atos` output lines into [SymbolizedFrame] values.
 *
 * Only lines ending in a parenthesized `file:line` group are accepted; nothing is inferred or repaired.
 */
internal object AtosOutputParser {
    fun parseFrame(input: String): SymbolizedFrame? {
        // A NUL anywhere in the line rejects it outright.
        if (input.contains('\u0000')) return null
        val stripped = input.trim()
        if (stripped.isEmpty()) return null

        val groups = parseParenGroups(stripped) ?: return null
        if (groups.isEmpty()) return null

        val locationGroup = groups.last()
        // The last group must end the line; any text after it means the line is not a file:line
        // frame.
        if (locationGroup.end != stripped.length) return null

        val (file, line) = parseFileAndLine(locationGroup.inner) ?: return null

        var symbolEnd = locationGroup.start
        if (groups.size >= 2) {
            val moduleGroup = groups[groups.size - 2]
            // An "(in X)" group right before the location group is dropped from the symbol, e.g.
            // "Foo (in Foo) (bar:12)" gives symbol "Foo".
            if (isModuleMarker(moduleGroup.inner)) {
                val between = stripped.substring(moduleGroup.end, locationGroup.start)
                if (between.isBlank()) {
                    symbolEnd = moduleGroup.start
                }
            }
        }

        val symbol = stripped.substring(0, symbolEnd).trim()
        if (symbol.isEmpty()) return null
        return SymbolizedFrame(symbol, file, line)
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

    private fun isModuleMarker(inner: String): Boolean {
        val text = inner.trim()
        return text.length > 3 &&
            text[0] == 'i' &&
            text[1] == 'n' &&
            text[2].isWhitespace()
    }

    private fun parseFileAndLine(inner: String): Pair<String, Int>? {
        val text = inner.trim()
        if (text.isEmpty()) return null
        if (isModuleMarker(text)) return null

        var index = text.lastIndex
        // Trailing digits must follow a colon with a nonempty file before it, e.g. "f:12" gives
        // ("f", 12).
        while (index >= 0 && text[index].isDigit()) index--
        if (index <= 0 || index == text.lastIndex || text[index] != ':') return null

        val file = text.substring(0, index).trim()
        val line = text.substring(index + 1).toIntOrNull() ?: return null
        if (file.isEmpty() || line < 1) return null
        return file to line
    }

    private fun Char.isHexDigit(): Boolean =
        this in '0'..'9' || this in 'a'..'f' || this in 'A'..'F'

    private data class ParenGroup(val start: Int, val end: Int, val inner: String)
}
