// Stand-in for the desugar runtime's ThrowableExtension (added by the Android build's desugaring, not served by any
// registry): on this JVM a Throwable prints its own stack trace, suppressed exceptions included.
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {
    private ThrowableExtension() {
    }

    public static void printStackTrace(Throwable t) {
        t.printStackTrace();
    }
}
