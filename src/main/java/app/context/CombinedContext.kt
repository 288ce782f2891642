/*
 * Stores coroutine context elements as an immutable chain in which each node holds one element and
 * everything added before it on its left. fold starts at the leftmost end, while get and the
 * private helpers walk iteratively from the newest node leftward. minusKey rebuilds only the nodes
 * that change. Equality ignores order and compares size plus membership.
 */
package app.context

import java.io.Serializable
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

class CombinedContext(val element: CoroutineContext.Element, val left: CoroutineContext) :
    CoroutineContext, Serializable {
    /**
     * Recursing into left first hands elements to operation oldest-first: for (A, B) built as node
     * B over A, A is passed before B.
     */
    override fun <R> fold(initial: R, operation: (R, CoroutineContext.Element) -> R): R =
        operation(left.fold(initial, operation), element)

    override operator fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? {
        var cur = this
        // Loops instead of recursing; the final non-combined left answers the lookup itself.
        while (true) {
            cur.element[key]?.let { return it }
            val next = cur.left
            if (next is CombinedContext) cur = next else return next[key]
        }
    }

    override operator fun plus(context: CoroutineContext): CoroutineContext = super.plus(context)

    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext {
        // A match here is removed by returning left unchanged.
        element[key]?.let { return left }
        val newLeft = left.minusKey(key)
        return when {
            // Returning this when nothing was removed keeps identity for callers comparing with
            // ===.
            newLeft === left -> this
            // A lone remaining element is returned bare rather than wrapped with the empty
            // context.
            newLeft === EmptyCoroutineContext -> element
            else -> CombinedContext(element, newLeft)
        }
    }

    override fun equals(other: Any?): Boolean =
        this === other || other is CombinedContext && other.size() == size() &&
            other.containsAll(this)

    override fun hashCode(): Int = left.hashCode() + element.hashCode()

    override fun toString(): String =
        "[" + fold("") { acc, element ->
            if (acc.isEmpty()) element.toString() else "$acc, $element"
        } + "]"

    private fun size(): Int {
        var cur = this
        // Starts at 2: this element plus the non-combined left end. For (C, (B, A)) one step finds
        // a combined left, giving 3, then returns.
        var size = 2
        while (true) {
            cur = cur.left as? CombinedContext ?: return size
            size++
        }
    }

    private fun containsAll(context: CombinedContext): Boolean {
        var cur = context
        while (true) {
            if (!contains(cur.element)) return false
            val next = cur.left
            if (next is CombinedContext) cur = next else return contains(next as CoroutineContext.Element)
        }
    }

    /**
     * Membership means the element stored under the same key is equal, not just present.
     */
    private operator fun contains(element: CoroutineContext.Element): Boolean = get(element.key) == element
}
