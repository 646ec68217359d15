/*
 * Wraps the androidx SimplePool so acquire and release run under one private lock, letting several
 * threads share a fixed-capacity pool.
 */
package pool;

import androidx.core.util.Pools;

public class SynchronizedPool<T> extends Pools.SimplePool<T> {

    private final Object lock = new Object();

    public SynchronizedPool(int maxPoolSize) {
        super(maxPoolSize);
    }

    @Override
    public boolean release(T instance) {
        synchronized (lock) {
            return super.release(instance);
        }
    }

    @Override
    public T acquire() {
        synchronized (lock) {
            return super.acquire();
        }
    }
}
