/*
 * Abstract predicate: subclasses decide by implementing test whether a value passes.
 */
package app.func;

public abstract class Condition<T> {

    abstract public  boolean test(T value);
}
