/*
 * Two short runs. One subscribes two handlers to an EventSource, dispatches, unsubscribes the
 * first and dispatches again. The other writes newline-separated suffixes through
 * PublicSuffixListBytesProperty, reads them back, then tries to set a String.
 */
package example

import app.events.EventSource
import app.publicsuffix.PublicSuffixListBytesProperty
import okhttp3.internal.publicsuffix.PublicSuffixDatabase
import org.junit.Test

/** Runs app.events.EventSource and app.publicsuffix.PublicSuffixListBytesProperty. */
class LibraryExample {
    @Test
    fun eventSource() {
        val source = EventSource<String>()
        // subscribe returns the function that removes this handler; only the first handler's
        // function is kept.
        val unsubscribe = source.subscribe { println("  first handler got $it") }
        source.subscribe { println("  second handler got $it") }
        println("dispatch \"hello\" to ${source.handlers.size} handlers:")
        source.dispatch("hello")
        unsubscribe()
        println("after the first handler's unsubscribe, dispatch \"again\" to ${source.handlers.size}:")
        source.dispatch("again")
    }

    @Test
    fun publicSuffixListBytes() {
        val property = PublicSuffixListBytesProperty(PublicSuffixDatabase())
        // Suffixes go one per line; the default is "com\nco.uk".
        property.set(System.getProperty("suffixes", "com\nco.uk").toByteArray())
        // The stored value is read back as bytes and printed with its newlines shown as ", ".
        println("publicSuffixListBytes now reads: ${String(property.get() as ByteArray).replace("\n", ", ")}")
        try {
            // The catch expects set to reject a String with a ClassCastException.
            property.set("not bytes")
        } catch (e: ClassCastException) {
            println("setting a String throws ${e.javaClass.simpleName}")
        }
    }
}
