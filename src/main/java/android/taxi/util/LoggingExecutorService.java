/*
 * Decorates an ExecutorService so that failures inside tasks are logged. Every path that accepts
 * work (execute, submit, invokeAll, invokeAny) wraps each task with wrap or wrapAll before handing
 * it on, while the lifecycle methods pass straight to the delegate. The wrapper logs and rethrows,
 * so callers see the same exceptions and futures they would get from the delegate itself. wrap and
 * the logger are protected so the scheduled subclass can reuse them.
 */
package android.taxi.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;

/**
 * ExecutorService that delegates to another one and logs, through the given logger, whatever a
 * task throws. The throwable is then passed on as without the wrapper: into the Future for submit,
 * to the worker thread for execute.
 */
public class LoggingExecutorService implements ExecutorService {
    private final ExecutorService delegate;
    protected final Logger logger;

    public LoggingExecutorService(ExecutorService delegate, Logger logger) {
        this.delegate = delegate;
        this.logger = logger;
    }

    /**
     * Only unchecked throwables are caught because Runnable.run cannot throw checked ones.
     */
    protected Runnable wrap(final Runnable task) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (RuntimeException | Error e) {
                    // The task is named through its own toString.
                    logger.error("Task " + task + " failed", e);
                    throw e;
                }
            }
        };
    }

    /**
     * Exception is caught as well because Callable.call may throw checked exceptions; rethrowing
     * keeps the original type for the Future.
     */
    protected <T> Callable<T> wrap(final Callable<T> task) {
        return new Callable<T>() {
            @Override
            public T call() throws Exception {
                try {
                    return task.call();
                } catch (Exception | Error e) {
                    logger.error("Task " + task + " failed", e);
                    throw e;
                }
            }
        };
    }

    protected <T> List<Callable<T>> wrapAll(Collection<? extends Callable<T>> tasks) {
        List<Callable<T>> wrapped = new ArrayList<Callable<T>>(tasks.size());
        // The wrappers keep the input order, so the futures from invokeAll still line up with the
        // tasks given.
        for (Callable<T> task : tasks) wrapped.add(wrap(task));
        return wrapped;
    }

    @Override
    public void execute(Runnable command) {
        delegate.execute(wrap(command));
    }

    @Override
    public <T> Future<T> submit(Callable<T> task) {
        return delegate.submit(wrap(task));
    }

    /**
     * The Future yields result when the wrapped task finishes normally.
     */
    @Override
    public <T> Future<T> submit(Runnable task, T result) {
        return delegate.submit(wrap(task), result);
    }

    @Override
    public Future<?> submit(Runnable task) {
        return delegate.submit(wrap(task));
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) throws InterruptedException {
        return delegate.invokeAll(wrapAll(tasks));
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
            throws InterruptedException {
        return delegate.invokeAll(wrapAll(tasks), timeout, unit);
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks) throws InterruptedException, ExecutionException {
        // Each task that fails is logged, even when another one succeeds and supplies the answer.
        return delegate.invokeAny(wrapAll(tasks));
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        return delegate.invokeAny(wrapAll(tasks), timeout, unit);
    }

    @Override
    public void shutdown() {
        delegate.shutdown();
    }

    @Override
    public List<Runnable> shutdownNow() {
        // The tasks returned are those the delegate holds, so they are wrapped objects, not the
        // ones passed in.
        return delegate.shutdownNow();
    }

    @Override
    public boolean isShutdown() {
        return delegate.isShutdown();
    }

    @Override
    public boolean isTerminated() {
        return delegate.isTerminated();
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return delegate.awaitTermination(timeout, unit);
    }
}
