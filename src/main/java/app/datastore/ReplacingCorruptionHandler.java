package app.datastore;

import androidx.datastore.core.CorruptionException;

import bb.l_2;

import o0.a_2;

import sa.d_2;

public final class ReplacingCorruptionHandler implements a_2 {
    private final l_2 dataProducer;

    public ReplacingCorruptionHandler(l_2 produceNewData) {
        cb.l_2.e(produceNewData, "produceNewData");
        this.dataProducer = produceNewData;
    }

    @Override
    public Object a(CorruptionException exception, d_2 continuation) {
        // Whatever the producer returns for this exception becomes the handler's result.
        return dataProducer.i(exception);
    }
}
