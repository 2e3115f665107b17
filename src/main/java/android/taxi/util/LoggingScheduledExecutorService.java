/*
 * Adds the four scheduling methods to the logging decorator; each wraps its task with the
 * inherited wrap and hands it to the scheduled delegate. A second, typed reference to the same
 * delegate is kept because the parent's field is private and typed as a plain ExecutorService.
 */
package android.taxi.util;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * The scheduling counterpart of {@link LoggingExecutorService}. A periodic task that throws is
 * logged and, as usual, not run again.
 */
public class LoggingScheduledExecutorService extends LoggingExecutorService implements ScheduledExecutorService {
    private final ScheduledExecutorService delegate;

    public LoggingScheduledExecutorService(ScheduledExecutorService delegate, Logger logger) {
        super(delegate, logger);
        this.delegate = delegate;
    }

    @Override
    public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
        // The ScheduledFuture comes from the delegate; for a Runnable its get returns null on
        // success.
        return delegate.schedule(wrap(command), delay, unit);
    }

    @Override
    public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
        return delegate.schedule(wrap(callable), delay, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
        return delegate.scheduleAtFixedRate(wrap(command), initialDelay, period, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
        // Unlike fixed rate, the delay is counted from the end of each run.
        return delegate.scheduleWithFixedDelay(wrap(command), initialDelay, delay, unit);
    }
}
