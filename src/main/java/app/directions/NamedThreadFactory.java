/*
 * ThreadFactory that names its threads by pool: new NamedThreadFactory("geo") produces
 * "pool-geo_thread-1", "pool-geo_thread-2" and so on.
 */
package app.directions;

import android.support.annotation.NonNull;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Фабрика именованных тредов
 */
public class NamedThreadFactory implements ThreadFactory {

    private final String prefix;
    private final AtomicInteger counter = new AtomicInteger();

    public NamedThreadFactory(String name) {
        prefix = "pool-" + name + "_thread-";
    }

    @Override
    public Thread newThread(@NonNull Runnable runnable) {
        // The counter is per factory and atomic, so concurrent calls still get distinct numbers.
        return new Thread(runnable, prefix + counter.incrementAndGet());
    }
}
