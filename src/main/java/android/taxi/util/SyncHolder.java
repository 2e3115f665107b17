package android.taxi.util;

import java.util.function.Consumer;

import app.func.Supplier;

/**
 * Holds a value computed on first use from a supplier. The supplier runs at most once (again only
 * if it threw); the consumer runs outside the lock.
 */
public class SyncHolder<T> {
    private final Supplier<T> supplier;
    private boolean computed;
    private T value;

    private SyncHolder(Supplier<T> supplier) {
        this.supplier = supplier;
    }

    public static <T> SyncHolder<T> of(Supplier<T> supplier) {
        return new SyncHolder<T>(supplier);
    }

    public void get(Consumer<? super T> consumer) {
        T current;
        synchronized (this) {
            if (!computed) {
                value = supplier.get();
                computed = true;
            }
            current = value;
        }
        consumer.accept(current);
    }
}
