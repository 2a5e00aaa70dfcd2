/*
 * Turns an address inside an iOS binary into a file-and-line frame by running atos through the
 * optional ProcessRunner and parsing its first non-empty output line. Inputs are checked before
 * any process runs. Results are cached per binary, load address and address, and the cache is
 * emptied when a new key arrives at its bound.
 */
package com.altatix.evtavo.ios

import com.altatix.process.ProcessSpec
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration.Companion.seconds
import app.evtavo.swiftui.ProcessRunner
import app.evtavo.swiftui.Symbolizer
import shared.run

/**
 * Symbolizes iOS addresses through `xcrun atos` when an application binary and load address are known.
 *
 * The cache is cleared once it reaches a fixed upper bound, preventing unbounded growth during a long capture.
 */
internal class DwarfSymbolizer(
    private val processes: ProcessRunner? = null,
) : Symbolizer {
    private val cache = ConcurrentHashMap<CacheKey, CacheEntry>()

    override fun symbolize(binaryPath: String, loadAddress: String, address: String): SymbolizedFrame? {
        if (!isSafePath(binaryPath) ||
            !AtosOutputParser.isHexAddress(loadAddress) ||
            !AtosOutputParser.isHexAddress(address)
        ) return null

        val key = CacheKey(binaryPath, loadAddress, address)
        // A cached null counts as a hit, so a known miss returns null without rerunning atos.
        cache[key]?.let { return it.frame }
        // Without a runner nothing is cached, so every such call returns null here.
        val runner = processes ?: return null
        val spec = ProcessSpec(
            listOf(
                "xcrun",
                "atos",
                "-fullPath",
                "-o",
                binaryPath,
                "-l",
                loadAddress,
                address,
            ),
        )
        // A thrown run returns null before storeInCache, so the same key is tried again on the
        // next call.
        val result = runCatching {
            runner.run(spec, 10.seconds)
        }.getOrNull() ?: return null
        // Only the first non-empty trimmed line is parsed, and a non-ok result is cached as null
        // just like an unparseable line.
        val frame = if (result.ok) {
            result.output
                .lineSequence()
                .map { it.trim() }
                .firstOrNull { it.isNotEmpty() }
                ?.let(AtosOutputParser::parseFrame)
        } else {
            null
        }
        storeInCache(key, frame)
        return frame
    }

    private fun storeInCache(key: CacheKey, frame: SymbolizedFrame?) {
        // Clearing only for a new key lets an existing key be overwritten at full size; at 8192
        // entries, a new key empties the map first.
        if (cache.size >= MaxCacheEntries && !cache.containsKey(key)) {
            cache.clear()
        }
        cache[key] = CacheEntry(frame)
    }

    private data class CacheKey(
        val binaryPath: String,
        val loadAddress: String,
        val address: String,
    )

    /**
     * Wraps the frame so a null result can be stored, since ConcurrentHashMap rejects null values.
     */
    private data class CacheEntry(val frame: SymbolizedFrame?)

    companion object {
        private const val MaxCacheEntries = 8192

        // Rejects paths that atos could read as an option or that would break its line-based output.
        private fun isSafePath(path: String): Boolean {
            if (path.isBlank()) return false
            if (path.startsWith("-")) return false
            if (path.contains('\u0000')) return false
            if (path.contains('\n') || path.contains('\r')) return false
            return true
        }
    }
}
