/*
 * Parses source text with tree-sitter and wraps the native tree in Kotlin objects that report
 * UTF-8 byte offsets. parse picks the grammar by language id, streams the text to the parser as
 * UTF-8 bytes through a reader callback, and returns a SyntaxTree holding the tree together with
 * those same bytes. SyntaxNode wrappers are created lazily as children are visited, each keeping
 * its parent and the owning tree, so textOf can slice the byte array that the node offsets index.
 */
package app.evtavo.swiftui

import com.altatix.sourceparser.Language
import org.treesitter.TSInputEncoding
import org.treesitter.TSNode
import org.treesitter.TSParser
import org.treesitter.TSReader
import org.treesitter.TSTree
import org.treesitter.TreeSitterSwift

/** Parses source text into a [SyntaxTree] with the tree-sitter grammar of its language. */
object SourceParser {
    /** Parses [source] as the language whose id is [languageId]; throws for an unknown id. */
    fun parse(languageId: String, source: String): SyntaxTree {
        val language = when (languageId) {
            Language.SWIFT.id -> TreeSitterSwift()
            else -> throw IllegalArgumentException("Unknown language: $languageId")
        }
        val parser = TSParser().apply { setLanguage(language) }
        val bytes = source.toByteArray(Charsets.UTF_8)
        // Fed as UTF-8 bytes: parseString would count offsets in the JVM's modified UTF-8.
        val reader = TSReader { buffer, offset, _ ->
            val count = (bytes.size - offset).coerceIn(0, buffer.size)
            // Returning 0 once offset reaches the end signals end of input: for 100 bytes and a 64
            // KiB buffer, the call at offset 0 copies 100 bytes and the call at offset 100 copies
            // none.
            System.arraycopy(bytes, offset, buffer, 0, count)
            count
        }
        // The 64 KiB array is the buffer handed to the reader on each call.
        return SyntaxTree(parser.parse(ByteArray(64 * 1024), null, reader, TSInputEncoding.TSInputEncodingUTF8), bytes)
    }
}

/** A parsed file: its [root] node and the UTF-8 [sourceBytes] that node offsets point into. */
class SyntaxTree internal constructor(tree: TSTree, val sourceBytes: ByteArray) {
    /**
     * Only the root has a null parent; every other node's parent is the node whose children list
     * created it.
     */
    val root = SyntaxNode(tree.rootNode, tree, null)

    /** The source text that [node] spans. */
    fun textOf(node: SyntaxNode): String =
        String(sourceBytes, node.startByte, node.endByte - node.startByte, Charsets.UTF_8)
}

/** One node of a [SyntaxTree]; byte offsets are UTF-8 and [line] is 1-based. */
class SyntaxNode internal constructor(
    private val node: TSNode,
    // Held so that the native tree, which the node points into, lives as long as the node.
    private val owner: TSTree,
    val parent: SyntaxNode?,
) {
    val type: String get() = node.type
    val isNamed: Boolean get() = node.isNamed
    val isMissing: Boolean get() = node.isMissing
    val isExtra: Boolean get() = node.isExtra
    val startByte: Int get() = node.startByte
    val endByte: Int get() = node.endByte
    /**
     * Tree-sitter rows count from 0, hence the +1.
     */
    val line: Int get() = node.startPoint.row + 1

    /** Every child, named and unnamed, in source order. */
    val children: List<SyntaxNode> by lazy { List(node.childCount) { SyntaxNode(node.getChild(it), owner, this) } }

    /** All nodes below this one, depth first in source order. */
    fun descendants(): Sequence<SyntaxNode> = sequence {
        for (child in children) {
            yield(child)
            yieldAll(child.descendants())
        }
    }
}
