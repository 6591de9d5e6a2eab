/*
 * Tests EventSource's subscription rules: handlers run in subscription order, one handler may be
 * subscribed twice, and removing a handler during a dispatch does not skip the handlers still to
 * be called.
 */
package app.events

import org.junit.Assert.assertEquals
import org.junit.Test

class EventSourceTest {
    @Test
    fun dispatchesInOrderAndEachRemovalDropsOneCopy() {
        val source = EventSource<Int>()
        val seen = mutableListOf<String>()
        val first: (Int) -> Unit = { seen += "first $it" }
        val remove = source.subscribe(first)
        source.subscribe { seen += "second $it" }
        source.subscribe(first)
        source.dispatch(1)
        // Removes one of the two copies of first, so dispatching 2 yields second and then first.
        remove()
        // A new lambda equals no stored handler, so nothing is removed.
        source.unsubscribe { _: Int -> }
        source.dispatch(2)
        assertEquals(listOf("first 1", "second 1", "first 1", "second 2", "first 2"), seen)
    }

    @Test
    fun aHandlerCanUnsubscribeItselfWhileBeingDispatched() {
        val source = EventSource<Int>()
        val seen = mutableListOf<String>()
        lateinit var remove: () -> Unit
        remove = source.subscribe { seen += "once $it"; remove() }
        source.subscribe { seen += "second $it" }
        source.subscribe { seen += "third $it" }
        source.dispatch(1)
        source.dispatch(2)
        assertEquals(listOf("once 1", "second 1", "third 1", "second 2", "third 2"), seen)
    }
}
