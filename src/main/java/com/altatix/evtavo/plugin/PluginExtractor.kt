/*
 * Loads every file of one plugin version through the injected loader and hashes each file's path
 * and contents into a directory named after the plugin plus the first 12 hex digits of the hash,
 * under home/plugins. If every file already exists there with the expected size, that directory is
 * returned without writing. Otherwise the files are written to a staging directory and moved into
 * place one by one, and the staging directory is then deleted. The companion supplies a classpath
 * loader and quoting helpers for JavaScript and shell strings.
 */
package com.altatix.evtavo.plugin

import com.altatix.client.evtavo.EvtaVoPluginInstall
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Comparator
import java.util.HexFormat
import kotlin.io.path.createDirectories
import kotlin.io.path.fileSize
import kotlin.io.path.isRegularFile
import kotlin.io.path.writeBytes

class PluginExtractor(
    private val home: Path,
    private val resourceLoader: (String) -> ByteArray?,
) {

    /**
     * Returns null if the plugin kit is not bundled (resources missing). Throws [IOException]
     * on extraction failure.
     */
    fun extract(name: String, version: String, relativePaths: List<String>): Path? {
        // Phase 1: load all resources and compute per-plugin hash
        val resources = LinkedHashMap<String, ByteArray>(relativePaths.size)
        val sha = MessageDigest.getInstance("SHA-256")
        for (rel in relativePaths) {
            // One missing resource returns null before anything is hashed into a name or written
            // to disk.
            val bytes = resourceLoader("$version/$rel") ?: return null
            resources[rel] = bytes
            sha.update(rel.toByteArray())
            // The zero byte keeps path and contents apart, so path "ab" with content "c" hashes
            // differently from path "a" with content "bc".
            sha.update(0)
            sha.update(bytes)
        }
        // SHA-256 gives 64 hex characters, and only the first 12 (48 bits) are kept.
        val hash = HexFormat.of().formatHex(sha.digest()).take(12)
        val dir = home.resolve("plugins").resolve("$name-$hash")

        // Phase 2: check if all files already exist with correct size
        val allPresent = relativePaths.all { rel ->
            val p = dir.resolve(rel)
            // Only sizes are checked, since the directory name already carries the content hash;
            // an error while reading the size counts as absent.
            p.isRegularFile() && runCatching { p.fileSize() == resources.getValue(rel).size.toLong() }.getOrDefault(false)
        }
        if (allPresent) return dir

        // Phase 3: atomic extract — write to temp, move to final
        dir.createDirectories()
        // Staging inside plugins keeps source and target in one directory tree, where an atomic
        // move is normally possible.
        val tmp = Files.createTempDirectory(home.resolve("plugins"), ".stage-$name-")
        try {
            for ((rel, bytes) in resources) {
                val p = tmp.resolve(rel)
                p.parent?.createDirectories()
                p.writeBytes(bytes)
            }
            for (rel in resources.keys) {
                val d = dir.resolve(rel); d.parent?.createDirectories()
                val s = tmp.resolve(rel)
                try {
                    // REPLACE_EXISTING overwrites stale or partial files from earlier runs; the
                    // fallback below still replaces them, but not atomically.
                    Files.move(s, d, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
                } catch (_: AtomicMoveNotSupportedException) {
                    Files.move(s, d, StandardCopyOption.REPLACE_EXISTING)
                }
            }
            return dir
        } finally {
            runCatching {
                // Reverse order deletes children before their directories; failures are swallowed
                // so that cleanup never hides the return value or the original exception.
                Files.walk(tmp).use { s -> s.sorted(Comparator.reverseOrder()).forEach { Files.deleteIfExists(it) } }
            }
        }
    }

    companion object {
        /**
         * A path without a leading slash resolves relative to this class's package.
         */
        val defaultResourceLoader: (String) -> ByteArray? = { path ->
            PluginExtractor::class.java.getResourceAsStream(path)?.use { it.readBytes() }
        }

        fun install(transport: String, workDir: String, args: String) =
            EvtaVoPluginInstall(transport, workDir, false, args = args)

        /** Escape a value as a JS single-quoted string literal. Uses backslash escaping. */
        fun jsString(value: String): String = buildString(value.length + 2) {
            append('\'')
            for (c in value) when (c) {
                '\\' -> append("\\\\")
                '\'' -> append("\\'")
                '\n' -> append("\\n")
                '\r' -> append("\\r")
                '\u2028' -> append("\\u2028")
                '\u2029' -> append("\\u2029")
                '\u0000' -> append("\\x00")
                else -> append(c)
            }
            append('\'')
        }

        /** POSIX single-quote escaping for shell args. */
        fun shellArg(value: String): String = "'" + value.replace("'", "'\"'\"'") + "'"
    }
}
