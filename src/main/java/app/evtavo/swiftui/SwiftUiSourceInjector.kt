/*
 * Rewrites Swift source in memory so that each SwiftUI view struct's `body` expression carries a
 * source-location modifier, then appends the Swift code that defines that modifier. inject parses
 * the text and requires a SwiftUI import and an error-free tree. It then has collectSites walk
 * every node, and collectFromClassBody, hasSourceModifier and isInsertable turn each qualifying
 * `body` property into a SwiftUiBodySite holding the view name, line and end byte offset. The
 * snippets are spliced into the UTF-8 bytes in descending offset order, and the bridge text is
 * appended once. The object keeps no mutable state, and the SyntaxTree is passed to the helpers so
 * they can read node text.
 */
package app.evtavo.swiftui

import com.altatix.evtavo.source.SwiftUiBodySite
import com.altatix.sourceparser.Language

/**
 * Rewrites a Swift source string in memory: the single expression of each SwiftUI `body`
 * property gets a `.__wtfEvtaVoSource(...)` modifier, and a bridging frame reporter
 * guarded by `#if DEBUG && targetEnvironment(simulator)` is appended to the file.
 */
object SwiftUiSourceInjector {

    /**
     * Inject the bridging instrumentation into the given Swift source.
     * Returns the modified source, or null if the input is blank or contains NUL characters,
     * the file does not import SwiftUI, the parse has errors, or no insertable body sites were found.
     */
    fun inject(source: String, filePath: String): String? {
        // NUL characters are rejected before parsing, so neither the parser nor the generated
        // Swift string literals ever see them.
        if (source.isBlank() || source.contains('\u0000') || filePath.contains('\u0000')) return null

        // runCatching turns any throwable from the parser into a null result, so a bad parse ends
        // in null instead of an exception.
        val tree = runCatching {
            SourceParser.parse(Language.SWIFT.id, source)
        }.getOrNull() ?: return null

        // 1. Only instrument files that import SwiftUI and parse without errors.
        if (!importsSwiftUi(tree) || tree.root.descendants().any { it.type == "ERROR" || it.isMissing }) return null

        // 2. Collect body sites
        val sites = mutableListOf<SwiftUiBodySite>()
        // The walk starts at the root and visits every node, so view structs nested inside other
        // declarations are collected too.
        collectSites(tree, tree.root, sites)
        if (sites.isEmpty()) return null

        // 3. Apply injection from the largest byte offset to the smallest to preserve correct subsequent byte offsets.
        var currentBytes = source.toByteArray(Charsets.UTF_8)
        val escapedPath = escapeSwiftString(filePath)

        // With sites at offsets 40 and 100 and a 30-byte snippet, inserting at 100 first leaves 40
        // valid; the other order would move the second site to 130.
        for (site in sites.sortedWith { a, b -> b.insertByteOffset.compareTo(a.insertByteOffset) }) {
            // Offsets outside the current buffer are skipped rather than failing the whole file.
            if (site.insertByteOffset < 0 || site.insertByteOffset > currentBytes.size) continue

            val rawSnippet = ".__wtfEvtaVoSource(\"$escapedPath\", ${site.bodyLine}, \"${escapeSwiftString(site.viewName)}\")"
            val insertBytes = rawSnippet.toByteArray(Charsets.UTF_8)

            // The new buffer is built from the bytes before the offset, then the snippet, then the
            // remaining original bytes.
            val merged = ByteArray(currentBytes.size + insertBytes.size)
            System.arraycopy(currentBytes, 0, merged, 0, site.insertByteOffset)
            System.arraycopy(insertBytes, 0, merged, site.insertByteOffset, insertBytes.size)
            System.arraycopy(currentBytes, site.insertByteOffset, merged, site.insertByteOffset + insertBytes.size, currentBytes.size - site.insertByteOffset)
            currentBytes = merged
        }

        return buildString {
            append(String(currentBytes, Charsets.UTF_8))
            // endsWith reads the builder's current content, so the bridge's `#if` always starts on
            // its own line.
            if (!endsWith('\n')) {
                append('\n')
            }
            append(bridgeSource)
        }
    }

    private fun collectSites(tree: SyntaxTree, node: SyntaxNode, out: MutableList<SwiftUiBodySite>) {
        // Structs appear here as class_declaration nodes with an unnamed `struct` keyword child;
        // nodes without that keyword are not instrumented.
        if (node.type == "class_declaration" && node.children.any { !it.isNamed && it.type == "struct" }) {
            if (hasViewInheritance(tree, node)) {
                val name = node.children.firstOrNull { it.type == "type_identifier" }?.let { typeName(tree, it) }
                val body = node.children.firstOrNull { it.type == "class_body" }

                if (!name.isNullOrEmpty() && body != null) {
                    collectFromClassBody(tree, body, name, out)
                }
            }
        }

        // Recursion continues below a matched struct, so views declared inside it are examined as
        // well.
        for (child in node.children) {
            collectSites(tree, child, out)
        }
    }

    private fun isTypeIdentifier(node: SyntaxNode): Boolean =
        node.type == "type_identifier" && !node.isMissing

    private fun typeName(tree: SyntaxTree, node: SyntaxNode): String =
        tree.textOf(node).trim()

    private fun hasViewInheritance(tree: SyntaxTree, node: SyntaxNode): Boolean {
        for (child in node.children) {
            if (child.type == "inheritance_specifier") {
                val typeNames = child.descendants()
                    .filter(::isTypeIdentifier)
                    .map { typeName(tree, it) }
                    .toList()
                // A specifier accepts either a bare `View` or a qualified name whose identifiers
                // end in View, such as one yielding [SwiftUI, View].
                if (typeNames == listOf("View") || (typeNames.size >= 2 && typeNames.last() == "View")) {
                    return true
                }
            }
        }
        return false
    }

    private fun collectFromClassBody(
        tree: SyntaxTree,
        classBody: SyntaxNode,
        viewName: String,
        out: MutableList<SwiftUiBodySite>
    ) {
        // Only direct members of the struct body are examined; properties inside nested scopes are
        // reached only through the recursive walk.
        for (member in classBody.children) {
            if (member.type != "property_declaration") continue

            // Check property name is exactly "body"
            val pattern = member.children.firstOrNull { it.type == "pattern" } ?: continue
            // The first identifier in the pattern is taken as the property name.
            val ident = pattern.descendants().firstOrNull { it.type == "simple_identifier" && !it.isMissing } ?: continue
            if (tree.textOf(ident).trim() != "body") continue

            // Find the computed property
            val computedProperty = member.children.firstOrNull { it.type == "computed_property" } ?: continue

            // Ensure no manual .wtfEvtaVoSource modifier chain exists
            if (hasSourceModifier(tree, computedProperty)) continue

            val statements = computedProperty.children.firstOrNull { it.type == "statements" } ?: continue

            // Check statements contains exactly one statement
            val namedStmts = statements.children.filter { it.isNamed && !it.isExtra }
            // singleOrNull gives null for zero or several statements, so a body with local
            // bindings before its view expression is skipped; extra nodes such as comments do not
            // count.
            val singleRoot = namedStmts.singleOrNull() ?: continue

            // Validate that it doesn't match blocked nodes and syntax node is safe
            if (isInsertable(singleRoot, tree.sourceBytes.size)) {
                // The end byte is the insertion point, so `Text("a")` becomes
                // `Text("a").__wtfEvtaVoSource(...)`.
                out.add(SwiftUiBodySite(viewName, singleRoot.line, singleRoot.endByte))
            }
        }
    }

    /**
     * Both the plain and the underscored names are matched, so a body that already carries either
     * modifier is not instrumented again.
     */
    private fun hasSourceModifier(tree: SyntaxTree, node: SyntaxNode): Boolean =
        node.descendants().any { it.type == "navigation_suffix" &&
                it.children.any { c -> c.type == "simple_identifier" && (tree.textOf(c).trim() == "wtfEvtaVoSource" || tree.textOf(c).trim() == "__wtfEvtaVoSource") } }

    /**
     * Only top-level import declarations are checked, and any identifier equal to SwiftUI inside
     * one is enough.
     */
    private fun importsSwiftUi(tree: SyntaxTree): Boolean =
        tree.root.children.any { it.type == "import_declaration" &&
                it.descendants().any { d -> d.type == "simple_identifier" && tree.textOf(d).trim() == "SwiftUI" } }

    /**
     * A postfix member call binds tighter than infix or ternary operators, so appending to `c ?
     * A() : B()` would modify only `B()`; such node types are refused.
     */
    private fun isInsertable(node: SyntaxNode, fileLength: Int): Boolean {
        if (node.type in blockNodeTypes || node.isMissing) return false
        // Empty nodes and nodes ending past the parsed byte count are refused, which keeps the
        // later insertion offset inside the buffer.
        if (node.line < 1 || node.endByte <= node.startByte || node.endByte > fileLength) return false

        // A statement such as `return X` is accepted only when its parent is present and is not
        // one of the blocked kinds.
        if (node.type == "control_transfer_statement") {
            val p = node.parent
            if (p == null || p.type in blockNodeTypes || p.isMissing) return false
        }

        return node.descendants().none { it.type == "ERROR" || it.isMissing }
    }

    /**
     * The output is used inside a double-quoted Swift literal, so the path C:\a"b becomes
     * C:\\a\"b.
     */
    private fun escapeSwiftString(s: String): String {
        val sb = StringBuilder(s.length + 8)
        for (ch in s) {
            when (ch) {
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                '"' -> sb.append("\\\"")
                '\\' -> sb.append("\\\\")
                '\u0000' -> sb.append("\\0")
                else -> sb.append(ch)
            }
        }
        return sb.toString()
    }

    /**
     * This set is checked against both the candidate statement and the parent of a
     * control-transfer statement.
     */
    private val blockNodeTypes = setOf(
        "if_statement", "switch_statement", "for_statement", "while_statement",
        "repeat_while_statement", "guard_statement", "do_statement",
        "ternary_expression", "infix_expression", "property_declaration",
        "function_declaration", "class_declaration", "struct_declaration",
        "typealias_declaration", "ERROR"
    )

    // Swift bridge appended to every instrumented file. In debug simulator builds it reports
    // view frames through the C hook resolved with dlsym; otherwise the modifier is a no-op.
    private val bridgeSource = """#if DEBUG && targetEnvironment(simulator)
import Darwin
fileprivate typealias __WtfEvtaVoRegisterFn = @convention(c) (UnsafePointer<CChar>, UnsafePointer<CChar>, Int32, UnsafePointer<CChar>, Double, Double, Double, Double) -> Void
fileprivate enum __WtfEvtaVoBridge {
  static let registerFrame: __WtfEvtaVoRegisterFn? = {
    guard let sym = dlsym(UnsafeMutableRawPointer(bitPattern: -2), "wtf_evtavo_register_frame") else { return nil }
    return unsafeBitCast(sym, to: __WtfEvtaVoRegisterFn.self)
  }()
  static func report(id: String, file: String, line: Int, symbol: String, rect: CGRect) {
    guard let fn = registerFrame else { return }
    id.withCString { i in file.withCString { f in symbol.withCString { s in
      fn(i, f, Int32(line), s, Double(rect.origin.x), Double(rect.origin.y), Double(rect.size.width), Double(rect.size.height))
    } } }
  }
}
fileprivate struct __WtfRectKey: Equatable {
  let x: Double; let y: Double; let w: Double; let h: Double
  init(_ r: CGRect) { x = Double(r.origin.x); y = Double(r.origin.y); w = Double(r.size.width); h = Double(r.size.height) }
}
fileprivate struct __WtfEvtaVoModifier: SwiftUI.ViewModifier {
  let file: String; let line: Int; let symbol: String
  @SwiftUI.State var id = UUID().uuidString
  func body(content: Content) -> some SwiftUI.View {
    content.background(SwiftUI.GeometryReader { proxy in
      let frame = proxy.frame(in: .global)
      SwiftUI.Color.clear
        .onAppear { __WtfEvtaVoBridge.report(id: id, file: file, line: line, symbol: symbol, rect: frame) }
        .task(id: __WtfRectKey(frame)) { __WtfEvtaVoBridge.report(id: id, file: file, line: line, symbol: symbol, rect: frame) }
        .onDisappear { __WtfEvtaVoBridge.report(id: id, file: file, line: line, symbol: symbol, rect: .zero) }
    })
  }
}
fileprivate extension SwiftUI.View {
  func __wtfEvtaVoSource(_ file: String, _ line: Int, _ symbol: String) -> some SwiftUI.View {
    modifier(__WtfEvtaVoModifier(file: file, line: line, symbol: symbol))
  }
}
#else
fileprivate extension SwiftUI.View {
  @inline(__always) func __wtfEvtaVoSource(_ file: String, _ line: Int, _ symbol: String) -> Self { self }
}
#endif
"""
}
