/*
 * Callback interface that produces a value of type T each time get is called.
 */
package app.func;

public interface Supplier <T> {
    public T get();
}
