/*
 * Supplies replacement data when DataStore reports corrupt storage, by passing the
 * CorruptionException to a caller-given function and returning that function's result.
 */
package app.datastore;

import androidx.datastore.core.CorruptionException;
import androidx.datastore.core.CorruptionHandler;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ReplacingCorruptionHandler implements CorruptionHandler {
    private final Function1 dataProducer;

    public ReplacingCorruptionHandler(Function1 produceNewData) {
        // A null producer fails here, at construction, rather than later during corruption
        // handling.
        Intrinsics.checkNotNullParameter(produceNewData, "produceNewData");
        this.dataProducer = produceNewData;
    }

    @Override
    public Object handleCorruption(CorruptionException exception, Continuation continuation) {
        return dataProducer.invoke(exception);
    }
}
