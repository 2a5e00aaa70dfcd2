package app.evtavo.swiftui

import com.altatix.process.ProcessSpec

/** Starts external commands; `shared.run` waits for them and collects what they print. */
open class ProcessRunner {
    /** Starts [spec]'s command with its standard output piped and its error output discarded. */
    open fun start(spec: ProcessSpec): Process =
        ProcessBuilder(spec.command).redirectError(ProcessBuilder.Redirect.DISCARD).start()
}
