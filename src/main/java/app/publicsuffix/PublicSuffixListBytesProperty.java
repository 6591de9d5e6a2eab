package app.publicsuffix;

import of.v0_2;

import okhttp3.internal.publicsuffix.PublicSuffixDatabase;

import org.jetbrains.annotations.Nullable;

/**
 * Property accessor for the publicSuffixListBytes field of one database instance. The value passed
 * to set must be a byte array, or the cast throws.
 */
public final class PublicSuffixListBytesProperty extends v0_2 {

    public PublicSuffixListBytesProperty(PublicSuffixDatabase publicSuffixDatabase) {
        super(publicSuffixDatabase, PublicSuffixDatabase.class, "publicSuffixListBytes", "getPublicSuffixListBytes()[B", 0);
    }

    @Override
    @Nullable
    public Object get() {
        return PublicSuffixDatabase.b((PublicSuffixDatabase) this.receiver);
    }

    @Override
    public void set(@Nullable Object obj) {
        PublicSuffixDatabase.c((PublicSuffixDatabase) this.receiver, (byte[]) obj);
    }
}
