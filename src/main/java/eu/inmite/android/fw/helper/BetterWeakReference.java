package eu.inmite.android.fw.helper;

import java.lang.ref.WeakReference;

/**
 * WeakReference which can be used in Collections, it overrides equals method which
 * calls equals method on underlying Object.
 */
public class BetterWeakReference<T> extends WeakReference<T> {

    public BetterWeakReference(T r) {
        super(r);
    }

    @Override
    public boolean equals(final Object o) {
        // Equal only while this referent is alive and equals the other reference's referent. A
        // cleared reference is never equal to anything, not even to itself.
        final T referent = get();
        if (o instanceof WeakReference<?> && referent != null) {
            return referent.equals(((WeakReference<?>) o).get());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the referent's hash while it is alive and falls back to the reference's identity
        // hash once it is cleared.
        final T referent = get();
        if (referent != null) {
            return referent.hashCode();
        }
        return super.hashCode();
    }
}
