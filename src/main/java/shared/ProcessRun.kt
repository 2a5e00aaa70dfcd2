/*
 * Runs a command to completion with a deadline. Standard input is closed at once and standard
 * output is drained on a daemon thread. On timeout the process and its descendants are killed;
 * otherwise the collected text and a zero-exit flag are returned.
 */
package shared

import app.evtavo.swiftui.ProcessRunner
import com.altatix.process.ProcessSpec
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.concurrent.thread
import kotlin.time.Duration

/** What a finished command printed, and whether it exited with code 0. */
data class ProcessResult(val ok: Boolean, val output: String)

/**
 * Runs [spec] and returns its result. Throws when the command cannot be started, and ends it
 * and throws [TimeoutException] when it has not finished within [timeout].
 */
fun ProcessRunner.run(spec: ProcessSpec, timeout: Duration): ProcessResult {
    val process = start(spec)
    process.outputStream.close()
    var output = ""
    // Read on another thread so a full pipe cannot stall the command before it exits.
    val reader = thread(isDaemon = true) { output = process.inputStream.bufferedReader().use { it.readText() } }
    if (!process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)) {
        process.descendants().forEach { it.destroyForcibly() }
        process.destroyForcibly()
        throw TimeoutException("${spec.command.first()} did not finish within $timeout")
    }
    /**
     * Joining the reader ensures output holds the whole text before it is returned.
     */
    reader.join()
    return ProcessResult(process.exitValue() == 0, output)
}
