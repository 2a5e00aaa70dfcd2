/*
 * Lists the languages SourceParser accepts, each keyed by its id.
 */
package com.altatix.sourceparser

/** A language that `SourceParser` can parse, by the [id] it is asked for. */
enum class Language(val id: String) {
    SWIFT("swift"),
}
