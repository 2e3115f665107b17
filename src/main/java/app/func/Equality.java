/*
 * Null-tolerant equality: two nulls are equal, a null first argument equals only null, and
 * otherwise e1.equals decides.
 */
package app.func;

public final class Equality {
    public static boolean areEqual(Object e1, Object e2)
    {
        // cut on obvious cases
        if (e1 == e2) return true;
        return (e1 != null) && e1.equals(e2);
    }

}
