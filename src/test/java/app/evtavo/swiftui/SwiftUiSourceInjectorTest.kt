/*
 * Exercises SwiftUiSourceInjector.inject on Swift text. Each View body's single expression must
 * gain a __wtfEvtaVoSource call carrying the escaped file path, the line and the enclosing type
 * name, and one conditional block must be appended at the end. Files that should be left alone
 * must yield null.
 */
package app.evtavo.swiftui

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SwiftUiSourceInjectorTest {
    @Test
    fun `instruments each body expression and appends the bridge once`() {
        val source = """
            |import SwiftUI
            |
            |// Grüße 😀 before the first site
            |struct ContentView: View {
            |    var body: some View {
            |        Text("Hello")
            |            .padding()
            |    }
            |}
            |
            |enum Outer {
            |    struct Inner: SwiftUI.View {
            |        var body: some View {
            |            return Text("é")
            |        }
            |    }
            |}""".trimMargin()
        // The path holds a space and double quotes so that escaping in the emitted Swift literal
        // is tested.
        val out = SwiftUiSourceInjector.inject(source, "/src/My \"App\"/A.swift")!!

        // The expected literal wraps the path in double quotes and puts a backslash before each
        // inner quote.
        val path = "\"/src/My \\\"App\\\"/A.swift\""
        val expected = source
            .replace(".padding()", ".padding().__wtfEvtaVoSource($path, 6, \"ContentView\")")
            .replace("Text(\"é\")", "Text(\"é\").__wtfEvtaVoSource($path, 14, \"Inner\")")
        assertTrue(out.startsWith(expected + "\n#if DEBUG && targetEnvironment(simulator)\n"), out)
        // Splitting on the marker yields one more piece than there are occurrences, so this
        // asserts the block appears exactly once.
        assertEquals(1, out.split("#if DEBUG && targetEnvironment(simulator)").size - 1)
        assertTrue(out.endsWith("#endif\n"))
    }

    @Test
    fun `rejects files that cannot or need not be instrumented`() {
        val view = "struct V: View {\n    var body: some View {\n        Text(\"a\")\n    }\n}\n"
        // In order, each of these yields null: blank text, a NUL character, no SwiftUI import, a
        // parse error from the unclosed Text(, and no view struct at all.
        assertNull(SwiftUiSourceInjector.inject(" \n", "A.swift"))
        assertNull(SwiftUiSourceInjector.inject("import SwiftUI\n\u0000$view", "A.swift"))
        assertNull(SwiftUiSourceInjector.inject("import Foundation\n$view", "A.swift"))
        assertNull(SwiftUiSourceInjector.inject("import SwiftUI\n${view.replace("Text(\"a\")", "Text(")}", "A.swift"))
        assertNull(SwiftUiSourceInjector.inject("import SwiftUI\nlet x = 1\n", "A.swift"))
    }

    @Test
    fun `skips bodies where a trailing modifier would not wrap the view`() {
        // Each case yields null: an existing source call (with or without underscores), a body
        // with more than one statement, if/else, a ternary, a custom operator, a struct not
        // conforming to View, or a class.
        val skipped = listOf(
            "struct V: View { var body: some View { Text(\"a\").wtfEvtaVoSource(\"f\", 1, \"V\") } }",
            "struct V: View { var body: some View { Text(\"a\").__wtfEvtaVoSource(\"f\", 1, \"V\") } }",
            "struct V: View { var body: some View {\n let x = 1\n Text(\"a\")\n } }",
            "struct V: View { var body: some View { if flag { Text(\"a\") } else { Text(\"b\") } } }",
            "struct V: View { var body: some View { flag ? Text(\"a\") : Text(\"b\") } }",
            "struct V: View { var body: some View { Text(\"a\") <> Text(\"b\") } }",
            "struct V: Equatable { var body: some View { Text(\"a\") } }",
            "class V: View { var body: some View { Text(\"a\") } }",
        )
        for (declaration in skipped) {
            assertNull(SwiftUiSourceInjector.inject("import SwiftUI\n$declaration\n", "A.swift"), declaration)
        }
    }
}
