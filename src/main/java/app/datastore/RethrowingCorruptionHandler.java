package app.datastore;

import androidx.datastore.core.CorruptionException;

import o0.a_2;

import sa.d_2;

/**
 * Any corruption exception is never handled here; it always propagates to the caller.
 */
public final class RethrowingCorruptionHandler implements a_2 {
    @Override
    public Object a(CorruptionException exception, d_2 continuation) {
        // Rethrows the checked exception unchanged without declaring it.
        throw sneakyThrow(exception);
    }

    /**
     * The cast to T is erased at runtime, so the original exception object is thrown as is.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
