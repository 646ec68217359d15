/*
 * Makes DataStore corruption fatal: handleCorruption propagates the CorruptionException instead of
 * producing replacement data.
 */
package app.datastore;

import androidx.datastore.core.CorruptionException;
import androidx.datastore.core.CorruptionHandler;

import kotlin.coroutines.Continuation;

public final class RethrowingCorruptionHandler implements CorruptionHandler {
    @Override
    public Object handleCorruption(CorruptionException exception, Continuation continuation) {
        // Rethrows the checked exception unchanged without declaring it.
        throw sneakyThrow(exception);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
