package app.publicsuffix;

import java.lang.reflect.Field;

import kotlin.jvm.internal.MutablePropertyReference0Impl;

import okhttp3.internal.publicsuffix.PublicSuffixDatabase;

import org.jetbrains.annotations.Nullable;

/**
 * Property accessor for the publicSuffixListBytes field of one database instance. The value passed
 * to set must be a byte array, or the cast throws.
 */
public final class PublicSuffixListBytesProperty extends MutablePropertyReference0Impl {

    public PublicSuffixListBytesProperty(PublicSuffixDatabase publicSuffixDatabase) {
        super(publicSuffixDatabase, PublicSuffixDatabase.class, "publicSuffixListBytes", "getPublicSuffixListBytes()[B", 0);
    }

    // okhttp's accessors of the private field are synthetic, so the field is read and written directly.
    private static Field field() throws NoSuchFieldException {
        Field field = PublicSuffixDatabase.class.getDeclaredField("publicSuffixListBytes");
        field.setAccessible(true);
        return field;
    }

    @Override
    @Nullable
    public Object get() {
        try {
            return field().get(this.receiver);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void set(@Nullable Object obj) {
        try {
            field().set(this.receiver, (byte[]) obj);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
