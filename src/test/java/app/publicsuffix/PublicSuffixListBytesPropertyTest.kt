/*
 * Checks that PublicSuffixListBytesProperty reads and writes a PublicSuffixDatabase's bytes as the
 * very same array, and that setting a String throws ClassCastException.
 */
package app.publicsuffix

import okhttp3.internal.publicsuffix.PublicSuffixDatabase
import org.junit.Assert.assertSame
import org.junit.Test

class PublicSuffixListBytesPropertyTest {
    @Test
    fun readsAndWritesTheDatabasesBytes() {
        val property = PublicSuffixListBytesProperty(PublicSuffixDatabase())
        val bytes = "com\nnet".toByteArray()
        property.set(bytes)
        assertSame(bytes, property.get())
    }

    @Test(expected = ClassCastException::class)
    fun settingAnythingButBytesThrows() {
        PublicSuffixListBytesProperty(PublicSuffixDatabase()).set("com")
    }
}
