/*
 * Tests CombinedContext through the CoroutineContext interface: lookup by key, removal of one key,
 * equality that ignores order, and ordered folding. The fixture is written c over b over a. The
 * expected fold and string order is a, b, c, so the innermost element is visited first.
 */
package app.context

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import kotlin.coroutines.CoroutineContext

class CombinedContextTest {
    /** An element that is its own key. */
    class Tag(private val name: String) : CoroutineContext.Element, CoroutineContext.Key<Tag> {
        override val key get() = this
        override fun toString() = name
    }

    private val a = Tag("a")
    private val b = Tag("b")
    private val c = Tag("c")
    /**
     * Tag is its own key, so looking up with a new Tag("d") matches nothing, because keys compare
     * by identity.
     */
    private val context = CombinedContext(c, CombinedContext(b, a))

    @Test fun getFindsEachElement() {
        assertSame(a, context[a])
        assertSame(b, context[b])
        assertSame(c, context[c])
        assertNull(context[Tag("d")])
    }

    @Test fun minusKeyRemovesOneElementAndKeepsTheInstanceForAnAbsentKey() {
        assertEquals(CombinedContext(c, a), context.minusKey(b))
        assertEquals(CombinedContext(c, b), context.minusKey(a))
        // Removing one of two elements gives back the remaining element itself, not a one-element
        // CombinedContext.
        assertSame(b, CombinedContext(b, a).minusKey(a))
        assertSame(context, context.minusKey(Tag("d")))
    }

    @Test fun equalityIgnoresOrder() {
        val reordered = CombinedContext(a, CombinedContext(c, b))
        assertEquals(context, reordered)
        assertEquals(context.hashCode(), reordered.hashCode())
        // A context that lacks one element is unequal, even though every element it has is also in
        // context.
        assert(context != CombinedContext(c, b))
    }

    @Test fun foldAndToStringKeepTheOrder() {
        assertEquals("abc", context.fold("") { names, element -> names + element })
        assertEquals("[a, b, c]", context.toString())
    }
}
